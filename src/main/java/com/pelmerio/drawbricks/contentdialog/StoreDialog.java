/*
 * Lists purchasable products and starts the billing purchase flow for the one the user taps. The
 * constructor filters the given list in place, removing products whose id is not in
 * BillingConstants.productIds, so the caller's list is changed too. That same filtered list backs
 * both the adapter and the click handler, which keeps list positions and entries aligned.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ListView;

import com.android.billingclient.api.ProductDetails;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.billing.ProductDetailsAdapter;

import java.util.List;

public class StoreDialog extends ContentDialog {
    private final MainActivity activity;
    private final List<ProductDetails> productDetailsList;

    public StoreDialog(MainActivity activity, List<ProductDetails> productDetailsList) {
        super(activity, R.layout.store_dialog);
        this.activity = activity;

        // The loop walks backwards so that remove(i) never shifts an element that has not been
        // checked yet.
        for (int i = productDetailsList.size() - 1; i >= 0; i--) {
            ProductDetails productDetails = productDetailsList.get(i);
            // Here we remove any product that is not among those that we have registered
            // to ensure that only registered products are displayed.
            if (!BillingConstants.productIds.contains(productDetails.getProductId())) {
                productDetailsList.remove(i);
            }
        }

        this.productDetailsList = productDetailsList;
    }

    @Override
    public void create() {
        final ListView listView = findViewById(R.id.ListView);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same filtered list the adapter displays, so it picks the row
            // that was tapped.
            final ProductDetails productDetails = productDetailsList.get(position);
            activity.getBillingManager().initiatePurchaseFlow(productDetails);

            dismiss();
        });

        final ProductDetailsAdapter productDetailsAdapter = new ProductDetailsAdapter(activity.billingProvider,
                productDetailsList);

        listView.setAdapter(productDetailsAdapter);
    }
}
