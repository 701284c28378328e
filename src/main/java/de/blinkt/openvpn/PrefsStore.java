/*
 * Gives the single-letter methods of l readable names for reading and writing strings, longs and
 * booleans by key; each method only forwards to one l call.
 */
package de.blinkt.openvpn;

import android.content.Context;

/**
 * Readable names for l.
 */
public class PrefsStore {
    public static String getString(Context ctx, String key) {
        return l.d(ctx, key);
    }

    public static void putString(Context ctx, String key, String value) {
        l.a(ctx, key, value);
    }

    public static long getLong(Context ctx, String key) {
        return l.c(ctx, key);
    }

    public static void putLong(Context ctx, String key, long value) {
        l.a(ctx, key, value);
    }

    public static boolean getBoolean(Context ctx, String key) {
        return l.a(ctx, key);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        l.a(ctx, key, Boolean.valueOf(value));
    }
}
