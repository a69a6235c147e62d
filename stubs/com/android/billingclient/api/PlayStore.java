package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the store's side of billing (the store's billing can't be had here): what the app
 * owns and the clients connected to it. Nothing is bought unless a test calls purchase itself.
 */
public final class PlayStore {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    static synchronized void connect(BillingClient client) {
        clients.add(client);
    }

    /** A test's own purchase: the app owns the product, and each connected client hears of it. */
    public static synchronized Purchase purchase(String sku, String skuType) {
        Purchase purchase = new Purchase(sku, skuType);
        owned.add(purchase);
        for (BillingClient client : clients) client.purchasesUpdated(Collections.singletonList(purchase));
        return purchase;
    }

    /** The store's service goes away: every connected client loses its connection. */
    public static synchronized void dropConnections() {
        for (BillingClient client : clients) client.disconnected();
        clients.clear();
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) if (purchase.type.equals(skuType)) list.add(purchase);
        return list;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }
}
