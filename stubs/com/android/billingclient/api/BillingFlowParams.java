// Stand-in for the billing library's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

/**
 * build returns the builder's one instance, so later setter calls still change it; the library's
 * build makes a new object.
 */
public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private String obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
