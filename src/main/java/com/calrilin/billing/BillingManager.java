/*
 * Bridges Unity calls to the Play Billing client through one static BillingClient that connect
 * builds lazily on the UI thread. Query, purchase and consume commands go through startCommand,
 * which connects first when the client is missing or not ready. Each command reports to the
 * UnityCallback it was given, passing a response code plus a payload: SKU details, a purchase, a
 * purchase list or null. A purchase works differently: requestPurchase stores its callback and
 * target SKU in static fields and launches the billing flow, and the shared purchase listener
 * later hands the matching Purchase to that stored callback and clears it.
 */
package com.calrilin.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager
{
    /**
     * Shared by every command; built once in connect and reused, so later reconnects only restart
     * its connection.
     */
    static BillingClient mBillingClient;

    /**
     * Pending purchase callback; it is set in requestPurchase and set back to null once the
     * purchase listener or onPurchaseError reports a result.
     */
    static UnityCallback mPurchaseCallback;
    /**
     * SKU the pending purchase waits for; purchases with other SKUs in the same update are
     * skipped.
     */
    static String mTargetSku;

    //
    // Connect &  follow-ups in UI and wait callbacks from Billing SDK
    //

    static void connect(final UnityCallback callback)
    {
        // Building the client and starting its connection are posted to the current Unity
        // activity's UI thread, and the callback fires later from the billing state listener.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The client is built only once, so every later call restarts the connection of
                // the same client with the same purchase listener.
                if (mBillingClient == null) {

                    // All purchase updates from this client reach mMasterPurchaseListener.
                    mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                            .setListener(mMasterPurchaseListener)
                            .enablePendingPurchases()
                            .build();
                }

                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Passes the raw billing response code; startCommand treats only OK as
                        // success.
                        callback.onResult(billingResult.getResponseCode(), null);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // -1 marks a lost connection. It is not OK, so a startCommand waiting on
                        // this connect reports -1 to its caller and does not run its command.
                        callback.onResult(-1, null);
                    }
                });
            }
        });
    }

    /**
     * Looks up details for several SKUs of one type and passes the response code and the
     * SkuDetails list, which can be null, to the callback.
     */
    static void querySkuDetails(final String[] skus, final String skuType, final UnityCallback callback)
    {
        startCommand(callback, new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(skus))
                        .setType(skuType);

                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        callback.onResult(billingResult.getResponseCode(), skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Receives every purchase update from the client. With OK and a non-null list, it hands the
     * first purchase whose SKU equals mTargetSku to the pending callback and clears it; if none
     * matches, the callback stays pending. Any other code, or OK with a null list, reports that
     * code with a null value. Updates that arrive with no pending callback are dropped.
     */
    static final PurchasesUpdatedListener mMasterPurchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            if (mPurchaseCallback == null)
                return;

            final int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {

                for (Purchase purchase : purchaseList) {
                    // For example, with target "gems_100", a "gems_500" purchase in the same
                    // update is passed over.
                    if (purchase.getSku().equals(mTargetSku))
                    {
                        mPurchaseCallback.onResult(responseCode, purchase);
                        mPurchaseCallback = null;
                        break;
                    }
                }
            }
            else {

                mPurchaseCallback.onResult(responseCode, null);
                mPurchaseCallback = null;
            }
        }
    };

    /**
     * Starts a purchase of one SKU: it stores the callback and SKU, fetches that SKU's details,
     * and launches the billing flow with the first detail returned. The purchase result itself
     * arrives through mMasterPurchaseListener; only failures up to the launch are reported here,
     * through onPurchaseError.
     */
    static void requestPurchase(final String sku, final String skuType, final UnityCallback callback)
    {
        // An earlier pending callback is dropped without being called, so only the latest request
        // can receive a purchase result.
        if (mPurchaseCallback != null)
            mPurchaseCallback = null;

        // The target and callback are stored before startCommand, so the listener already has them
        // when the flow finishes.
        mTargetSku = sku;
        mPurchaseCallback = callback;

        startCommand(callback, new Runnable() {
            @Override
            public void run() {

                List<String> skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(skuType);

                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        // A failed query or an empty details list ends the request with the
                        // query's response code.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skuDetailsList != null && skuDetailsList.size() > 0)
                        {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                            // OK from launchBillingFlow means only that the flow started; the
                            // outcome still comes through the purchase listener.
                            billingResult = mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);

                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                onPurchaseError(callback, billingResult);
                        }
                        else
                            onPurchaseError(callback, billingResult);
                    }
                });
            }
        });
    }

    /**
     * Consumes a purchase by its token; the callback gets only the response code, and the returned
     * token is not used.
     */
    static void consumePurchase(final String purchaseToken, final UnityCallback callback)
    {
        startCommand(callback, new Runnable() {
            @Override
            public void run() {

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        callback.onResult(billingResult.getResponseCode(), null);
                    }
                });
            }
        });
    }

    /**
     * Reads purchases of one type synchronously inside the command and passes the result's code
     * and purchase list.
     */
    static void queryPurchases(final String skuType, final UnityCallback callback)
    {
        startCommand(callback, new Runnable() {
            @Override
            public void run() {

                Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
                callback.onResult(result.getResponseCode(), result.getPurchasesList());
            }
        });
    }

    //
    // Help functions
    //

    static void startCommand(final UnityCallback callback, final Runnable runnable)
    {
        // A missing or not-ready client triggers connect first, and the command runs only after an
        // OK setup; any other code goes to the caller's callback with null. A ready client gets
        // the command posted straight to the UI thread.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            connect(new UnityCallback() {
                @Override
                public void onResult(int responseCode, Object value) {

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        callback.onResult(responseCode, null);
                        return;
                    }

                    // Runs directly inside the connection callback instead of being posted with
                    // runOnUiThread.
                    runnable.run();
                }
            });

            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Reports the code with no purchase and clears the pending callback, so a later listener
     * update is not sent to a request that has already ended.
     */
    static void onPurchaseError(UnityCallback callback, BillingResult billingResult)
    {
        callback.onResult(billingResult.getResponseCode(), null);
        mPurchaseCallback = null;
    }

    //
    // Misc
    //

    public static boolean isGoogleStoreInstalled()
    {
        Activity mainActivity = UnityPlayer.currentActivity;
        // A null launch intent for the Play Store package counts as not installed.
        Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");

        return launchIntent != null;
    }

    public static void openGoogleStore()
    {
        Activity mainActivity = UnityPlayer.currentActivity;
        Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");

        // Does nothing when the store package has no launch intent.
        if (launchIntent != null)
            mainActivity.startActivity(launchIntent);
    }
}
