/*
 * Keeps a product with a random token for each instance, which PlayStore.consume matches to remove
 * it.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

/** Stand-in for a purchase (the store's billing can't be had here): an owned product and its token. */
public class Purchase {
    private final String sku;
    final String type;
    private final String purchaseToken = UUID.randomUUID().toString();

    Purchase(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
