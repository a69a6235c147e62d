/*
 * Tests the static BillingManager against the billing library's PlayStore as the test controls it.
 * Each answer reaches a UnityCallback and is kept in answers as "code description", so one
 * assertion checks a whole sequence. BillingManager keeps its client and pending purchase callback
 * in static fields, which @Before clears along with PlayStore's connections. Purchases made
 * through buy() outlive the test, so @After consumes them; without the store package, connect and
 * queryPurchases answer 3.
 */
package com.calrilin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calrilin.unityplayer.MFUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String STORE = "com.android.vending";
    private final List<String> answers = new ArrayList<>();
    /**
     * For example, a successful details query for two SKUs is recorded as "0 [gold, gems]".
     */
    private final UnityCallback callback = (code, value) -> answers.add(code + " " + describe(value));
    private final List<Purchase> bought = new ArrayList<>();
    private Activity activity;

    /**
     * Reduces purchases and details to their SKU and lists element by element, so expected strings
     * stay short.
     */
    private static String describe(Object value) {
        if (value instanceof Purchase) return ((Purchase) value).getSku();
        if (value instanceof SkuDetails) return ((SkuDetails) value).getSku();
        if (value instanceof List) return ((List<?>) value).stream().map(BillingManagerTest::describe).toList().toString();
        return String.valueOf(value);
    }

    @Before
    public void launch() {
        // Clears static state so a client or a purchase flow from an earlier test cannot answer
        // here.
        PlayStore.dropConnections();
        BillingManager.mBillingClient = null;
        BillingManager.mPurchaseCallback = null;
        activity = Robolectric.buildActivity(MFUnityPlayerActivity.class).setup().get();
    }

    /** A test's own purchase; the store keeps it for the whole run, so the test consumes it when it ends. */
    private Purchase buy(String sku, String skuType) {
        Purchase purchase = PlayStore.purchase(sku, skuType);
        bought.add(purchase);
        return purchase;
    }

    @After
    public void consumeWhatWasBought() {
        // Uses an empty callback so cleanup adds nothing to answers.
        for (Purchase purchase : bought) BillingManager.consumePurchase(purchase.getPurchaseToken(), (code, value) -> { });
    }

    /**
     * Registers the store both as an installed package and as the launcher activity of that
     * package, which isGoogleStoreInstalled and openGoogleStore look for.
     */
    private void installStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = STORE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = STORE;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = STORE;
        launcher.activityInfo.name = STORE + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(STORE), launcher);
    }

    private void finishFlows() {
        // Runs posted work, so a purchase flow whose store activity has finished delivers its
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectAndTheReconnectBeforeEachCommand() {
        BillingManager.connect(callback);
        BillingManager.queryPurchases("inapp", callback);
        installStore();
        BillingManager.connect(callback);
        PlayStore.dropConnections();
        BillingManager.queryPurchases("inapp", callback);
        // Traced: connect and queryPurchases without the store give 3 each; connect after
        // installing gives 0; after the connection drops, the query yields "-1 null" and then
        // still answers "0 []" with no purchases.
        assertEquals(Arrays.asList("3 null", "3 null", "0 null", "-1 null", "0 []"), answers);
    }

    @Test
    public void queryProductDetails() {
        installStore();
        BillingManager.querySkuDetails(new String[] { "gold", "gems" }, "inapp", callback);
        assertEquals(Arrays.asList("0 [gold, gems]"), answers);
    }

    @Test
    public void purchaseFlowEndsUnpaidUnlessTheTargetIsBought() {
        installStore();
        BillingManager.requestPurchase("gold", "inapp", callback);
        // The flow starts the store's activity with the SKU as an extra; finishing it with nothing
        // bought answers 1.
        assertEquals("gold", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
        finishFlows();

        BillingManager.requestPurchase("gold", "inapp", callback);
        buy("gems", "inapp");
        // Buying gems as well as gold still answers "0 gold": only the requested SKU ends the flow
        // as paid.
        buy("gold", "inapp");
        finishFlows();

        List<String> replaced = new ArrayList<>();
        BillingManager.requestPurchase("gold", "inapp", (code, value) -> replaced.add(code + " " + value));
        // A second request before the first finishes takes over: the gold callback never hears
        // back, and only gems answers, with 1.
        BillingManager.requestPurchase("gems", "inapp", callback);
        finishFlows();
        assertEquals(Arrays.asList("1 null", "0 gold", "1 null"), answers);
        assertTrue(replaced.isEmpty());
    }

    @Test
    public void consumeAndQueryOwnedPurchases() {
        installStore();
        Purchase potion = buy("potion", "inapp");
        buy("vip", "subs");
        BillingManager.queryPurchases("subs", callback);
        BillingManager.consumePurchase(potion.getPurchaseToken(), callback);
        // Consuming potion answers 0 and consuming the same token again answers 8; the subs query
        // lists vip alone, not the in-app potion.
        BillingManager.consumePurchase(potion.getPurchaseToken(), callback);
        assertEquals(Arrays.asList("0 [vip]", "0 null", "8 null"), answers);
    }

    @Test
    public void storeInstalledAndOpened() {
        // Without the store package nothing is found and openGoogleStore starts no activity.
        assertFalse(BillingManager.isGoogleStoreInstalled());
        BillingManager.openGoogleStore();
        assertNull(shadowOf(activity).getNextStartedActivity());
        installStore();
        assertTrue(BillingManager.isGoogleStoreInstalled());
        BillingManager.openGoogleStore();
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
