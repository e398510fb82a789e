/*
 * A grid adapter that shows 37 tiles, each 16 by 16 pixels, cut from an asset tilemap image in
 * row-major order, with one position highlighted as selected. The constructor reads the image
 * width once. Each getView computes that tile's source rectangle and loads just that region as a
 * bitmap. The bitmap is displayed with filtering off, so it stays pixel-sharp when scaled up.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;

public class TilemapAdapter extends BaseAdapter {
    private final String assetFile = "textures/tilemap.png";
    /**
     * A single Rect is reused and overwritten on every getView call.
     */
    private final Rect rect = new Rect();
    private final LayoutInflater inflater;
    private final int imageWidth;
    private final Context context;
    private int selectedPosition = 0;

    public TilemapAdapter(Context context) {
        this.context = context;
        this.imageWidth = ImageUtils.getSize(context, assetFile)[0];
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Integer getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.image_list_item_2, parent, false);
            view.setTag(view.findViewById(R.id.ImageView));
        }
        view.findViewById(R.id.FLSelectionBox).setSelected(position == selectedPosition);
        ImageView imageView = (ImageView) view.getTag();
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // Tiles are 16px wide and laid out row by row, which assumes the image width is a multiple
        // of 16. With width 128 (8 tiles per row), position 10 gives offset 160, left 160 % 128 =
        // 32 and top 160 / 128 × 16 = 16.
        int offset = position * 16;
        rect.left = offset % imageWidth;
        rect.top = offset / imageWidth * 16;
        rect.right = rect.left + 16;
        rect.bottom = rect.top + 16;
        // The region is decoded again on every bind; nothing is cached.
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(context, assetFile, rect, null);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Disabling antialiasing, dithering and filtering keeps hard pixel edges when the 16px
        // tile is enlarged.
        drawable.setAntiAlias(false);
        drawable.setDither(false);
        drawable.setFilterBitmap(false);
        imageView.setImageDrawable(drawable);
        return view;
    }

    @Override
    public int getCount() {
        // The tile count is fixed and does not depend on the image's size.
        return 37;
    }
}
