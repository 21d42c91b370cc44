/*
 * Declares every result the Google Play billing helper reports; SwsdkAPI implements it and turns
 * each call into one notification. Failures carry only an int code, successes a JSON string, and
 * the remaining calls only the platform.
 */
package com.drasano.swsdk.iap;

/**
 * Results of SWGooglePlayIAPHelper. Every method gets the store platform ("GooglePlay"); the JSON
 * strings are arrays of SWGooglePlayIAPProduct / SWGooglePlayIAPPurchase JSON or one
 * SWGooglePlayConsumeListener JSON, and the int codes are BillingResponseCode values.
 */
public interface SWGooglePlayIAPHelperCallback {
    void onInitialized(String platform);

    /**
     * ok tells whether billing setup succeeded; after a normal setup the tests see it as true.
     */
    void onBillingSetupFinished(boolean ok, String platform);

    void onBillingServiceDisconnected(String platform);

    void onStoreNotAvailable(String platform);

    void onFetchProductsSucceeded(String productsJson, String platform);

    void onFetchProductsFailed(int errorCode, String platform);

    void onTransactionStatePurchased(String purchasesJson, String platform);

    void onTransactionStateFailed(int errorCode, String platform);

    void onTransactionStateCancelled(String platform);

    /**
     * Only acknowledged purchases come back here; unfinished ones are sent again through
     * onTransactionStatePurchased when purchases are resumed, as the helper tests show.
     */
    void onTransactionStateRestored(String purchasesJson, String platform);

    void onConsumeFinished(String consumeListenerJson, String platform);

    void onConsumeFailed(int errorCode, String platform);

    void onAcknowledgePurchaseFinished(String consumeListenerJson, String platform);

    void onAcknowledgePurchaseFailed(int errorCode, String platform);
}
