// A small stand-in for the Play Billing client's BillingFlowParams, which is not served here. The
// stand-in has no store screen to show the product on, so the builder keeps nothing.
package com.android.billingclient.api;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
