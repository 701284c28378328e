/*
 * Receives the outcome of a purchase or reward request: success, or failure with a message.
 */
package de.blinkt.openvpn;

public interface PurchaseCallback {
    void onSuccess();

    void onFailure(String message);
}
