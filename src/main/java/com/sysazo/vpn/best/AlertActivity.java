/*
 * Shows one dialog, chosen by the launching intent's action. sessionExpiredAction gives a
 * one-button prompt that restarts the app at SignUpActivity in a fresh task. accountExpiredAction
 * gives an OK/Cancel prompt that logs analytics events, then either opens PurchaseAcitivity with
 * its PURCHASE_ACTION or simply closes. Each button dismisses the shared dialog field and then
 * finishes the activity, so the activity lasts only as long as its dialog. An action that matches
 * neither constant shows nothing.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.blinkt.openvpn.n;
import de.blinkt.openvpn.p;
import de.alrolin.best.AnalyticsLogger;

public class AlertActivity extends Activity {
    /**
     * Matched with equals against the intent action in onCreate; the static block assigns it after
     * passing the same literal to p.f.
     */
    public static final String sessionExpiredAction;

    /**
     * Also read by MainActivity, which passes it to TrialHelper.showAlert when its traffic check
     * stops the connection.
     */
    public static final String accountExpiredAction;
    /**
     * Assigned just before show() in each branch and read by the button listeners, which can only
     * fire after show(), so it is set by then.
     */
    AlertDialog dialog;

    static {
        p.f("MFYERQJsUYQ7HLCvStIk2R8rIhJ5ILpAJByaVl7xIoISPa4lVy");
        sessionExpiredAction = "MFYERQJsUYQ7HLCvStIk2R8rIhJ5ILpAJByaVl7xIoISPa4lVy";
        p.g("1X1cjM5WMPtNM0Ajo9g0SLMW7M3DfslnQ5LqACou8LB2PE1Okf");
        accountExpiredAction = "1X1cjM5WMPtNM0Ajo9g0SLMW7M3DfslnQ5LqACou8LB2PE1Okf";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        String action = getIntent().getAction();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only one branch runs. For any other action no dialog is built and this method does not
        // call finish().
        if (action.equals(sessionExpiredAction)) {
            builder.setTitle("Session Expired");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Please log in again !!!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the existing task, so
                    // SignUpActivity becomes its only activity and Back cannot return to an
                    // earlier screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);


                    dialog.dismiss();
                    AlertActivity.this.finish();
                }

            });

            dialog = builder.create();
            dialog.show();
        } else if (action.equals(accountExpiredAction)) {
            // Logs that the expiry prompt was shown. n.EVENT_EXPIRED_OK and n.EVENT_EXPIRED_CANCEL
            // below record which button was chosen.
            AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_EXPIRED_SHOWN);
            builder.setTitle("Your account has expired !");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Do you want to continue using VPN?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_EXPIRED_OK);

                    Intent intent = new Intent(getApplicationContext(), PurchaseAcitivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The purchase screen receives PURCHASE_ACTION as the action of its launching
                    // intent.
                    intent.setAction(PurchaseAcitivity.PURCHASE_ACTION);
                    startActivity(intent);
                    dialog.dismiss();
                    AlertActivity.this.finish();
                }

            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    AnalyticsLogger.logEvent(getApplicationContext(), n.EVENT_EXPIRED_CANCEL);
                    dialog.dismiss();
                    AlertActivity.this.finish();
                }
            });

            dialog = builder.create();
            // With back-key and outside-tap cancelling both off, only OK or Cancel can close this
            // dialog, so one of the two button events is always logged before it goes away.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


    }
}
