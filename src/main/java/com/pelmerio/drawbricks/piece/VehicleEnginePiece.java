/*
 * Base for engine pieces: it turns a power level and a force into a physics force, picks an engine
 * sound and identifies engine instances. Per-view settings live in the view's "config" attribute,
 * which onConfigChanged writes from the values set up by load. calculateEngineForce, isPowered and
 * getSoundName read that attribute and fall back to the piece's own power. onCreate gives each
 * view a "uid" so that getImageByUID can find it later, and getInstance picks the subclass from a
 * JSON "filename" prefix.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleEnginePiece extends VehiclePiece implements BaseConfigurablePiece, SingleAxisRotationPiece {

    /**
     * Multiplier applied once power and force have been combined in calculateEngineForce.
     */
    public static final short ENGINE_FORCE_SCALE = 10000;

    protected ContentValues values;
    private byte power = 1;
    private short engineForce = 400;

    public byte getPower() {
        return this.power;
    }

    public void setPower(byte power) {
        // Power is kept between 0 and 10; isPowered treats 0 as unpowered.
        this.power = (byte) Mathf.clamp(power, 0, 10);
    }

    public short getEngineForce() {
        return this.engineForce;
    }

    public void setEngineForce(short engineForce) {
        this.engineForce = engineForce;
    }

    public VehicleEnginePiece(PieceHelper h) {
        super(h);
    }

    public Vector3 getForwardAxis(PieceView pieceView) {
        // Returns a copy, so callers can change it without altering the static Vector3.forward.
        return Vector3.forward.clone();
    }

    @Override
    public void load(ContentValues values) {
        // Without saved values, a fresh set holding only power (as a float) is made; otherwise a
        // clone is kept, so edits do not touch the caller's values.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("power", (float) this.power);
        } else {
            this.values = values.clone();
        }
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onUpdate) {
        // This engine type has no dialog of its own.
        return null;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Stores a copy on the view and then clears values, so load must run again before the next
        // edit.
        pieceView.setAttribute("config", this.values.clone());
        this.values = null;
    }

    public int calculateEngineForce(PieceView pieceView) {
        ContentValues values = null;
        if (pieceView.hasAttribute("config")) {
            values = (ContentValues) pieceView.getAttribute("config");
        }
        // The power in the view's config takes precedence; the piece's own power is used when the
        // config or its power entry is missing.
        float power = values != null ? values.getFloat("power", this.power) : this.power;
        float engineForce = this.engineForce;
        if (pieceView.hasAttribute("scale")) {
            Vector3 scale = (Vector3) pieceView.getAttribute("scale");
            // The smallest scale axis sets the force: scale (2, 1, 1.5) leaves the force at 400.
            float minDimension = Mathf.min(scale.x, scale.y, scale.z);
            engineForce *= minDimension;
        }
        // With power 1, force 400 and no scale, 1 / 10 * 400 * 10000 = 400000, rounded up.
        return Mathf.ceil((power / 10 * engineForce) * ENGINE_FORCE_SCALE);
    }

    @Override
    public void onCreate(PieceView pieceView) {
        super.onCreate(pieceView);
        // An existing uid is kept, so a view restored with one keeps its identity.
        if (!pieceView.hasAttribute("uid")) {
            pieceView.setAttribute("uid", StringUtils.randomShortUUID());
        }
    }

    /**
     * Land engines use their configured sound_id (default "1"); aerial engines choose by category,
     * and propellers switch between two sounds by isPowered. Sea engines use a single name, and
     * any other type gives null.
     */
    public static String getSoundName(PieceView pieceView) {
        VehicleEnginePiece enginePiece = (VehicleEnginePiece) pieceView.piece;
        String soundName = null;
        if (enginePiece instanceof LandVehicleEnginePiece) {
            ContentValues values = null;
            if (pieceView.hasAttribute("config")) {
                values = (ContentValues) pieceView.getAttribute("config");
            }
            soundName = "land_vehicle_engine_" + (values != null ? values.getString("sound_id", "1") : "1");
        } else if (enginePiece instanceof AerialVehicleEnginePiece) {
            AerialVehicleEnginePiece aerialEnginePiece = (AerialVehicleEnginePiece) enginePiece;
            switch (aerialEnginePiece.category) {
                case PROPELLER_ENGINE:
                    soundName = "aerial_vehicle_engine_" + (enginePiece.isPowered(pieceView) ? "1" : "4");
                    break;
                case MAIN_ROTOR:
                    soundName = "aerial_vehicle_engine_2";
                    break;
                case JET_ENGINE:
                    soundName = "aerial_vehicle_engine_3";
                    break;
            }
        } else if (enginePiece instanceof SeaVehicleEnginePiece) {
            soundName = "sea_vehicle_engine";
        }
        return soundName;
    }

    public boolean isPowered(PieceView pieceView) {
        ContentValues values = null;
        if (pieceView.hasAttribute("config")) {
            values = (ContentValues) pieceView.getAttribute("config");
        }
        float power = values != null ? values.getFloat("power", this.power) : this.power;
        return power > 0;
    }

    public static Bitmap getImageByUID(MainActivity mainActivity, String uid) {
        Bitmap image = null;
        // Returns the image of the first engine view whose uid matches, or null if none does.
        for (Object3D o : mainActivity.objects) {
            if (!PieceHelper.isPiece(o)) continue;
            PieceView pV = (PieceView) o.getTag();
            if (pV.piece instanceof VehicleEnginePiece && pV.hasAttribute("uid") && pV.getAttribute("uid").equals(uid)) {
                image = pV.piece.getImage();
                break;
            }
        }
        return image;
    }

    /**
     * Picks the subclass from the filename prefix, and aerial engines also take a category by enum
     * name when one is given. Returns null for an unknown prefix or when filename is missing.
     */
    protected static VehicleEnginePiece getInstance(PieceHelper h, JSONObject o) {
        try {
            String fileName = o.getString("filename");
            if (fileName.startsWith("land_vehicle_engine")) {
                return new LandVehicleEnginePiece(h);
            } else if (fileName.startsWith("aerial_vehicle_engine")) {
                AerialVehicleEnginePiece enginePiece = new AerialVehicleEnginePiece(h);
                if (o.has("category")) {
                    enginePiece.setCategory(AerialVehicleEnginePiece.Category.valueOf(o.getString("category")));
                }
                return enginePiece;
            } else if (fileName.startsWith("sea_vehicle_engine")) {
                return new SeaVehicleEnginePiece(h);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
