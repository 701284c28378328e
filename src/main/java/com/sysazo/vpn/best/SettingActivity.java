/*
 * Shows account details and settings actions: the user name, the formatted account time, and an
 * upgrade card shown only when no account time is stored. The trial card restarts the countdown
 * keys shared with the purchase screen and hands over to TrialHelper. Logout clears the stored
 * session and account time and restarts at sign-up. Contact and link rows open mail and web pages
 * through AppUtils.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.blinkt.openvpn.AppUtils;
import de.blinkt.openvpn.PrefKeys;
import de.blinkt.openvpn.PrefsStore;
import de.alrolin.best.AnalyticsLogger;
import de.alrolin.best.TrialHelper;

public class SettingActivity extends Activity {
    CardView logoutCard;
    CardView trialCard;
    CardView upgradeCard;
    ImageView closeButton;
    TextView userNameText;
    TextView expiryText;
    LinearLayout contactEmailLayout;
    LinearLayout blogLayout;
    LinearLayout websiteLayout;

    /**
     * Both values are absolute times. TRIAL_END_KEY is the key PurchaseAcitivity reads, so its
     * countdown restarts with a full 86400000 ms (24 × 60 × 60 × 1000) window.
     */
    void resetTrialTimers() {
        // trial end in one day, reset marker in one hour
        PrefsStore.putLong(getApplicationContext(), PrefKeys.TRIAL_END_KEY, System.currentTimeMillis() + 86400000L);
        PrefsStore.putLong(getApplicationContext(), PrefKeys.TRIAL_RESET_KEY, System.currentTimeMillis() + 3600000L);
    }

    public void bindViews() {
        userNameText = findViewById(R.id.username);
        expiryText = findViewById(R.id.expiry_text);
        logoutCard = findViewById(R.id.logout_card);
        trialCard = findViewById(R.id.trial_card);
        closeButton = findViewById(R.id.setting_close_button);
        upgradeCard = findViewById(R.id.upgrade_card);
        contactEmailLayout = findViewById(R.id.contact_email_layout);
        blogLayout = findViewById(R.id.blog_layout);
        websiteLayout = findViewById(R.id.website_layout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bindViews();
        String name = PrefsStore.getString(getApplicationContext(), PrefKeys.USER_NAME_KEY);
        userNameText.setText(name);
        String accountTime = PrefsStore.getString(getApplicationContext(), PrefKeys.ACCOUNT_TIME_KEY);
        expiryText.setText(AppUtils.formatAccount(accountTime));
        // A null account time counts as no account, so the upgrade card is shown.
        if (accountTime == null) {
            upgradeCard.setVisibility(View.VISIBLE);
        } else {
            upgradeCard.setVisibility(View.GONE);
        }
        trialCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logEvent(getApplicationContext(), "btn_trial_setting");
                // The timers are reset before TrialHelper.startTrial runs, and then this screen
                // closes.
                resetTrialTimers();
                TrialHelper.startTrial(SettingActivity.this);
                finish();
            }
        });
        logoutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the session token and the account time are cleared before sign-up opens.
                PrefsStore.putString(getApplicationContext(), PrefKeys.SESSION_TOKEN_KEY, (String) null);
                PrefsStore.putString(getApplicationContext(), PrefKeys.ACCOUNT_TIME_KEY, (String) null);
                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                // CLEAR_TASK together with NEW_TASK starts sign-up in a fresh task, which removes
                // this screen and earlier ones from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        contactEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument is the package name in brackets followed by a dash, and the
                // last argument is empty.
                AppUtils.sendEmail(SettingActivity.this, "contact@mail.example",
                        "[" + getPackageName() + "] - ", "");
            }
        });
        blogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openUrl(SettingActivity.this, "http://blog.example/");
            }
        });
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openUrl(SettingActivity.this, "http://blog.example/");
            }
        });
    }
}
