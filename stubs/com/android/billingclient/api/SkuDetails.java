package com.android.billingclient.api;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public class SkuDetails {
    private final String id;
    private final String introductoryPrice;
    private final String price;

    SkuDetails(String id, String introductoryPrice, String price) {
        this.id = id;
        this.introductoryPrice = introductoryPrice;
        this.price = price;
    }

    /** The introductory price. */
    public String a() {
        return introductoryPrice;
    }

    public String b() {
        return price;
    }

    /** The currency code. */
    public String d() {
        // Always USD here; the library reports the user's store currency.
        return "USD";
    }

    public String e() {
        return id;
    }
}
