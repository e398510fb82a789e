/*
 * Renders one store row for each SkuDetails entry and reuses row views through a ViewHolder kept
 * in each view's tag. getView fills price, title and description from the SkuDetails. It picks the
 * icon and purchase state by matching the SKU string against "no_ads" and "premium_pack_1", and
 * asks the BillingProvider whether that product is owned. For the premium pack it rebuilds a strip
 * of piece thumbnails loaded from assets. Clicks on that strip are forwarded to the parent
 * AdapterView as item clicks for the row's position.
 */
package com.pelmerio.drawbricks.billing;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;

import java.util.List;

public class SkusAdapter extends BaseAdapter {
    private final BillingProvider provider;
    private final List<SkuDetails> data;

    public SkusAdapter(BillingProvider provider, List<SkuDetails> data) {
        this.provider = provider;
        this.data = data;
    }

    /**
     * Appends one inflated thumbnail per piece id to the container, reading each image from
     * "piece_image/<id>.png" in the assets. The container must already be empty, which getView
     * ensures before calling this. The first child's separator is hidden, so separators appear
     * only between thumbnails: ids [a, b, c] give three children, and only b and c show a
     * separator.
     */
    private void loadPremiumPackItems(List<Integer> pieceIds, LinearLayout container) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < pieceIds.size(); i++) {
            View child = inflater.inflate(R.layout.store_premium_pack_item, null, false);
            if (i == 0) {
                child.findViewById(R.id.VSeparator).setVisibility(View.GONE);
            }
            ImageView pieceImageView = child.findViewById(R.id.ImageView);
            Bitmap pieceBitmap = ImageUtils.getBitmapFromAsset(context, "piece_image/" + pieceIds.get(i) + ".png");
            pieceImageView.setImageBitmap(pieceBitmap);
            container.addView(child);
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
        // The id is just the position, so it does not identify a product if the list order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for reuse, so a new row is inflated and its
        // holder is cached in the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Get sku details of the position.
        SkuDetails skuDetails = data.get(position);
        String sku = skuDetails.getSku();
        // Set product price.
        holder.price.setText(skuDetails.getPrice());
        // Remove all child of premium pack items.
        holder.premiumPackItems.removeAllViews();
        // The strip is cleared above because a recycled row may still hold thumbnails from an
        // earlier binding, which would otherwise pile up. The listener is set again on every bind
        // so that it captures the current position rather than the row's previous one.
        if (parent instanceof AdapterView) {
            // Set premium pack items click listener to parent AdapterView to perform item selection.
            holder.premiumPackItems.setOnClickListener(v -> ((AdapterView<?>) parent).performItemClick(v, position, 0));
        }
        // Whether the in-app product has been purchased before.
        boolean purchased = false;

        // Any other SKU gets no icon change and no thumbnails, and is always shown as not
        // purchased.
        if (sku.equals("no_ads")) {
            holder.icon.setImageResource(R.drawable.store_ic_no_ads);
            purchased = provider.isNoAdsPurchased();
        } else if (sku.equals("premium_pack_1")) {
            holder.icon.setImageResource(R.drawable.store_ic_premium_pack);
            purchased = provider.isPremiumPackPurchased();
            // Load the premium pack items.
            loadPremiumPackItems(BillingConstants.premiumPackIds, holder.premiumPackItems);
        }
        // If the user has purchased this product, change the price text to "Purchased".
        if (purchased) {
            // This overwrites the price set earlier, so a purchased product shows the label
            // instead of its price. Every bind sets the price again first, so a recycled row never
            // keeps a stale "Purchased".
            holder.price.setText(R.string.purchased);
        }
        // Set the title and description of the product.
        holder.title.setText(skuDetails.getTitle());
        holder.description.setText(skuDetails.getDescription());

        return convertView;
    }

    /**
     * Caches the row's child views so that getView does not repeat the findViewById lookups on
     * every bind.
     */
    private static class ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView description;
        private final TextView price;
        private final LinearLayout premiumPackItems;

        private ViewHolder(View itemView) {
            icon = itemView.findViewById(R.id.IVIcon);
            title = itemView.findViewById(R.id.TVTitle);
            description = itemView.findViewById(R.id.TVDescription);
            price = itemView.findViewById(R.id.TVPrice);
            premiumPackItems = itemView.findViewById(R.id.LLPremiumPackItems);
        }
    }
}
