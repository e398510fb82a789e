/*
 * Builds a tube centred on the origin along y whose radius changes linearly from top to bottom,
 * with optional flat caps. init sizes every buffer from the segment counts and cap choice, then
 * writes the torso, the top cap and the bottom cap in that order; the index and offset fields
 * carry the next vertex and index slot through these calls, so each part appends after the last. A
 * cap is built only when requested and its radius is above zero.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CylinderGeometry extends Geometry {

    /**
     * The next index to set in the buffers.
     */
    private int index = 0;
    /**
     * Next free slot in the index buffer: 6 per torso cell, 3 per cap triangle.
     */
    private int offset = 0;

    /**
     * Defaults to 12 radial segments, one height segment and both caps.
     */
    public CylinderGeometry(float radiusTop, float radiusBottom, float height) {
        init(radiusTop, radiusBottom, height, 12, 1, CapFill.BOTH);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int segments) {
        init(radiusTop, radiusBottom, height, segments, 1, CapFill.BOTH);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, int heightSegments,
                            CapFill capFill) {
        init(radiusTop, radiusBottom, height, radialSegments, heightSegments, capFill);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, CapFill capFill) {
        init(radiusTop, radiusBottom, height, radialSegments, 1, capFill);
    }

    /**
     * A straight cylinder, the same radius at both ends.
     */
    public CylinderGeometry(float radius, float height, int radialSegments, CapFill capFill) {
        init(radius, radius, height, radialSegments, 1, capFill);
    }

    private int calculateVertexCount(int radialSegments, int heightSegments,
                                     CylinderGeometry.CapFill capFill) {

        // The torso grid has one extra column repeating the seam. Each cap adds radialSegments
        // centre copies plus a rim row, so 12 radial, 1 height and BOTH give 26 + 26 + 24 = 76
        // vertices.
        int row = radialSegments + 1;
        int count = row * (heightSegments + 1);

        if (capFill == CapFill.TOP || capFill == CapFill.BOTTOM) {
            count += radialSegments + row;
        } else if (capFill == CapFill.BOTH) {
            count += row * 2 + radialSegments * 2;
        }

        return count;
    }

    private int calculateIndexCount(int radialSegments, int heightSegments, CapFill capFill) {

        // For 12 radial, 1 height and BOTH this is 72 + 72 = 144 indices.
        int count = (heightSegments * radialSegments * 2) * 3;

        if (capFill == CapFill.TOP || capFill == CapFill.BOTTOM) {
            count += radialSegments * 3;
        } else if (capFill == CapFill.BOTH) {
            count += (radialSegments * 2) * 3;
        }

        return count;
    }

    private void init(float radiusTop, float radiusBottom, float height, int radialSegments,
                      int heightSegments, CapFill capFill) {

        int numberOfVertices = calculateVertexCount(radialSegments, heightSegments, capFill);
        int numberOfIndices = calculateIndexCount(radialSegments, heightSegments, capFill);

        vertices.put(new float[numberOfVertices * 3]);
        normals.put(new float[numberOfVertices * 3]);
        uvs.put(new float[numberOfVertices * 2]);
        this.indices.put(new short[numberOfIndices]);

        buildTorso(radiusTop, radiusBottom, height, radialSegments, heightSegments);

        if (capFill == CapFill.BOTH || capFill == CapFill.TOP) {
            if (radiusTop > 0) {
                buildCap(true, radiusTop, radiusBottom, height, radialSegments);
            }
        }

        if (capFill == CapFill.BOTH || capFill == CapFill.BOTTOM) {
            if (radiusBottom > 0) {
                buildCap(false, radiusTop, radiusBottom, height, radialSegments);
            }
        }

        this.vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

    private void buildTorso(float radiusTop, float radiusBottom, float height, int radialSegments,
                            int heightSegments) {

        Vector3 normal = new Vector3();
        Vector3 vertex = new Vector3();


        float halfHeight = height / 2;
        int[][] grid = new int[heightSegments + 1][radialSegments + 1];

        // Radius change per unit height; a wider bottom gives a positive slope and side normals
        // tilted upward.
        float slope = (radiusBottom - radiusTop) / height;

        // Row 0 is the top edge at +halfHeight and the last row the bottom edge.
        for (int y = 0; y <= heightSegments; y++) {
            float v = (float) y / heightSegments;
            float radius = v * (radiusBottom - radiusTop) + radiusTop;

            for (int x = 0; x <= radialSegments; x++) {
                float u = (float) x / radialSegments;

                // Angle 0 points along +z; the last column lands on the first column's position
                // but keeps u = 1 so the texture does not wrap back at the seam.
                vertex.x = (float) (radius * Math.sin(u * 2 * (float) Math.PI));
                vertex.y = -v * height + halfHeight;
                vertex.z = (float) (radius * Math.cos(u * 2 * (float) Math.PI));

                vertices.setValue(index, vertex.x, vertex.y, vertex.z);

                normal.copy(vertex);

                // On a zero-radius row the position lies on the axis and gives no horizontal
                // direction, so the column's unit direction is used instead.
                if ((radiusTop == 0 && y == 0) || (radiusBottom == 0 && y == heightSegments)) {
                    normal.x = (float) Math.sin(u * 2 * (float) Math.PI);
                    normal.z = (float) Math.cos(u * 2 * (float) Math.PI);
                }

                // For a cone with top radius 0, bottom 1 and height 2, the apex normal at u = 0 is
                // (0, 0.5, 1) before normalizing.
                normal.y = (float) (Math.sqrt(normal.x * normal.x + normal.z * normal.z) * slope);
                normal.normalize();

                normals.setValue(index, normal.x, normal.y, normal.z);
                uvs.setX(index, u);
                uvs.setY(index, 1 - v);

                grid[y][x] = index;
                index += 1;
            }
        }

        for (int x = 0; x < radialSegments; x++) {
            for (int y = 0; y < heightSegments; y++) {
                // a is at row y, b one row down, c down and one column over, d one column over;
                // each cell becomes triangles a-b-d and b-c-d.
                short a = (short) grid[y][x];
                short b = (short) grid[y + 1][x];
                short c = (short) grid[y + 1][x + 1];
                short d = (short) grid[y][x + 1];

                indices.put(offset + 0, a);
                indices.put(offset + 1, b);
                indices.put(offset + 2, d);

                indices.put(offset + 3, b);
                indices.put(offset + 4, c);
                indices.put(offset + 5, d);

                offset += 6;
            }
        }
    }

    private void buildCap(boolean top, float radiusTop, float radiusBottom, float height, int radialSegments) {

        Vector2 uv = new Vector2();
        Vector3 vertex = new Vector3();

        float halfHeight = height / 2;
        float radius = top ? radiusTop : radiusBottom;
        float sign = top ? 1 : -1;

        // Each triangle gets its own centre vertex at the same point so it can carry its own uv x.
        int centerStart = index;

        int i;
        for (i = 1; i <= radialSegments; i++) {
            vertices.setValue(index, 0, halfHeight * sign, 0);
            normals.setValue(index, 0, sign, 0);

            if (top) {
                uv.x = (float) i / radialSegments;
                uv.y = 0f;
            } else {
                uv.x = (float) (i - 1) / radialSegments;
                uv.y = 1f;
            }

            uvs.setValue(index, uv.x, uv.y);
            index += 1;
        }

        int rimStart = index;

        // The rim has radialSegments + 1 vertices, the last repeating the first at angle 2 pi.
        for (i = 0; i <= radialSegments; i++) {
            float u = (float) i / radialSegments;

            vertex.x = (float) (radius * Math.sin(u * 2 * (float) Math.PI));
            vertex.y = halfHeight * sign;
            vertex.z = (float) (radius * Math.cos(u * 2 * (float) Math.PI));

            vertices.setValue(index, vertex.x, vertex.y, vertex.z);

            normals.setValue(index, 0f, sign, 0f);
            uvs.setValue(index, u, top ? 1f : 0f);

            index += 1;
        }

        for (i = 0; i < radialSegments; i++) {
            int c = centerStart + i;
            int d = rimStart + i;

            // Triangle i joins centre copy i with rim vertices i and i + 1; the bottom swaps the
            // rim order so its winding is reversed relative to the top.
            if (top) {
                indices.put(offset + 0, (short) d);
                indices.put(offset + 1, (short) (d + 1));
                indices.put(offset + 2, (short) c);
            } else {
                indices.put(offset + 0, (short) (d + 1));
                indices.put(offset + 1, (short) d);
                indices.put(offset + 2, (short) c);
            }

            offset += 3;
        }
    }

    public enum CapFill {

        /**
         * Neither the top cap nor the bottom cap are filled with vertices
         */
        NOTHING,
        /**
         * Both the top cap and the bottom cap are filled with vertices
         */
        BOTH,
        /**
         * Only the top cap is filled with vertices
         */
        TOP,
        /**
         * Only the bottom cap is filled with vertices
         */
        BOTTOM
    }
}
