/*
 * Reports whether a configuration step succeeded, or failed with an error text.
 */
package de.blinkt.openvpn.callback;

public interface ConfigCallback {
    void onSuccess();

    void onFailure(String error);
}
