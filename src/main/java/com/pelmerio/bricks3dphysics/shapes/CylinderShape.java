/*
 * Builds a cylinder, or a truncated cone when the radii differ, as a polyhedron centred on its
 * origin. The bottom ring sits at minus half the height and the top ring at plus half. Vertices
 * alternate bottom (even index) and top (odd index) at each angle, and one quad per segment joins
 * neighbouring pairs. The two caps are appended last, then init() derives edges, normals and
 * bounding radius.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CylinderShape extends PolyhedronShape {

    /**
     * The larger of the top and bottom radii.
     */
    public float radius;

    public CylinderShape(float radius, float height) {
        this(radius, radius, height, 12);
    }

    public CylinderShape(float radius, float height, int numSegments) {
        this(radius, radius, height, numSegments);
    }

    public CylinderShape(float radiusTop, float radiusBottom, float height) {
        this(radiusTop, radiusBottom, height, 12);
    }

    public CylinderShape(float radiusTop, float radiusBottom, float height, int numSegments) {
        radius = Math.max(radiusTop, radiusBottom);
        // Two vertices per segment, and one side quad per segment plus the two caps: 12 segments
        // give 24 vertices and 14 faces.
        vertices = new Vector3[numSegments * 2];
        faces = new short[numSegments + 2][];

        ArrayList<Short> bottom = new ArrayList<>();
        ArrayList<Short> top = new ArrayList<>();

        float halfHeight = height / 2;
        vertices[0] = new Vector3(radiusBottom, -halfHeight, 0);
        vertices[1] = new Vector3(radiusTop, halfHeight, 0);

        bottom.add((short) 0);
        top.add((short) 1);

        int vertIndex = 2;
        int faceIndex = 0;
        for (int i = 0; i < numSegments; i++) {
            float theta = (float) (2 * Math.PI) / numSegments * (i + 1);
            if (i < numSegments - 1) {
                vertices[vertIndex++] = new Vector3((float) (radiusBottom * Math.cos(theta)), -halfHeight, (float) (-radiusBottom * Math.sin(theta)));
                vertices[vertIndex++] = new Vector3((float) (radiusTop * Math.cos(theta)), halfHeight, (float) (-radiusTop * Math.sin(theta)));

                short a = (short) (i * 2 + 2);
                bottom.add(a);

                short b = (short) (i * 2 + 3);
                top.add(b);

                faces[faceIndex++] = new short[]{a, b, (short) (i * 2 + 1), (short) (i * 2)};
            } else {
                // The last quad reuses pair 0/1 rather than adding vertices at a full turn, which
                // closes the ring.
                faces[faceIndex++] = new short[]{0, 1, (short) (i * 2 + 1), (short) (i * 2)};
            }
        }

        short[] topFace = new short[top.size()];
        for (int i = 0; i < topFace.length; i++) {
            topFace[i] = top.get(i);
        }

        faces[faceIndex++] = topFace;

        // The bottom cap lists its ring in reverse of the top cap's order, so the two caps wind in
        // opposite senses: 22, 20, ..., 2, 0 for 12 segments.
        short[] bottomFace = new short[bottom.size()];
        for (int i = 0; i < bottom.size(); i++) {
            bottomFace[i] = bottom.get(bottom.size() - i - 1);
        }

        faces[faceIndex] = bottomFace;

        init();
    }

}
