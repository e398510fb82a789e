/*
 * Reads a saved model from JSON and resolves each entry to a Piece, taking the file's format
 * version into account. The version comes from metadata.version and defaults to 0. It chooses the
 * array key for the piece list and whether pieces are looked up by numeric ID (version 2 and
 * later) or by a name that parseName first migrates to the current naming. JSON errors are printed
 * and turn the result into null.
 */
package com.pelmerio.drawbricks.file;

import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileOpenHelper {

    /**
     * Whole-name renames keyed by exact match, used only for version-0 files before the prefix
     * rewrites.
     */
    private final HashMap<String, String> oldNames = new HashMap<String, String>() {
        {
            put("solid-brick", "solid-brick-2x2x2");
            put("clear-brick", "clear-brick-2x2x2");

            put("slope-brick", "slope-brick-4x2x2");

            put("round-brick", "round-brick-2x2x2");

            put("claw-brick-4x2x2", "curved-brick-4x2x2");

            put("flower-brick-2x2x1", "flower-brick-1-2x2x1");

            put("model-arch", "arch-brick-5x1x6");
        }
    };

    private JSONObject data;
    private int version;
    private PieceHelper pieceBuilder;

    /**
     * When metadata is missing, or its version cannot be read, the version stays 0.
     */
    public FileOpenHelper(JSONObject data, PieceHelper pieceBuilder) {
        this.data = data;
        this.version = 0;

        if (data.has("metadata")) {
            try {
                this.version = data.getJSONObject("metadata").getInt("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.pieceBuilder = pieceBuilder;
    }

    /**
     * The file's version from its metadata; 0 for files without metadata.
     */
    public int getVersion() {
        return version;
    }

    /**
     * The current name of a vehicle class read from a file: older files name the two kinds of
     * aircraft, which are now one class. Null stays null.
     */
    public static String parseVehicleClass(String vehicleClass) {
        if ("Helicopter".equals(vehicleClass) || "Aeroplane".equals(vehicleClass)) {
            return VehicleClass.AERIAL_VEHICLE;
        }
        return vehicleClass;
    }

    /**
     * Version-0 files keep the list under "bricks" and later versions under "pieces"; a missing
     * key returns null.
     */
    public JSONArray getPieceList() {
        JSONArray accessories = null;

        try {
            accessories = this.data.getJSONArray(this.version > 0 ? "pieces" : "bricks");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accessories;
    }

    /**
     * If jsonObject lacks the key that is needed, the error is printed and null is returned.
     */
    public Piece getPiece(JSONObject jsonObject) {
        Piece piece = null;

        try {
            if (this.version >= 2) {
                piece = this.pieceBuilder.getPieceById(jsonObject.getInt("id"));
            } else {
                piece = this.pieceBuilder.getPieceByName(parseName(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return piece;
    }

    /**
     * The steps add up, so a version-0 name goes through both blocks: "clear-brick" maps to
     * "clear-brick-2x2x2" and then becomes "perforated-brick-1-2x2x2", while
     * "model-brick-truck_tire" ends as "model-vehicle_wheel". A missing "name" returns null.
     */
    private String parseName(JSONObject jsonObject) {
        String name = null;

        try {
            name = jsonObject.getString("name");

            if (this.version < 1) {
                if (this.oldNames.containsKey(name)) {
                    name = this.oldNames.get(name);
                }

                // Like the rewrites below, String.replace changes every occurrence anywhere in the
                // name, not just a prefix.
                if (name.startsWith("model-brick")) {
                    name = name.replace("model-brick", "model");
                }

                if (name.endsWith("_tire")) {
                    name = name.replace("_tire", "_wheel");
                }

                // Drops the "-brick" part from each family name, so "solid-brick-2x2x2", which the
                // map produces from "solid-brick", becomes "brick-2x2x2".
                name = name.replace("solid-brick-", "brick-");
                name = name.replace("slope-brick-", "slope-");
                name = name.replace("slope-invert-brick-", "slope-invert-");
                name = name.replace("slope-right-brick-", "slope-right-");
                name = name.replace("slope-double-brick-", "slope-double-");
                name = name.replace("slope-wedge-brick-", "slope-wedge-");
                name = name.replace("curved-brick-", "curved-");
                name = name.replace("curved-invert-brick-", "curved-invert-");
                name = name.replace("curved-right-brick-", "curved-right-");
                name = name.replace("flower-brick-", "flower-");
                name = name.replace("arch-brick-", "arch-");
                name = name.replace("stopper-brick-", "stopper-");
                name = name.replace("cone-brick-", "cone-");
            }

            if (this.version < 2) {
                // Old sticker names carry a category and a number. For "sticker-brick-smile3-…"
                // the category becomes "mouth" and the number "3", so {"id":"mouth-3"} is written
                // into the passed jsonObject as "config" and the name collapses to
                // "sticker-brick-1x1x1". The caller's object is changed by this.
                Pattern pattern = Pattern.compile("^sticker-brick-([a-z]+)([0-9]+)-");
                Matcher matcher = pattern.matcher(name);

                if (matcher.find()) {
                    String category = matcher.group(1);
                    if (category.equals("smile")) {
                        category = "mouth";
                    }

                    String group = matcher.group(2);

                    JSONObject config = new JSONObject();
                    config.put("id", category + "-" + group);

                    jsonObject.put("config", config);

                    name = "sticker-brick-1x1x1";
                }

                // Names that have no sticker prefix carry on through the vehicle and character
                // renames that follow.
                name = name.replace("clear-brick-", "perforated-brick-1-");

                name = name.replace("-truck_roof", "-vehicle_roof");
                name = name.replace("-plane_roof", "-vehicle_roof2");

                name = name.replace("-truck_headlight", "-vehicle_headlight");
                name = name.replace("-car_headlight", "-vehicle_headlight2");

                name = name.replace("-truck_windshield", "-vehicle_windshield");
                name = name.replace("-car_windshield", "-vehicle_windshield2");
                name = name.replace("-bus_windshield", "-vehicle_windshield3");
                name = name.replace("-plane_windshield", "-vehicle_windshield4");

                name = name.replace("-truck_wheel", "-vehicle_wheel");
                name = name.replace("-truck_wheel2", "-vehicle_wheel2");
                name = name.replace("-truck_wheel3", "-vehicle_wheel3");
                // The longer name goes first so "-car_wheel" does not swallow its prefix
                name = name.replace("-car_wheel2", "-vehicle_wheel5");
                name = name.replace("-car_wheel", "-vehicle_wheel4");

                name = name.replace("-truck_radiator", "-vehicle_radiator");
                name = name.replace("-car_radiator", "-vehicle_radiator2");

                name = name.replace("-truck_exhaust", "-vehicle_exhaust");

                name = name.replace("-car_console", "-vehicle_console");
                name = name.replace("-tank_gun", "-vehicle_gun");
                name = name.replace("-tank_track", "-continuous_track");

                // Old character names are mapped to numbered variants, so "character-farmer"
                // becomes "character-boy-2".
                name = name.replace("character-boy", "character-boy-1");
                name = name.replace("character-farmer", "character-boy-2");
                name = name.replace("character-miner", "character-boy-3");
                name = name.replace("character-race_driver", "character-boy-4");
                name = name.replace("character-girl", "character-girl-1");

                name = name.replace("slope-wedge-4x4x3", "model-vehicle_windshield6");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return name;
    }
}
