/*
 * Lets the VPN engine report failed attempts and tunnel state changes to a listening screen.
 */
package de.blinkt.openvpn;

/**
 * VPN state listener: onAttemptFailed(running) when an attempt failed while the engine runs,
 * onStateChanged(connected) on each change of the tunnel state.
 */
public interface VpnStateListener {
    void onAttemptFailed(boolean running);

    void onStateChanged(boolean connected);
}
