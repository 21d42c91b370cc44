/*
 * Wraps one Billing Library Purchase and flattens it into the JSON object that appears inside the
 * purchase arrays sent to the game.
 */
package com.drasano.swsdk.iap;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a structure that holds a purchase from google play, in the form handed to the game.
 */
public class SWGooglePlayIAPPurchase {

    /**
     * Set only by the constructor but public; toJson reads it on every call, so a later change to
     * the field shows up in the next JSON.
     */
    public Purchase purchase;

    public SWGooglePlayIAPPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * Convert purchase data to json string
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the first SKU is sent. With no SKUs the value is null, and org.json's put with
            // null removes the key, so productId is simply absent.
            jsonObject.put("productId", purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) : null);
            jsonObject.put("orderId", purchase.getOrderId());
            jsonObject.put("purchaseToken", purchase.getPurchaseToken());
            // The library's int state; the helper test expects 1 for a paid purchase.
            jsonObject.put("purchaseState", purchase.getPurchaseState());
            jsonObject.put("purchaseTime", purchase.getPurchaseTime());
            jsonObject.put("isAcknowledged", purchase.isAcknowledged());
            // The original Google Play JSON and its signature let the game verify the purchase.
            jsonObject.put("receipt", purchase.getOriginalJson());
            jsonObject.put("signature", purchase.getSignature());
            // Account identifiers are null unless the purchase was made with an account id, and in
            // that case the key is left out.
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                jsonObject.put("obfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId());
            }
        } catch (JSONException e) {
            // On a JSON error the object filled so far is still returned as text.
            SWGooglePlayIAPHelperUtil.debugLog("Create purchase json string failed. \n" + e.getMessage(), SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
