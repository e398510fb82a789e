package com.pelmerio.bricks3dengine.geometries;

/**
 * Box centered on the origin, as a plain triangle list: 6 faces of 2 triangles, 36 vertices. The
 * faces come in the order +x, -x, +y, -y, +z, -z, each with its own normal and 0..1 UVs.
 */
public class BoxGeometry extends Geometry {

    public BoxGeometry(float width, float height, float depth) {
        final float hw = width / 2f;
        final float hh = height / 2f;
        final float hd = depth / 2f;
        final float[] vertices = new float[36 * 3];
        final float[] normals = new float[36 * 3];
        final float[] uvs = new float[36 * 2];

        // Each face is given by its center, then the half-size vectors along u and v; u x v points
        // out of the box, so the corners wind counter-clockwise seen from outside.
        final float[][] faces = {
                {hw, 0, 0, 0, 0, -hd, 0, hh, 0},
                {-hw, 0, 0, 0, 0, hd, 0, hh, 0},
                {0, hh, 0, hw, 0, 0, 0, 0, -hd},
                {0, -hh, 0, hw, 0, 0, 0, 0, hd},
                {0, 0, hd, hw, 0, 0, 0, hh, 0},
                {0, 0, -hd, -hw, 0, 0, 0, hh, 0},
        };
        final float[][] normalOfFace = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Corners (u, v) of the two triangles: (0,0) (1,0) (1,1) and (0,0) (1,1) (0,1).
        final float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};

        for (int f = 0, v = 0; f < 6; f++) {
            float[] face = faces[f];
            for (float[] corner : corners) {
                float su = corner[0] * 2 - 1;
                float sv = corner[1] * 2 - 1;
                vertices[v * 3] = face[0] + su * face[3] + sv * face[6];
                vertices[v * 3 + 1] = face[1] + su * face[4] + sv * face[7];
                vertices[v * 3 + 2] = face[2] + su * face[5] + sv * face[8];
                System.arraycopy(normalOfFace[f], 0, normals, v * 3, 3);
                uvs[v * 2] = corner[0];
                uvs[v * 2 + 1] = corner[1];
                v++;
            }
        }

        setVertices(vertices);
        setNormals(normals);
        setUVs(uvs);
    }
}
