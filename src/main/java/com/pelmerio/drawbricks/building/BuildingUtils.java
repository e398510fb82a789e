/*
 * Finds building entries in the bundled R.raw.buildings JSON array, either by a catalog filename
 * or, for characters, by name. Each call re-reads and re-parses the resource. It returns null when
 * nothing matches or the JSON fails to parse.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingUtils {

    public static JSONObject getBuildingJSONObject(Context context, String filename) {
        try {
            // For example, "vehicle-12.brk" becomes category "vehicle" and id 12. With more
            // dashes, only the first two parts are used. Names without a dash are not catalog
            // names and return null.
            if (!filename.contains("-")) return null;
            JSONArray jsonArray = new JSONArray(FileUtils.readString(context, R.raw.buildings));
            filename = filename.replace(".brk", "");
            String[] fileSplit = filename.split("\\-");
            String category = fileSplit[0];
            int id = Integer.parseInt(fileSplit[1]);
            for (int i = 0, j = jsonArray.length(); i < j; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("category").equals(category) && jsonObject.getInt("id") == id) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getCharacterJSONObject(Context context, String name) {
        try {
            JSONArray jsonArray = new JSONArray(FileUtils.readString(context, R.raw.buildings));
            for (int i = 0, j = jsonArray.length(); i < j; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Only entries in the "character" category are compared by name; the first match
                // wins.
                if (jsonObject.getString("category").equals("character")) {
                    if (jsonObject.optString("name").equals(name)) {
                        return jsonObject;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
