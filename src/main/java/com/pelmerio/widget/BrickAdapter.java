/*
 * List adapter that shows each brick as its sample image and highlights one selected position.
 * Rows are recycled, with the image view cached in each row's tag. The highlight is reapplied on
 * every bind. setSelectedPosition does not refresh the list, so the highlight moves only after the
 * caller triggers a redraw.
 */
package com.pelmerio.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.drawbricks.R;
import com.pelmerio.util.BrickBuilder;

import java.util.ArrayList;

public class BrickAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<BrickBuilder.Brick> data;
    private int selectedPosition;

    public BrickAdapter(Context context, ArrayList<BrickBuilder.Brick> data) {
        this.data = new ArrayList<BrickBuilder.Brick>();
        // The first item starts out selected.
        selectedPosition = 0;

        this.inflater = LayoutInflater.from(context);
        // The caller's list is held by reference, so changes the caller makes to it appear after
        // the next refresh.
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.brick_type_list_item, parent, false);
            imageView = (ImageView) convertView.findViewById(R.id.ImageView);
            // Caching the ImageView in the tag skips its lookup when the row is reused.
            convertView.setTag(imageView);
        }
        else {
            imageView = (ImageView) convertView.getTag();
        }

        // Set on every bind because a recycled row may still carry the selected state of the row
        // it last showed.
        convertView.findViewById(R.id.RLContainer).setSelected(this.selectedPosition == position);
        imageView.setImageBitmap(this.data.get(position).getSampleImage());

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public BrickBuilder.Brick getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they are not stable across list changes.
        return position;
    }
}
