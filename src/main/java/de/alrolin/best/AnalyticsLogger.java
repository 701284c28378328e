/*
 * Records an analytics event by writing its name to the info log under the AnalyticsLogger tag.
 */
package de.alrolin.best;

import android.content.Context;
import android.util.Log;

/**
 * Writes analytics events to the log.
 */
public class AnalyticsLogger {
    public static void logEvent(Context ctx, String name) {
        Log.i("AnalyticsLogger", name);
    }
}
