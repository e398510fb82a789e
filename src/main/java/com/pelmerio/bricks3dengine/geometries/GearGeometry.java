package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A spur gear lying in the xy plane and extruded along z, centered on the origin. A full turn is
 * 2 * numTeeth steps: tooth i is centered at angle 2i steps and rises from innerRadius to
 * innerRadius + teethHeight; between teeth the outline runs straight along the inner circle.
 * A plain triangle list with flat normals.
 */
public class GearGeometry extends Geometry {

    public GearGeometry(float innerRadius, float teethHeight, int numTeeth, float depth) {
        final float[] outline = outline(innerRadius, teethHeight, numTeeth);
        final int count = outline.length / 2;
        final float halfDepth = depth / 2f;
        final float size = (innerRadius + teethHeight) * 2;
        // Two caps of one triangle per outline edge, and two triangles per edge on the sides.
        final float[] vertices = new float[count * 4 * 9];
        final float[] uvs = new float[count * 4 * 6];
        int v = 0;

        for (int k = 0; k < count; k++) {
            int next = (k + 1) % count;
            float x0 = outline[k * 2], y0 = outline[k * 2 + 1];
            float x1 = outline[next * 2], y1 = outline[next * 2 + 1];
            float u0 = (float) k / count, u1 = (float) (k + 1) / count;

            // Front cap, seen counter-clockwise from +z, and the back cap the other way round.
            v = put(vertices, uvs, v, 0, 0, halfDepth, 0.5f, 0.5f);
            v = put(vertices, uvs, v, x0, y0, halfDepth, x0 / size + 0.5f, y0 / size + 0.5f);
            v = put(vertices, uvs, v, x1, y1, halfDepth, x1 / size + 0.5f, y1 / size + 0.5f);
            v = put(vertices, uvs, v, 0, 0, -halfDepth, 0.5f, 0.5f);
            v = put(vertices, uvs, v, x1, y1, -halfDepth, x1 / size + 0.5f, y1 / size + 0.5f);
            v = put(vertices, uvs, v, x0, y0, -halfDepth, x0 / size + 0.5f, y0 / size + 0.5f);

            // Side wall of the edge, facing away from the axis.
            v = put(vertices, uvs, v, x0, y0, -halfDepth, u0, 0);
            v = put(vertices, uvs, v, x1, y1, -halfDepth, u1, 0);
            v = put(vertices, uvs, v, x1, y1, halfDepth, u1, 1);
            v = put(vertices, uvs, v, x0, y0, -halfDepth, u0, 0);
            v = put(vertices, uvs, v, x1, y1, halfDepth, u1, 1);
            v = put(vertices, uvs, v, x0, y0, halfDepth, u0, 1);
        }

        setVertices(vertices);
        setUVs(uvs);
        computeVertexNormals();
    }

    private static int put(float[] vertices, float[] uvs, int v, float x, float y, float z, float u, float w) {
        vertices[v * 3] = x;
        vertices[v * 3 + 1] = y;
        vertices[v * 3 + 2] = z;
        uvs[v * 2] = u;
        uvs[v * 2 + 1] = w;
        return v + 1;
    }

    /**
     * The outline as x, y pairs, counter-clockwise: per tooth the root start, the two tip corners
     * and the root end.
     */
    private static float[] outline(float innerRadius, float teethHeight, int numTeeth) {
        final float step = (float) Math.PI / numTeeth;
        final float outerRadius = innerRadius + teethHeight;
        final float[] points = new float[numTeeth * 8];
        for (int i = 0; i < numTeeth; i++) {
            float center = i * step * 2;
            float[] angles = {center - step * 0.5f, center - step * 0.25f, center + step * 0.25f, center + step * 0.5f};
            float[] radii = {innerRadius, outerRadius, outerRadius, innerRadius};
            for (int j = 0; j < 4; j++) {
                points[i * 8 + j * 2] = radii[j] * (float) Math.cos(angles[j]);
                points[i * 8 + j * 2 + 1] = radii[j] * (float) Math.sin(angles[j]);
            }
        }
        return points;
    }

    /**
     * Where chain links sit: the middle of the straight stretch between two teeth, one point per
     * gap in angle order (z = 0). Added to target when given, else to a new list.
     */
    public static ArrayList<Vector3> getChainAttachmentPoints(float innerRadius, float teethHeight, int numTeeth,
                                                              ArrayList<Vector3> target) {
        ArrayList<Vector3> points = target != null ? target : new ArrayList<>();
        final float step = (float) Math.PI / numTeeth;
        for (int i = 0; i < numTeeth; i++) {
            float start = i * step * 2 + step * 0.5f;
            float end = start + step;
            points.add(new Vector3(
                    innerRadius * ((float) Math.cos(start) + (float) Math.cos(end)) * 0.5f,
                    innerRadius * ((float) Math.sin(start) + (float) Math.sin(end)) * 0.5f,
                    0));
        }
        return points;
    }
}
