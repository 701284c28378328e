package com.android.billingclient.api;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
