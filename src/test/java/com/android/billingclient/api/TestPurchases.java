package com.android.billingclient.api;

/**
 * For tests only: marks a product of the billing stand-in bought, or not bought, as if the user
 * had paid for it in Google Play.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    public static void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            BillingClient.purchasedProductIds.add(productId);
        } else {
            BillingClient.purchasedProductIds.remove(productId);
        }
    }
}
