// A small stand-in for the Play Billing client's BillingClientStateListener, which is not served here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
