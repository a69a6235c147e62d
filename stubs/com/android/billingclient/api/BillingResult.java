package com.android.billingclient.api;

/** Stand-in for a billing answer (the store's billing can't be had here): its response code. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
