/*
 * Builds a flat rectangle at z = 0, centred on the origin and divided into a grid of segments,
 * with every normal +z and UVs running from 0 to 1. Each grid cell becomes two indexed triangles;
 * the arrays are filled locally and then put into the inherited buffers.
 */
package com.pelmerio.bricks3dengine.geometries;

public class PlaneGeometry extends Geometry {
    public PlaneGeometry(float width, float height) {
        // One segment each way gives four vertices and two triangles.
        init(width, height, 1, 1);
    }

    public PlaneGeometry(float width, float height, int widthSegments, int heightSegments) {
        init(width, height, widthSegments, heightSegments);
    }

    private void init(float width, float height, int widthSegments, int heightSegments) {
        final float width_half = width / 2f;
        final float height_half = height / 2f;

        final int gridX = widthSegments + 1;
        final int gridY = heightSegments + 1;
        final float segment_width = width / widthSegments;
        final float segment_height = height / heightSegments;
        final float[] vertices = new float[gridY * gridX * 3];
        final float[] normals = new float[gridY * gridX * 3];
        final float[] uvs = new float[gridY * gridX * 2];
        final short[] indices = new short[widthSegments * heightSegments * 6];

        for (int iy = 0, ix, vertexIndex = 0; iy < gridY; iy++) {
            // Rows start at -height/2 and are stored as -y, so row 0 is the top edge, where v is
            // 1.
            float y = iy * segment_height - height_half;

            for (ix = 0; ix < gridX; ix++) {
                float x = ix * segment_width - width_half;
                vertices[vertexIndex + 0] = x;
                vertices[vertexIndex + 1] = -y;
                vertices[vertexIndex + 2] = 0f;
                normals[vertexIndex + 0] = 0f;
                normals[vertexIndex + 1] = 0f;
                normals[vertexIndex + 2] = 1f;
                // vertexIndex counts floats, so / 3 * 2 turns it into the vertex's UV offset:
                // vertex 4 (float 12) has its UVs at 8.
                uvs[vertexIndex / 3 * 2] = (float) ix / widthSegments;
                uvs[vertexIndex / 3 * 2 + 1] = 1 - (float) iy / heightSegments;
                vertexIndex += 3;
            }
        }

        for (int iy = 0, indexIndex = 0, ix = 0; iy < heightSegments; iy++) {
            ix = 0;
            while (ix < widthSegments) {
                // a and d are the cell's upper corners (row iy), b and c its lower ones (row iy +
                // 1); the triangles a-b-d and b-c-d share the b-d diagonal. With one segment,
                // gridX is 2 and the indices are 0,2,1 and 2,3,1, counter-clockwise seen from +z,
                // matching the normals.
                int a = ix + gridX * iy;
                int b = ix + gridX * (iy + 1);
                int c = ix + +gridX * (iy + 1) + 1;
                int d = ix + gridX * iy + 1;
                indices[indexIndex + 0] = (short) a;
                indices[indexIndex + 1] = (short) b;
                indices[indexIndex + 2] = (short) d;
                indices[indexIndex + 3] = (short) b;
                indices[indexIndex + 4] = (short) c;
                indices[indexIndex + 5] = (short) d;
                indexIndex += 6;
                ix++;
            }
        }
        this.vertices.put(vertices);
        this.normals.put(normals);
        this.uvs.put(uvs);
        this.indices.put(indices);
        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }
}
