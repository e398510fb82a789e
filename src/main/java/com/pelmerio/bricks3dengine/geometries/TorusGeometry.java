package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Torus lying in the XY plane around the Z axis. u goes around the main ring and v goes around the
 * tube.
 */
public class TorusGeometry extends Geometry {
    /**
     * Create a torus.
     * @param radius Radius of the torus, from the center of the torus to the center of the tube.
     * @param tube Radius of the tube.
     */
    public TorusGeometry(float radius, float tube) {
        this(radius, tube, 16, 8);
    }

    /**
     * Create a torus.
     * @param radius Radius of the torus, from the center of the torus to the center of the tube.
     * @param tube Radius of the tube.
     * @param radialSegments Default is 16.
     * @param tubularSegments Default is 8.
     */
    public TorusGeometry(float radius, float tube, int radialSegments, int tubularSegments) {
        // Each line has one extra vertex so the seam repeats the first one with u = 1. The
        // defaults 16 x 8 give 17 * 9 = 153 vertices.
        int verticesPerLine = tubularSegments + 1;
        int verticesCount = (radialSegments + 1) * verticesPerLine;
        // Two triangles per quad with three indices each. The defaults give 16 * 8 * 6 = 768
        // indices.
        indices.put(new short[radialSegments * tubularSegments * 2 * 3]);
        vertices.put(new float[verticesCount * 3]);
        normals.put(new float[verticesCount * 3]);
        uvs.put(new float[verticesCount * 2]);

        // generate vertices, normals and uvs
        int index = 0;
        Vector3 center = new Vector3();
        Vector3 vertex = new Vector3();
        Vector3 normal = new Vector3();

        for (int j = 0; j <= radialSegments; j ++) {
            for (int i = 0; i <= tubularSegments; i ++) {
                float u = (float) i / tubularSegments;
                float v = (float) j / radialSegments;

                vertex.set(
                        (float) ((radius + Math.cos((float) Math.PI * v * 2) * tube) * Math.cos(u * (float) Math.PI * 2)),
                        (float) ((radius + Math.cos((float) Math.PI * v * 2) * tube) * Math.sin(u * (float) Math.PI * 2)),
                        (float) ((tube * Math.sin((float) Math.PI * v * 2)))
                );
                vertices.setValue(index, vertex.x, vertex.y, vertex.z);

                // The center is the point on the ring circle at the same u. Its z stays 0, so
                // vertex minus center points straight out of the tube.
                center.x = (float) (Math.cos(u * (float) Math.PI * 2) * radius);
                center.y = (float) (Math.sin(u * (float) Math.PI * 2) * radius);

                normal.subVectors(vertex, center).normalize();
                normals.setValue(index, normal.x, normal.y, normal.z);

                uvs.setValue(index, u, v);

                index++;
            }
        }

        // generate indices
        int indicesCursor = 0;
        for (int j = 1; j <= radialSegments; j ++) {
            for (int i = 1; i <= tubularSegments; i ++) {
                // indices
                int a = verticesPerLine * j + i;
                int b = verticesPerLine * (j - 1) + i;
                int c = verticesPerLine * (j - 1) + (i - 1);
                int d = verticesPerLine * j + (i - 1);

                // faces
                indices.put(indicesCursor + 0, (short) d);
                indices.put(indicesCursor + 1, (short) c);
                indices.put(indicesCursor + 2, (short) a);
                indices.put(indicesCursor + 3, (short) c);
                indices.put(indicesCursor + 4, (short) b);
                indices.put(indicesCursor + 5, (short) a);

                indicesCursor += 6;
            }
        }

        // build geometry
        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }
}
