// Stand-in for Google Play Billing (not served by any registry, see README): a product as the
// stand-in billing service describes it. The title is made from the product id ("no_ads" gives
// "No ads"); one-time products cost $0.99.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(@NonNull String productId, @NonNull String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getTitle() {
        final String words = productId.replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    @NonNull
    public String getDescription() {
        return getTitle() + ".";
    }

    /**
     * Null for subscriptions.
     */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public static final class OneTimePurchaseOfferDetails {

        private OneTimePurchaseOfferDetails() {
        }

        @NonNull
        public String getFormattedPrice() {
            return "$0.99";
        }
    }
}
