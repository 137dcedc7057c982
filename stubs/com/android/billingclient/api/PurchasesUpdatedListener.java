// A small stand-in for the Play Billing client's PurchasesUpdatedListener, which is not served here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
