// A small stand-in for the Play Billing client's BillingFlowParams, which is not served here. The
// stand-in has no store screen to show the product on, so the builder keeps only the product.
package com.android.billingclient.api;

public final class BillingFlowParams {
    final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }
}
