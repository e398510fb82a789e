/*
 * Builds the polygon data for the truncated icosahedron before handing it to PolyhedronGeometry.
 * build reads the icosahedron's vertex and index tables, makes a pentagon around each corner from
 * points a third of the way to its neighbours, and makes a hexagon inside each triangle from the
 * thirds of its edges. addFan turns every polygon into a centre fan with its own vertices. The
 * faces bit mask picks which kinds go in.
 */
package com.pelmerio.bricks3dengine.geometries;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The truncated icosahedron (the football pattern): 12 pentagons and 20 hexagons, made by cutting
 * each corner of an icosahedron a third of the way along its edges. faces chooses what is built:
 * PENTAGONS, HEXAGONS or both. Each face is a fan around its center, then subdivided detail times
 * and pushed onto the sphere of the given radius, so the parts of the two kinds fit together.
 */
public class TruncatedIcosahedronGeometry extends PolyhedronGeometry {

    /**
     * Bit flags: PENTAGONS | HEXAGONS, i.e. 3, builds both, and a value with neither bit builds no
     * faces.
     */
    public static final int PENTAGONS = 1;
    public static final int HEXAGONS = 2;

    public TruncatedIcosahedronGeometry(float radius, int detail, int faces) {
        this(build(faces), radius, detail);
    }

    /**
     * build must run before the super call, so its two arrays travel to this(...) in one holder.
     */
    private TruncatedIcosahedronGeometry(Polygons polygons, float radius, int detail) {
        super(polygons.vertices, polygons.indices, radius, detail);
    }

    private static final class Polygons {
        float[] vertices;
        short[] indices;
    }

    private static Polygons build(int faces) {
        // The icosahedron tables are only read here, never written.
        final float[] ico = IcosahedronGeometry.VERTICES;
        final short[] triangles = IcosahedronGeometry.INDICES;
        final ArrayList<float[]> points = new ArrayList<>();
        final ArrayList<Short> indices = new ArrayList<>();

        if ((faces & PENTAGONS) != 0) {
            for (int v = 0; v < 12; v++) {
                // The five neighbours of the corner, in turn around it.
                ArrayList<Integer> neighbours = new ArrayList<>();
                for (int i = 0; i < triangles.length; i += 3) {
                    for (int k = 0; k < 3; k++) {
                        if (triangles[i + k] != v) continue;
                        // For each triangle around corner v, the corner after v in its winding is
                        // taken, and contains drops repeats.
                        int n = triangles[i + (k + 1) % 3];
                        if (!neighbours.contains(n)) neighbours.add(n);
                    }
                }
                float[] axis = point(ico, v);
                // e2 is perpendicular to both axis and e1, so the first neighbour gets atan2(0,
                // positive) = 0, and the rest are ordered by their atan2 angle in this frame.
                float[] e1 = sub(point(ico, neighbours.get(0)), axis);
                float[] e2 = cross(axis, e1);
                final int corner = v;
                neighbours.sort((p, q) -> Float.compare(angle(ico, corner, p, e1, e2), angle(ico, corner, q, e1, e2)));
                float[][] polygon = new float[neighbours.size()][];
                for (int k = 0; k < polygon.length; k++) {
                    // The point one third from the corner toward a neighbour equals the hexagon
                    // point two thirds along the same edge from the neighbour's side, so pentagons
                    // and hexagons share boundary positions.
                    polygon[k] = lerp(axis, point(ico, neighbours.get(k)), 1 / 3f);
                }
                addFan(polygon, points, indices);
            }
        }

        if ((faces & HEXAGONS) != 0) {
            for (int i = 0; i < triangles.length; i += 3) {
                float[] a = point(ico, triangles[i]);
                float[] b = point(ico, triangles[i + 1]);
                float[] c = point(ico, triangles[i + 2]);
                // Points run a to b, b to c, then c to a, giving the hexagon's corners in order
                // around the triangle.
                addFan(new float[][]{
                        lerp(a, b, 1 / 3f), lerp(a, b, 2 / 3f),
                        lerp(b, c, 1 / 3f), lerp(b, c, 2 / 3f),
                        lerp(c, a, 1 / 3f), lerp(c, a, 2 / 3f)
                }, points, indices);
            }
        }

        Polygons polygons = new Polygons();
        polygons.vertices = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            System.arraycopy(points.get(i), 0, polygons.vertices, i * 3, 3);
        }
        polygons.indices = new short[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            polygons.indices[i] = indices.get(i);
        }
        return polygons;
    }

    /**
     * Triangles from the polygon's center to each edge, wound to face away from the origin.
     */
    private static void addFan(float[][] polygon, ArrayList<float[]> points, ArrayList<Short> indices) {
        float[] center = new float[3];
        for (float[] p : polygon) {
            for (int k = 0; k < 3; k++) center[k] += p[k] / polygon.length;
        }
        // If (p0 - c) x (p1 - c) points toward the origin, p and q are swapped in every triangle,
        // so either input order yields outward faces.
        boolean outward = dot(cross(sub(polygon[0], center), sub(polygon[1], center)), center) > 0;
        // Each fan adds its centre and then its corners as new points, so no vertex is shared
        // between faces. A hexagon adds 7 points and 6 triangles, so all 20 hexagons add 140
        // points.
        short centerIndex = (short) points.size();
        points.add(center);
        short first = (short) points.size();
        points.addAll(Arrays.asList(polygon));
        for (int k = 0; k < polygon.length; k++) {
            short p = (short) (first + k);
            short q = (short) (first + (k + 1) % polygon.length);
            if (outward) {
                indices.add(centerIndex);
                indices.add(p);
                indices.add(q);
            } else {
                indices.add(centerIndex);
                indices.add(q);
                indices.add(p);
            }
        }
    }

    private static float angle(float[] ico, int v, int n, float[] e1, float[] e2) {
        float[] d = sub(point(ico, n), point(ico, v));
        // The range is -pi to pi, so the sort starts from the neighbour just past -pi, not from
        // the first one.
        return (float) Math.atan2(dot(d, e2), dot(d, e1));
    }

    private static float[] point(float[] array, int index) {
        return new float[]{array[index * 3], array[index * 3 + 1], array[index * 3 + 2]};
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
