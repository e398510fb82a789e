/*
 * Builds the ball from two separate truncated-icosahedron shells of the same radius and detail,
 * tags each with its own group, and merges them, so the material's two colors land on the matching
 * faces.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TruncatedIcosahedronGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: soccer ball. The hexagons (group 0) take the piece's color and the pentagons
 * (group 1) the second color, dark grey when there is none.
 */
public class BallSoccerPiece extends Piece {
    private static final int PENTAGON_COLOR = 0x262626;

    public BallSoccerPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.ALL_UNIFORM;
        maxScale = new Vector3(8);
        colliderType = ColliderType.SPHERE;
    }

    @Override
    public Geometry createGeometry() {
        // The sphere spans the largest side; with width 32, height 16 and depth 24 the radius is
        // 16, and integer division drops the half of an odd side.
        int radius = Mathf.max(width, height, depth) / 2;
        int detail = helper.curveSegments > 6 ? 1 : 0;
        Geometry geometry = new TruncatedIcosahedronGeometry(radius, detail, TruncatedIcosahedronGeometry.HEXAGONS);
        geometry.setGroups(0);
        Geometry pentagons = new TruncatedIcosahedronGeometry(radius, detail, TruncatedIcosahedronGeometry.PENTAGONS);
        pentagons.setGroups(1);
        geometry = geometry.merge(pentagons);
        geometry.uvs.clear();
        return geometry;
    }

    @Override
    public Material createMaterial(int... colors) {
        Material material = super.createMaterial(colors);
        // colors[0] is read without a length check, so callers must pass at least one color.
        material.setColors(colors[0], colors.length > 1 ? colors[1] : PENTAGON_COLOR);
        return material;
    }
}
