/*
 * Covers the paid side of the app: the PurchaseAcitivity plans and prices, purchases through
 * BillingClient, rewarded and interstitial ads, the expired-account alert and the settings screen.
 * Each test starts with a fresh context and a new backend account with no reward time, whose token
 * setUp passes to l.a under n.t. A purchase only succeeds after
 * BillingClient.setNextPurchase(true), and the purchase test consumes what it bought in finally
 * because BillingClient keeps owned purchases in a static list. The logged helper finds analytics
 * events among ShadowLog entries under the AnalyticsLogger tag.
 */
package com.sysazo.vpn.best;

import static com.sysazo.vpn.best.AppHost.open;
import static com.sysazo.vpn.best.AppHost.post;
import static com.sysazo.vpn.best.AppHost.text;
import static com.sysazo.vpn.best.AppHost.waitForStart;
import static com.sysazo.vpn.best.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.sysazo.vpn.best.view.StartButton;

import de.alrolin.best.AdManager;
import de.alrolin.best.TrialHelper;
import de.blinkt.openvpn.PrefKeys;
import de.blinkt.openvpn.PrefsStore;
import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.VpnLocation;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;
import de.blinkt.openvpn.p;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private Context ctx;
    private String token;

    @Before
    public void setUp() throws Exception {
        ctx = AppHost.boot();
        token = AppHost.newAccount(AppHost.newEmail());
        l.a(ctx, n.t, token);
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.close();
    }

    private static boolean logged(String event) {
        // The whole message must equal the event, so an event name inside a longer message does
        // not count.
        return ShadowLog.getLogsForTag("AnalyticsLogger").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void storePricesPlansCountdownAndUnpaidSubscribe() throws Exception {
        PurchaseAcitivity screen = open(PurchaseAcitivity.class);
        // Billing setup and the product query answer through the main looper, so the prices appear
        // only after this idle.
        AppHost.idleFor(1000);
        assertEquals("Only $0.99 / First month", text(screen, R.id.first_month_price_text));
        assertEquals("Then $4.99 / month", text(screen, R.id.then_price_text));
        // 59.88 is twelve months at 4.99 (12 × 4.99 = 59.88), shown struck through beside the
        // yearly price.
        assertEquals("$59.88 / year", text(screen, R.id.yearly_full_price_text));
        assertTrue((((TextView) screen.findViewById(R.id.yearly_full_price_text)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$29.99 / year", text(screen, R.id.yearly_monthly_text));
        assertEquals("$0.99 / month", text(screen, R.id.monthly_equiv_text));
        // The countdown starts at 24 hours and must read 23:59:5x after about a second of idle
        // time.
        assertTrue(text(screen, R.id.countdown_value).matches("23:59:5\\d"));
        // The yearly plan is selected at first and offers seven trial days; choosing monthly
        // changes the button to three.
        assertEquals("FREE 7-DAYS TRIAL", text(screen, R.id.subscribe_button));
        screen.findViewById(R.id.monthly_option).performClick();
        assertTrue(((RadioButton) screen.findViewById(R.id.monthly_radio)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.yearly_radio)).isChecked());
        assertEquals("FREE 3-DAYS TRIAL", text(screen, R.id.subscribe_button));

        // No purchase has been allowed, so the store answers USER_CANCELED and the screen stays
        // open with PREMIUM_KEY still false.
        screen.findViewById(R.id.subscribe_button).performClick();
        AppHost.idleFor(100);
        assertFalse(screen.isFinishing());
        assertFalse(l.a(ctx, PrefKeys.PREMIUM_KEY));

        // A trial end one second in the past hides the yearly option on a newly opened screen.
        l.a(ctx, PrefKeys.TRIAL_END_KEY, System.currentTimeMillis() - 1000);
        assertEquals(View.GONE, open(PurchaseAcitivity.class).findViewById(R.id.yearly_option).getVisibility());
    }

    @Test
    public void purchaseExtendsTheAccountAndMainConnectsAndARefusalIsSentAgain() throws Exception {
        // The list is cached and a location selected first so MainActivity can connect once the
        // purchase returns.
        open(TestActivity.class);
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        VpnLocation.setSelected(ctx, ServerRepository.getServers(ctx).get(0).location);
        MainActivity main = open(MainActivity.class);
        TrialHelper.openPremium(main);
        // The recorded request intent is reused below, both to open each purchase screen and to
        // answer MainActivity.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PurchaseAcitivity screen = open(request);
        AppHost.idleFor(100);
        // Allows exactly one paid purchase, since launchBillingFlow resets the flag when it uses
        // it.
        BillingClient.setNextPurchase(true);
        try {
            screen.findViewById(R.id.subscribe_button).performClick();
            waitUntil(screen::isFinishing);
            assertEquals(11, shadowOf(screen).getResultCode());
            assertTrue(l.a(ctx, PrefKeys.PREMIUM_KEY));
            // 360 × 86400000 ms is 360 days, so the purchase must move the account's end nearly a
            // year ahead.
            assertTrue(Long.parseLong(l.d(ctx, n.v)) > System.currentTimeMillis() + 360 * 86400000L);
            shadowOf(main).receiveResult(request, 11, null);
            waitUntil(() -> ((StartButton) main.findViewById(R.id.fab)).getCurrentState() == StartButton.VpnState.CONNECTED);

            l.a(ctx, n.t, "unknown");
            // For the second purchase the token is one the backend does not know and n.v is
            // cleared, so the backend refuses it and the screen returns 22.
            l.a(ctx, n.v, (String) null);
            BillingClient.setNextPurchase(true);
            PurchaseAcitivity refused = open(request);
            AppHost.idleFor(100);
            refused.findViewById(R.id.subscribe_button).performClick();
            waitUntil(refused::isFinishing);
            assertEquals(22, shadowOf(refused).getResultCode());
            l.a(ctx, n.t, token);
            // With the real token back, handing MainActivity code 22 and the refused screen's
            // result intent makes it send the purchase again; success shows as a value under n.v.
            shadowOf(main).receiveResult(request, 22, shadowOf(refused).getResultIntent());
            waitUntil(() -> l.d(ctx, n.v) != null);
        } finally {
            // Every purchase still held is consumed so later tests start with none; the consume
            // callback does nothing.
            BillingClient client = BillingClient.newBuilder(ctx).build();
            for (Purchase owned : client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList()) {
                assertTrue(owned.g());
                client.consumeAsync(ConsumeParams.newBuilder().a(owned.d()).build(), (result, purchaseToken) -> { });
            }
            p.a(null, Collections.emptyList());
        }
    }

    @Test
    public void rewardedAdAddsTimeAndConnectsWithCooldownAndHiddenForPremium() throws Exception {
        Activity screen = open(new Intent(ctx, PurchaseAcitivity.class).setAction(PurchaseAcitivity.PURCHASE_ACTION));
        screen.findViewById(R.id.watchad_option).performClick();
        // A completed rewarded ad starts MainActivity with autoConnectAction and closes this
        // screen with 11.
        assertEquals(MainActivity.autoConnectAction, waitForStart(MainActivity.class).getAction());
        assertEquals(11, shadowOf(screen).getResultCode());
        assertTrue(p.f(ctx));
        assertTrue(logged(PrefKeys.EVENT_AD_REWARDED));
        // A second ad straight away hits the cooldown and only shows a toast.
        open(PurchaseAcitivity.class).findViewById(R.id.watchad_option).performClick();
        assertEquals("You watch too fast! Please wait a few minutes.", ShadowToast.getTextOfLatestToast());
        // Setting AD_COOLDOWN_KEY to 0 lifts the cooldown, so the next ad goes through and its
        // dialog is closed once the result is set.
        PrefsStore.putLong(ctx, PrefKeys.AD_COOLDOWN_KEY, 0L);
        Activity again = open(PurchaseAcitivity.class);
        again.findViewById(R.id.watchad_option).performClick();
        waitUntil(() -> shadowOf(again).getResultCode() == 11);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Premium accounts get no watch-ad option.
        l.a(ctx, PrefKeys.PREMIUM_KEY, true);
        assertEquals(View.GONE, open(PurchaseAcitivity.class).findViewById(R.id.watchad_option).getVisibility());
    }

    @Test
    public void splashPreloadsAndInterstitialKeepsItsRules() throws Exception {
        Activity splash = open(SplashActivity.class);
        // Opening the splash screen must already have loaded the rewarded ad.
        assertTrue(AdManager.rewardedAd.isLoaded());
        waitUntil(() -> l.a(ctx, "is_show"));
        // 3500000 ms is about 58 minutes, so the first interstitial is held back for roughly an
        // hour after the first start.
        assertTrue(l.c(ctx, n.INTERSTITIAL_START_KEY) > System.currentTimeMillis() + 3500000L);
        AdManager.maybeShowInterstitialAd(splash);
        // While the start time is still ahead, no interstitial runs and INTERSTITIAL_NEXT_KEY
        // stays 0.
        assertEquals(0, l.c(ctx, n.INTERSTITIAL_NEXT_KEY));
        // A start time of 1 ms after the epoch is long past; after two calls the next allowed time
        // lies in the future.
        l.a(ctx, n.INTERSTITIAL_START_KEY, 1L);
        AdManager.maybeShowInterstitialAd(splash);
        AdManager.maybeShowInterstitialAd(splash);
        long next = l.c(ctx, n.INTERSTITIAL_NEXT_KEY);
        assertTrue(next > System.currentTimeMillis());
        Thread.sleep(5);
        AdManager.maybeShowInterstitialAd(splash);
        // A call before that next time must leave it unchanged.
        assertEquals(next, l.c(ctx, n.INTERSTITIAL_NEXT_KEY));
        l.a(ctx, n.INTERSTITIAL_NEXT_KEY, 1L);
        l.a(ctx, n.F, true);
        AdManager.maybeShowInterstitialAd(splash);
        // With the next time due again but n.F set true, the call changes nothing and the key
        // stays 1.
        assertEquals(1L, l.c(ctx, n.INTERSTITIAL_NEXT_KEY));
    }

    @Test
    public void mainHidesAdsForSubscribersAndBannerForAccountsWithTime() throws Exception {
        MainActivity free = open(MainActivity.class);
        // A new account with no time shows both the ad banner and the premium offer.
        assertEquals(View.VISIBLE, free.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.premiumLayout).getVisibility());
        l.a(ctx, n.F, true);
        p.a(ctx, post("api/reward", "a", token).getString("b"));
        // After n.F is set and p.a gets the reward reply's b string, a newly opened MainActivity
        // hides both.
        MainActivity paid = open(MainActivity.class);
        assertEquals(View.GONE, paid.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.premiumLayout).getVisibility());
    }

    @Test
    public void expiredAlertOkOpensPremiumAndCancelCloses() throws Exception {
        Intent alert = new Intent(ctx, AlertActivity.class).setAction(AlertActivity.accountExpiredAction);
        Activity ok = open(alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the purchase screen with PURCHASE_ACTION and finishes the
        // alert.
        assertEquals(PurchaseAcitivity.PURCHASE_ACTION, waitForStart(PurchaseAcitivity.class).getAction());
        assertTrue(ok.isFinishing());
        Activity cancel = open(alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The cancel button finishes the alert once the looper has run.
        AppHost.idleFor(10);
        assertTrue(cancel.isFinishing());
        // All three events must be in the log: shown, OK and cancel.
        assertTrue(logged(n.EVENT_EXPIRED_SHOWN) && logged(n.EVENT_EXPIRED_OK) && logged(n.EVENT_EXPIRED_CANCEL));
    }

    @Test
    public void settingsShowTheAccountAndStartTheirIntents() throws Exception {
        l.a(ctx, n.EMAIL_KEY, "me@mail.example");
        SettingActivity settings = open(SettingActivity.class);
        assertEquals("me@mail.example", text(settings, R.id.username));
        assertEquals(p.d(null), text(settings, R.id.expiry_text));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.upgrade_card).getVisibility());
        settings.findViewById(R.id.contact_email_layout).performClick();
        // Started intents are read in the order they were started, so the blog and website intents
        // are taken only after both clicks.
        assertEquals("mailto:contact@mail.example", AppHost.nextStarted().getDataString());
        settings.findViewById(R.id.blog_layout).performClick();
        settings.findViewById(R.id.website_layout).performClick();
        assertEquals(Intent.ACTION_VIEW, AppHost.nextStarted().getAction());
        assertEquals(Intent.ACTION_VIEW, AppHost.nextStarted().getAction());
        settings.findViewById(R.id.trial_card).performClick();
        waitForStart(PurchaseAcitivity.class);
        // 86000000 ms is just under a day (a day is 86400000 ms), so the trial card must set a
        // trial end about a day ahead before the purchase screen opens.
        assertTrue(l.c(ctx, PrefKeys.TRIAL_END_KEY) > System.currentTimeMillis() + 86000000L);

        p.a(ctx, post("api/reward", "a", token).getString("b"));
        settings = open(SettingActivity.class);
        // After a reward the expiry text names the premium end and the upgrade card is hidden.
        assertTrue(text(settings, R.id.expiry_text).startsWith("Premium until "));
        assertEquals(View.GONE, settings.findViewById(R.id.upgrade_card).getVisibility());
        settings.findViewById(R.id.logout_card).performClick();
        // Logout starts SignUpActivity as a new, cleared task and leaves no value under n.t or
        // n.v.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, waitForStart(SignUpActivity.class).getFlags());
        assertNull(l.d(ctx, n.t));
        assertNull(l.d(ctx, n.v));
    }
}
