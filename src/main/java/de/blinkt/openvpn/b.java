package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.callback.ConfigCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VPN location: name a, switch c (kept per location), number of servers d.
 */
public class b {
    public String a;
    public boolean c;
    public int d;
    private String flagUrl;
    private String address;

    /** Reads a location of the backend's list: {"a": name, "b": flag URL, "c": address, "d": servers}. */
    static b fromJson(Context ctx, JSONObject json) throws JSONException {
        b server = new b();
        server.a = json.getString("a");
        server.flagUrl = json.getString("b");
        server.address = json.getString("c");
        server.d = json.getInt("d");
        server.c = l.a(ctx, "switch_" + server.a);
        return server;
    }

    public String a() {
        return flagUrl;
    }

    public String c() {
        return address;
    }

    public void a(Context ctx, boolean on) {
        c = on;
        l.a(ctx, "switch_" + a, on);
    }

    /** The stored chosen location, or null. */
    public static b c(Context ctx) {
        String json = l.d(ctx, "location");
        try {
            return json == null ? null : fromJson(ctx, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void a(Context ctx, b server) {
        try {
            l.a(ctx, "location", new JSONObject().put("a", server.a).put("b", server.flagUrl)
                    .put("c", server.address).put("d", server.d).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fetches the location list from the backend. */
    public static void a(Context ctx, final de.blinkt.openvpn.a.b cb) {
        ServerRepository.fetchServers(ctx, new ConfigCallback() {
            @Override
            public void onSuccess() {
                cb.a();
            }

            @Override
            public void onFailure(String error) {
                cb.a(error);
            }
        });
    }
}
