/*
 * Holds one location read from the backend's JSON and keeps two kinds of state in preferences:
 * each location's switch under switch_ plus its name, and the chosen location as JSON under
 * location. setSelected writes the same four fields fromJson reads, so getSelected returns a
 * location with equal fields and its switch read afresh.
 */
package de.blinkt.openvpn;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VPN location: its name, its switch (kept per location) and its number of servers.
 */
public class VpnLocation {
    public String name;
    public boolean enabled;
    public int serverCount;
    private String flagUrl;
    private String address;

    /** Reads a location of the backend's list: {"a": name, "b": flag URL, "c": address, "d": servers}. */
    static VpnLocation fromJson(Context ctx, JSONObject json) throws JSONException {
        VpnLocation location = new VpnLocation();
        location.name = json.getString("a");
        location.flagUrl = json.getString("b");
        location.address = json.getString("c");
        location.serverCount = json.getInt("d");
        // The switch is keyed by name, so two locations with the same name share one switch.
        location.enabled = l.a(ctx, "switch_" + location.name);
        return location;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setEnabled(Context ctx, boolean on) {
        enabled = on;
        // Field and preference change together, so a later fromJson sees the new value.
        l.a(ctx, "switch_" + name, on);
    }

    /** The stored chosen location, or null. */
    public static VpnLocation getSelected(Context ctx) {
        String json = l.d(ctx, "location");
        try {
            // A stored value that no longer parses, or lacks a field, reads as no selection.
            return json == null ? null : fromJson(ctx, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setSelected(Context ctx, VpnLocation location) {
        try {
            l.a(ctx, "location", new JSONObject().put("a", location.name).put("b", location.flagUrl)
                    .put("c", location.address).put("d", location.serverCount).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
