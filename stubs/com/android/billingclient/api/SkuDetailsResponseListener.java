package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's listener (the store's billing can't be had here). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
