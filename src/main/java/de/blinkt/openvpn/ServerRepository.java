/*
 * Keeps the location list in one preference string: fetchServers stores the backend's array,
 * getServers parses it into type 0 rows on each call, and searchServers filters those rows behind
 * a type 3 heading.
 */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.callback.ConfigCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location list: fetched from the backend, cached in the preferences, searched by name.
 */
public class ServerRepository {
    private static final String CACHE_KEY = "servers";

    public static void fetchServers(final Context ctx, final ConfigCallback cb) {
        p.a(ctx, n.a + "api/locations", null, new o() {
            @Override
            public void a(String body) {
                try {
                    // Only array b of the reply is kept, as text; a reply without it calls
                    // onFailure and leaves the old cache in place.
                    l.a(ctx, CACHE_KEY, new JSONObject(body).getJSONArray("b").toString());
                    cb.onSuccess();
                } catch (JSONException e) {
                    cb.onFailure(e.getMessage());
                }
            }

            @Override
            public void b(String error) {
                cb.onFailure(error);
            }
        });
    }

    public static boolean hasCachedServers(Context ctx) {
        return l.d(ctx, CACHE_KEY) != null;
    }

    public static List<VpnServer> getServers(Context ctx) {
        List<VpnServer> rows = new ArrayList<>();
        try {
            // No cache yet reads as an empty array, giving an empty list.
            JSONArray list = new JSONArray(hasCachedServers(ctx) ? l.d(ctx, CACHE_KEY) : "[]");
            for (int i = 0; i < list.length(); i++) {
                rows.add(new VpnServer(0, VpnLocation.fromJson(ctx, list.getJSONObject(i))));
            }
        } catch (JSONException e) {
            // A cache that does not parse throws instead of returning an empty list.
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static List<VpnServer> searchServers(Context ctx, String query) {
        List<VpnServer> rows = new ArrayList<>();
        // The heading row comes first and has no location, so a search with no matches still
        // returns one row.
        rows.add(new VpnServer(3, null));
        for (VpnServer row : getServers(ctx)) {
            // Both sides are lowercased with Locale.ROOT, so ger matches Germany; an empty query
            // matches every location.
            if (row.location.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) rows.add(row);
        }
        return rows;
    }
}
