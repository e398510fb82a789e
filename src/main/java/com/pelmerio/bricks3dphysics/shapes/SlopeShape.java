/*
 * Builds a sloped brick as a polyhedron centred on its origin, with length along X, height along Y
 * and width along Z, and a full-height back wall at -X. With a positive slope, the top is flat
 * from the back wall to x = -halfLength + slope and then falls to the front bottom edge at +X.
 * Otherwise the shape is a wedge whose top edge sits on the back wall, and the slope value is not
 * used.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeShape extends PolyhedronShape {

    public SlopeShape(float length, float height, float width, float slope) {
        float halfLength = length / 2;
        float halfHeight = height / 2;
        float halfWidth = width / 2;

        // Example: length 4 and slope 1 give a flat top from x = -2 to x = -1, then a slanted face
        // down to x = 2, using eight vertices and six quads.
        if (slope > 0) {
            vertices = new Vector3[]{
                    new Vector3(halfLength, -halfHeight, -halfWidth),
                    new Vector3(halfLength, -halfHeight, halfWidth),
                    new Vector3(-halfLength, -halfHeight, halfWidth),
                    new Vector3(-halfLength, -halfHeight, -halfWidth),
                    new Vector3(-halfLength, halfHeight, halfWidth),
                    new Vector3(-halfLength, halfHeight, -halfWidth),
                    new Vector3(-(halfLength - slope), halfHeight, -halfWidth),
                    new Vector3(-(halfLength - slope), halfHeight, halfWidth),
            };
            faces = new short[][]{
                    new short[]{1, 7, 4, 2},
                    new short[]{6, 5, 4, 7},
                    new short[]{0, 3, 5, 6},
                    new short[]{2, 4, 5, 3},
                    new short[]{0, 6, 7, 1},
                    new short[]{0, 1, 2, 3},
            };
        } else {
            vertices = new Vector3[]{
                    new Vector3(halfLength, -halfHeight, -halfWidth),
                    new Vector3(halfLength, -halfHeight, halfWidth),
                    new Vector3(-halfLength, -halfHeight, halfWidth),
                    new Vector3(-halfLength, -halfHeight, -halfWidth),
                    new Vector3(-halfLength, halfHeight, halfWidth),
                    new Vector3(-halfLength, halfHeight, -halfWidth),
            };
            faces = new short[][]{
                    new short[]{0, 1, 2, 3},
                    new short[]{0, 5, 4, 1},
                    new short[]{1, 4, 2},
                    new short[]{2, 4, 5, 3},
                    new short[]{0, 3, 5},
            };
        }

        init();
    }

}
