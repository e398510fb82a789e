/*
 * Supplies rows to an adapter view. Each row is the platform's one-line list item, with its text
 * taken from a MenuItem and a start-side icon built from a bitmap or a drawable resource. The icon
 * is sized in dp and tinted when the item asks for it.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Rows of a popup menu: a text with an optional icon before it, tinted when the item has a tint
 * (a colour swatch, for instance).
 */
public class MenuAdapter extends BaseAdapter {
    private static final float ICON_SIZE_DP = 24f;
    private static final float ICON_PADDING_DP = 12f;

    private final Context context;
    /**
     * Held as given, not copied. Positions index straight into it, so getCount and getView see
     * later changes to its elements.
     */
    private final MenuItem[] items;

    public MenuAdapter(Context context, MenuItem[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public MenuItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int dpToPx(float dp) {
        // Truncates toward zero: 24 dp at density 2.625 is 63 px, and 12 dp at density 1.5 is 18
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView, which the root of the inflated
        // simple_list_item_1 is.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        MenuItem item = items[position];
        view.setText(item.text);

        Drawable icon = null;
        // A bitmap takes precedence; an imageId of 0 means there is no drawable.
        if (item.image != null) {
            icon = new BitmapDrawable(context.getResources(), item.image);
        } else if (item.imageId != 0) {
            icon = ContextCompat.getDrawable(context, item.imageId);
        }
        if (icon != null) {
            // mutate keeps the tint from reaching other drawables loaded from the same resource.
            icon = DrawableCompat.wrap(icon.mutate());
            if (item.tinted) {
                // Opaque, since tints may come as 0xRRGGBB.
                DrawableCompat.setTint(icon, item.tint | 0xFF000000);
            }
            int size = dpToPx(ICON_SIZE_DP);
            // Compound drawables set this way are drawn at their bounds, so the bounds must be set
            // by hand.
            icon.setBounds(0, 0, size, size);
        }
        // A null icon also clears any icon left on a recycled row.
        view.setCompoundDrawablesRelative(icon, null, null, null);
        view.setCompoundDrawablePadding(dpToPx(ICON_PADDING_DP));
        return view;
    }

    public static class MenuItem {
        public final String text;
        public final int imageId;
        public final Bitmap image;
        public final boolean tinted;
        /**
         * Mutable, unlike the other fields; a change shows the next time the row is bound.
         */
        public int tint;

        public MenuItem(String text) {
            this(text, 0);
        }

        public MenuItem(String text, int imageId) {
            this.text = text;
            this.imageId = imageId;
            this.image = null;
            this.tinted = false;
        }

        /**
         * image, when given, shows in place of the imageId drawable.
         */
        public MenuItem(String text, int imageId, Bitmap image, int tint) {
            this.text = text;
            this.imageId = imageId;
            this.image = image;
            // Marked as tinted even for a tint of 0, which the opacity mask then turns into opaque
            // black.
            this.tinted = true;
            this.tint = tint;
        }
    }
}
