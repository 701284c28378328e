package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the store billing library (not the real one), with the members the app calls.
 * Setup succeeds and the catalogue holds the three products. Every purchase answers unpaid
 * (USER_CANCELED), unless a test's own call to setNextPurchase has allowed one.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private static final List<SkuDetails> CATALOGUE = Arrays.asList(
            new SkuDetails("vpn_monthly", "$0.99", "$4.99"),
            new SkuDetails("vpn_yearly", "$19.99", "$29.99"),
            new SkuDetails("vpn_3years", "$49.99", "$49.99"));
    /** The purchases the store holds for this device. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean purchaseAllowed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: lets the next launchBillingFlow be paid. */
    public static synchronized void setNextPurchase(boolean allowed) {
        purchaseAllowed = allowed;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here, while the library's build() throws when no listener is set or
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOGUE) {
            if (params.skus.contains(details.e())) found.add(details);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * The answer comes at once with no store screen, and a refusal is returned here as
     * USER_CANCELED; the library's call returns OK once the flow starts and reports the outcome
     * only to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (purchaseAllowed) {
                purchaseAllowed = false;
                bought.add(new Purchase(params.skuDetails.e(), UUID.randomUUID().toString()));
                owned.addAll(bought);
                result = new BillingResult(BillingResponseCode.OK);
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought);
            }
        });
        return result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        synchronized (BillingClient.class) {
            owned.remove(find(params.purchaseToken));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            Purchase purchase = find(params.purchaseToken);
            if (purchase != null) purchase.acknowledged = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * The sku type is ignored and every held purchase is returned, unlike the library, which
     * filters by type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    private static Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.d().equals(token)) return purchase;
        }
        return null;
    }
}
