/*
 * Builds a non-uniformly scalable brick: a box sized to the piece's width, height and depth,
 * UV-mapped face by face into the bricks texture. Stud geometry merged in by the helper is mapped
 * to a small area of the same texture.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class BrickPiece extends Piece {

    public BrickPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
        scaleMode = ScaleMode.NON_UNIFORM;
    }

    @Override
    public Geometry createGeometry() {
        BoxGeometry geometry = new BoxGeometry(width, height, depth);

        UVMapping.Options uvMappingOptions = new UVMapping.Options();
        uvMappingOptions.flipY = true;
        // Each face is mapped to one 16-pixel tile of the bricks texture.
        uvMappingOptions.scale.set(16F / helper.bricksTexture.getWidth(), 16F / helper.bricksTexture.getHeight());
        uvMappingOptions.padding = 0.005F;
        Vector3[][] directions = {
                {Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back},
        };
        // Face i takes the i-th 16-pixel column, e.g. on a 64-pixel-wide texture the up face (i =
        // 2) starts at 32/64 = 0.5.
        for (int i = 0; i < directions[0].length; i++) {
            uvMappingOptions.offset.x = i * 16F / helper.bricksTexture.getWidth();
            UVMapping.transform(geometry, directions[0][i], uvMappingOptions);
        }

        uvMappingOptions.offset.x = 35F / helper.bricksTexture.getWidth();
        uvMappingOptions.offset.y = 3F / helper.bricksTexture.getHeight();
        uvMappingOptions.scale.set(2F / helper.bricksTexture.getWidth(), 2F / helper.bricksTexture.getHeight());
        // vertexStart is read before the merge, so only the appended stud vertices are remapped to
        // the 2-by-2-pixel area at pixel (35, 3).
        uvMappingOptions.vertexStart = geometry.vertices.count();
        helper.mergeStudGeometry(geometry, width, height, depth);
        UVMapping.transform(geometry, uvMappingOptions);

        return geometry;
    }

    @Override
    public float getScaleStep() {
        return 1F;
    }

}
