/*
 * Gathers entry points around the paid account: opening the purchase screen, resending a refused
 * purchase, launching alert screens, checking the session against the backend and showing short
 * tooltip balloons. Network work goes through p.a with an o callback, and results land in stored
 * preferences or in alerts and toasts rather than in return values.
 */
package de.alrolin.best;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.OnBalloonDismissListener;
import com.sysazo.vpn.best.AlertActivity;
import com.sysazo.vpn.best.PurchaseAcitivity;

import de.blinkt.openvpn.AppUtils;
import de.blinkt.openvpn.PurchaseCallback;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;
import de.blinkt.openvpn.o;
import de.blinkt.openvpn.p;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Premium screen, alerts, the account check and the balloons.
 */
public class TrialHelper {
    public static void openPremium(Activity activity) {
        // Request code 8888 comes back to the calling activity's onActivityResult, where it tells
        // this screen's result apart.
        activity.startActivityForResult(new Intent(activity, PurchaseAcitivity.class), 8888);
    }

    public static void startTrial(Activity activity) {
        // Same screen, started without a request code, so no result comes back.
        activity.startActivity(new Intent(activity, PurchaseAcitivity.class));
    }

    /** Sends a purchase that the backend refused ("a" its JSON, "b" its token) once more. */
    public static void handleResult(final Activity activity, Intent data) {
        // data must not be null; both extras are read as strings.
        AppUtils.sendPurchase(activity.getApplicationContext(), data.getStringExtra("a"), data.getStringExtra("b"),
                new PurchaseCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String message) {
                        // Success needs no action here; a failure shows its message through p.c,
                        // the call AppUtils.showToast wraps.
                        p.c(activity.getApplicationContext(), message);
                    }
                });
    }

    public static void showAlert(Context ctx, String action) {
        Intent intent = new Intent(ctx, AlertActivity.class);
        intent.setAction(action);
        // Needed because callers such as checkAccount pass the application context, which has no
        // task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Stores the account time of the session; a missing or unknown session asks for a new login. */
    public static void checkAccount(Activity activity) {
        final Context ctx = activity.getApplicationContext();
        // The token is kept under n.t, the key PrefKeys calls SESSION_TOKEN_KEY; without one the
        // alert opens and no request is sent.
        String token = l.d(ctx, n.t);
        if (token == null) {
            showAlert(ctx, AlertActivity.sessionExpiredAction);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("a", token);
        p.a(ctx, n.a + "api/account", params, new o() {
            @Override
            public void a(String body) {
                try {
                    JSONObject reply = new JSONObject(body);
                    if (reply.getString("a").equals("OK")) {
                        // An OK reply hands field b, or null when b is JSON null, to p.a; a
                        // missing b throws and ends in the error toast.
                        p.a(ctx, reply.isNull("b") ? null : reply.getString("b"));
                    } else {
                        showAlert(ctx, AlertActivity.sessionExpiredAction);
                    }
                } catch (JSONException e) {
                    // Covers a body that is not JSON or lacks field a, such as an HTML error page.
                    p.c(ctx, "Server Error : " + e.getLocalizedMessage());
                }
            }

            @Override
            public void b(String error) {
            }
        });
    }

    public static void showBalloon(Context ctx, String text, View anchor) {
        showBalloon(ctx, text, anchor, null);
    }

    public static void showBalloon(Context ctx, String text, View anchor, OnBalloonDismissListener listener) {
        Balloon.Builder builder = new Balloon.Builder(ctx);
        builder.setText(text);
        builder.setPadding(8);
        // Each balloon closes itself after 3000 ms; the listener, when given, hears that
        // dismissal.
        builder.setAutoDismissDuration(3000);
        if (listener != null) builder.setOnBalloonDismissListener(listener);
        builder.build().show(anchor);
    }
}
