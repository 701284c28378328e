package de.blinkt.openvpn;

/**
 * A row of the location list: view type 0 is a location, 3 the search heading (b is null).
 */
public class VpnServer {
    private final int type;
    public b b;

    public VpnServer(int type, b server) {
        this.type = type;
        this.b = server;
    }

    public int a() {
        return type;
    }
}
