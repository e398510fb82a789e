/*
 * Builds a cone as a polyhedron centred on its origin. The apex (vertex 1) sits on +Y at half the
 * height, and a regular base polygon sits at minus half the height, starting from vertex 0 at
 * angle zero. The side triangles and the base face are listed, then init() derives edges, normals
 * and bounding radius.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class ConeShape extends PolyhedronShape {

    public ConeShape(float radius, float height) {
        this(radius, height, 12);
    }

    public ConeShape(float radius, float height, int numSegments) {
        vertices = new Vector3[numSegments + 1];
        faces = new short[numSegments + 1][];

        ArrayList<Short> cap = new ArrayList<>();

        float halfHeight = height / 2;
        vertices[0] = new Vector3(radius, -halfHeight, 0);
        vertices[1] = new Vector3(0, halfHeight, 0);

        cap.add((short) 0);

        int vertIndex = 2;
        int faceIndex = 0;
        for (int i = 0; i < numSegments; i++) {
            float theta = (float) (2 * Math.PI) / numSegments * (i + 1);
            if (i < numSegments - 1) {
                vertices[vertIndex++] = new Vector3((float) (radius * Math.cos(theta)), -halfHeight, (float) (-radius * Math.sin(theta)));

                short index = (short) (i + 2);
                cap.add(index);

                faces[faceIndex++] = new short[]{index, 1, (short) (i < 1 ? 0 : i + 1)};
            } else {
                // The last segment closes the ring onto vertex 0 instead of adding a corner at a
                // full turn, so 12 segments give 13 vertices and 13 faces.
                faces[faceIndex++] = new short[]{0, 1, (short) (i + 1)};
            }
        }

        short[] base = new short[cap.size()];
        for (int i = 0; i < cap.size(); i++) {
            base[i] = cap.get(cap.size() - i - 1);
        }

        faces[faceIndex] = base;

        init();
    }

}
