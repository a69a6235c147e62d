package com.android.billingclient.api;

/** Stand-in for the billing library's listener (the store's billing can't be had here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
