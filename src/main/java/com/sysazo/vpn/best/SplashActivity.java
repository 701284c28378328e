/*
 * Opens with a one-second fade-in of the logo and, when it ends, either plays a one-time intro or
 * leaves at once for SignUpActivity or MainActivity, chosen by the value under n.t. The intro
 * reveals the title, subtitle, three bullets and the start button in a chain, each fade started
 * from the previous one's end callback, and the button then leads to SignUpActivity. Alongside,
 * onCreate connects a BillingClient, calls p.e, requests the server list and starts ad loading,
 * none of which the navigation waits for.
 */
package com.sysazo.vpn.best;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.callback.ConfigCallback;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;
import de.blinkt.openvpn.p;
import de.alrolin.best.AdManager;

import java.util.List;

public class SplashActivity extends Activity {

    BillingClient billingClient;

    TextView titleText, subtitleText, bulletOne, bulletTwo, bulletThree;
    Button getStartedButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // Pending purchases are enabled before build(); purchase updates from this client are
        // forwarded to p.a with the result and the list.
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                p.a(billingResult, list);
            }
        });
        billingClient = builder.build();
        // Connection is asynchronous: onBillingSetupFinished runs later, and only then is
        // p.a(billingClient) called, with its Boolean passed to l.a under n.F. The disconnect
        // callback does nothing.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                l.a(getApplicationContext(), n.F, Boolean.valueOf(p.a(billingClient)));
            }
        });
        setContentView(R.layout.activity_splash);
        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        bulletOne = findViewById(R.id.bulletOne);
        bulletTwo = findViewById(R.id.bulletTwo);
        bulletThree = findViewById(R.id.bulletThree);
        getStartedButton = findViewById(R.id.getStartedButton);
        getStartedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The start button always goes to SignUpActivity without checking n.t as
                        // the returning-user path does; finishing keeps Back from returning to the
                        // splash.
                        SplashActivity.this.startActivity(
                                new Intent(SplashActivity.this.getApplicationContext(), SignUpActivity.class));
                        SplashActivity.this.finish();
                    }
                });
        YoYo.AnimationComposer composer = YoYo.with(Techniques.FadeIn).duration(1000).onEnd(
                new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        // on first launch reveal the intro texts one after another, otherwise go straight on
                        if (!l.a(getApplicationContext(), n.INTRO_SHOWN_KEY)) {
                            // The flag is written before the chain starts, so leaving mid-intro
                            // still counts as shown and the next launch takes the else branch.
                            l.a(SplashActivity.this.getApplicationContext(), n.INTRO_SHOWN_KEY, true);
                            // Each view is made visible just before its own fade plays. Six
                            // one-second fades run back to back, so with the logo fade the button
                            // finishes about seven seconds after launch.
                            titleText.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeInLeft).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                @Override
                                public void call(Animator animator) {
                                    subtitleText.setVisibility(View.VISIBLE);
                                    YoYo.with(Techniques.FadeInLeft).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            bulletOne.setVisibility(View.VISIBLE);
                                            YoYo.with(Techniques.FadeInLeft).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                                @Override
                                                public void call(Animator animator) {
                                                    bulletTwo.setVisibility(View.VISIBLE);
                                                    YoYo.with(Techniques.FadeInLeft).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                                        @Override
                                                        public void call(Animator animator) {
                                                            bulletThree.setVisibility(View.VISIBLE);
                                                            YoYo.with(Techniques.FadeInLeft).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                                                @Override
                                                                public void call(Animator animator) {
                                                                    getStartedButton.setVisibility(View.VISIBLE);
                                                                    YoYo.with(Techniques.FadeInUp).duration(1000).onEnd(new YoYo.AnimatorCallback() {
                                                                        @Override
                                                                        public void call(Animator animator) {

                                                                        }
                                                                    }).playOn(getStartedButton);

                                                                }
                                                            }).playOn(bulletThree);
                                                        }
                                                    }).playOn(bulletTwo);
                                                }
                                            }).playOn(bulletOne);
                                        }
                                    }).playOn(subtitleText);
                                }
                            }).playOn(titleText);
                        } else {
                            // A null value under n.t sends the user to SignUpActivity, and any
                            // non-null value goes to MainActivity; finish removes the splash from
                            // the back stack either way.
                            String sessionToken = l.d(getApplicationContext(), n.t);
                            if (sessionToken == null) {
                                startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
                            } else {
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }
                            finish();
                        }
                    }
                });
        composer.playOn(findViewById(R.id.app_logo));
        p.e(getApplicationContext());
        // Both callbacks are empty, so the outcome of the server fetch has no effect on this
        // screen.
        ServerRepository.fetchServers(getApplicationContext(), new ConfigCallback() {
            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onSuccess() {

            }
        });
        // These ad calls run in onCreate right after the logo animation starts, not after the next
        // screen is chosen.
        AdManager.preloadRewardedAd(this);
        AdManager.maybeShowInterstitialAd(this);
    }
}
