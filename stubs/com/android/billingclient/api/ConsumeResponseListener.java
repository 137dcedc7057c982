// A small stand-in for the Play Billing client's ConsumeResponseListener, which is not served here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
