/*
 * Drives SWGooglePlayIAPHelper mostly through the Unity wrapper and checks what reaches Unity for
 * each callback. Each test starts the SDK; most then set up billing, fetch the settings' products,
 * and buy, finish, restore or resume. A purchase is paid only after
 * BillingClient.setNextPurchasePaid(true); otherwise it comes back cancelled. Two tests build
 * their own helper, to check account ids and calls made before billing setup.
 */
package com.drasano.swsdk.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.drasano.swsdkapi.SwsdkAPI;
import com.drasano.swsdkapi.SwsdkAPIUnityWrapper;
import com.drasano.swsdkapi.UnityHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SWGooglePlayIAPHelperTest extends UnityHarness {
    private static final String GEMS = "survive.gems_100";
    private static final String NO_ADS = "survive.remove_ads";
    private static final String VIP = "survive.vip_monthly";

    @Before
    public void startSdk() {
        // Runs before every test, so the first Unity line is always sdkInitSuccess, as the first
        // test's list shows.
        SwsdkAPIUnityWrapper.sdk_start();
    }

    private void readyWithProducts() {
        SwsdkAPIUnityWrapper.initializeIAPHelper();
        // Idling lets billing setup finish before products are asked for; without it the calls
        // land before setup, which the last test shows reports store not available.
        idle();
        SwsdkAPIUnityWrapper.retrieveProducts();
    }

    private String last(String method) {
        List<String> payloads = sent("SwsdkAPI", method);
        // The latest payload for a method, or null if none was sent.
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }

    private JSONArray lastArray(String method, String key) throws Exception {
        return new JSONObject(last(method)).getJSONArray(key);
    }

    private JSONObject buy(String productId) throws Exception {
        // Marks the next purchase as paid, buys, and returns the first purchase from the latest
        // purchased callback.
        BillingClient.setNextPurchasePaid(true);
        SwsdkAPIUnityWrapper.purchase(productId);
        return lastArray("onTransactionStatePurchased", "purchasesJson").getJSONObject(0);
    }

    private static Map<String, String> typesById(JSONArray items, String typeKey) throws Exception {
        Map<String, String> types = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            // optString turns booleans into "true" or "false", which is why the asserts compare
            // text. A repeated productId keeps the later entry.
            types.put(items.getJSONObject(i).getString("productId"), items.getJSONObject(i).optString(typeKey));
        }
        return types;
    }

    @Test
    public void initializeReportsInitializedThenBillingSetupFinished() {
        SwsdkAPIUnityWrapper.initializeIAPHelperWithConfig("publicKey");
        // Order matters: init success from startSdk, then helper initialised, then setup finished
        // with ok as text.
        assertEquals(List.of("SwsdkAPI sdkInitSuccess ",
                "SwsdkAPI onIAPHelperInitialized {\"platform\":\"GooglePlay\"}",
                "SwsdkAPI onBillingSetupFinished {\"ok\":\"true\",\"platform\":\"GooglePlay\"}"), unityLines());
        assertTrue(SwsdkAPIUnityWrapper.isIAPReady());
    }

    @Test
    public void retrieveProductsSendsTheSettingsProductsWithTheirTypes() throws Exception {
        readyWithProducts();
        // The expected types are those listed in the settings asset's products map.
        assertEquals(Map.of(GEMS, "consumable", NO_ADS, "non-consumable", VIP, "auto-sub"),
                typesById(lastArray("onFetchProductsSucceeded", "productsJson"), "swIAPType"));
        assertEquals("GooglePlay", new JSONObject(last("onFetchProductsSucceeded")).getString("platform"));
    }

    @Test
    public void onlyListedProductsOfAKnownTypeComeBackAndOthersFailToPurchase() throws Exception {
        SwsdkAPIUnityWrapper.initializeIAPHelper();
        idle();
        // "Auto-sub" differs in case from the known type, so only the gems come back.
        SWGooglePlayIAPHelper.getSharedInstance().retrieveProducts(Map.of(GEMS, "consumable", VIP, "Auto-sub"));
        assertEquals(Map.of(GEMS, "consumable"), typesById(lastArray("onFetchProductsSucceeded", "productsJson"), "swIAPType"));

        SwsdkAPIUnityWrapper.purchase(VIP);
        // A product that was not fetched fails with code 5, sent as text.
        assertEquals("{\"errorCode\":\"5\",\"platform\":\"GooglePlay\"}", last("onTransactionStateFailed"));
    }

    @Test
    public void purchaseUnpaidIsCancelledAndPaidIsPurchased() throws Exception {
        readyWithProducts();
        // No paid flag is set, so this purchase is cancelled, not failed.
        SwsdkAPIUnityWrapper.purchase(GEMS);
        assertEquals(List.of("{\"platform\":\"GooglePlay\"}"), sent("SwsdkAPI", "onTransactionStateCancelled"));

        JSONObject purchase = buy(GEMS);
        assertEquals(GEMS, purchase.getString("productId"));
        // 1 is the purchased state, and a fresh purchase is not yet acknowledged.
        assertEquals(1, purchase.getInt("purchaseState"));
        assertEquals(false, purchase.getBoolean("isAcknowledged"));
        // The receipt is the store's original JSON, so its orderId matches the flattened one.
        assertEquals(purchase.getString("orderId"), new JSONObject(purchase.getString("receipt")).getString("orderId"));
    }

    @Test
    public void finishTransactionConsumesConsumablesAndAcknowledgesTheRest() throws Exception {
        readyWithProducts();
        // One purchase of each type, all left unfinished.
        String gemsOrder = buy(GEMS).getString("orderId");
        buy(NO_ADS);
        buy(VIP);

        SwsdkAPIUnityWrapper.finishTransaction(gemsOrder);
        JSONObject consumed = new JSONObject(last("onConsumeFinished")).getJSONObject("consumeListenerJson");
        assertEquals(GEMS, consumed.getString("productId"));
        assertEquals(gemsOrder, consumed.getString("orderId"));

        // With the gems consumed, the unfinished list holds only no-ads and VIP; typesById keyed
        // by productId yields their orderIds, and finishing each one acknowledges it.
        for (Object order : typesById(new JSONArray(SwsdkAPIUnityWrapper.getQueryTransactions(false)), "orderId").values()) {
            SwsdkAPIUnityWrapper.finishTransaction((String) order);
        }
        assertEquals(2, sent("SwsdkAPI", "onAcknowledgePurchaseFinished").size());
        // The consumed gems are gone even from the full list; only the two acknowledged purchases
        // remain.
        assertEquals(Map.of(NO_ADS, "true", VIP, "true"),
                typesById(new JSONArray(SwsdkAPIUnityWrapper.getQueryTransactions(true)), "isAcknowledged"));
    }

    @Test
    public void restoreSendsAcknowledgedAndResumeSendsUnfinishedPurchases() throws Exception {
        readyWithProducts();
        // No-ads is bought and finished, so it is acknowledged; VIP is bought and left open.
        SwsdkAPIUnityWrapper.finishTransaction(buy(NO_ADS).getString("orderId"));
        buy(VIP);
        // The full list holds both purchases; the unfinished list holds only VIP.
        assertEquals(2, new JSONArray(SwsdkAPIUnityWrapper.getQueryTransactions(true)).length());
        assertEquals(Map.of(VIP, "false"), typesById(new JSONArray(SwsdkAPIUnityWrapper.getQueryTransactions(false)), "isAcknowledged"));

        SwsdkAPIUnityWrapper.restorePurchases();
        // Restore sends only the acknowledged no-ads purchase.
        assertEquals(Map.of(NO_ADS, "true"), typesById(lastArray("onTransactionStateRestored", "purchasesJson"), "isAcknowledged"));
        int purchased = sent("SwsdkAPI", "onTransactionStatePurchased").size();
        SwsdkAPIUnityWrapper.resumePurchases();
        // Resume sends exactly one more purchased callback, holding the still unacknowledged VIP.
        assertEquals(purchased + 1, sent("SwsdkAPI", "onTransactionStatePurchased").size());
        assertEquals(Map.of(VIP, "false"), typesById(lastArray("onTransactionStatePurchased", "purchasesJson"), "isAcknowledged"));
    }

    @Test
    public void onlyTheFirstAccountIdGoesWithPurchasesAsItsMd5() throws Exception {
        // A new helper instance rather than the shared one, so the shared helper's state is
        // untouched.
        SWGooglePlayIAPHelper helper = new SWGooglePlayIAPHelper();
        helper.initialize(activity, activity, new SwsdkAPI());
        idle();
        helper.retrieveProducts(Map.of(GEMS, "consumable"));
        helper.setAccountId("player-42");
        // The second id is ignored; only the first one set goes with purchases.
        helper.setAccountId("player-43");
        BillingClient.setNextPurchasePaid(true);
        helper.purchase(activity, GEMS);

        byte[] md5 = MessageDigest.getInstance("MD5").digest("player-42".getBytes(StandardCharsets.UTF_8));
        // The expected value is the MD5 of the first id as 32 lower-case hex digits, zero-padded
        // by %032x.
        assertEquals(String.format("%032x", new BigInteger(1, md5)),
                lastArray("onTransactionStatePurchased", "purchasesJson").getJSONObject(0).getString("obfuscatedAccountId"));
    }

    @Test
    public void everyCallBeforeBillingSetupReportsStoreNotAvailable() {
        SWGooglePlayIAPHelper helper = new SWGooglePlayIAPHelper();
        // No idle after initialize, so setup has not finished when the calls below run.
        helper.initialize(activity, activity, new SwsdkAPI());
        helper.retrieveProducts(Map.of(GEMS, "consumable"));
        helper.purchase(activity, GEMS);
        helper.finishTransaction("GPA.1");
        helper.restorePurchases();
        helper.resumePurchases();
        assertEquals("[]", helper.getQueryTransactions(true));
        // Six calls, six reports: fetch, purchase, finish, restore, resume and the query, which
        // still returns [].
        assertEquals(6, sent("SwsdkAPI", "onStoreNotAvailable").size());
    }

    @Test
    public void finishingAnUnknownOrderSendsNothing() {
        readyWithProducts();
        // Counts every Unity line, so any message at all would be caught.
        int before = unityLines().size();
        SwsdkAPIUnityWrapper.finishTransaction("GPA.unknown");
        assertEquals(before, unityLines().size());
    }

    @Test
    public void iapDebugSwitchesTheHelpersOwnLog() {
        SwsdkAPIUnityWrapper.setIAPDebug(true);
        new SWGooglePlayIAPProduct(GEMS, SWGooglePlayIAPProduct.IAPType.CONSUMABLE).toJson();
        SwsdkAPIUnityWrapper.setIAPDebug(false);
        new SWGooglePlayIAPProduct(NO_ADS, SWGooglePlayIAPProduct.IAPType.CONSUMABLE).toJson();
        // Only the product built while IAP debug was on logs under the helper's tag.
        assertEquals(1, ShadowLog.getLogsForTag(SWGooglePlayIAPHelper.TAG).size());
    }
}
