/*
 * Rebuilds a geometry's vertex buffers and index buffer from its corners, with one corner per
 * index entry, or per vertex when there is no index buffer. mergeVertices computes per-triangle
 * normals and centroids, groups corners by a position key rounded to a 1e-4 grid, and splits each
 * position into clusters by face angle and plane side. Every cluster then gets an area-weighted
 * normal. removeDoubles welds purely by the same key. Both write trimmed buffers, flag them for
 * update and replace the indices with shorts.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A geometry whose triangles share vertices through the index buffer, so vertices can be welded
 * and normals smoothed across faces.
 */
public class IndexedGeometry extends Geometry {

    /**
     * Positions closer than this on every axis count as the same point.
     */
    private static final float WELD_TOLERANCE = 1e-4f;

    /**
     * Smooths the shading: corners at the same position whose faces differ by at most maxAngle
     * degrees share one vertex with their averaged normal, sharper edges keep a vertex per side.
     * Corners lying on one of the planes are only joined with faces on the same side of it, so the
     * planes mark hard edges. UVs and groups stay per vertex.
     */
    public IndexedGeometry mergeVertices(float maxAngle, Plane... planes) {
        // Without an index buffer every vertex is its own corner, so three consecutive corners
        // form a triangle in both cases.
        final int corners = this.cornerCount();
        final int triangles = corners / 3;
        final float cosMax = (float) Math.cos(Math.toRadians(maxAngle));
        final float[] positions = this.vertices.array();

        // faceNormals keep the cross product's length, twice the triangle's area, so bigger faces
        // weigh more in the averaged normals. unitNormals serve the angle test and stay zero for
        // degenerate triangles.
        float[] faceNormals = new float[triangles * 3];
        float[] unitNormals = new float[triangles * 3];
        Vector3[] centroids = new Vector3[triangles];
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        for (int t = 0; t < triangles; t++) {
            this.getTriangleAt(this.isIndexed() ? t * 3 : t * 9, a, b, c);
            float[] n = cross(a, b, c);
            System.arraycopy(n, 0, faceNormals, t * 3, 3);
            float length = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            if (length > 0) {
                unitNormals[t * 3] = n[0] / length;
                unitNormals[t * 3 + 1] = n[1] / length;
                unitNormals[t * 3 + 2] = n[2] / length;
            }
            // Centroids tell on which side of a plane a face lies, even when the shared corner
            // itself sits on the plane.
            centroids[t] = new Vector3((a.x + b.x + c.x) / 3f, (a.y + b.y + c.y) / 3f, (a.z + b.z + c.z) / 3f);
        }

        // Corners grouped by position, then clustered by face direction and plane side.
        HashMap<PositionKey, ArrayList<Integer>> clustersAt = new HashMap<>();
        int[] clusterOf = new int[corners];
        ArrayList<ArrayList<Integer>> clusters = new ArrayList<>();
        Vector3 point = new Vector3();
        for (int i = 0; i < corners; i++) {
            int vertex = this.cornerVertex(i);
            point.fromArray(positions, vertex * 3);
            PositionKey key = new PositionKey(point.x, point.y, point.z);
            ArrayList<Integer> here = clustersAt.get(key);
            if (here == null) {
                here = new ArrayList<>();
                clustersAt.put(key, here);
            }
            int cluster = -1;
            // A corner is tested only against each cluster's first corner, not all its members, so
            // the clusters found depend on corner order.
            for (int candidate : here) {
                if (this.canJoin(i, clusters.get(candidate).get(0), unitNormals, cosMax, centroids, point, planes)) {
                    cluster = candidate;
                    break;
                }
            }
            // No cluster at this position accepts the corner, so it seeds a new one, registered
            // under its position key.
            if (cluster == -1) {
                cluster = clusters.size();
                clusters.add(new ArrayList<>());
                here.add(cluster);
            }
            clusters.get(cluster).add(i);
            clusterOf[i] = cluster;
        }

        float[] clusterNormals = new float[clusters.size() * 3];
        for (int k = 0; k < clusters.size(); k++) {
            float x = 0, y = 0, z = 0;
            for (int corner : clusters.get(k)) {
                int t = corner / 3;
                x += faceNormals[t * 3];
                y += faceNormals[t * 3 + 1];
                z += faceNormals[t * 3 + 2];
            }
            // Summing unnormalised normals and then normalising gives an area-weighted average: a
            // face of area 2 pulls twice as hard as one of area 1. A cluster whose faces cancel
            // out keeps a zero normal.
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            if (length > 0) {
                x /= length;
                y /= length;
                z /= length;
            }
            clusterNormals[k * 3] = x;
            clusterNormals[k * 3 + 1] = y;
            clusterNormals[k * 3 + 2] = z;
        }

        // One output vertex per cluster and per distinct set of the other attributes.
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        float[][] sources = new float[buffers.length][];
        float[][] values = new float[buffers.length][];
        for (int k = 0; k < buffers.length; k++) {
            // Buffer 1 receives the cluster normals, so its old contents are neither read nor
            // compared.
            if (k == 1) continue;
            sources[k] = buffers[k].isEmpty() ? null : buffers[k].array();
            values[k] = sources[k] == null ? null : new float[corners * vertexItemSize(k)];
        }
        values[1] = new float[corners * 3];
        HashMap<String, Integer> known = new HashMap<>();
        short[] newIndices = new short[corners];
        int count = 0;
        for (int i = 0; i < corners; i++) {
            int vertex = this.cornerVertex(i);
            // Buffers 0 and 1 stay out of the key. Within one cluster, only corners whose
            // attributes differ from buffer 2 on get separate vertices.
            StringBuilder key = new StringBuilder().append(clusterOf[i]);
            for (int k = 2; k < buffers.length; k++) {
                if (sources[k] == null) continue;
                for (int j = 0, size = vertexItemSize(k); j < size; j++) {
                    // Adding 0f turns -0.0 into 0.0, so the two zeros print alike and do not split
                    // a vertex.
                    key.append(',').append(sources[k][vertex * size + j] + 0f);
                }
            }
            Integer index = known.get(key.toString());
            if (index == null) {
                index = count++;
                known.put(key.toString(), index);
                // A new output vertex copies the attributes of the first corner that produced its
                // key.
                for (int k = 0; k < buffers.length; k++) {
                    if (k == 1 || sources[k] == null) continue;
                    int size = vertexItemSize(k);
                    System.arraycopy(sources[k], vertex * size, values[k], index * size, size);
                }
                System.arraycopy(clusterNormals, clusterOf[i] * 3, values[1], index * 3, 3);
            }
            newIndices[i] = (short) (int) index;
        }

        for (int k = 0; k < buffers.length; k++) {
            // Empty attribute buffers stay untouched, and every written buffer is cut to count
            // vertices.
            if (values[k] == null) continue;
            buffers[k].put(Arrays.copyOf(values[k], count * vertexItemSize(k)));
            buffers[k].setNeedsUpdate(true);
        }
        this.setIndices(newIndices);
        return this;
    }

    /**
     * Welds the vertices that share a position, keeping the attributes of the first one, and drops
     * the triangles that collapse. Normals are left as they were: recompute them after.
     */
    public IndexedGeometry removeDoubles() {
        // Unlike mergeVertices, every non-empty buffer, normals included, is copied from the first
        // corner at each position.
        final int corners = this.cornerCount();
        final float[] positions = this.vertices.array();
        FloatArrayBuffer[] buffers = this.vertexBuffers();
        float[][] sources = new float[buffers.length][];
        float[][] values = new float[buffers.length][];
        for (int k = 0; k < buffers.length; k++) {
            sources[k] = buffers[k].isEmpty() ? null : buffers[k].array();
            values[k] = sources[k] == null ? null : new float[corners * vertexItemSize(k)];
        }

        HashMap<PositionKey, Integer> known = new HashMap<>();
        int[] welded = new int[corners];
        int count = 0;
        for (int i = 0; i < corners; i++) {
            int vertex = this.cornerVertex(i);
            // Positions snap to a grid of 1e-4. An x of 0.00003 and one of 0.00001 both round to 0
            // and weld, while 0.00004 and 0.00006 round to 0 and 1 and stay apart.
            PositionKey key = new PositionKey(positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2]);
            Integer index = known.get(key);
            if (index == null) {
                index = count++;
                known.put(key, index);
                for (int k = 0; k < buffers.length; k++) {
                    if (sources[k] == null) continue;
                    int size = vertexItemSize(k);
                    System.arraycopy(sources[k], vertex * size, values[k], index * size, size);
                }
            }
            welded[i] = index;
        }

        short[] newIndices = new short[corners];
        int length = 0;
        // Triangles are walked three corners at a time; trailing corners that do not fill a
        // triangle are dropped.
        for (int i = 0; i + 2 < corners; i += 3) {
            int va = welded[i], vb = welded[i + 1], vc = welded[i + 2];
            // Two welded corners, e.g. corners 0, 0, 5, make the triangle a line or a point, so it
            // is left out.
            if (va == vb || vb == vc || va == vc) continue;
            newIndices[length++] = (short) va;
            newIndices[length++] = (short) vb;
            newIndices[length++] = (short) vc;
        }

        for (int k = 0; k < buffers.length; k++) {
            if (values[k] == null) continue;
            buffers[k].put(Arrays.copyOf(values[k], count * vertexItemSize(k)));
            buffers[k].setNeedsUpdate(true);
        }
        // The index array is trimmed to the triangles kept.
        this.setIndices(Arrays.copyOf(newIndices, length));
        return this;
    }

    @Override
    public IndexedGeometry toIndexed() {
        // Already indexed, so no copy is made.
        return this;
    }

    @Override
    public Geometry clone() {
        return new IndexedGeometry().copy(this);
    }

    private int cornerCount() {
        return this.isIndexed() ? this.indices.length() : this.vertices.count();
    }

    private int cornerVertex(int corner) {
        return this.isIndexed() ? this.indices.get(corner) : corner;
    }

    /**
     * Whether corner i may share a vertex with the corner that started a cluster.
     */
    private boolean canJoin(int i, int seed, float[] unitNormals, float cosMax, Vector3[] centroids, Vector3 point,
                            Plane[] planes) {
        int t = i / 3;
        int s = seed / 3;
        float dot = unitNormals[t * 3] * unitNormals[s * 3]
                + unitNormals[t * 3 + 1] * unitNormals[s * 3 + 1]
                + unitNormals[t * 3 + 2] * unitNormals[s * 3 + 2];
        // A degenerate triangle has no direction to compare, so the angle test is skipped for it.
        boolean degenerate = isZero(unitNormals, t) || isZero(unitNormals, s);
        // The 1e-6 slack lets faces meeting at exactly maxAngle join despite float rounding. With
        // maxAngle 30, cosMax is about 0.866, so faces 20 degrees apart (dot 0.94) join and faces
        // 45 degrees apart (dot 0.707) do not.
        if (!degenerate && dot < cosMax - 1e-6f) return false;
        if (planes != null) {
            for (Plane plane : planes) {
                // A plane only matters for corners within 1e-3 of it, ten times the weld
                // tolerance.
                if (Math.abs(plane.distanceToPoint(point)) > WELD_TOLERANCE * 10) continue;
                float sideT = plane.distanceToPoint(centroids[t]);
                float sideS = plane.distanceToPoint(centroids[s]);
                // A negative product means the two centroids lie on opposite sides. A centroid on
                // the plane (distance 0) never blocks a join.
                if (sideT * sideS < 0) return false;
            }
        }
        return true;
    }

    private static boolean isZero(float[] normals, int t) {
        return normals[t * 3] == 0 && normals[t * 3 + 1] == 0 && normals[t * 3 + 2] == 0;
    }

    /**
     * (b - a) x (c - a), whose length is twice the triangle's area.
     */
    private static float[] cross(Vector3 a, Vector3 b, Vector3 c) {
        float abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        float acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
        return new float[]{aby * acz - abz * acy, abz * acx - abx * acz, abx * acy - aby * acx};
    }

    /**
     * A position rounded to the weld tolerance, as a hash key.
     */
    private static final class PositionKey {
        private final long x;
        private final long y;
        private final long z;

        PositionKey(float x, float y, float z) {
            this.x = Math.round(x / WELD_TOLERANCE);
            this.y = Math.round(y / WELD_TOLERANCE);
            this.z = Math.round(z / WELD_TOLERANCE);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PositionKey)) return false;
            PositionKey other = (PositionKey) o;
            return x == other.x && y == other.y && z == other.z;
        }

        @Override
        public int hashCode() {
            // Equal keys always give equal hashes; Long.hashCode folds the long to an int.
            return Long.hashCode(x * 31 * 31 + y * 31 + z);
        }
    }
}
