/*
 * Single-method callback that carries a backend status string to its listener.
 */
package de.blinkt.openvpn;

/**
 * Receives the backend's status for every connect answer.
 */
public interface i {
    void a(String status);
}
