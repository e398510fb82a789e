/*
 * Builds a hollow cone: an 8-unit-thick ring is extruded, a short base ring is added underneath,
 * and vertices in the upper half are pulled toward the axis. The piece scales uniformly in X and Z
 * and collides as a cylinder.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ConeHollowPiece extends Piece {
    public ConeHollowPiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.XZ_UNIFORM;
        this.minScale = new Vector3(2, 1, 2);
        this.maxScale = new Vector3(4);
        this.colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        // Width 64 gives body radius 32 and pipe radius 16, so the top tapers to half the base
        // radius (scale 0.5 below).
        short bodyRadius = (short) (Math.max(width, depth) / 2);
        float pipeRadius = Math.max(width, depth) * 0.25f;

        Shape outerShape = new Shape();
        outerShape.arc(0, 0, bodyRadius, 0, 6.2831855f, false);

        Shape hole = new Shape();
        hole.arc(0, 0, bodyRadius - 8, 0, 6.2831855f, false);
        outerShape.addHole(hole);

        // The body is extruded height − 8 tall. An 8-tall base ring is aligned to its negative
        // side, and the merged result is recentered.
        Geometry geometry = new ShapeGeometry(outerShape, height - 8, helper.curveSegments);
        geometry.rotateX(-1.5707964f).center();

        Geometry _geometry = new ShapeGeometry(outerShape, 8, helper.curveSegments);
        _geometry.rotateX(-1.5707964f);
        geometry.merge(_geometry.alignTo(geometry, null, Geometry.AlignMode.NEGATIVE, null)).center();

        float scale = pipeRadius / bodyRadius;
        Vector3 position = new Vector3();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            position.fromArrayBuffer(geometry.vertices, i);
            // Only vertices above the center are scaled toward the axis, which forms the taper.
            // Lower vertices keep the full radius.
            if (position.y > 0) {
                geometry.vertices.set(i, position.x * scale, position.y, position.z * scale);
            }
        }

        Plane[] planes = new Plane[1];
        // The plane sits at the top of the base ring: height 64 puts it at y = −24.
        planes[0] = new Plane(Vector3.up, new Vector3(0, -height / 2 + 8, 0));

        geometry.computeVertexNormals();
        geometry.uvs.clear();
        return geometry.toIndexed()
                .mergeVertices(PieceHelper.MERGE_ANGLE, planes);
    }
}
