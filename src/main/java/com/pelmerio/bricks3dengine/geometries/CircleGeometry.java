/*
 * Builds circle geometry in two forms: outline points stepping by pi/32, so 64 steps make a full
 * turn, and a filled disc with normals, uvs and a triangle fan around a centre vertex.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class CircleGeometry extends Geometry {

    /**
     * Adds points for i from 0 to 64 times multiplicator inclusive, so 1 gives 65 points ending on
     * the start and 0.5 gives 33 over a half turn. Axis 'x' draws in y-z from +y, 'y' in x-z from
     * +x, 'z' in x-y from +y; other characters add no points, and only positions are set.
     */
    public CircleGeometry(float radius, char axis, float multiplicator) {

        List<Vector3> pos_array = new ArrayList<>();
        int i = 0;
        while (i <= 64 * multiplicator) {

            if (axis == 'x') {
                pos_array.add(new Vector3(0, radius * (float) Math.cos(i / 32.0f * (float) Math.PI), radius * (float) Math.sin(i / 32.0f * (float) Math.PI)));
            }
            if (axis == 'y') {
                pos_array.add(new Vector3(radius * (float) Math.cos(i / 32.0f * (float) Math.PI), 0, radius * (float) Math.sin(i / 32.0f * (float) Math.PI)));
            }
            if (axis == 'z') {
                pos_array.add(new Vector3(radius * (float) Math.sin(i / 32.0f * (float) Math.PI), radius * (float) Math.cos(i / 32.0f * (float) Math.PI), 0));
            }
            i++;
        }

        this.vertices.fromArrayList(pos_array);
    }

    /**
     * A filled disc of 32 segments.
     */
    public CircleGeometry(float radius) {
        this(radius, 32);
    }

    /**
     * The outline points of the first constructor around a unit axis (x, y or z), for a line.
     */
    public static ArrayList<Vector3> generateVertices(float radius, Vector3 axis, float multiplicator) {
        ArrayList<Vector3> points = new ArrayList<>();
        for (int i = 0; i <= 64 * multiplicator; i++) {
            float cos = radius * (float) Math.cos(i / 32.0f * (float) Math.PI);
            float sin = radius * (float) Math.sin(i / 32.0f * (float) Math.PI);
            // The first component above 0.5 in magnitude, x before y, picks the plane; any other
            // axis falls through to the x-y plane.
            if (Math.abs(axis.x) > 0.5f) {
                points.add(new Vector3(0, cos, sin));
            } else if (Math.abs(axis.y) > 0.5f) {
                points.add(new Vector3(cos, 0, sin));
            } else {
                points.add(new Vector3(sin, cos, 0));
            }
        }
        return points;
    }

    public CircleGeometry(float radius, int segments) {
        segments = Math.max(3, segments);

        // Vertex 0 is the centre, left at the origin by the zeroed arrays; vertices 1 to segments
        // + 1 form the rim, the last repeating the first at 2 pi.
        int vertexSize = segments + 2;

        vertices.put(new float[vertexSize * 3]);
        normals.put(new float[vertexSize * 3]);
        uvs.put(new float[vertexSize * 2]);
        indices.put(new short[vertexSize * 3]);

        normals.setZ(0, 1);
        uvs.setX(0, 0.5f);
        uvs.setY(0, 0.5f);

        for (int i = 0, j = 1; i <= segments; ++i, ++j) {
            float segment = ((float) i / segments) * ((float) Math.PI * 2);

            vertices.setX(j, (float) (radius * Math.cos(segment)));
            vertices.setY(j, (float) (radius * Math.sin(segment)));

            normals.setZ(j, 1);

            // Maps x and y from [-radius, radius] onto [0, 1], so a rim point at (radius, 0) gets
            // uv (1, 0.5).
            uvs.setX(j, ((vertices.get(j * 3) / radius) + 1) / 2);
            uvs.setY(j, ((vertices.get(j * 3 + 1) / radius) + 1) / 2);
        }

        // Each triangle joins two neighbouring rim vertices with the center vertex 0
        for (int i = 1, j = 0; i <= segments; j += 3) {
            indices.put(j, (short) i);
            indices.put(j + 1, (short) ++i);
            indices.put(j + 2, (short) 0);
        }

        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }
}
