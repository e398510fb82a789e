/*
 * Describes one building model, either a bundled catalog entry named "<category>-<id>" or a user
 * file named directly. load reads the file's JSON through FileOpenHelper and turns each resolvable
 * piece into a PieceView. Each PieceView is either added to the scene or, when a list is passed,
 * contributes its collider mesh instead, and it can optionally grow a bounding box. The same pass
 * records whether any piece belongs to a premium pack and reads the vehicle class and buoyancy
 * factor. Those getters therefore reflect the most recent load.
 */
package com.pelmerio.drawbricks.building;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.file.FileOpenHelper;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Building {

    private final int id;
    private final String category;
    private final String name;
    private String vehicleClass;
    /**
     * Stays 1 until load reads "buoyancy_factor" from the file.
     */
    private float buoyancyFactor = 1f;
    private String filename;
    /**
     * Chooses how load reads filename: as a filesystem path when true, through the app context
     * otherwise. It must be set before load.
     */
    private boolean belongsToUser = false;
    private boolean hasPremiumPack1Pieces = false;
    private boolean hasPremiumPack2Pieces = false;

    /**
     * For example, id 7 and category "house" give the name "house-7" and the filename
     * "buildings/house-7.brk".
     */
    public Building(int id, String category) {
        this.id = id;
        this.category = category;
        this.vehicleClass = null;
        this.name = this.category + '-' + this.id;
        this.filename = "buildings/" + this.name + ".brk";
    }

    /**
     * Leaves id at -1 and category and filename null, so setFilename must be called before load.
     * Because category is null, isVehicle depends only on belongsToUser and vehicleClass.
     */
    public Building(String name) {
        this.id = -1;
        this.category = null;
        this.vehicleClass = null;
        this.name = name;
    }

    public Building(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        category = jsonObject.getString("category");
        // "vehicleClass" is required only for the "vehicle" category; a later load overwrites this
        // value from the file itself.
        vehicleClass = category.equals("vehicle") ? jsonObject.getString("vehicleClass") : null;
        name = category + '-' + id;
        filename = "buildings/" + name + ".brk";
    }

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getVehicleClass() {
        return vehicleClass;
    }

    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isBelongsToUser() {
        return belongsToUser;
    }

    public void setBelongsToUser(boolean belongsToUser) {
        this.belongsToUser = belongsToUser;
    }

    /**
     * When boundingBoxes is non-null, collider meshes are collected instead of adding pieces to
     * the scene; box, when non-null, is grown to cover every loaded piece. A JSONException is
     * printed and swallowed, which can leave the flags, vehicleClass and buoyancyFactor partly
     * updated.
     */
    public void load(PieceHelper pieceHelper, Box3 box, ArrayList<Object3D> boundingBoxes) {
        try {
            String source = null;
            JSONObject jsonObject;
            if (belongsToUser) {
                source = FileUtils.readString(new File(filename));
            } else {
                source = FileUtils.readString(pieceHelper.context, filename);
            }
            jsonObject = new JSONObject(source);
            Piece piece;
            PieceView pieceView;
            Box3 tempBox = new Box3();
            Vector3 position = new Vector3();
            Quaternion rotation = new Quaternion();
            Vector3 scale;
            FileOpenHelper fileOpenHelper = new FileOpenHelper(jsonObject, pieceHelper);
            JSONArray jsonArray = fileOpenHelper.getPieceList();
            JSONObject pieceJSONObject;
            // Reset so the flags describe only this load, not a previous one.
            hasPremiumPack1Pieces = false;
            hasPremiumPack2Pieces = false;
            for (int i = 0, j = jsonArray.length(); i < j; i++) {
                pieceJSONObject = jsonArray.getJSONObject(i);
                // Pieces FileOpenHelper cannot resolve are skipped entirely: they set no premium
                // flag and add nothing to the box.
                if ((piece = fileOpenHelper.getPiece(pieceJSONObject)) == null) continue;
                short pieceId = piece.getId();
                // The short id is cast to int so that it boxes to an Integer; a boxed Short would
                // never equal the list's Integer elements.
                if (BillingConstants.premiumPack1Ids.contains((int) pieceId)) {
                    hasPremiumPack1Pieces = true;
                }
                if (BillingConstants.premiumPack2Ids.contains((int) pieceId)) {
                    hasPremiumPack2Pieces = true;
                }
                ContentValues configContentValues = pieceJSONObject.has("config") ?
                        JSONUtils.jsonObjectToContentValues(pieceJSONObject.getJSONObject("config")) :
                        null;
                position.fromJSONArray(pieceJSONObject.getJSONArray("pos"));
                rotation.fromJSONArray(pieceJSONObject.getJSONArray("rot"));
                // Scale is null when "scl" is absent, and colorIds holds one or two entries
                // depending on whether "color2" is present.
                scale = pieceJSONObject.has("scl") ?
                        new Vector3().fromJSONArray(pieceJSONObject.getJSONArray("scl")) :
                        null;
                int[] colorIds = pieceJSONObject.has("color2") ?
                        new int[]{pieceJSONObject.getInt("color"), pieceJSONObject.getInt("color2")} :
                        new int[]{pieceJSONObject.getInt("color")};
                pieceView = new PieceView(piece, colorIds, position, rotation, scale, configContentValues);

                if (pieceJSONObject.has("decals")) {
                    DecalUtils.fromJSONArray(pieceView, pieceJSONObject.getJSONArray("decals"));
                }

                if (pieceJSONObject.has("uid")) {
                    pieceView.setAttribute("uid", pieceJSONObject.getString("uid"));
                }

                if (boundingBoxes != null) {
                    boundingBoxes.add(pieceView.colliderMesh);
                } else {
                    pieceHelper.addToScene(pieceView);
                }
                piece.onCreate(pieceView);
                if (box != null) {
                    // tempBox is reused for each piece and merged into box by union, so box ends
                    // up enclosing all pieces.
                    pieceView.computeBoundingBox(tempBox);
                    box.union(tempBox);
                }
                piece.reset();
            }
            // Files of version 3 and later keep vehicle_class under "metadata"; older files keep
            // it at the top level. In both cases the value is then normalized by
            // parseVehicleClass.
            if (fileOpenHelper.getVersion() >= 3) {
                vehicleClass = jsonObject.getJSONObject("metadata").optString("vehicle_class", null);
            } else {
                vehicleClass = jsonObject.optString("vehicle_class", null);
            }
            vehicleClass = FileOpenHelper.parseVehicleClass(this.vehicleClass);
            // Missing "buoyancy_factor" gives 1.
            buoyancyFactor = (float) jsonObject.optDouble("buoyancy_factor", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void load(PieceHelper pieceHelper, Box3 box) {
        load(pieceHelper, box, null);
    }

    public boolean isVehicle() {
        // && binds tighter than ||, so this is true for a user file with a vehicle class, or for
        // any building in the "vehicle" category.
        return belongsToUser && vehicleClass != null || category != null && category.equals("vehicle");
    }

    public boolean isHasPremiumPack1Pieces() {
        return hasPremiumPack1Pieces;
    }

    public boolean isHasPremiumPack2Pieces() {
        return hasPremiumPack2Pieces;
    }
}
