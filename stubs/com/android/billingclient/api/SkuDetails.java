// A small stand-in for the Play Billing client's SkuDetails, which is not served here. There is no
// store, so a product has its id and no price.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
