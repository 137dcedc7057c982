// A small stand-in for the Play Billing client's SkuDetailsResponseListener, which is not served here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
