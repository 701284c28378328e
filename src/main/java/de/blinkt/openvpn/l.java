/*
 * Static wrapper over the app's default SharedPreferences: the overloads of a write a string,
 * boolean or long under a key, and a, c and d read them back. Writes use apply, so the in-memory
 * value changes at once and reaches disk asynchronously, and a read right after a write already
 * sees the new value.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default SharedPreferences: unset values read as false, 0 and null.
 */
public class l {
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void a(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void a(Context ctx, String key, Boolean value) {
        // putBoolean takes a primitive, so the Boolean passed here must not be null or unboxing
        // throws.
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static void a(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public static boolean a(Context ctx, String key) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static long c(Context ctx, String key) {
        return prefs(ctx).getLong(key, 0);
    }

    public static String d(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }
}
