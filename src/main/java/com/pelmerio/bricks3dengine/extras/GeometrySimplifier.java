package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reduces the vertices of a mesh by clustering: space is cut into cubes, the vertices in each cube
 * become one at their average, and triangles that collapse are dropped. The cube size is searched
 * for so that about the asked part of the vertices is left.
 */
public class GeometrySimplifier {

    /**
     * A new indexed geometry (positions only) with about ratio times the geometry's distinct
     * vertices, at least four and at most 65536, the most that its 16-bit indices reach.
     */
    public Geometry simplify(Geometry geometry, float ratio) {
        float[] positions = GeometryUtils.corners(geometry, geometry.vertices, 3);
        if (positions == null || positions.length < 9) {
            return geometry.clone();
        }
        HashSet<Long> distinct = new HashSet<>();
        for (int i = 0; i < positions.length; i += 3) {
            distinct.add(cell(positions, i, 1e-4f));
        }
        int target = Math.min(65536, Math.max(4, Math.round(distinct.size() * ratio)));
        if (distinct.size() <= target) {
            return geometry.clone();
        }

        Box3 box = new Box3().setFromArray(positions);
        float low = 0, high = box.getSize().length();
        for (int i = 0; i < 24; i++) {
            float size = (low + high) / 2;
            if (countClusters(positions, size) > target) {
                low = size;
            } else {
                high = size;
            }
        }
        return cluster(positions, high);
    }

    /**
     * A key for the cube of the given size holding the point at offset i.
     */
    private static long cell(float[] positions, int i, float size) {
        long x = (long) Math.floor(positions[i] / size) & 0x1FFFFF;
        long y = (long) Math.floor(positions[i + 1] / size) & 0x1FFFFF;
        long z = (long) Math.floor(positions[i + 2] / size) & 0x1FFFFF;
        return (x << 42) | (y << 21) | z;
    }

    private static int countClusters(float[] positions, float size) {
        HashSet<Long> cells = new HashSet<>();
        for (int i = 0; i < positions.length; i += 3) {
            cells.add(cell(positions, i, size));
        }
        return cells.size();
    }

    private static Geometry cluster(float[] positions, float size) {
        HashMap<Long, Integer> clusters = new HashMap<>();
        ArrayList<Vector3> sums = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        int[] corners = new int[positions.length / 3];
        for (int i = 0; i < positions.length; i += 3) {
            long key = cell(positions, i, size);
            Integer index = clusters.get(key);
            if (index == null) {
                index = sums.size();
                clusters.put(key, index);
                sums.add(new Vector3());
                counts.add(0);
            }
            sums.get(index).add(new Vector3().fromArray(positions, i));
            counts.set(index, counts.get(index) + 1);
            corners[i / 3] = index;
        }
        float[] vertices = new float[sums.size() * 3];
        for (int i = 0; i < sums.size(); i++) {
            sums.get(i).divideScalar(counts.get(i)).toArray(vertices, i * 3);
        }
        ArrayList<Short> indices = new ArrayList<>();
        for (int t = 0; t + 2 < corners.length; t += 3) {
            int a = corners[t], b = corners[t + 1], c = corners[t + 2];
            if (a != b && b != c && a != c) {
                indices.add((short) a);
                indices.add((short) b);
                indices.add((short) c);
            }
        }
        short[] array = new short[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i);
        }
        Geometry result = new Geometry();
        result.setVertices(vertices);
        result.setIndices(array);
        return result;
    }
}
