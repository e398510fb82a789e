/*
 * Builds a conical roof as a cone cut by a horizontal plane, extruded downward into an outer band,
 * then hollowed by a thin inner wall only when curve detail is high enough. The constructor keeps
 * X and Z scale equal and bounds scale between 8x4x8 and 12x6x12, while createGeometry reads the
 * current width, depth, height and helper.curveSegments.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometryExtruder;
import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.geometries.ConeGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: conical roof piece.
 */
public class ConicalRoofPiece extends Piece {
    public ConicalRoofPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.XZ_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        minScale = new Vector3(8, 4, 8);
        maxScale = new Vector3(12, 6, 12);
    }

    @Override
    public Geometry createGeometry() {
        // The smaller footprint side sets the radius, truncated to short: width 256 and depth 250
        // give 125.
        short radius = (short) (Math.min(width, depth) / 2);
        short halfHeight = (short) (height / 2);
        // Cone.
        float outerHeight = 18;
        // The 8-segment cone is cut by a horizontal plane 18 units below halfHeight; with height
        // 128 that plane sits at y = 46.
        Geometry geometry = GeometrySlicer.slice(new ConeGeometry(radius, height, 8),
                new Plane(Vector3.down, new Vector3(0, halfHeight - outerHeight, 0)), true);
        // Outline.
        GeometryExtruder.Options extruder = new GeometryExtruder.Options();
        extruder.extrudeAmount = outerHeight;
        extruder.clipPlanes = new Plane[]{new Plane(Vector3.down, new Vector3(0, -halfHeight, 0))};
        geometry = GeometryExtruder.extrude(geometry, extruder).center();
        // At 6 curve segments or fewer the inner wall is skipped and the outer shell is returned
        // as is.
        if (helper.curveSegments > 6) {
            // Inner cylinder.
            extruder.extrudeAmount = -4;
            // The inset shrinks as height grows: height 192 gives 6, height 128 gives 9.
            extruder.insetThickness = (6f / height) * 192f;
            extruder.clipPlanes = new Plane[]{
                    new Plane(Vector3.up, new Vector3(0, -halfHeight + outerHeight, 0)),
                    new Plane(Vector3.down, new Vector3(0, halfHeight - 2, 0))
            };
            geometry = GeometryExtruder.extrude(geometry, extruder);
        }
        return geometry;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }
}
