/*
 * Pairs a list view type with an optional location, so one adapter can mix location rows and a
 * heading row.
 */
package de.blinkt.openvpn;

/**
 * A row of the location list: view type 0 is a location, 3 the search heading (location is null).
 */
public class VpnServer {
    private final int type;
    public VpnLocation location;

    public VpnServer(int type, VpnLocation location) {
        this.type = type;
        this.location = location;
    }

    public int getViewType() {
        return type;
    }
}
