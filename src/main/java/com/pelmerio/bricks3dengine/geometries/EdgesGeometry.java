/*
 * Collects line segments from a triangle geometry. Each triangle's edges are matched through
 * welded endpoint keys in a map. Two faces emit their shared segment when their normals are at
 * least thresholdAngle apart, and edges never matched are emitted at the end as open edges.
 * Segments gather in a growing float buffer that becomes the vertex array.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.HashMap;
import java.util.Map;

/**
 * The edges of a geometry worth drawing as lines: those between two faces that meet at more than
 * thresholdAngle degrees, and the open edges used by one face only. Vertices come in pairs, one
 * pair per segment.
 */
public class EdgesGeometry extends Geometry {

    private static final float WELD_TOLERANCE = 1e-4f;

    public EdgesGeometry(Geometry geometry) {
        this(geometry, 1);
    }

    public EdgesGeometry(Geometry geometry, float thresholdAngle) {
        // With the default 1 degree this is about 0.99985, so coplanar neighbours (dot 1) hide
        // their shared edge.
        final float cosThreshold = (float) Math.cos(Math.toRadians(thresholdAngle));
        final HashMap<String, float[]> open = new HashMap<>();
        final FloatListBuilder lines = new FloatListBuilder();
        final Vector3[] corners = {new Vector3(), new Vector3(), new Vector3()};
        final String[] keys = new String[3];

        for (int index : geometry) {
            geometry.getVerticesAt(index, corners[0], corners[1], corners[2]);
            Vector3 normal = new Vector3().subVectors(corners[2], corners[1])
                    .cross(new Vector3().subVectors(corners[0], corners[1]));
            // Zero-area triangles have no direction and add no edges.
            if (normal.length() < 1e-12f) continue;
            normal.normalize();
            for (int k = 0; k < 3; k++) {
                keys[k] = Math.round(corners[k].x / WELD_TOLERANCE) + ","
                        + Math.round(corners[k].y / WELD_TOLERANCE) + ","
                        + Math.round(corners[k].z / WELD_TOLERANCE);
            }
            for (int k = 0; k < 3; k++) {
                int next = (k + 1) % 3;
                if (keys[k].equals(keys[next])) continue;
                // Ordering the two keys gives both faces the same string, since they run the edge
                // in opposite directions.
                String edge = keys[k].compareTo(keys[next]) < 0 ? keys[k] + "|" + keys[next] : keys[next] + "|" + keys[k];
                // The second face on an edge removes the parked entry, so a third face on that
                // edge starts a new open one.
                float[] other = open.remove(edge);
                if (other == null) {
                    Vector3 a = corners[k];
                    Vector3 b = corners[next];
                    open.put(edge, new float[]{a.x, a.y, a.z, b.x, b.y, b.z, normal.x, normal.y, normal.z});
                } else if (other[6] * normal.x + other[7] * normal.y + other[8] * normal.z <= cosThreshold) {
                    // Only the six endpoint floats from the first face are copied; the stored
                    // normal stays behind.
                    lines.add(other, 6);
                }
            }
        }
        // Open edges come out in HashMap order, not face order.
        for (Map.Entry<String, float[]> entry : open.entrySet()) {
            lines.add(entry.getValue(), 6);
        }

        setVertices(lines.toArray());
    }

    /**
     * A growing float array.
     */
    private static final class FloatListBuilder {
        private float[] values = new float[64];
        private int size = 0;

        void add(float[] source, int count) {
            if (size + count > values.length) {
                values = java.util.Arrays.copyOf(values, Math.max(values.length * 2, size + count));
            }
            System.arraycopy(source, 0, values, size, count);
            size += count;
        }

        float[] toArray() {
            return java.util.Arrays.copyOf(values, size);
        }
    }
}
