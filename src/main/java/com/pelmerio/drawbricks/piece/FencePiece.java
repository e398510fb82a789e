package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Appearance: fence. A plate 8 high along the bottom, a post at each end, a rail along the top and
 * one along the middle, and pickets about every 16 units between the posts, all in the middle of
 * the depth.
 */
public class FencePiece extends Piece {
    private static final byte POST_SIZE = 8;
    private static final byte BAR_SIZE = 4;

    public FencePiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(1, 1, 0.5f);
    }

    @Override
    public Geometry createGeometry() {
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        float base = Math.min(POST_SIZE, height / 4f);
        float postDepth = Math.min(POST_SIZE, depth);
        float innerWidth = width - POST_SIZE * 2;

        Geometry geometry = new BoxGeometry(width, base, depth).translateY(-halfHeight + base / 2);
        // Posts.
        for (int side = -1; side <= 1; side += 2) {
            geometry.merge(new BoxGeometry(POST_SIZE, height - base, postDepth)
                    .translate(side * (halfWidth - POST_SIZE / 2f), base / 2, 0));
        }
        if (innerWidth > 0) {
            // Rails: one at the top, one halfway up the part above the plate.
            geometry.merge(new BoxGeometry(innerWidth, BAR_SIZE, BAR_SIZE).translateY(halfHeight - BAR_SIZE / 2f));
            geometry.merge(new BoxGeometry(innerWidth, BAR_SIZE, BAR_SIZE).translateY(base / 2));
            // Pickets, spread evenly: a 48-wide inside gives 3, at -16, 0 and 16.
            int pickets = Math.max(1, Math.round(innerWidth / 16f));
            float spacing = innerWidth / pickets;
            for (int i = 0; i < pickets; i++) {
                float x = -innerWidth / 2 + spacing * (i + 0.5f);
                geometry.merge(new BoxGeometry(BAR_SIZE, height - base, BAR_SIZE).translate(x, base / 2, 0));
            }
        }
        geometry.uvs.clear();
        return geometry;
    }
}
