/*
 * A model piece used as a connector, placeable only in vehicle creator mode. Its connector
 * collider is a 4-unit box centered on the model's "Connector" marker, or on its "Back" marker
 * once setUseBackMarker(true) is called.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

public class HingePiece extends ModelPiece implements ConnectorPiece {

    private boolean useBackMarker = false;

    public HingePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isEnabled() {
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Returns null when the model has no marker of the chosen name, so callers get no
        // connector shape in that case.
        Marker marker = getMarkerByName(this.useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }

        Vector3 offset = marker.getCenter();

        PolyhedronShape.Builder shape = BoxShape.getBuilder(4f, 4f, 4f);
        Transform.translate(shape.getVertices(), offset.x, offset.y, offset.z);

        return new PolyhedronShape[]{new PolyhedronShape(shape)};
    }

    @Override
    public void setUseBackMarker(boolean use) {
        this.useBackMarker = use;
    }
}
