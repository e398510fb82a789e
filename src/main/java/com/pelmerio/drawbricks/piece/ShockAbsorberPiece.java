/*
 * Configures a shock-absorber piece with integer stiffness and damping settings, and gives it one
 * connector: a 4-unit cube on either its "Back" or its "Connector" marker, chosen through
 * setUseBackMarker. Settings follow a cycle. load clones the given values, or the defaults of 100
 * and 60, into the field. The dialog writes back only on confirm. onConfigChanged hands a clone to
 * the view as "config" and clears the field.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class ShockAbsorberPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {

    private ContentValues values;
    private boolean useBackMarker = false;

    public ShockAbsorberPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Returns null rather than an empty array when the chosen marker is missing.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }
        Vector3 markerCenter = marker.getCenter();

        float size = 4;
        PolyhedronShape.Builder builder = BoxShape.getBuilder(size, size, size);
        // Shifts the box vertices by the marker centre, which places the cube on the marker.
        Transform.translate(builder.getVertices(), markerCenter.x, markerCenter.y, markerCenter.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfigEnded) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.shock_absorber_piece_dialog);

        SeekBar sbStiffness = contentDialog.findViewById(R.id.SBStiffness);
        SeekBar sbDamping = contentDialog.findViewById(R.id.SBDamping);

        sbStiffness.setValue(values.getInt("stiffness"));
        sbDamping.setValue(values.getInt("damping"));

        contentDialog.setOnConfirmListener(o -> {
            values.put("stiffness", sbStiffness.getValue());
            values.put("damping", sbDamping.getValue());

            if (onConfigEnded != null)
                onConfigEnded.run();
            return true;
        });
        return contentDialog;
    }

    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("stiffness", 100);
        values.put("damping", 60);
        return values;
    }

    @Override
    public void load(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = getDefaultValues();
        }
        values = contentValues.clone();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        // The field is now null, so the next dialog needs a fresh load.
        values = null;
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
        this.useBackMarker = useBackMarker;
    }
}
