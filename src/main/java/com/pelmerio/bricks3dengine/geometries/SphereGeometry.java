/*
 * Builds a UV sphere, or a slice of one, as an indexed triangle mesh. Every shorter constructor
 * forwards to the seven-argument one. That constructor fills a (widthSegments+1) by
 * (heightSegments+1) grid of positions, unit normals and UVs, and records each grid cell's buffer
 * index. It then walks the grid cells to emit two triangles per cell, dropping those that collapse
 * at a pole.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;

public class SphereGeometry extends Geometry {
    public SphereGeometry(float radius) {
        this(radius, 20, 10, 0.0f, 2.0f * (float) Math.PI, 0.0f, (float) Math.PI);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments) {
        this(radius, widthSegments, heightSegments, 0.0f, 2.0f * (float) Math.PI, 0.0f, (float) Math.PI);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments, float phiStart, float phiLength) {
        this(radius, widthSegments, heightSegments, phiStart, phiLength, 0.0f, (float) Math.PI);
    }

    /**
     * Phi sweeps around the y axis and theta runs down from the +y pole, since vy =
     * radius*cos(theta). A thetaStart of 0 puts the first row at (0, radius, 0).
     */
    public SphereGeometry(float radius, int widthSegments, int heightSegments,
                      float phiStart, float phiLength,
                      float thetaStart, float thetaLength) {
        float thetaEnd = thetaStart + thetaLength;

        int columns, rows, index = 0;
        // One extra column and row close the seam: with a full phiLength, x=0 and x=widthSegments
        // land on the same position but get u of 0 and 1. The defaults of 20 by 10 give 21*11 =
        // 231 vertices.
        columns = widthSegments + 1;
        rows = heightSegments + 1;

        final int[][] grid = new int[rows][columns];
        int vertexCount = columns * rows;

        // buffers
        vertices.put(new float[vertexCount * 3]);
        normals.put(new float[vertexCount * 3]);
        uvs.put(new float[vertexCount * 2]);

        Vector3 normal = new Vector3();

        // generate vertices, normals, and uvs
        for (int y = 0; y <= heightSegments; y ++) {
            float v = (float) y / heightSegments;
            for (int x = 0; x <= widthSegments; x ++) {
                float u = (float) x / widthSegments;

                // vertex
                float vx = (float) (-radius * Math.cos(phiStart + u * phiLength) * Math.sin(thetaStart + v * thetaLength));
                float vy = (float) (radius * Math.cos(thetaStart + v * thetaLength));
                float vz = (float) (radius * Math.sin(phiStart + u * phiLength) * Math.sin(thetaStart + v * thetaLength));
                // The sphere is centred at the origin, so the unit normal is just the position's
                // direction.
                normal.set(vx, vy, vz).normalize();

                normals.setValue(index, normal.x, normal.y, normal.z);
                vertices.setValue(index, vx, vy, vz);

                uvs.setValue(index, u, 1 - v);

                grid[y][x] = index++;
            }
        }

        // indices
        ArrayList<Short> indicesList = new ArrayList<>();
        for (int y = 0; y < heightSegments; y++) {
            for (int x = 0; x < widthSegments; x++) {

                int a = grid[y][x + 1], b = grid[y][x];
                int c = grid[y + 1][x], d = grid[y + 1][x + 1];

                // At the top pole a and b coincide, so the first-row triangle is dropped. The
                // defaults' 200 cells thus lose 20 triangles here.
                if (y != 0 || thetaStart > 0) Collections.addAll(indicesList, (short) a, (short) b, (short) d);
                // At the bottom pole c and d coincide. The default thetaEnd equals (float)
                // Math.PI, so this row drops 20 more, leaving 360 triangles and 1080 indices.
                if (y != (heightSegments - 1) || thetaEnd < (float) Math.PI) Collections.addAll(indicesList, (short) b, (short) c, (short) d);
            }
        }

        indices.put(ArrayUtils.toShortArray(indicesList));

        // build geometry
        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }
}
