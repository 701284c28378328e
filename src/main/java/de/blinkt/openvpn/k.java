package de.blinkt.openvpn;

/**
 * VPN state listener: a(running) when an attempt timed out without connecting, b(connected) on
 * each change of the tunnel state.
 */
public interface k {
    void a(boolean running);

    void b(boolean connected);
}
