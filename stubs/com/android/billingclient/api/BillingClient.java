// Stand-in for the Google Play Billing library (4.0.0 only talks to the Play Store app, which these
// machines lack): the members this project calls, over a small store. The catalogue is skus.json
// beside this file; purchases and their acknowledged state live in the app's SharedPreferences.
// It answers unpaid: a billing flow ends with USER_CANCELED unless a test's own call to
// setNextPurchasePaid(true) makes the next one PURCHASED. Setup and the flow's outcome come later
// on the main thread, as from the library; the queries, consume and acknowledge answer on the
// caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<SkuDetails> CATALOGUE = loadCatalogue();
    private static boolean nextPurchasePaid = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next billing flow ends paid. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This only clears the flag; the other calls here keep working, whereas the library answers
     * SERVICE_DISCONNECTED once the connection is closed.
     */
    public void endConnection() {
        ready = false;
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike the library, where
     * setup can fail or the connection can drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOGUE) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * The activity is ignored and no purchase screen opens, whereas the library starts its own
     * activity from it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", context.getPackageName())
                        .put("productId", details.getSku())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("acknowledged", false);
                if (params.getObfuscatedAccountId() != null) {
                    json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
                }
                JSONArray owned = owned();
                owned.put(json);
                save(owned);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(new Purchase(json.toString(), ""));
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        JSONArray owned = owned();
        for (int i = 0; i < owned.length(); i++) {
            JSONObject json = owned.optJSONObject(i);
            if (skuType.equals(typeOf(json.optString("productId")))) {
                purchases.add(new Purchase(json.toString(), ""));
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        JSONArray owned = owned();
        int index = indexOf(owned, params.getPurchaseToken());
        if (index >= 0) {
            owned.remove(index);
            save(owned);
        }
        responseListener.onConsumeResponse(result(index), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        JSONArray owned = owned();
        int index = indexOf(owned, params.getPurchaseToken());
        if (index >= 0) {
            try {
                owned.getJSONObject(index).put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            save(owned);
        }
        responseListener.onAcknowledgePurchaseResponse(result(index));
    }

    private static BillingResult result(int index) {
        return new BillingResult(index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static int indexOf(JSONArray owned, String purchaseToken) {
        for (int i = 0; i < owned.length(); i++) {
            if (owned.optJSONObject(i).optString("purchaseToken").equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : CATALOGUE) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return null;
    }

    private static List<SkuDetails> loadCatalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream("skus.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<SkuDetails> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Billing stand-in catalogue unreadable", e);
        }
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("billing_standin", Context.MODE_PRIVATE);
    }

    private JSONArray owned() {
        try {
            return new JSONArray(store().getString("purchases", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(JSONArray owned) {
        store().edit().putString("purchases", owned.toString()).commit();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the library records support for pending purchases, and its build()
         * throws without this call.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * There is no check that a listener was set, unlike the library's build(), which throws
         * when it is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
