/*
 * Builds a toothed slope as a wedge hull, full height at zMin and 8 units tall at zMax. A row of
 * 16-wide boxes is then cut out of it by CSG subtraction. The number of teeth follows the width,
 * and the constructor bounds scaling between minScale and maxScale.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeToothedPiece extends Piece {
    public SlopeToothedPiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.NON_UNIFORM;
        colliderType = ColliderType.POLYHEDRON;
        minScale = new Vector3(1);
        maxScale = new Vector3(8);
    }

    @Override
    public Geometry createGeometry() {
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        float xMin = -halfWidth;
        float yMin = -halfHeight;
        float zMin = -halfDepth;
        float xMax = halfWidth;
        float yMax = halfHeight;
        float yMinBevel = yMin + 8;
        float zMax = halfDepth;

        float[] vertices = new float[]{
                xMin, yMin, zMin,
                xMax, yMin, zMin,
                xMin, yMax, zMin,
                xMax, yMax, zMin,
                xMin, yMinBevel, zMax,
                xMax, yMinBevel, zMax,
                xMin, yMin, zMax,
                xMax, yMin, zMax
        };

        // One box serves every tooth; it is one unit taller than the piece so each cut passes
        // through the top and bottom faces rather than sharing them, and its uvs are cleared
        // before merging.
        Geometry cube = new BoxGeometry(16, height + 1, depth);
        cube.uvs.clear();

        Geometry qhGeometry = new QuickHull().compute(vertices).getGeometry();

        CSG csg = new CSG(qhGeometry);

        Geometry mergedTeeth = new Geometry();
        // The first box sits at xMin + 16. Each loop pass then calls translateX(24) on the same
        // cube before merging it. Width 96 gives 96 / 24 - 1 = 3 more passes, four boxes in all,
        // and widths under 48 give only the first.
        mergedTeeth.merge(cube.translateX(xMin + 16));
        for (int i = 0, teethCount = width / 24 - 1; i < teethCount; i++)
            mergedTeeth.merge(cube.translateX(24));
        // The merged row is recentered, then shifted 8 toward zMax before it is subtracted.
        mergedTeeth.center().translateZ(8);

        CSG csgTeeth = new CSG(mergedTeeth);

        CSG slopeTeeth = csg.subtract(csgTeeth);

        return slopeTeeth.toGeometry();
    }
}
