/*
 * Collects small helpers around p and the backend: text formatting, price parsing, mail and
 * browser intents, and the reward and purchase requests. Both requests post the session token and
 * their own fields through p.a and share timeReply, which stores the account time from an OK reply
 * before calling onSuccess and calls onFailure for anything else.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.Purchase;

import de.blinkt.openvpn.core.ResultCallback;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readable helpers beside p: formatting, intents, rewards and purchases.
 */
public class AppUtils {
    public static String registerAction(String action) {
        return p.f(action);
    }

    public static void showToast(Context ctx, String text) {
        p.c(ctx, text);
    }

    public static String formatAccount(String time) {
        return p.d(time);
    }

    public static String formatTime(long millis) {
        // Hours are not wrapped and the rest of a second is dropped, e.g. 3725000 ms is 3725 s,
        // giving 01:02:05, and 100 hours gives 100:00:00.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static double parsePrice(String price) {
        // Keeps only digits and dots, e.g. $1,234.50 becomes 1234.5; text with no digits leaves an
        // empty string and parseDouble throws NumberFormatException.
        return Double.parseDouble(price.replaceAll("[^0-9.]", ""));
    }

    public static String currencySymbolOf(String currencyCode) {
        // getInstance throws IllegalArgumentException for a code that is not ISO 4217; the symbol
        // is looked up for the US locale, so USD gives $.
        return Currency.getInstance(currencyCode).getSymbol(Locale.US);
    }

    public static String formatPrice(double price) {
        // Always two decimals with a dot, e.g. 4.5 gives 4.50, whatever the device locale.
        return String.format(Locale.US, "%.2f", price);
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The backend adds reward time to the account; the new time is stored. */
    public static void grantReward(final Context ctx, final ResultCallback cb) {
        Map<String, String> params = new HashMap<>();
        // The request carries only the session token.
        params.put("a", l.d(ctx, n.t));
        p.a(ctx, n.a + "api/reward", params, timeReply(ctx, new PurchaseCallback() {
            @Override
            public void onSuccess() {
                // timeReply has already passed the reply's time to p.a when this runs; the value
                // under n.v is read back and formatted with p.d, as formatAccount does.
                cb.onSuccess(p.d(l.d(ctx, n.v)));
            }

            @Override
            public void onFailure(String message) {
                cb.onFailure(message);
            }
        }));
    }

    public static void processPurchase(Context ctx, Purchase purchase, PurchaseCallback cb) {
        // Hands the purchase's a() and d() values to sendPurchase as its json and token.
        sendPurchase(ctx, purchase.a(), purchase.d(), cb);
    }

    /** Sends a purchase's JSON and token with the session token; the backend extends the account. */
    public static void sendPurchase(Context ctx, String json, String token, PurchaseCallback cb) {
        Map<String, String> params = new HashMap<>();
        // Fields a, b and c carry the session token, the purchase JSON and the purchase token.
        params.put("a", l.d(ctx, n.t));
        params.put("b", json);
        params.put("c", token);
        p.a(ctx, n.a + "api/purchase", params, timeReply(ctx, cb));
    }

    /** Stores the account time of an "OK" reply; any other reply is a failure. */
    private static o timeReply(final Context ctx, final PurchaseCallback cb) {
        return new o() {
            @Override
            public void a(String body) {
                try {
                    JSONObject reply = new JSONObject(body);
                    if (reply.getString("a").equals("OK")) {
                        // Field b is required here: if it is missing, getString throws and the OK
                        // reply ends in onFailure.
                        p.a(ctx, reply.getString("b"));
                        cb.onSuccess();
                    } else {
                        // The message is field b when present, else the status, e.g. a reply whose
                        // a is DENIED and has no b fails with DENIED.
                        cb.onFailure(reply.optString("b", reply.getString("a")));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or has no field a also fails, with the parser's
                    // message.
                    cb.onFailure(e.getMessage());
                }
            }

            @Override
            public void b(String error) {
                cb.onFailure(error);
            }
        };
    }
}
