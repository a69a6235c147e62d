package com.android.billingclient.api;

/** Stand-in for the billing library's listener (the store's billing can't be had here). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
