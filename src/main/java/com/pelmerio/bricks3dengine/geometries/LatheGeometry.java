package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.List;

/**
 * Turns a profile around the y axis. Each profile point (x, y) sweeps a circle of radius x - axisX
 * at height y; rows of vertices follow the profile, columns the angle. The last column repeats the
 * first position for a full turn, so the UV seam has its own vertices.
 */
public class LatheGeometry extends IndexedGeometry {

    public LatheGeometry(List<Vector2> points, int segments) {
        this(points, segments, 0, (float) Math.PI * 2, 0);
    }

    /**
     * @param axisX the profile's x that lies on the axis, e.g. the middle of the drawing it was
     *              taken from.
     */
    public LatheGeometry(List<Vector2> points, int segments, float phiStart, float phiLength, float axisX) {
        final int rows = points.size();
        final int columns = segments + 1;
        final float[] vertices = new float[rows * columns * 3];
        final float[] uvs = new float[rows * columns * 2];
        final short[] indices = new short[Math.max(0, segments * (rows - 1) * 6)];

        for (int i = 0, v = 0; i <= segments; i++) {
            float phi = phiStart + (float) i / segments * phiLength;
            float sin = (float) Math.sin(phi);
            float cos = (float) Math.cos(phi);
            for (int j = 0; j < rows; j++, v++) {
                Vector2 point = points.get(j);
                float radius = point.x - axisX;
                vertices[v * 3] = radius * sin;
                vertices[v * 3 + 1] = point.y;
                vertices[v * 3 + 2] = radius * cos;
                uvs[v * 2] = (float) i / segments;
                uvs[v * 2 + 1] = rows > 1 ? (float) j / (rows - 1) : 0;
            }
        }

        for (int i = 0, n = 0; i < segments; i++) {
            for (int j = 0; j < rows - 1; j++) {
                int a = j + i * rows;
                int b = a + rows;
                int c = a + rows + 1;
                int d = a + 1;
                indices[n++] = (short) a;
                indices[n++] = (short) b;
                indices[n++] = (short) d;
                indices[n++] = (short) c;
                indices[n++] = (short) d;
                indices[n++] = (short) b;
            }
        }

        setVertices(vertices);
        setUVs(uvs);
        setIndices(indices);
        computeVertexNormals();
    }
}
