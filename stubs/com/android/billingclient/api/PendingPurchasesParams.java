// Stand-in for Google Play Billing (not served by any registry, see README).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        @NonNull
        public Builder enableOneTimeProducts() {
            return this;
        }

        @NonNull
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
