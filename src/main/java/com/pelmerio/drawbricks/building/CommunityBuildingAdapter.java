/*
 * Shows community buildings from a JSONArray, where a null entry renders as a "load more" row
 * instead of a building. appendItems removes the first such placeholder and appends a page of
 * items. Each building row shows name, username, an optional vehicle class icon, and an upvote
 * count tinted gold when non-zero. It also shows a thumbnail whose URL is built from the REST base
 * URL, the user id and the building id.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.widget.BuildingImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final JSONArray data;

    public CommunityBuildingAdapter(Context context, JSONArray jsonArray) {
        this.inflater = LayoutInflater.from(context);
        // A null array becomes an empty one, so getCount, appendItems and clear always have an
        // array to work on.
        this.data = jsonArray == null ? new JSONArray() : jsonArray;
    }

    public void appendItems(JSONArray jsonArray) {
        // Drop the first null entry (the "load more" placeholder) before appending
        for (int i = 0; i < data.length(); i++) {
            if (data.isNull(i)) {
                // Only the first null is removed; the loop breaks at once, so the index shift
                // caused by remove does not matter.
                data.remove(i);
                break;
            }
        }
        for (int i = 0, l = jsonArray.length(); i < l; i++) {
            // Anything optJSONObject cannot read as an object is appended as null and so renders
            // as another load-more row.
            data.put(jsonArray.optJSONObject(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null for load-more rows.
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no ViewHolder here, so every bind looks its views up again with findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.community_building_list_item, parent, false);
        }
        try {
            // Both branches set both visibilities, because a recycled view may arrive in either
            // state.
            if (data.isNull(position)) {
                View LLListItem = convertView.findViewById(R.id.LLListItem);
                LLListItem.setVisibility(View.GONE);
                View LLLoadMore = convertView.findViewById(R.id.LLLoadMore);
                LLLoadMore.setVisibility(View.VISIBLE);
            } else {
                View LLListItem = convertView.findViewById(R.id.LLListItem);
                LLListItem.setVisibility(View.VISIBLE);
                View LLLoadMore = convertView.findViewById(R.id.LLLoadMore);
                LLLoadMore.setVisibility(View.GONE);

                JSONObject jsonObject = data.getJSONObject(position);
                TextView TVName = convertView.findViewById(R.id.TVName);
                TVName.setText(jsonObject.getString("name"));
                TextView TVUsername = convertView.findViewById(R.id.TVUsername);
                TVUsername.setText(jsonObject.getString("username"));
                ImageView IVVehicleClass = convertView.findViewById(R.id.IVVehicleClass);
                // Hidden first so a recycled row does not keep a previous icon; it is shown only
                // for a non-empty vehicle_class.
                IVVehicleClass.setVisibility(View.GONE);
                String vehicleClass = jsonObject.getString("vehicle_class");
                if (!vehicleClass.isEmpty()) {
                    IVVehicleClass.setImageResource(VehicleClass.getIcon(vehicleClass));
                    IVVehicleClass.setVisibility(View.VISIBLE);
                }
                String upvotes = jsonObject.getString("upvotes");
                // The comparison is on the string, so only exactly "0" is grey; "12", for example,
                // is gold.
                int color = !upvotes.equals("0") ? 0xFFFDC334 : 0xFF969696;
                TextView TVUpvote = convertView.findViewById(R.id.TVUpvote);
                TVUpvote.setTextColor(color);
                TVUpvote.setText(upvotes);
                ImageView IVUpvote = convertView.findViewById(R.id.IVUpvote);
                ImageViewCompat.setImageTintList(IVUpvote, ColorStateList.valueOf(color));
                BuildingImageView buildingImageView = convertView.findViewById(R.id.ImageView);
                // For example, user_id 5 and id 9 give base URL + "buildings/5/9.webp".
                buildingImageView.setImageUrl(RestClient.getBaseUrl() + "buildings/" + jsonObject.getString("user_id") + "/" + jsonObject.getString("id") + ".webp");
            }
        } catch (JSONException e) {
            // A missing key leaves the row partly filled; the exception is printed and the view is
            // still returned.
            e.printStackTrace();
        }
        return convertView;
    }

    public void clear() {
        // Removing from the end keeps the remaining indices valid while deleting.
        for (int i = data.length() - 1; i >= 0; i--) {
            data.remove(i);
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        // Returns the live array, so outside changes to it need notifyDataSetChanged to show.
        return data;
    }
}
