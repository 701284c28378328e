package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String productId;
    private final String token;
    boolean acknowledged;

    Purchase(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    /** The purchase as JSON. */
    public String a() {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1}";
    }

    public int c() {
        // Always PURCHASED here; the library's purchase can also be pending.
        return PurchaseState.PURCHASED;
    }

    public String d() {
        return token;
    }

    public String f() {
        return productId;
    }

    public boolean g() {
        return acknowledged;
    }
}
