/*
 * Builds a sphere-like mesh from a base polyhedron. Each input triangle, given as an index triple
 * into the starting vertices, is cut into 4^detail smaller triangles. Every resulting corner is
 * pushed out to the given radius, and spherical UVs are computed from each corner's direction. The
 * working lists hold a flat, non-indexed triangle list of nine position floats and six UV floats
 * per triangle, and the UV fixes depend on that stride. Once normals are computed the working
 * lists are dropped, so the helpers only work during construction.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class PolyhedronGeometry extends Geometry {

    /**
     * Flat x, y, z triples, three corners per triangle with no shared vertices, filled by
     * subdivideFace and later overwritten in place by appplyRadius.
     */
    private ArrayList<Float> outVertices = new ArrayList<>();
    private ArrayList<Float> outUVs = new ArrayList<>();

    private short inIndices[];

    /**
     * The golden ratio (1 + √5) / 2, about 1.618, available to subclasses.
     */
    protected static final float t = (float) ((1 + Math.sqrt(5)) / 2);

    public PolyhedronGeometry(float[] vertices, short indices[], float radius, int detail) {
        this.inIndices = indices;

        // The input vertices go into the vertex buffer first because subdivide reads corners back
        // from it by index; the buffer is replaced with the subdivided output further down.
        this.vertices.put(vertices);

        subdivide(detail);
        // Must follow subdivide, since it rewrites the corners that subdivide produced.
        appplyRadius(radius);

        generateUVs();

        this.vertices.put(ArrayUtils.toFloatArray(outVertices));
        uvs.put(ArrayUtils.toFloatArray(outUVs));

        computeVertexNormals();

        // Releasing the working lists means the private helpers cannot run again after
        // construction.
        outVertices = null;
        outUVs = null;

        inIndices = null;

        this.vertices.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
    }

    private void generateUVs() {
        float u;
        float v;

        Vector3 vertex = new Vector3();

        for (int i = 0; i < outVertices.size(); i += 3) {
            vertex.set(
                    outVertices.get(i + 0),
                    outVertices.get(i + 1),
                    outVertices.get(i + 2));

            // atan2 gives an angle in [-π, π], so u spans 0 to 1; inclination lies in [-π/2, π/2],
            // so v spans 0 to 1 as well. Example: the corner (0, 1, 0) has inclination -π/2, so v
            // = 0 and it is stored as 1 - v = 1.
            u = azimuth(vertex) / 2 / (float) Math.PI + 0.5f;
            v = inclination(vertex) / (float) Math.PI + 0.5f;

            outUVs.add(u);
            outUVs.add(1 - v);
        }

        // Both fixes read UVs in groups of six floats per triangle, so they run only after every
        // UV has been added.
        correctUVs();
        correctSeam();
    }

    private float azimuth(Vector3 vec) {
        // Angle around the y axis measured from the -x direction: (-1, 0, 0) gives 0 and (0, 0, 1)
        // gives π/2.
        return (float) Math.atan2(vec.z, -vec.x);
    }

    private float inclination(Vector3 vec) {
        return (float) Math.atan2(-vec.y, Math.sqrt((vec.x * vec.x) + (vec.z * vec.z)));
    }

    private void correctSeam() {
        // handle case when face straddles the seam
        for (int i = 0; i < outUVs.size(); i += 3 * 2) { // uv data of a single face
            float x0 = outUVs.get(i + 0);
            float x1 = outUVs.get(i + 2);
            float x2 = outUVs.get(i + 4);

            // The u values of one triangle sit at offsets 0, 2 and 4. If they reach both ends, as
            // in 0.95, 0.05, 0.97, the triangle wraps around the seam, so values below 0.2 gain 1:
            // 0.05 becomes 1.05 and the texture runs on past 1.
            float max = Math.max(x0, Math.max(x1, x2));
            float min = Math.min(x0, Math.min(x1, x2));

            // 0.9 is somewhat arbitrary
            if (max > 0.9f && min < 0.1f) {
                if (x0 < 0.2f) outUVs.set(i + 0, x0 + 1);
                if (x1 < 0.2f) outUVs.set(i + 2, x1 + 1);
                if (x2 < 0.2f) outUVs.set(i + 4, x2 + 1);
            }
        }
    }

    private void getVertexByIndex(int index, Vector3 out) {
        out.x = vertices.getX(index);
        out.y = vertices.getY(index);
        out.z = vertices.getZ(index);
    }

    /**
     * The index array is read in triples, one triangle each, so its length must be a multiple of
     * three.
     */
    private void subdivide(int detail) {
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();

        for (int i = 0; i < inIndices.length; i += 3) {
            getVertexByIndex(inIndices[i + 0], a);
            getVertexByIndex(inIndices[i + 1], b);
            getVertexByIndex(inIndices[i + 2], c);

            subdivideFace(a, b, c, detail);
        }
    }

    private void appplyRadius(float radius) {
        Vector3 vertex = new Vector3();

        for (int i = 0; i < outVertices.size(); i += 3) {
            vertex.set(
                    outVertices.get(i + 0),
                    outVertices.get(i + 1),
                    outVertices.get(i + 2));

            // Normalizing projects each corner onto the sphere of the given radius, so the flat
            // subdivided faces bulge outward.
            vertex.normalize().multiplyScalar(radius);

            outVertices.set(i + 0, vertex.x);
            outVertices.set(i + 1, vertex.y);
            outVertices.set(i + 2, vertex.z);
        }
    }

    private void pushVertex(Vector3 vertex) {
        outVertices.add(vertex.x);
        outVertices.add(vertex.y);
        outVertices.add(vertex.z);
    }

    private void correctUVs() {
        Vector3 va = new Vector3();
        Vector3 vb = new Vector3();
        Vector3 vc = new Vector3();

        Vector3 centroid = new Vector3();

        Vector2 uvA = new Vector2();
        Vector2 uvB = new Vector2();
        Vector2 uvC = new Vector2();

        // j steps over six UV floats and i over nine position floats, one triangle per turn. This
        // lines up only because every triangle has its own three corners.
        for (int j = 0, i = 0; i < outVertices.size(); j += 6, i += 9) {
            va.set(outVertices.get(i + 0), outVertices.get(i + 1), outVertices.get(i + 2));
            vb.set(outVertices.get(i + 3), outVertices.get(i + 4), outVertices.get(i + 5));
            vc.set(outVertices.get(i + 6), outVertices.get(i + 7), outVertices.get(i + 8));

            uvA.set(outUVs.get(j + 0), outUVs.get(j + 1));
            uvB.set(outUVs.get(j + 2), outUVs.get(j + 3));
            uvC.set(outUVs.get(j + 4), outUVs.get(j + 5));

            // The centroid's azimuth stands for the whole triangle, giving pole and seam corners a
            // direction that matches their neighbours.
            centroid.copy(va).add(vb).add(vc).divideScalar(3);

            float azi = azimuth(centroid);

            correctUV(uvA, j + 0, va, azi);
            correctUV(uvB, j + 2, vb, azi);
            correctUV(uvC, j + 4, vc, azi);
        }
    }

    /**
     * u is exactly 1 only when the azimuth is π; on a triangle whose centroid has a negative
     * azimuth it becomes 0 to sit beside its neighbours. A corner on the y axis has no azimuth of
     * its own, so it takes the centroid's u instead. stride is the offset of this corner's u in
     * outUVs.
     */
    private void correctUV(Vector2 uv, int stride, Vector3 vector, float azimuth) {
        if ((azimuth < 0) && (uv.x == 1)) outUVs.set(stride, uv.x - 1);
        if ((vector.x == 0) && (vector.z == 0)) outUVs.set(stride, azimuth / 2 / (float) Math.PI + 0.5f);
    }

    // Analytical subdivision of a face into smaller patches.
    private void subdivideFace(Vector3 a, Vector3 b, Vector3 c, int detail) {
        // cols is 2^detail and the face yields cols² triangles: detail 2 gives 4 columns and 16
        // triangles.
        int cols = (int) Math.pow(2, detail);

        // We use this multi-dimensional array as a data structure for creating the subdivision
        Vector3[][] v = new Vector3[cols + 1][];

        // Construct all of the vertices for this subdivision.
        for (int i = 0; i <= cols; i++) {
            // Row i runs between the points i/cols of the way along a→c and along b→c, so the rows
            // narrow to the single point c.
            Vector3 aj = a.clone().lerp(c, (float) i / (float) cols);
            Vector3 bj = b.clone().lerp(c, (float) i / (float) cols);

            int rows = cols - i;

            v[i] = new Vector3[rows + 1];

            for (int j = 0; j <= rows; j++) {
                // The last row has rows == 0, where j / rows would be 0/0 and the lerp would give
                // NaN, so the apex point c is taken directly.
                if (j == 0 && i == cols) {
                    v[i][j] = aj;
                } else {
                    v[i][j] = aj.clone().lerp(bj, (float) j / (float) rows);
                }
            }
        }

        // Construct all of the faces.
        for (int i = 0; i < cols; i++) {
            // Row i holds 2(cols - i) - 1 triangles, alternating between even j and odd j in the
            // strip between rows i and i + 1. With detail 0, cols is 1 and the only triangle is b,
            // c, a.
            for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                int k = Mathf.floor(j / 2);

                if (j % 2 == 0) {
                    pushVertex(v[i][k + 1]);
                    pushVertex(v[i + 1][k]);
                    pushVertex(v[i][k]);
                } else {
                    pushVertex(v[i][k + 1]);
                    pushVertex(v[i + 1][k + 1]);
                    pushVertex(v[i + 1][k]);
                }
            }
        }
    }
}
