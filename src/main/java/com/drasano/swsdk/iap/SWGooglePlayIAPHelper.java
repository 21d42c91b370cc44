/*
 * Wraps the Google Play Billing client in one shared instance that loads product details, starts
 * purchases, completes them by consuming or acknowledging, and lists owned purchases. Every
 * outcome goes to one callback object as JSON strings tagged "GooglePlay". initialize must run
 * first: it stores the callback and opens the billing connection, and a readiness flag set by the
 * connection listener gates each later public operation. retrieveProducts fills the shared product
 * list that purchase and finishTransaction look up by id, so products must be retrieved before
 * they can be bought or finished. Purchase queries run on worker threads and are awaited
 * synchronously. Product-detail queries finish in three independent callbacks joined by a bit
 * mask.
 */
package com.drasano.swsdk.iap;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/*
 ** This class is responsible for Google Play IAP payments
 **
 */

public class SWGooglePlayIAPHelper {
    /**
     * Bit flags, one per product-detail query. Each query callback ORs its own flag into
     * fetchProductsStatus, and distinct powers of two let the three answers combine in any order
     * without colliding.
     */
    private static final int FETCH_CONSUMABLE_PRODUCTS_SUCCEED = 1;
    private static final int FETCH_NON_CONSUMABLE_PRODUCTS_SUCCEED = 2;
    private static final int FETCH_AUTO_SUBSCRIPTION_PRODUCTS_SUCCEED = 4;
    /**
     * Created lazily on the first getSharedInstance call and then reused.
     */
    private static SWGooglePlayIAPHelper sharedInstance = null;
    public static String TAG = "SWGooglePlayHelper";
    public static String GOOGLEPLAY_IAP_HELPER_VERSION = "1.0.0.2";

    /**
     * Guards fetchProductsStatus, which the three product-detail callbacks update from whichever
     * thread the billing client delivers them on.
     */
    private final Object lock = new Object();
    /**
     * Holds the OR of the flags above for the current retrieveProducts round. 0 means none has
     * finished, and 7 (1|2|4) means all three succeeded.
     */
    private int fetchProductsStatus = 0;

    /**
     * Replaced on each initialize call and null until then, so every billing operation depends on
     * initialize having run.
     */
    private BillingClient billingClient = null;
    /**
     * Catalogue built by the latest retrieveProducts call. purchase and finishTransaction find
     * products only here.
     */
    private List<SWGooglePlayIAPProduct> products = new ArrayList<>();
    /**
     * Holds the 32-character hex MD5 of the account id once setAccountId has run, or the raw id if
     * MD5 is unavailable. While it is null, purchases carry no account id.
     */
    private String accountId = null;
    /**
     * Set by initialize. The gated methods call onStoreNotAvailable on it when billing is not
     * ready, so they need initialize to have stored a callback first.
     */
    private SWGooglePlayIAPHelperCallback callback;

    /**
     * True only between a setup result of OK and the next disconnect. isAuthorizedForPayments
     * reports it.
     */
    private boolean isIAPReady = false;

    /**
     * Lazy creation with a plain null check: the first caller creates the instance and later
     * callers get the same one.
     */
    public static SWGooglePlayIAPHelper getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SWGooglePlayIAPHelper();
        }
        return sharedInstance;
    }

    public static String getVersion() {
        return GOOGLEPLAY_IAP_HELPER_VERSION;
    }

    /**
     * Requires a non-null context and callback. If either is null, it logs and returns without
     * changing any state.
     */
    public void initialize(final Activity activity, final Context context, SWGooglePlayIAPHelperCallback iapHelperCallback) {
        SWGooglePlayIAPHelperUtil.callSwsdkLog("Init GooglePlay IAP Helper, version : " + SWGooglePlayIAPHelper.getVersion(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
        if (context == null || iapHelperCallback == null) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Cant pass null value to initialize GooglePlay IAP Helper.", SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return;
        }
        callback = iapHelperCallback;
        // Receives every purchase result from the billing flow. An OK result with a purchase list
        // turns each purchase, whatever its state, into JSON and reports them together as
        // purchased; the state only changes the log line. USER_CANCELED reports cancellation. Any
        // other code, including OK with a null list, reports failure with that code.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                List<String> purchaseList = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // The guard keeps get(0) from throwing on a purchase with no SKUs. The SKU
                        // is used only for logging here.
                        if (purchase.getSkus().size() > 0) {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Purchased, sku : " + purchase.getSkus().get(0), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                        }
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Purchased, transaction id : " + purchase.getOrderId(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        if (purchase.getSkus().size() > 0) {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Pending, sku : " + purchase.getSkus().get(0), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                        }
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Pending, transaction id : " + purchase.getOrderId(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    } else {
                        if (purchase.getSkus().size() > 0) {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Other state, sku : " + purchase.getSkus().get(0), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                        }
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Other state, transaction id : " + purchase.getOrderId(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    }
                    // Each purchase in the batch is appended, so a pending purchase reaches
                    // onTransactionStatePurchased alongside completed ones.
                    SWGooglePlayIAPPurchase iapPurchase = new SWGooglePlayIAPPurchase(purchase);
                    purchaseList.add(iapPurchase.toJson());
                }
                // All purchases from one update go out in a single callback as one JSON list
                // string.
                iapHelperCallback.onTransactionStatePurchased(SWGooglePlayIAPHelperUtil.listToJsonString(purchaseList), "GooglePlay");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Purchase cancelled, error code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                iapHelperCallback.onTransactionStateCancelled("GooglePlay");
            } else {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Purchase failed, error code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                iapHelperCallback.onTransactionStateFailed(billingResult.getResponseCode(), "GooglePlay");
            }
        };
        // A previous client that is still connected is closed before the field is overwritten, so
        // repeated initialize calls do not leave an old connection open.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        // Pending purchases are enabled, which is why the listener above can receive purchases in
        // the PENDING state.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Connection outcomes drive isIAPReady. An OK setup sets it true and reports true. A
        // failed setup leaves it unchanged and reports false. A disconnect clears it.
        final BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Billing setup finished, code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                    isIAPReady = true;
                    iapHelperCallback.onBillingSetupFinished(true, "GooglePlay");
                } else {
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Billing setup finished, code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                    iapHelperCallback.onBillingSetupFinished(false, "GooglePlay");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Billing service disconnected.", SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                // Clearing readiness makes every gated method answer onStoreNotAvailable until a
                // later setup reports OK.
                isIAPReady = false;
                iapHelperCallback.onBillingServiceDisconnected("GooglePlay");
            }
        };
        // startConnection reports its outcome later through the listener, so onInitialized below
        // fires before billing is ready. Callers should wait for onBillingSetupFinished(true)
        // before retrieving products or buying.
        billingClient.startConnection(listener);
        iapHelperCallback.onInitialized("GooglePlay");
    }

    /**
     * Only the first call takes effect; later calls log and return, even with a different id. The
     * id is turned into a lowercase hex MD5 digest, and that digest is what purchase passes to the
     * billing flow.
     */
    public void setAccountId(String accountId) {
        if (this.accountId != null) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Account Id in iap module is already set.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            return;
        }
        try {
            // A null accountId throws NullPointerException here, because only
            // NoSuchAlgorithmException is caught.
            byte[] bytes = accountId.getBytes(StandardCharsets.UTF_8);

            //Get a MessageDigest object specifying the hash algorithm you want to use.
            MessageDigest instance = MessageDigest.getInstance("MD5");

            //Feed it the bytes, then ask for the resulting hash value.
            byte[] hash = instance.digest(bytes);

            // Builds two hex digits per byte of the 16-byte MD5 digest, giving 32 characters.
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                //Convert the byte to String and append it to a StringBuilder.
                String hex = Integer.toHexString(b & 0xFF);
                // Integer.toHexString drops leading zeros, so byte 0x0A gives "a", which is padded
                // here to "0a". Masking with 0xFF first keeps a negative byte such as -1 as "ff"
                // rather than "ffffffff".
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            this.accountId = sb.toString();
            SWGooglePlayIAPHelperUtil.callSwsdkLog("obfuscatedAccountId : " + this.accountId, SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
        } catch (NoSuchAlgorithmException e) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Error in encrypting account id, error : " + e.getMessage(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            // Without MD5, the raw id is stored unchanged. It still counts as set, so later calls
            // are ignored.
            this.accountId = accountId;
        }
    }

    /**
     * Only reports readiness and logs when not ready; it does not try to reconnect.
     */
    public boolean isAuthorizedForPayments() {
        if (!isIAPReady) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("IAP is not ready.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
        }
        return this.isIAPReady;
    }

    /**
     * Replaces the whole product catalogue with the given map of product id to type name. It then
     * queries details for consumables, non-consumables and subscriptions in three concurrent
     * requests. The callback gets onFetchProductsSucceeded once all three have succeeded, or
     * onFetchProductsFailed once per failing request.
     */
    public void retrieveProducts(@NonNull Map<String, String> productMap) {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return;
        }
        List<SWGooglePlayIAPProduct> products = new ArrayList<SWGooglePlayIAPProduct>();
        for (Map.Entry<String, String> entry : productMap.entrySet()) {
            SWGooglePlayIAPProduct.IAPType iapType = SWGooglePlayIAPProduct.IAPType.UNKNOWN;
            // The type name is compared with the enum constant's string form. A value matching
            // none of the three becomes UNKNOWN; such a product stays in the catalogue but is
            // never queried, so it never becomes available.
            if (entry.getValue().contentEquals(SWGooglePlayIAPProduct.IAPType.CONSUMABLE.toString())) {
                iapType = SWGooglePlayIAPProduct.IAPType.CONSUMABLE;
            } else if (entry.getValue().contentEquals(SWGooglePlayIAPProduct.IAPType.NON_CONSUMABLE.toString())) {
                iapType = SWGooglePlayIAPProduct.IAPType.NON_CONSUMABLE;
            } else if (entry.getValue().contentEquals(SWGooglePlayIAPProduct.IAPType.AUTO_SUBSCRIPTION.toString())) {
                iapType = SWGooglePlayIAPProduct.IAPType.AUTO_SUBSCRIPTION;
            }
            SWGooglePlayIAPProduct product = new SWGooglePlayIAPProduct(entry.getKey(), iapType);
            products.add(product);
        }
        // Assigned before any query is sent, so the callbacks below resolve SKUs against this new
        // catalogue. Products from an earlier call are dropped together with their SKU details.
        this.products = products;

        List<String> consumableProducts = new ArrayList<String>();
        List<String> nonConsumableProducts = new ArrayList<String>();
        List<String> subscriptionProducts = new ArrayList<String>();
        // Shared by all three callbacks, so the success payload holds the JSON of every matched
        // product from every query, not just the last one to answer.
        List<String> productsList = new ArrayList<String>();
        for (SWGooglePlayIAPProduct product : products) {
            if (product.iapType == SWGooglePlayIAPProduct.IAPType.CONSUMABLE) {
                consumableProducts.add(product.productId);
            } else if (product.iapType == SWGooglePlayIAPProduct.IAPType.NON_CONSUMABLE) {
                nonConsumableProducts.add(product.productId);
            } else if (product.iapType == SWGooglePlayIAPProduct.IAPType.AUTO_SUBSCRIPTION) {
                subscriptionProducts.add(product.productId);
            }
        }

        // Clears the flags before the queries start, so bits from an earlier round cannot complete
        // this one.
        resetFetchProductsStatus();

        // Consumables and non-consumables are both queried as INAPP, but separately, so each list
        // sets its own flag. A type with no products still sends a query with an empty SKU list,
        // and its callback must still report OK for the round to complete.
        SkuDetailsParams.Builder params_consumable = SkuDetailsParams.newBuilder();
        params_consumable.setSkusList(consumableProducts).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params_consumable.build(), (billingResult, skuDetailsList) -> {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product details received. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            if (skuDetailsList != null) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product received : " + skuDetailsList.size(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            }
            // A failed query returns before setting its flag, so the mask cannot reach 7 this
            // round and onFetchProductsSucceeded is not called. Each failing query reports its own
            // failure.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Fetch consumable products failed, error : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                callback.onFetchProductsFailed(billingResult.getResponseCode(), "GooglePlay");
                return;
            }

            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                for (SkuDetails details : skuDetailsList) {
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product, product id : " + details.getSku(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product, title : " + details.getTitle(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product, description : " + details.getDescription(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumable product, price : " + details.getPrice(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    // Details are stored on the catalogue entry itself, and purchase later reads
                    // product.skuDetails from it. A product absent from the reply stays
                    // unavailable with no details.
                    SWGooglePlayIAPProduct product = getProductByProductIdentifier(details.getSku());
                    if (product != null) {
                        product.isAvailable = true;
                        product.skuDetails = details;
                        productsList.add(product.toJson());
                    }
                }
            }

            // Example: if the subscription reply arrives first the mask becomes 4, consumables
            // then make it 5, and non-consumables make it 7. Only in that last callback does the
            // check pass, and the shared list is reported.
            setFetchProductsStatus(FETCH_CONSUMABLE_PRODUCTS_SUCCEED);
            if (checkFetchProductDetailsCompleted()) {
                callback.onFetchProductsSucceeded(SWGooglePlayIAPHelperUtil.listToJsonString(productsList), "GooglePlay");
            }
        });

        SkuDetailsParams.Builder params_non_consumable = SkuDetailsParams.newBuilder();
        params_non_consumable.setSkusList(nonConsumableProducts).setType(BillingClient.SkuType.INAPP);
        // Same handling as the consumable query, for the non-consumable INAPP list.
        billingClient.querySkuDetailsAsync(params_non_consumable.build(), (billingResult, skuDetailsList) -> {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product details received. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            if (skuDetailsList != null) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product received : " + skuDetailsList.size(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Fetch non consumable products failed, error : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                callback.onFetchProductsFailed(billingResult.getResponseCode(), "GooglePlay");
                return;
            }

            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                for (SkuDetails details : skuDetailsList) {
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product, product id : " + details.getSku(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product, title : " + details.getTitle(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product, description : " + details.getDescription(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product, price : " + details.getPrice(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPProduct product = getProductByProductIdentifier(details.getSku());
                    if (product != null) {
                        product.isAvailable = true;
                        product.skuDetails = details;
                        productsList.add(product.toJson());
                    }
                }
            }

            // Same join as the consumable callback: only the callback that completes the mask
            // reports success.
            setFetchProductsStatus(FETCH_NON_CONSUMABLE_PRODUCTS_SUCCEED);
            if (checkFetchProductDetailsCompleted()) {
                callback.onFetchProductsSucceeded(SWGooglePlayIAPHelperUtil.listToJsonString(productsList), "GooglePlay");
            }
        });

        SkuDetailsParams.Builder params_auto_subscription = SkuDetailsParams.newBuilder();
        // Subscriptions are queried with the SUBS type, in the third request of the round.
        params_auto_subscription.setSkusList(subscriptionProducts).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params_auto_subscription.build(), (billingResult, skuDetailsList) -> {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product details received. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            if (skuDetailsList != null) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product received : " + skuDetailsList.size(), SWGooglePlayIAPHelperUtil.LogLevel.INFO);
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Fetch subscription products failed, error : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                callback.onFetchProductsFailed(billingResult.getResponseCode(), "GooglePlay");
                return;
            }

            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                for (SkuDetails details : skuDetailsList) {
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product, product id : " + details.getSku(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product, title : " + details.getTitle(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product, description : " + details.getDescription(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto subscription product, price : " + details.getPrice(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                    SWGooglePlayIAPProduct product = getProductByProductIdentifier(details.getSku());
                    if (product != null) {
                        product.isAvailable = true;
                        product.skuDetails = details;
                        productsList.add(product.toJson());
                    }
                }
            }

            // Sets the subscription bit; success is reported here only if the other two bits are
            // already set.
            setFetchProductsStatus(FETCH_AUTO_SUBSCRIPTION_PRODUCTS_SUCCEED);
            if (checkFetchProductDetailsCompleted()) {
                callback.onFetchProductsSucceeded(SWGooglePlayIAPHelperUtil.listToJsonString(productsList), "GooglePlay");
            }
        });
    }

    /**
     * Starts the Google Play purchase screen for a product from the current catalogue. An unknown
     * id only logs, with no callback. A launch that is accepted reports nothing here; the outcome
     * arrives later in the purchases listener created by initialize.
     */
    public void purchase(final Activity activity, final String productIdentifier) {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return;
        }
        SWGooglePlayIAPProduct product = getProductByProductIdentifier(productIdentifier);
        if (product == null) {
            String message = "In purchase, product : " + productIdentifier + " not found.";
            SWGooglePlayIAPHelperUtil.callSwsdkLog(message, SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return;
        }

        // The hashed account id is attached only when setAccountId has run; otherwise the flow is
        // built from the SKU details alone.
        BillingFlowParams flowParams;
        if (accountId != null) {
            flowParams = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(accountId)
                    .setSkuDetails(product.skuDetails)
                    .build();
        } else {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(product.skuDetails)
                    .build();
        }

        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        // Only a refused launch is reported here, as a transaction failure carrying the launch
        // response code.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = "In purchase, product : " + productIdentifier + " got error in billing flow.";
            SWGooglePlayIAPHelperUtil.callSwsdkLog(message, SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            callback.onTransactionStateFailed(result.getResponseCode(), "GooglePlay");
        }
    }

    /**
     * Completes one purchase, found by order id among the unacknowledged purchases. Consumables
     * are consumed; non-consumables and subscriptions are acknowledged. Each path reports through
     * its own finished or failed callback. The purchase's first SKU must be in the current
     * catalogue, otherwise the method only logs. A product of UNKNOWN type matches no branch and
     * nothing is reported.
     */
    public void finishTransaction(String transactionId) {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return;
        }
        // Blocks the calling thread until both the INAPP and the SUBS query answer. Passing false
        // keeps only unacknowledged purchases.
        List<Purchase> purchaseList = _getQueryTransactions(false);
        Purchase purchase = null;
        // There is no break, so if two purchases shared an order id the last one would win. A null
        // transactionId throws NullPointerException at contentEquals.
        for (Purchase p : purchaseList) {
            if (transactionId.contentEquals(p.getOrderId())) {
                purchase = p;
            }
        }
        if (purchase == null) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Cant find purchase in list, transaction id : " + transactionId, SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return;
        }
        // Guards the get(0) calls below against a purchase with no SKUs.
        if (purchase.getSkus().size() < 1) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Cant find sku, transaction id : " + transactionId, SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return;
        }
        // Only the first SKU decides the type, so a purchase holding several SKUs is finished
        // according to its first one.
        SWGooglePlayIAPProduct product = getProductByProductIdentifier(purchase.getSkus().get(0));
        if (product == null) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Cant find product, transaction id : " + transactionId, SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return;
        }

        // Consuming both completes a consumable and lets it be bought again. The other two types
        // are acknowledged instead.
        if (product.iapType == SWGooglePlayIAPProduct.IAPType.CONSUMABLE) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction : " + purchase.getOrderId() + " to be consumed.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // The listener carries the SKU, order id and original JSON so that toJson can describe
            // the finished transaction in the callback. The super call runs the base handling
            // before the result is reported.
            SWGooglePlayConsumeListener consumeListener = new SWGooglePlayConsumeListener(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson()) {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                    super.onConsumeResponse(billingResult, s);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction finished.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumed, json : " + this.toJson(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                        callback.onConsumeFinished(this.toJson(), "GooglePlay");
                    } else {
                        SWGooglePlayIAPHelperUtil.callSwsdkLog("Consumed failed. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                        callback.onConsumeFailed(billingResult.getResponseCode(), "GooglePlay");
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, consumeListener);
        } else if (product.iapType == SWGooglePlayIAPProduct.IAPType.NON_CONSUMABLE) {
            // A purchase that is already acknowledged gets no billing call. Its completion is
            // reported straight away, using JSON from a listener built from the same three values.
            if (!purchase.isAcknowledged()) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction : " + purchase.getOrderId() + " need to acknowledge.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Same pattern as the consume listener, but overriding the acknowledge response
                // instead.
                SWGooglePlayConsumeListener consumeListener = new SWGooglePlayConsumeListener(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson()) {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        super.onAcknowledgePurchaseResponse(billingResult);
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction finished.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Non-consumable product acknowledged, json : " + this.toJson(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                            callback.onAcknowledgePurchaseFinished(this.toJson(), "GooglePlay");
                        } else {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Acknowledge failed. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                            callback.onAcknowledgePurchaseFailed(billingResult.getResponseCode(), "GooglePlay");
                        }
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, consumeListener);
            } else {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction finished.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction : " + purchase.getOrderId() + " no need to acknowledge.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                // No billing call is made; the listener object is created only for its toJson
                // output.
                SWGooglePlayConsumeListener iapConsumeListener = new SWGooglePlayConsumeListener(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson());
                callback.onAcknowledgePurchaseFinished(iapConsumeListener.toJson(), "GooglePlay");
            }
        } else if (product.iapType == SWGooglePlayIAPProduct.IAPType.AUTO_SUBSCRIPTION) {
            // Same acknowledge-or-report logic as non-consumables, with a subscription-specific
            // log line.
            if (!purchase.isAcknowledged()) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction : " + purchase.getOrderId() + " need to acknowledge.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                SWGooglePlayConsumeListener consumeListener = new SWGooglePlayConsumeListener(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson()) {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        super.onAcknowledgePurchaseResponse(billingResult);
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction finished.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Auto-subscription product acknowledged, json : " + this.toJson(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                            callback.onAcknowledgePurchaseFinished(this.toJson(), "GooglePlay");
                        } else {
                            SWGooglePlayIAPHelperUtil.callSwsdkLog("Acknowledge failed. code : " + billingResult.getResponseCode(), SWGooglePlayIAPHelperUtil.LogLevel.WARNING);
                            callback.onAcknowledgePurchaseFailed(billingResult.getResponseCode(), "GooglePlay");
                        }
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, consumeListener);
            } else {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction finished.", SWGooglePlayIAPHelperUtil.LogLevel.INFO);
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Transaction : " + purchase.getOrderId() + " no need to acknowledge.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                SWGooglePlayConsumeListener iapConsumeListener = new SWGooglePlayConsumeListener(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson());
                callback.onAcknowledgePurchaseFinished(iapConsumeListener.toJson(), "GooglePlay");
            }
        }
    }

    /**
     * Reports every acknowledged purchase of both types as restored, leaving unacknowledged ones
     * to resumePurchases. The callback fires even when the list is empty.
     */
    public void restorePurchases() {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return;
        }
        // true asks for all owned purchases, so acknowledged ones are included and then selected
        // in the loop below.
        List<Purchase> purchaseList = _getQueryTransactions(true);
        List<String> restorePurchases = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            if (purchase.getSkus().size() > 0) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Restore transaction, product id : " + purchase.getSkus().get(0), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            }
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Restore transaction, transaction id : " + purchase.getOrderId(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Restore transaction, signature : " + purchase.getSignature(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            if (purchase.isAcknowledged()) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Is acknowledged, put into restore purchases list.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                SWGooglePlayIAPPurchase iapPurchase = new SWGooglePlayIAPPurchase(purchase);
                restorePurchases.add(iapPurchase.toJson());
            } else {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Not acknowledged. It is a unfinished transaction.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            }
        }
        callback.onTransactionStateRestored(SWGooglePlayIAPHelperUtil.listToJsonString(restorePurchases), "GooglePlay");
    }

    /**
     * Re-delivers purchases that were bought but not acknowledged through
     * onTransactionStatePurchased, the same callback as fresh purchases. The caller can then
     * complete them with finishTransaction.
     */
    public void resumePurchases() {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return;
        }
        List<Purchase> purchaseList = _getQueryTransactions(true);
        List<String> resumePurchaseList = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            if (purchase.getSkus().size() > 0) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Resume transaction, product id : " + purchase.getSkus().get(0), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            }
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Resume transaction, transaction id : " + purchase.getOrderId(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Resume transaction, signature : " + purchase.getSignature(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            if (!purchase.isAcknowledged()) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Not acknowledged. It is a unfinished transaction. Put into resume purchases list.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                SWGooglePlayIAPPurchase iapPurchase = new SWGooglePlayIAPPurchase(purchase);
                resumePurchaseList.add(iapPurchase.toJson());
            } else {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Acknowledged, not an unfinished transaction.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            }
        }
        // An empty list produces no callback, unlike restorePurchases, which always reports.
        if (resumePurchaseList.size() > 0) {
            callback.onTransactionStatePurchased(SWGooglePlayIAPHelperUtil.listToJsonString(resumePurchaseList), "GooglePlay");
        }
    }

    /**
     * Synchronous JSON view of the current purchases; false keeps only unacknowledged ones. When
     * billing is not ready, the helper below reports onStoreNotAvailable and this returns the JSON
     * of an empty list.
     */
    public String getQueryTransactions(boolean includeAcknowledged) {
        List<Purchase> purchaseList = _getQueryTransactions(includeAcknowledged);
        List<String> purchases = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            SWGooglePlayIAPPurchase iapPurchase = new SWGooglePlayIAPPurchase(purchase);
            purchases.add(iapPurchase.toJson());
        }
        return SWGooglePlayIAPHelperUtil.listToJsonString(purchases);
    }

    public void setIsDebug(boolean isDebug) {
        SWGooglePlayIAPHelperUtil.setIsDebug(isDebug);
    }

    /**
     * Runs one purchase query, for INAPP or SUBS, on a new single-thread executor and returns its
     * Future, or null when billing is not ready. The Future yields the purchase list on an OK
     * reply and null on any other reply.
     */
    private Future<List<Purchase>> getQueryTransactionAsync(boolean includeAcknowledged, String productType) {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return null;
        }

        Callable<List<Purchase>> callable = () -> {
            AtomicBoolean isCompleted = new AtomicBoolean(false);
            AtomicReference<List<Purchase>> allPurchases = new AtomicReference<>(null);
            // Only INAPP and SUBS start a query; the callers in this class pass only these two
            // values.
            if (productType.contentEquals(BillingClient.SkuType.INAPP)) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                    // A non-OK reply leaves the reference null but still marks completion, so the
                    // waiting loop ends and the Future yields null.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        allPurchases.set(purchases);
                    }
                    isCompleted.set(true);
                });
            } else if (productType.contentEquals(BillingClient.SkuType.SUBS)) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        allPurchases.set(purchases);
                    }
                    isCompleted.set(true);
                });
            }
            // Busy-wait until the asynchronous query has answered
            while (!isCompleted.get()) {
            }
            // Reached only after the callback has set isCompleted. The atomics make the list
            // written on the callback's thread visible on this worker thread.
            return allPurchases.get();
        };

        // The waiting loop occupies this executor's thread, not the caller's; the caller waits
        // later, in Future.get.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return executor.submit(callable);
    }

    /**
     * Blocks until the INAPP query and then the SUBS query have answered, and merges their
     * purchases. When includeAcknowledged is false, only unacknowledged purchases are kept. Any
     * exception, such as an interrupted wait, is logged, and the purchases collected so far are
     * returned.
     */
    private List<Purchase> _getQueryTransactions(boolean includeAcknowledged) {
        if (!isAuthorizedForPayments()) {
            callback.onStoreNotAvailable("GooglePlay");
            return new ArrayList<>();
        }

        List<Purchase> allPurchases = new ArrayList<>();
        try {
            // requireNonNull turns a null Future into an exception. A query whose reply is not OK
            // yields null, so addAll throws NullPointerException and the catch returns the partial
            // list. Example: an OK INAPP reply followed by a failed SUBS reply returns only the
            // INAPP purchases, unfiltered even when includeAcknowledged is false.
            allPurchases.addAll(Objects.requireNonNull(getQueryTransactionAsync(includeAcknowledged, BillingClient.SkuType.INAPP)).get());
            allPurchases.addAll(Objects.requireNonNull(getQueryTransactionAsync(includeAcknowledged, BillingClient.SkuType.SUBS)).get());
            for (Purchase p : allPurchases) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("Get Query Transactions, " + p.toString(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            }
            // With true, the merged list is returned as is, acknowledged and unacknowledged alike.
            if (includeAcknowledged) {
                return allPurchases;
            }

            List<Purchase> filteredPurchases = new ArrayList<>();
            for (Purchase purchase : allPurchases) {
                if (!purchase.isAcknowledged()) {
                    filteredPurchases.add(purchase);
                }
            }
            return filteredPurchases;
        } catch (Exception e) {
            SWGooglePlayIAPHelperUtil.callSwsdkLog("Error in get query transaction, error : " + e.getMessage(), SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
            e.printStackTrace();
            return allPurchases;
        }
    }

    /**
     * Scans the current catalogue in order and returns the first entry whose id equals the
     * argument, or null. Before any retrieveProducts call the list is empty, so every lookup
     * returns null.
     */
    private SWGooglePlayIAPProduct getProductByProductIdentifier(String productIdentifier) {
        SWGooglePlayIAPHelperUtil.callSwsdkLog("Try to get product from product list, productIdentifier : " + productIdentifier, SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
        for (SWGooglePlayIAPProduct product : products) {
            if (product.productId.contentEquals(productIdentifier)) {
                SWGooglePlayIAPHelperUtil.callSwsdkLog("product with productIdentifier : " + productIdentifier + " is found.", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
                return product;
            }
        }
        SWGooglePlayIAPHelperUtil.callSwsdkLog("product with productIdentifier : " + productIdentifier + " not found!", SWGooglePlayIAPHelperUtil.LogLevel.DEBUG);
        return null;
    }

    /**
     * True only when all three flags are set. With any bit missing, for example 3 while the
     * subscription reply is still outstanding, it stays false.
     */
    private boolean checkFetchProductDetailsCompleted() {
        synchronized (lock) {
            return fetchProductsStatus == (FETCH_CONSUMABLE_PRODUCTS_SUCCEED | FETCH_NON_CONSUMABLE_PRODUCTS_SUCCEED | FETCH_AUTO_SUBSCRIPTION_PRODUCTS_SUCCEED);
        }
    }

    /**
     * OR keeps earlier bits, so setting the same flag twice leaves the mask unchanged.
     */
    private void setFetchProductsStatus(int status) {
        synchronized (lock) {
            fetchProductsStatus = fetchProductsStatus | status;
        }
    }

    /**
     * Called at the start of each retrieveProducts round, under the same lock as the updates.
     */
    private void resetFetchProductsStatus() {
        synchronized (lock) {
            fetchProductsStatus = 0;
        }
    }

}
