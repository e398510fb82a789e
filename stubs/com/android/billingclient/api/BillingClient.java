// Stand-in for Google Play Billing (not served by any registry, see README): a local billing
// service. It connects at once, knows every product it is asked about (one-time products cost
// $0.99), and nothing is bought: a purchase flow ends as cancelled by the user. Only the tests'
// code (TestPurchases, under src/test) marks a product bought. Listeners are called on the main
// thread, later, as by the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases(@NonNull PendingPurchasesParams params) {
            // The params are ignored, and build never needs this call, while the library's build
            // throws IllegalArgumentException without it.
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * The products bought on this device, for every client; nothing here adds to it.
     */
    static final Set<String> purchasedProductIds = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(@NonNull Context context, @NonNull PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.purchasesUpdatedListener = listener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        // The library's client becomes ready only once the Play service has bound; this stub also
        // never calls onBillingServiceDisconnected.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        final List<ProductDetails> productDetailsList = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                // The library lists details only for products set up for the app in the Play
                // Console and leaves other ids out.
                productDetailsList.add(new ProductDetails(product.getProductId(), product.getProductType()));
            }
        }
        final BillingResult billingResult = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        final QueryProductDetailsResult queryResult = new QueryProductDetailsResult(productDetailsList);
        mainHandler.post(() -> listener.onProductDetailsResponse(billingResult, queryResult));
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        // Subscription queries always come back empty here.
        if (ready && BillingClient.ProductType.INAPP.equals(params.getProductType())) {
            synchronized (purchasedProductIds) {
                for (String productId : purchasedProductIds) {
                    purchases.add(createPurchase(productId));
                }
            }
        }
        final BillingResult billingResult = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(billingResult, purchases));
    }

    /**
     * The flow ends with a call to the purchases-updated listener: USER_CANCELED with no
     * purchases, or ITEM_ALREADY_OWNED for a product bought before.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        boolean owned = false;
        for (BillingFlowParams.ProductDetailsParams productDetailsParams : params.getProductDetailsParamsList()) {
            owned |= purchasedProductIds.contains(productDetailsParams.getProductDetails().getProductId());
        }
        final BillingResult flowResult = result(owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED);
        // Unlike the library, no Play purchase screen is shown and the listener never gets a
        // purchase list.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        // The token in params is ignored, and nothing is marked as acknowledged.
        final BillingResult billingResult = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    @NonNull
    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * A bought, acknowledged purchase in Google Play's JSON form; the stand-in does not sign it.
     */
    @NonNull
    private Purchase createPurchase(@NonNull String productId) {
        try {
            final JSONObject json = new JSONObject()
                    .put("orderId", "GPA.local-" + productId)
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", 0L)
                    .put("purchaseState", 0)
                    .put("purchaseToken", "local-purchase-token-" + productId)
                    .put("quantity", 1)
                    .put("acknowledged", true);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
