package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
