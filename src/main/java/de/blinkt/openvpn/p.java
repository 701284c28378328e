/*
 * Static helpers for backend calls, account state and purchases. The core is a(Context, String,
 * Map, o), which runs one HTTP request per call on a new thread and posts the answer back to the
 * main looper; fetchIp, the account check b and the settings fetch e build on it and parse JSON
 * replies. Purchases delivered by the billing client are cached in a shared list that
 * a(BillingClient) and the account check read under its lock. Session token and account time live
 * in default preferences through l, and f compares the stored time with the clock.
 */
package de.blinkt.openvpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.squareup.picasso.Picasso;
import com.sysazo.vpn.best.AlertActivity;

import de.alrolin.best.TrialHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helpers: backend calls, account time, purchases, images and toasts.
 */
public class p {
    /** Debug flag: AdManager then waits one minute instead of one hour. */
    public static boolean debug = false;

    /** The purchases the billing client last delivered. */
    private static final List<Purchase> purchases = new ArrayList<>();

    /**
     * Result of fetchIp: onResult gets the address from the reply's field b, onError any transport
     * or parse error text.
     */
    public interface IpCallback {
        void onResult(String ip);

        void onError(String error);
    }

    /** Registers an intent action; the action string is returned as it is. */
    public static String f(String action) {
        return action;
    }

    public static String g(String action) {
        return action;
    }

    public static void c(Context ctx, String text) {
        // Called from the o callbacks, which run on the main looper, so the toast is always
        // created on the UI thread there.
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Calls the backend on a background thread: a form-encoded POST, or a GET when params is
     * null. cb.a gets the body of an HTTP 200 reply, cb.b the error; both run on the main thread.
     */
    public static void a(Context ctx, final String url, final Map<String, String> params, final o cb) {
        // A new plain thread per call, with no pool and no cancellation; the callback still runs
        // after the caller's screen has gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 s, so an unreachable backend ends in
                    // the catch and reaches cb.b.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // A non-null map makes this a form POST, since setDoOutput switches
                    // HttpURLConnection to POST; an empty map still sends a POST with an empty
                    // body.
                    if (params != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            // Example: {a=x@y, b=p w} becomes a=x%40y&b=p+w, and a null value is
                            // sent as an empty string; HashMap order is not fixed, so pair order
                            // can vary.
                            if (form.length() > 0) form.append('&');
                            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                        }
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode sends the request and blocks until the status line arrives.
                    int code = connection.getResponseCode();
                    // A non-200 body comes from the error stream, which may be null, hence the in
                    // != null test in the read loop.
                    InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    // Only status 200 counts as success; any other code, 201 or 204 included,
                    // reaches cb.b as "HTTP <code> <body>".
                    error = "HTTP " + code + " " + bytes.toString("UTF-8");
                    if (code == 200) body = bytes.toString("UTF-8");
                } catch (Exception e) {
                    // A timeout, unknown host or other exception becomes its toString as the error
                    // text.
                    error = e.toString();
                }
                final String result = body;
                final String failure = error;
                // Posting to the main looper lets callbacks touch views; the finals carry the
                // worker's results across.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result, from any non-200 status or exception, selects cb.b; a 200
                        // with an empty body calls cb.a with an empty string.
                        if (result != null) cb.a(result);
                        else cb.b(failure);
                    }
                });
            }
        }).start();
    }

    /** Asks the backend for the address it sees this device at. */
    public static void fetchIp(Context ctx, final IpCallback cb) {
        // Passing null params makes this a GET.
        a(ctx, n.a + "api/ip", null, new o() {
            @Override
            public void a(String body) {
                try {
                    // The address is the reply's string field b; a missing field or a non-JSON
                    // body ends in onError with the JSON error message.
                    cb.onResult(new JSONObject(body).getString("b"));
                } catch (JSONException e) {
                    cb.onError(e.getMessage());
                }
            }

            @Override
            public void b(String error) {
                cb.onError(error);
            }
        });
    }

    /**
     * Picasso.get relies on its content provider having supplied a context; in tests AppHost.host
     * creates that provider.
     */
    public static void loadImage(String url, ImageView view) {
        Picasso.get().load(url).into(view);
    }

    /**
     * Picasso loads into the RemoteViews and then re-posts the notification under notificationId
     * once the image arrives.
     */
    public static void loadImage(String url, RemoteViews views, int viewId, int notificationId, Notification notification) {
        Picasso.get().load(url).into(views, viewId, notificationId, notification);
    }

    /** Stores the account time (expiry in epoch millis as text); null clears it. */
    public static void a(Context ctx, String time) {
        l.a(ctx, n.v, time);
    }

    /**
     * Stores the session token under n.t; the account check sends it as field a.
     */
    public static void b(Context ctx, String token) {
        l.a(ctx, n.t, token);
    }

    /**
     * Formats a stored time in the device's default time zone: "0" in a UTC zone gives "Premium
     * until 1970-01-01 00:00:00"; a non-numeric value throws NumberFormatException.
     */
    public static String d(String time) {
        if (time == null) return "Free account: no time left";
        return "Premium until " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(time)));
    }

    /** True when the account time lies in the future. */
    public static boolean f(Context ctx) {
        // An unset time reads as null and counts as no time left; a stored value must be numeric
        // or parseLong throws.
        String time = l.d(ctx, n.v);
        return time != null && Long.parseLong(time) > System.currentTimeMillis();
    }

    public static boolean g(Context ctx) {
        // g is the plain negation of f.
        return !f(ctx);
    }

    public static boolean h(Context ctx) {
        // Reads the subscription flag under n.F, which is false when never written.
        return l.a(ctx, n.F);
    }

    public static Account[] getDeviceAccounts(Activity activity) {
        // Returns the accounts AccountManager lists for this app, possibly an empty array.
        return AccountManager.get(activity).getAccounts();
    }

    /**
     * Billing listener: replaces the cached purchases with the delivered list under the lock; a
     * null list leaves the cache as it was.
     */
    public static void a(BillingResult result, List<Purchase> list) {
        if (list != null) {
            synchronized (purchases) {
                purchases.clear();
                purchases.addAll(list);
            }
        }
    }

    public static void b(BillingClient client) {
        // Refreshes the cache from a synchronous query of subscription purchases; the null result
        // is accepted because a never reads it.
        a((BillingResult) null, client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
    }

    public static boolean a(BillingClient client) {
        // The answer comes only from the cached list, so it stays false until a purchase list has
        // been delivered or queried.
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                // Only a state of PURCHASED counts; pending purchases do not.
                if (purchase.c() == Purchase.PurchaseState.PURCHASED) return true;
            }
        }
        return false;
    }

    /**
     * Checks the account with the backend, sending the session token and any active
     * subscription: time left is stored under n.v and reported by cb.a(); otherwise cb.a(status).
     */
    public static void b(final Context ctx, BillingClient client, final f cb) {
        Map<String, String> params = new HashMap<>();
        // Field a carries the stored session token; with none stored the value is null, and the
        // HTTP helper sends it as an empty string.
        params.put("a", l.d(ctx, n.t));
        synchronized (purchases) {
            // Each purchased entry overwrites b and c, so with several purchased subscriptions the
            // last one in the list is sent.
            for (Purchase purchase : purchases) {
                if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                    params.put("b", purchase.a());
                    params.put("c", purchase.d());
                }
            }
        }
        a(ctx, n.a + "api/account", params, new o() {
            @Override
            public void a(String body) {
                try {
                    JSONObject reply = new JSONObject(body);
                    // Any status other than OK is handed to cb unchanged, and the stored time is
                    // left alone.
                    if (!reply.getString("a").equals("OK")) {
                        cb.a(reply.getString("a"));
                        return;
                    }
                    // A missing or JSON-null b counts as no time.
                    String time = reply.isNull("b") ? null : reply.getString("b");
                    // Only a future time is stored: a reply one hour ahead of now is saved and
                    // cb.a() runs, while a past or absent time reports n.o and keeps whatever time
                    // was stored before.
                    if (time != null && Long.parseLong(time) > System.currentTimeMillis()) {
                        p.a(ctx, time);
                        cb.a();
                    } else {
                        cb.a(n.o);
                    }
                } catch (JSONException e) {
                    // A malformed reply, including one without field a, shows a toast and cb is
                    // never called.
                    c(ctx, "Server Error : " + e.getLocalizedMessage());
                }
            }

            @Override
            public void b(String error) {
            }
        });
    }

    /** Fetches the backend's app settings and stores the flags "is_show" and n.z. */
    public static void e(final Context ctx) {
        // GET of the app settings; both flags come from the reply's object b.
        a(ctx, n.a + "api/settings", null, new o() {
            @Override
            public void a(String body) {
                try {
                    JSONObject settings = new JSONObject(body).getJSONObject("b");
                    // If z is missing, is_show has already been stored by the time the
                    // JSONException toast appears.
                    l.a(ctx, "is_show", settings.getBoolean("is_show"));
                    l.a(ctx, n.z, settings.getBoolean("z"));
                } catch (JSONException e) {
                    c(ctx, "Server Error : " + e.getLocalizedMessage());
                }
            }

            @Override
            public void b(String error) {
            }
        });
    }

    /** Too many connections: ends this device's session and asks the user to sign in again. */
    public static void endSession(Context ctx) {
        // The cast selects the String overload of l.a, because a bare null would match both the
        // String and Boolean overloads; storing null makes a later l.d for n.t return null.
        l.a(ctx, n.t, (String) null);
        // AccountTest shows this alert's positive button opening SignUpActivity in a new, cleared
        // task.
        TrialHelper.showAlert(ctx, AlertActivity.sessionExpiredAction);
    }
}
