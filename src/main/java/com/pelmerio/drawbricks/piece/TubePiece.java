/*
 * Builds a hollow tube by subtracting three cylinders from a solid one with CSG. The outer radius
 * is half the larger of width and depth. A bore 6 units narrower and twice as tall passes right
 * through it. Two cylinders 6 units tall and 3 units narrower, centered on the top and bottom
 * faces, cut a recess 3 units deep into each end.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class TubePiece extends Piece {

    public TubePiece(PieceHelper h) {
        super(h);
        // Width and depth scale together from 1 to 2, and height scales from 0.5 to 8.
        this.scaleMode = ScaleMode.XZ_UNIFORM;
        this.minScale = new Vector3(1f, 0.5f, 1f);
        this.maxScale = new Vector3(2f, 8f, 2f);
        this.colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        // Example: width 32 gives an outer radius of 16, a bore radius of 10 and a recess radius
        // of 13.
        short cylinderRadius = (short) (Math.max(this.width, this.depth) / 2);
        short centralCylinderRadius = (short) (cylinderRadius - 6);
        short topAndBottomCylinderRadius = (short) (cylinderRadius - 3);
        short topAndBottomCylinderHeight = 6;
        short halfHeight = (short) (this.height / 2);

        final int cylinderSegments = this.helper.curveSegments;
        CSG mainCylinderCSG = new CSG(new CylinderGeometry(cylinderRadius, cylinderRadius, this.height, cylinderSegments));
        // The bore is twice the height so that it passes fully through both ends.
        CSG centralCylinderCSG = new CSG(new CylinderGeometry(centralCylinderRadius, centralCylinderRadius, this.height * 2, cylinderSegments));
        CSG topCylinderCSG = new CSG(new CylinderGeometry(topAndBottomCylinderRadius, topAndBottomCylinderRadius, topAndBottomCylinderHeight, cylinderSegments).translateY(halfHeight));
        CSG bottomCylinderCSG = new CSG(new CylinderGeometry(topAndBottomCylinderRadius, topAndBottomCylinderRadius, topAndBottomCylinderHeight, cylinderSegments).translateY(-halfHeight));

        return mainCylinderCSG.subtract(centralCylinderCSG)
                .subtract(topCylinderCSG)
                .subtract(bottomCylinderCSG)
                .toGeometry();
    }
}
