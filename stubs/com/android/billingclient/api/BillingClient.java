// A small stand-in for the Play Billing client 1.x (com.android.billingclient.api), which is not
// served here. There is no store, so it answers unpaid: the connection succeeds, the asked SKUs
// come back without a price, nothing is owned (no purchases, nothing to consume), and a billing
// flow ends with USER_CANCELED. Only a test's own call to givePurchaseForTest makes the next
// billing flow, if it is for that purchase's product, deliver it with OK. Callbacks are posted to
// the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static Purchase purchaseForTest;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the real builder, which keeps it so the client can bind
     * to the Play Store billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Test hook: the next launchBillingFlow, if for its product, delivers this purchase with OK (once).
    public static void givePurchaseForTest(Purchase purchase) {
        purchaseForTest = purchase;
    }

    /**
     * Setup always reports OK and onBillingServiceDisconnected is never called, unlike the real
     * client, which can report an unavailable billing service or a lost connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>());
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = purchaseForTest != null && purchaseForTest.getSku().equals(params.sku) ? purchaseForTest : null;
        purchaseForTest = null;
        List<Purchase> purchases = new ArrayList<>();
        if (purchase != null) purchases.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(purchase != null ? BillingResponse.OK : BillingResponse.USER_CANCELED,
                purchase != null ? purchases : null));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        main.post(() -> consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
