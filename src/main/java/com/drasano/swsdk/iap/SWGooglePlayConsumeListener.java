/*
 * Holds the product ID, order ID and receipt of one purchase and turns them into a JSON object
 * string. It can be handed to Google Play Billing as both the consume and the acknowledge
 * callback, but both callback methods do nothing.
 */
package com.drasano.swsdk.iap;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a structure that holds consumed product info from google play.
 */
public class SWGooglePlayConsumeListener implements ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    public String productId;
    public String orderId;
    public String receipt;

    public SWGooglePlayConsumeListener(String productId, String orderId, String receipt) {
        this.productId = productId;
        this.orderId = orderId;
        this.receipt = receipt;
    }

    /**
     * Convert product data to json string
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null field is left out of
            // the JSON instead of being written as null.
            jsonObject.put("productId", productId);
            jsonObject.put("orderId", orderId);
            jsonObject.put("receipt", receipt);
        } catch (JSONException e) {
            SWGooglePlayIAPHelperUtil.debugLog("Create consume listener json string failed. \n" + e.getMessage(), SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        // Not used.
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Not used.
    }

}
