/*
 * Binds Play Billing product details to store list rows, showing each product's title, description
 * and one-time formatted price, with the price replaced by a "purchased" label when the provider
 * reports ownership. Rows are recycled through a ViewHolder kept in the view tag. Premium pack
 * rows are rebuilt on every bind with one thumbnail per piece id, loaded from assets. Taps on the
 * thumbnail strip are forwarded to the parent AdapterView as an item click at the row's position,
 * so the strip does not swallow row clicks.
 */
package com.pelmerio.drawbricks.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;

import java.util.List;

public class ProductDetailsAdapter extends BaseAdapter {

    private final BillingProvider provider;
    private final List<ProductDetails> data;

    public ProductDetailsAdapter(BillingProvider provider, List<ProductDetails> data) {
        this.provider = provider;
        this.data = data;
    }

    /**
     * Appends one inflated thumbnail per id to parent, in list order, using the asset
     * "piece_image/<id>.png". The separator is hidden only on the first item, so separators appear
     * between thumbnails only. An empty list adds nothing. The caller must clear parent first or
     * the thumbnails pile up.
     */
    private void loadPremiumPackItems(List<Integer> itemIds, LinearLayout parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < itemIds.size(); i++) {
            // With a null root, the layout params declared on the item's root element are not
            // applied; addView then gives the item the parent's default params.
            View view = inflater.inflate(R.layout.store_premium_pack_item, null, false);
            if (i == 0) {
                View VSeparator = view.findViewById(R.id.VSeparator);
                VSeparator.setVisibility(View.GONE);
            }
            ImageView imageView = view.findViewById(R.id.ImageView);
            imageView.setImageBitmap(ImageUtils.getBitmapFromAsset(context, "piece_image/" + itemIds.get(i) + ".png"));
            parent.addView(view);
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the product list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle; a recycled view already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        boolean purchased = false;
        ProductDetails productDetails = data.get(position);
        String productId = productDetails.getProductId();
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        // This is set first and overwritten further down when the product is already owned.
        viewHolder.price.setText(offerDetails.getFormattedPrice());
        // A recycled row may still hold another pack's thumbnails; clearing them here keeps
        // loadPremiumPackItems from stacking them.
        viewHolder.premiumPackItems.removeAllViews();
        if (parent instanceof AdapterView) {
            final AdapterView adapterView = (AdapterView) parent;
            viewHolder.premiumPackItems.setOnClickListener(v -> adapterView.performItemClick(v, position, 0));
        }
        // Products with other ids keep whatever icon the recycled view already shows and are never
        // marked purchased.
        switch (productId) {
            case "no_ads" -> {
                viewHolder.icon.setImageResource(R.drawable.store_ic_no_ads);
                purchased = provider.isNoAdsPurchased();
            }
            case "premium_pack_1" -> {
                viewHolder.icon.setImageResource(R.drawable.store_ic_premium_pack);
                purchased = provider.isPremiumPack1Purchased();
                loadPremiumPackItems(BillingConstants.premiumPack1Ids, viewHolder.premiumPackItems);
            }
            case "premium_pack_2" -> {
                viewHolder.icon.setImageResource(R.drawable.store_ic_premium_pack);
                purchased = provider.isPremiumPack2Purchased();
                loadPremiumPackItems(BillingConstants.premiumPack2Ids, viewHolder.premiumPackItems);
            }
        }
        // This must run after the price text is set, so that the purchased label wins over the
        // price.
        if (purchased) viewHolder.price.setText(R.string.purchased);
        viewHolder.title.setText(productDetails.getTitle());
        viewHolder.description.setText(productDetails.getDescription());
        return convertView;
    }

    private static class ViewHolder {

        private final ImageView icon;
        private final TextView title;
        private final TextView description;
        private final TextView price;
        private final LinearLayout premiumPackItems;

        private ViewHolder(View view) {
            icon = view.findViewById(R.id.IVIcon);
            title = view.findViewById(R.id.TVTitle);
            description = view.findViewById(R.id.TVDescription);
            price = view.findViewById(R.id.TVPrice);
            premiumPackItems = view.findViewById(R.id.LLPremiumPackItems);
        }
    }
}
