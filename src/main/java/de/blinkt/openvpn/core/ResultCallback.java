/*
 * Delivers the outcome of an operation as a success or failure message.
 */
package de.blinkt.openvpn.core;

public interface ResultCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
