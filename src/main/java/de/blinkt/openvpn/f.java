/*
 * Receives the result of the account check that p.b runs against the backend.
 */
package de.blinkt.openvpn;

/**
 * Answer of the account check: a() when the account has time left, a(status) otherwise.
 */
public interface f {
    void a();

    void a(String status);
}
