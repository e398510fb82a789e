/*
 * Turns a triangle geometry into line segments. It copies the source positions and writes each
 * triangle's three edges as the index pairs a-b, b-c and c-a. An edge shared by two triangles
 * appears twice, and only positions and indices are set, with no normals or UVs.
 */
package com.pelmerio.bricks3dengine.geometries;

public class WireframeGeometry extends Geometry {
    public WireframeGeometry(Geometry geometry) {
        // Buffers
        short[] indices;
        final float[] vertices = geometry.vertices.array().clone();

        if (geometry.isIndexed()) {
            final short[] sourceIndices = geometry.indices.array();
            // Three indices per triangle become six, so 36 source indices give 72.
            indices = new short[(sourceIndices.length / 3) * 6];
            int index = 0;
            for (int i = 0; i < sourceIndices.length; i += 3) {
                short idx1 = sourceIndices[i + 0];
                short idx2 = sourceIndices[i + 1];
                short idx3 = sourceIndices[i + 2];

                // Create wireframe
                indices[index] = idx1; index++;
                indices[index] = idx2; index++;

                indices[index] = idx2; index++;
                indices[index] = idx3; index++;

                indices[index] = idx3; index++;
                indices[index] = idx1; index++;
            }
        }
        else {
            int n = geometry.vertices.count();
            // Unindexed input is read as consecutive vertex triples 0,1,2 then 3,4,5. The division
            // rounds up, so 9 vertices give 3 triangles and 18 indices.
            indices = new short[((n + 2) / 3) * 6];
            int index = 0;
            for (int i = 0; i < n; i += 3) {
                short idx1 = (short) (i + 0);
                short idx2 = (short) (i + 1);
                short idx3 = (short) (i + 2);

                // Create wireframe
                indices[index] = idx1; index++;
                indices[index] = idx2; index++;

                indices[index] = idx2; index++;
                indices[index] = idx3; index++;

                indices[index] = idx3; index++;
                indices[index] = idx1; index++;
            }
        }

        setVertices(vertices);
        setIndices(indices);
    }
}
