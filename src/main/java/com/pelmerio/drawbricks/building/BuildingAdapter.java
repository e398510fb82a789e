/*
 * Lists catalog buildings parsed from a JSON array, filtered by category and tracking one selected
 * position. data holds every building, while filteredData holds what is shown; it starts empty, so
 * filterData or setSelectedCategory must run before any row appears. Each row starts an
 * asynchronous image load for its building file and interrupts any load still attached to a
 * recycled view. Positions, including selectedPosition, always index filteredData.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.file.FileImageLoadTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingAdapter extends BaseAdapter {

    private final ArrayList<Building> data = new ArrayList<>();
    private final ArrayList<Building> filteredData = new ArrayList<>();
    private final LayoutInflater inflater;
    private int selectedPosition = 0;
    private String selectedCategory = "all";
    /**
     * When true, recycled rows show the placeholder until their image loads; when false, they keep
     * the previous image meanwhile.
     */
    private boolean clearViews = true;

    /**
     * Entries that fail to parse are printed and skipped, so data can be shorter than the array.
     */
    public BuildingAdapter(Context context, JSONArray jsonArray) {
        this.inflater = LayoutInflater.from(context);
        JSONObject jsonObject;
        for (int i = 0, j = jsonArray.length(); i < j; i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                data.add(new Building(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Building getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClearViews(boolean clearViews) {
        this.clearViews = clearViews;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.building_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        boolean isSelected = (position == getSelectedPosition());
        viewHolder.frame.setSelected(isSelected);
        // Cancel any image load still running for a recycled view
        FileImageLoadTask task = (FileImageLoadTask) viewHolder.imageView.getTag();
        if (task != null) {
            task.interrupt();
            viewHolder.imageView.setTag(null);
        }
        if (clearViews) {
            viewHolder.imageView.setImageResource(R.drawable.unknown);
        }
        Building building = getItem(position);
        updateView(viewHolder.imageView, building);
        return convertView;
    }

    /**
     * The task is stored as the ImageView's tag, so the next getView on the same view can find and
     * interrupt it.
     */
    private void updateView(ImageView view, Building building) {
        FileImageLoadTask task = new FileImageLoadTask(view);
        view.setTag(task);
        task.load(building.getFilename());
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public String getSelectedCategory() {
        return this.selectedCategory;
    }

    /**
     * A category that no building has falls back to "all". For example, "vehicle" with no vehicle
     * buildings shows everything. In both cases the selection resets to the first item.
     */
    public void setSelectedCategory(String category) {
        this.selectedPosition = 0;
        this.selectedCategory = "all";

        for (Iterator<Building> iterator = data.iterator(); iterator.hasNext(); ) {
            String itemCategory = iterator.next().getCategory();
            if (itemCategory.equals(category)) {
                this.selectedCategory = category;
                break;
            }
        }

        this.filterData();
    }

    /**
     * filteredData must be non-empty, since ArrayList.get throws for index 0 of an empty list.
     */
    public Building getSelectedItem() {
        return filteredData.get(selectedPosition);
    }

    /**
     * Rebuilds the visible list in data order from the current selectedCategory and refreshes the
     * view.
     */
    public void filterData() {
        filteredData.clear();
        for (Iterator<Building> iterator = data.iterator(); iterator.hasNext(); ) {
            Building building = iterator.next();
            String category = building.getCategory();
            if (selectedCategory.equals("all") || category.equals(selectedCategory)) {
                filteredData.add(building);
            }
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {

        private final ImageView imageView;
        private final ImageView frame;

        private ViewHolder(View view) {
            imageView = view.findViewById(R.id.ImageView);
            frame = view.findViewById(R.id.IVFrame);
        }
    }
}
