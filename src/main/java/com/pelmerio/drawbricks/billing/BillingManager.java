package com.pelmerio.drawbricks.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play Billing: keeps the connection, asks what is bought (at start and on every
 * resume), fetches the store's products and starts a purchase. Only purchases Google Play reports
 * as bought reach the listener; pending ones wait until they are paid.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        /**
         * A purchase flow ended with a product bought.
         */
        void onPurchaseCompleted();

        /**
         * The complete list of bought purchases; products missing from it are not bought.
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Requests waiting for the connection; they run once it is set up, whatever its outcome (the
     * client then answers them with the error).
     */
    private final ArrayList<Runnable> pendingRequests = new ArrayList<>();
    private boolean connected = false;
    private boolean connecting = false;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        queryPurchases();
    }

    private synchronized void executeServiceRequest(Runnable request) {
        if (connected) {
            request.run();
            return;
        }
        pendingRequests.add(request);
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                ArrayList<Runnable> requests;
                synchronized (BillingManager.this) {
                    connecting = false;
                    connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                }
                for (Runnable pendingRequest : requests) {
                    pendingRequest.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                synchronized (BillingManager.this) {
                    connected = false;
                    connecting = false;
                }
            }
        });
    }

    /**
     * Asks which products are bought; the answer goes to the listener's onPurchasesUpdated.
     * Nothing is reported when the billing service cannot answer.
     */
    public void queryPurchases() {
        executeServiceRequest(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        billingUpdatesListener.onPurchasesUpdated(getPurchased(purchases));
                    }
                }));
    }

    /**
     * The details (title, price) of the store's products, BillingConstants.productIds.
     */
    public void queryProductDetailsAsync(ProductDetailsResponseListener listener) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : BillingConstants.productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        executeServiceRequest(() -> billingClient.queryProductDetailsAsync(params, listener));
    }

    /**
     * Opens Google Play's purchase screen for the product; the outcome comes to onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(ProductDetails productDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
                .build();
        executeServiceRequest(() -> billingClient.launchBillingFlow(activity, params));
    }

    /**
     * The end of a purchase flow. A bought product is acknowledged (or Google Play refunds it),
     * the listener is told, and the list of bought products is asked for again, since it is the
     * only word on what is bought.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> purchased = getPurchased(purchases);
            for (Purchase purchase : purchased) {
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), result -> {
                    });
                }
            }
            if (!purchased.isEmpty()) {
                billingUpdatesListener.onPurchaseCompleted();
            }
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        }
    }

    private static List<Purchase> getPurchased(List<Purchase> purchases) {
        ArrayList<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase);
            }
        }
        return purchased;
    }

    public void onDestroy() {
        synchronized (this) {
            pendingRequests.clear();
            connected = false;
            connecting = false;
        }
        billingClient.endConnection();
    }
}
