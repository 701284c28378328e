package com.android.billingclient.api;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public class BillingResult {
    /**
     * Only a response code here; the library's result also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
