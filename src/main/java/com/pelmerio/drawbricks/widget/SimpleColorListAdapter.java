/*
 * Adapter that lists a caller-owned list of colours, each row showing a swatch and a label. The
 * label is the colour string resource followed by a number that counts down: with three colours
 * the rows read 3, 2, 1. The list is held by reference, so setItem writes into the caller's list
 * and refreshes the views.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;

/**
 * Represents an adapter to display a simple list of colors.
 */
public class SimpleColorListAdapter extends BaseAdapter {
    private final String label;
    private final LayoutInflater inflater;
    private final ArrayList<Integer> colors;

    public SimpleColorListAdapter(Context context, ArrayList<Integer> colors) {
        this.colors = colors;
        this.inflater = LayoutInflater.from(context);
        this.label = context.getString(R.string.color);
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    public void setItem(int index, Integer value) {
        colors.set(index, value);
        notifyDataSetChanged();
    }

    @Override
    public Integer getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Binds the view.
        if (view == null)
            view = inflater.inflate(R.layout.simple_color_list_item, parent, false);
        // Numbers count from the end, e.g. with 3 colours position 0 shows 3 and position 2 shows
        // 1.
        String colorLabel = label + " " + (getCount() - position);
        ((TextView) (view.findViewById(R.id.TextView))).setText(colorLabel);
        // The stored int is passed through ColorUtils.toARGB before being used as the swatch
        // colour.
        view.findViewById(R.id.VColor).setBackgroundColor(ColorUtils.toARGB(colors.get(position)));

        return view;
    }
}
