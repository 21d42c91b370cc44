/*
 * Pairs a product ID and this library's own purchase category with the SkuDetails fetched from
 * Google Play, and flattens them into one JSON string. skuDetails starts null and isAvailable
 * starts false. Both are assigned from outside. toJson gives output only after skuDetails has been
 * set; before that it logs an error and returns null.
 */
package com.drasano.swsdk.iap;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a structure that stores product info for later use.
 */
public class SWGooglePlayIAPProduct {

    /**
     * This library's purchase categories. Each constant's toString gives the label written under
     * "swIAPType" in toJson; for example, AUTO_SUBSCRIPTION becomes "auto-sub".
     */
    public enum IAPType {
        CONSUMABLE {
            @Override
            public String toString() {
                return "consumable";
            }
        },
        NON_CONSUMABLE {
            @Override
            public String toString() {
                return "non-consumable";
            }
        },
        AUTO_SUBSCRIPTION {
            @Override
            public String toString() {
                return "auto-sub";
            }
        },
        UNKNOWN {
            @Override
            public String toString() {
                return "unknown";
            }
        }
    }

    public String productId;

    public IAPType iapType;

    public SkuDetails skuDetails = null;

    /**
     * Set to false by the constructor; nothing in this class changes it afterwards.
     */
    public boolean isAvailable;

    public SWGooglePlayIAPProduct(String productId, IAPType iapType) {
        this.productId = productId;
        this.iapType = iapType;
        isAvailable = false;
    }

    /**
     * Convert product data to json string
     *
     */
    public String toJson() {
        if (skuDetails == null){
            // ERROR goes through debugLog, so this message reaches logcat only when the util's
            // debug flag is set.
            SWGooglePlayIAPHelperUtil.debugLog("SkuDetails from Google Play is not obtained.", SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("originalJson", skuDetails.getOriginalJson());
            jsonObject.put("productId", skuDetails.getSku());
            // "swIAPType" holds this library's category, while "type" below holds Google Play's
            // own product type; the two are set independently and are not checked against each
            // other.
            jsonObject.put("swIAPType", iapType.toString());
            jsonObject.put("type", skuDetails.getType());
            jsonObject.put("price", skuDetails.getPrice());
            // Micros amounts are the price scaled by one million; for example, a price of 0.99 is
            // written as 990000.
            jsonObject.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
            jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
            jsonObject.put("originalPrice", skuDetails.getOriginalPrice());
            jsonObject.put("originalPriceAmountMicros", skuDetails.getOriginalPriceAmountMicros());
            jsonObject.put("title", skuDetails.getTitle());
            jsonObject.put("description", skuDetails.getDescription());
            jsonObject.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
            jsonObject.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
            jsonObject.put("introductoryPrice", skuDetails.getIntroductoryPrice());
            jsonObject.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
            jsonObject.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
            jsonObject.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
            jsonObject.put("iconUrl", skuDetails.getIconUrl());
        } catch (JSONException e) {
            SWGooglePlayIAPHelperUtil.debugLog("Create product json string failed. \n" + e.getMessage(), SWGooglePlayIAPHelperUtil.LogLevel.ERROR);
            e.printStackTrace();
        }
        // If any put threw, the partly filled object is still returned as a string rather than
        // null.
        return jsonObject.toString();
    }

}
