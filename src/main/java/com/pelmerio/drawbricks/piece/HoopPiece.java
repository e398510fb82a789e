/*
 * A hoop made by sweeping a tube along a quarter-circle arc, scaled in x and y together. The tube
 * radius is half the depth and the arc radius is the larger of width and height minus that
 * half-depth.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class HoopPiece extends Piece {

    public HoopPiece(PieceHelper helper) {
        super(helper);

        scaleMode = ScaleMode.XY_UNIFORM;
        minScale = new Vector3(2, 2, 1);
        maxScale = new Vector3(8, 8, 2);
    }

    @Override
    public Geometry createGeometry() {
        short radius = (short) (this.depth / 2);
        short size = (short) Math.max(this.width, this.height);

        final Path path = new Path();
        // Quarter circle from 0 to π/2. Width 128 and depth 32 give tube radius 16 and arc radius
        // 112.
        path.arc(0, 0, size - radius, 0, 1.5707964f, false);

        // Hoops smaller than 192 use half the shared curve segments along the arc to save
        // vertices.
        int tubularSegments = size < 192
                ? this.helper.curveSegments / 2
                : (int) this.helper.curveSegments;

        final Geometry geometry = new TubeGeometry(path, radius, tubularSegments, this.helper.curveSegments, 0, 6.2831855f, false);
        geometry.uvs.clear();

        // Turned half a revolution about Y and centered on its bounding box, with UVs removed
        // above.
        return geometry.rotateY(3.1415927f).center();
    }
}
