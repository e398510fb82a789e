package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * A piston that joins the pieces at its two ends and pushes the front one out along its axis
 * while its activation group's button is held. Its settings: "speed" (percent), "group" (the
 * activation group) and "max_dist" (how far it reaches, in grid units of 32). Its rod moves with
 * the "Piston" marker's bone.
 */
public class PistonPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {

    private boolean useBackMarker = false;
    /**
     * An edit copy that lives from load until onConfigChanged hands it to the view.
     */
    private ContentValues values;

    public PistonPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * The settings of a piston that has none.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("speed", 50);
        values.put("group", 1);
        values.put("max_dist", 1f);
        return values;
    }

    @Override
    public void load(ContentValues data) {
        // A clone, so dialog edits do not touch the caller's values before onConfigChanged.
        values = data == null ? getDefaultValues() : data.clone();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.piston_piece_dialog);
        SeekBar speedSeekBar = contentDialog.findViewById(R.id.SBSpeed);
        NumberPicker groupNumberPicker = contentDialog.findViewById(R.id.NPGroup);
        NumberPicker distanceNumberPicker = contentDialog.findViewById(R.id.NPMaxDistance);
        distanceNumberPicker.setStep(0.5f);
        speedSeekBar.setValue(values.getInt("speed"));
        groupNumberPicker.setValue(values.getInt("group"));
        distanceNumberPicker.setValue(values.getFloat("max_dist"));
        contentDialog.setOnConfirmListener(o -> {
            values.put("speed", (int) speedSeekBar.getValue());
            values.put("group", (int) groupNumberPicker.getValue());
            values.put("max_dist", distanceNumberPicker.getValue());
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    @Override
    public boolean isEnabled() {
        // Only offered in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Null when the model has no marker of that name.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }
        Vector3 center = marker.getCenter();
        // A 4-unit box centred on the marker.
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        Transform.translate(builder.getVertices(), center.x, center.y, center.z);
        return new PolyhedronShape[]{new PolyhedronShape(builder)};
    }

    @Override
    public void setUseBackMarker(boolean useBackMarker) {
        this.useBackMarker = useBackMarker;
    }
}
