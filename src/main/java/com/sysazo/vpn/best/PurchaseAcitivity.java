/*
 * Shows the subscription paywall: it connects a Play Billing client, queries the monthly and
 * yearly subscription details into skuDetails and renders their prices through refreshPrices. A
 * one-day countdown, persisted under TRIAL_END_KEY, keeps the yearly card visible only while it
 * runs. Card clicks and radio changes all go through selectPlan, which sets selectedPlan, and the
 * subscribe button uses that index to pick the SKU details passed to launchBillingFlow. Completed
 * purchases come back through purchaseListener into handlePurchase, and a rewarded ad offers a
 * second path; both finish with result code 11 on success.
 */
package com.sysazo.vpn.best;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import de.blinkt.openvpn.AppUtils;
import de.blinkt.openvpn.PrefKeys;
import de.blinkt.openvpn.PrefsStore;
import de.blinkt.openvpn.PurchaseCallback;
import de.blinkt.openvpn.core.ResultCallback;
import de.alrolin.best.AdManager;
import de.alrolin.best.AnalyticsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseAcitivity extends Activity {
    private BillingClient billingClient;
    /**
     * Action string registered with AppUtils in the static block. After an ad reward it is
     * compared with the launching intent's action, and a match starts the main screen with its
     * auto-connect action.
     */
    public static final String PURCHASE_ACTION;

    static {
        AppUtils.registerAction("Yq8QI3VaD7jPPPWTDW7WUcGgFcOls577iFRbB60AC71n9G59Z6");
        PURCHASE_ACTION = "Yq8QI3VaD7jPPPWTDW7WUcGgFcOls577iFRbB60AC71n9G59Z6";
    }

    RelativeLayout monthlyCard;
    RelativeLayout yearlyCard;
    RelativeLayout watchAdCard;
    Button subscribeButton;
    RadioButton monthlyRadio;
    RadioButton yearlyRadio;
    TextView countdownText;
    TextView firstMonthText;
    TextView thenText;
    TextView yearlyPriceText;
    TextView yearlyMonthlyText;
    TextView monthlyEquivText;
    ImageView closeButton;
    ProgressDialog progressDialog;

    /**
     * Holds an absolute end time when loaded or defaulted in onCreate, but onTick overwrites it
     * with the remaining milliseconds, and onDestroy relies on that.
     */
    long trialEndMillis;
    /**
     * True only while the countdown runs; bindViews resets it to false, and updateCountdownBanner
     * hides the yearly card whenever it is false.
     */
    boolean trialRunning;

    /**
     * Plan index read by the subscribe button: 0 is monthly, 1 is yearly, 2 is three-year.
     * selectPlan only ever sets 0 or 1.
     */
    int selectedPlan;
    /**
     * SKU details keyed by the PrefKeys SKU constants. bindViews creates the map and the SKU query
     * callback fills it, so an entry stays absent until that query has answered.
     */
    HashMap<String, SkuDetails> skuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent(this, "PurchaseScreen");
        setContentView(R.layout.activity_purchase);
        // initialize billing;
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        // The listener has to be set before build(), because every purchase result from
        // launchBillingFlow arrives there.
        billingBuilder.setListener(purchaseListener);
        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.build();
        // The connection is asynchronous. SKU details are queried only once setup reports OK, and
        // a disconnect is ignored, so on a failed setup refreshPrices is never reached.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add(PrefKeys.MONTHLY_SKU);
                    skuList.add(PrefKeys.YEARLY_SKU);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType(BillingClient.SkuType.SUBS);

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // Entries are matched by comparing e() with each SKU constant, and
                            // other entries are ignored. A null or empty list leaves the prices
                            // untouched.
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).e().equals(PrefKeys.MONTHLY_SKU)) {
                                        skuDetails.put(PrefKeys.MONTHLY_SKU, list.get(i));
                                    } else if (list.get(i).e().equals(PrefKeys.YEARLY_SKU)) {
                                        skuDetails.put(PrefKeys.YEARLY_SKU, list.get(i));
                                    }
                                }
                                // Monthly must be refreshed first, because the yearly branch of
                                // refreshPrices reuses the monthly price, the derived totals and
                                // the currency symbol that the monthly branch sets.
                                refreshPrices(PrefKeys.MONTHLY_SKU);
                                refreshPrices(PrefKeys.YEARLY_SKU);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // bindViews must run before the countdown logic. It resets trialRunning to false and
        // creates skuDetails, so calling it later would overwrite the true value set below.
        bindViews();
        trialEndMillis = PrefsStore.getLong(getApplicationContext(), PrefKeys.TRIAL_END_KEY);
        // A stored 0 is treated as no countdown yet, so a fresh one-day window starts.
        if (trialEndMillis == 0) {
            // one day from now
            trialEndMillis = System.currentTimeMillis() + 86400000L;
        }
        // An end time already in the past skips the timer and leaves trialRunning false, so the
        // yearly card gets hidden. Example: an end stored at now + 5000 gives a five-second timer
        // that ticks once per second.
        if (trialEndMillis > 0 && trialEndMillis - System.currentTimeMillis() > 0) {
            trialRunning = true;
            new CountDownTimer(trialEndMillis - System.currentTimeMillis(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String timeString = AppUtils.formatTime(millisUntilFinished);
                    // Keeps the remaining milliseconds rather than the end time, so that onDestroy
                    // can add the current time back.
                    trialEndMillis = millisUntilFinished;
                    countdownText.setText(timeString);
                }

                @Override
                public void onFinish() {
                    trialRunning = false;
                    // Moves the selection off yearly before its card is hidden, so the subscribe
                    // button does not go on targeting a plan the user can no longer see.
                    if (yearlyRadio.isChecked()) {
                        selectPlan(monthlyRadio);
                    }
                    updateCountdownBanner();
                }
            }.start();
        }
        updateCountdownBanner();
        monthlyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlan(monthlyRadio);
            }
        });

        yearlyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlan(yearlyRadio);
            }
        });
        watchAdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cooldown is stored as an absolute time. Example: a watch at time T stores T
                // + 300000, so a tap at T + 120000 shows the toast and a tap at T + 300001 plays
                // the ad.
                long lastWatchedAds = PrefsStore.getLong(getApplicationContext(), PrefKeys.AD_COOLDOWN_KEY);
                if (lastWatchedAds != 0 && lastWatchedAds >= System.currentTimeMillis()) {
                    AppUtils.showToast(getApplicationContext(), "You watch too fast! Please wait a few minutes.");
                } else {
                    // five minutes cooldown between rewarded ads
                    PrefsStore.putLong(getApplicationContext(), PrefKeys.AD_COOLDOWN_KEY, System.currentTimeMillis() + 300000L);
                    // The cooldown is written before the ad is shown, so it starts even when no
                    // reward is earned.
                    AnalyticsLogger.logEvent(getApplicationContext(), PrefKeys.EVENT_WATCH_AD);
                    AdManager.showRewardedAd(PurchaseAcitivity.this, new RewardedAdCallback() {
                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // The reward goes through AppUtils first. Only its success closes the
                            // screen, and a failure leaves the screen open with nothing shown.
                            AppUtils.grantReward(getApplicationContext(), new ResultCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    AnalyticsLogger.logEvent(getApplicationContext(), PrefKeys.EVENT_AD_REWARDED);
                                    Intent data = getIntent();
                                    if (data != null && data.getAction() != null && data.getAction().equals(PURCHASE_ACTION)) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setAction(MainActivity.autoConnectAction);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                    // Result 11 is the same code handlePurchase returns on
                                    // success, so the caller sees an ad reward and a purchase the
                                    // same way.
                                    setResult(11);
                                    finish();
                                }

                                @Override
                                public void onFailure(String message) {
                                }
                            });
                        }
                    });
                }
            }
        });
        // The radio listeners act only on a check, not an uncheck. When selectPlan unchecks the
        // other radio, that callback is ignored here.
        monthlyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    selectPlan(monthlyRadio);
                }
            }
        });
        yearlyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    selectPlan(yearlyRadio);
                }
            }
        });
        // cta
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each plan index maps to one SKU. launchBillingFlow does nothing when that SKU's
                // details have not arrived.
                if (selectedPlan == 0) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "btn_monthly");
                    launchBillingFlow(skuDetails.get(PrefKeys.MONTHLY_SKU));
                } else if (selectedPlan == 1) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "btn_yearly");
                    launchBillingFlow(skuDetails.get(PrefKeys.YEARLY_SKU));
                } else if (selectedPlan == 2) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "btn_3year");
                    launchBillingFlow(skuDetails.get(PrefKeys.THREE_YEAR_SKU));
                }
            }
        });
        // Checking the yearly radio fires its listener, so selectPlan makes yearly the default,
        // with selectedPlan 1 and the 7-day button text.
        yearlyRadio.setChecked(true);
        // Premium users get no rewarded-ad option.
        if (PrefsStore.getBoolean(getApplicationContext(), PrefKeys.PREMIUM_KEY)) {
            watchAdCard.setVisibility(View.GONE);
        } else {
            watchAdCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Persisting the countdown lets a later onCreate resume it. The sum works because onTick
        // has replaced trialEndMillis with the remaining time.
        super.onDestroy();
        // store the remaining countdown as an absolute end time
        PrefsStore.putLong(getApplicationContext(), PrefKeys.TRIAL_END_KEY, trialEndMillis + System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This only ever hides the yearly card. Nothing in this class shows it again, so once hidden
     * it stays hidden for the life of the screen.
     */
    private void updateCountdownBanner() {
        if (!trialRunning) {
            yearlyCard.setVisibility(View.GONE);
        }
    }

    void handlePurchase(Purchase purchase) {
        // A new dialog is created on every call, and only the processPurchase callbacks dismiss
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing transaction...");
        progressDialog.show();
        // Only purchases in the PURCHASED state are processed. The premium flag is stored before
        // the purchase is consumed, acknowledged or processed.
        if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
            PrefsStore.putBoolean(getApplicationContext(), PrefKeys.PREMIUM_KEY, true);
            // The three-year SKU is consumed using d(). Monthly and yearly purchases are logged
            // and then acknowledged with the same d() value, but only when g() returns false.
            if (purchase.f().equals(PrefKeys.THREE_YEAR_SKU)) {
                // consume purchase
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.a(purchase.d());
                ConsumeParams consumeParams = builder.build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        int responseCode = billingResult.getResponseCode();
                    }
                });
            } else {
                if (purchase.f().equals(PrefKeys.MONTHLY_SKU)) {
                    AnalyticsLogger.logEvent(getApplicationContext(), PrefKeys.EVENT_PURCHASE_MONTHLY);
                } else if (purchase.f().equals(PrefKeys.YEARLY_SKU)) {
                    AnalyticsLogger.logEvent(getApplicationContext(), PrefKeys.EVENT_PURCHASE_YEARLY);
                }
                if (!purchase.g()) {
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.a(purchase.d());
                    AcknowledgePurchaseParams acknowledgeParams = builder.build();
                    billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                billingResult.getResponseCode();
                            }
                        }
                    });
                }
            }
            // processPurchase decides the result. Success returns 11. Failure returns 22 with
            // extras a and b holding the purchase's a() and d() values.
            AppUtils.processPurchase(getApplicationContext(), purchase, new PurchaseCallback() {
                @Override
                public void onSuccess() {
                    progressDialog.dismiss();
                    setResult(11);
                    finish();
                }

                @Override
                public void onFailure(String message) {
                    progressDialog.dismiss();
                    Intent data = new Intent();
                    data.putExtra("a", purchase.a());
                    data.putExtra("b", purchase.d());
                    setResult(22, data);
                    finish();
                }
            });
        }
    }

    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Only an OK result with a non-empty list is handled, and only its first purchase.
            // Every other result, a user cancel included, leaves the screen as it is.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                if (list.size() > 0) {
                    Purchase purchase = list.get(0);
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ERROR
                    && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                billingResult.getResponseCode();
            }
        }
    };

    private void bindViews() {
        monthlyCard = (RelativeLayout) findViewById(R.id.monthly_option);
        yearlyCard = (RelativeLayout) findViewById(R.id.yearly_option);
        watchAdCard = (RelativeLayout) findViewById(R.id.watchad_option);
        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        monthlyRadio = (RadioButton) findViewById(R.id.monthly_radio);
        yearlyRadio = (RadioButton) findViewById(R.id.yearly_radio);
        countdownText = (TextView) findViewById(R.id.countdown_value);

        firstMonthText = (TextView) findViewById(R.id.first_month_price_text);
        thenText = (TextView) findViewById(R.id.then_price_text);
        TextView priceTitleText = (TextView) findViewById(R.id.price_title_text);
        yearlyPriceText = (TextView) findViewById(R.id.yearly_full_price_text);
        yearlyMonthlyText = (TextView) findViewById(R.id.yearly_monthly_text);
        monthlyEquivText = (TextView) findViewById(R.id.monthly_equiv_text);
        closeButton = (ImageView) findViewById(R.id.close_button);
        trialRunning = false;
        skuDetails = new HashMap<>();
        // Closing finishes the screen without setting a result.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void refreshPrices(String sku) {
        // The monthly branch derives shared values from a() and b() of the monthly details.
        // Example: if a() parses to 1.99 and b() to 10.00, then firstMonthPrice is 1.99,
        // monthlyPrice 10.0, yearlyTotal 120.0 and dailyPrice 0.01.
        if (sku.equals(PrefKeys.MONTHLY_SKU)) {
            SkuDetails details = skuDetails.get(PrefKeys.MONTHLY_SKU);
            if (details != null) {
                String price = details.a();
                String trialPrice = details.b();
                firstMonthPrice = AppUtils.parsePrice(price);
                monthlyPrice = AppUtils.parsePrice(trialPrice);
                String locale = details.d();
                currencySymbol = AppUtils.currencySymbolOf(locale);
                yearlyTotal = monthlyPrice * 12;
                dailyPrice = monthlyPrice / 1000;
                firstMonthText.setText("Only " + currencySymbol + AppUtils.formatPrice(firstMonthPrice) + " / First month");
                thenText.setText("Then " + currencySymbol + AppUtils.formatPrice(monthlyPrice) + " / month");
            }
        } else if (sku.equals(PrefKeys.YEARLY_SKU)) {
            SkuDetails details = skuDetails.get(PrefKeys.YEARLY_SKU);
            if (details != null) {
                String trialPrice = details.b();
                // Reads the fields set by the monthly branch. With monthlyPrice 10.0 and
                // dailyPrice 0.01 this is 10.0 / 5 - 0.01 = 1.99. If the monthly details never
                // arrived, those fields are still 0 and currencySymbol is null.
                monthlyAfterYear = monthlyPrice / 5 - dailyPrice;
                yearlyPriceText.setText(currencySymbol + AppUtils.formatPrice(yearlyTotal) + " / year");
                // The computed twelve-month total is shown struck through, while the yearly
                // details' b() text is shown as given.
                yearlyPriceText.setPaintFlags(yearlyPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                yearlyMonthlyText.setText(trialPrice + " / year");
                monthlyEquivText.setText(currencySymbol + AppUtils.formatPrice(monthlyAfterYear) + " / month");
            }
        }
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        // A null argument means the details for that SKU are not loaded, and the tap then does
        // nothing.
        if (skuDetails != null) {
            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
            flowParamsBuilder.setSkuDetails(skuDetails);
            BillingFlowParams flowParams = flowParamsBuilder.build();
            billingClient.launchBillingFlow(PurchaseAcitivity.this, flowParams);
        }
    }

    /**
     * Values derived in the monthly branch of refreshPrices and read by its yearly branch.
     */
    double monthlyPrice;
    double yearlyTotal;
    double monthlyAfterYear;
    double dailyPrice;
    double firstMonthPrice;
    String currencySymbol;

    private void selectPlan(RadioButton plan) {
        // Checking a radio here can fire its listener, which calls back into selectPlan. The
        // second call finds the radio already checked, so CompoundButton reports no further change
        // and the recursion stops after one level.
        if (plan.equals(monthlyRadio)) {
            selectedPlan = 0;
            monthlyRadio.setChecked(true);
            yearlyRadio.setChecked(false);
            subscribeButton.setText("FREE 3-DAYS TRIAL");
        } else if (plan.equals(yearlyRadio)) {
            selectedPlan = 1;
            yearlyRadio.setChecked(true);
            monthlyRadio.setChecked(false);
            subscribeButton.setText("FREE 7-DAYS TRIAL");
        }
    }
}
