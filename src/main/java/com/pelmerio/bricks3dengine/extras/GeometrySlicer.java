/*
 * Clips triangles against a plane, keeping the front side, and can optionally close the opening.
 * slice expands the geometry into per-corner arrays and classifies each triangle's corners by
 * signed distance. It copies triangles with no corner behind and rebuilds crossing ones as a fan
 * over their front polygon, interpolating attributes through addCorner. Each triangle with a
 * two-point cut records a segment; addCap chains those segments by rounded position into closed
 * loops, flattens them into the plane, nests them by containment and triangulates them. The result
 * has no indices.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Cuts a geometry with a plane and keeps the part in front of it (the side the normal points to).
 */
public class GeometrySlicer {

    /**
     * Distances within this of the plane count as on it, so corners that nearly touch create no
     * slivers and do not count as behind.
     */
    private static final float EPSILON = 1e-4f;

    public static Geometry slice(Geometry geometry, Plane plane) {
        return slice(geometry, plane, false);
    }

    /**
     * cap: also close the cut with flat faces, facing away from the kept part. Normals, UVs and
     * groups are carried over and interpolated along cut edges.
     */
    public static Geometry slice(Geometry geometry, Plane plane, boolean cap) {
        // positions may be null, which makes corners 0 and the result empty.
        float[] positions = GeometryUtils.corners(geometry, geometry.vertices, 3);
        float[] normals = GeometryUtils.corners(geometry, geometry.normals, 3);
        float[] uvs = GeometryUtils.corners(geometry, geometry.uvs, 2);
        float[] groups = GeometryUtils.corners(geometry, geometry.groups, 1);
        GeometryUtils.Floats outPositions = new GeometryUtils.Floats();
        GeometryUtils.Floats outNormals = new GeometryUtils.Floats();
        GeometryUtils.Floats outUVs = new GeometryUtils.Floats();
        GeometryUtils.Floats outGroups = new GeometryUtils.Floats();
        ArrayList<Vector3[]> segments = new ArrayList<>();

        int corners = positions == null ? 0 : positions.length / 3;
        Vector3 point = new Vector3();
        float[] distances = new float[3];
        // Three corners per triangle; a trailing partial triangle is ignored.
        for (int t = 0; t + 2 < corners; t += 3) {
            boolean front = false, back = false;
            for (int k = 0; k < 3; k++) {
                float d = plane.distanceToPoint(point.fromArray(positions, (t + k) * 3));
                // Snapped corners count as kept but never as strictly front or back.
                distances[k] = Math.abs(d) <= EPSILON ? 0 : d;
                front |= distances[k] > 0;
                back |= distances[k] < 0;
            }
            // With no corner behind, the triangle is copied whole, even one lying in the plane,
            // and it adds no cap segment.
            if (!back) {
                for (int k = 0; k < 3; k++) {
                    addCorner(t + k, -1, 0, positions, normals, uvs, groups, outPositions, outNormals, outUVs, outGroups);
                }
                continue;
            }
            // The polygon of the front part, as (corner, other corner, t) steps, and the cut.
            ArrayList<float[]> polygon = new ArrayList<>();
            ArrayList<Vector3> cut = new ArrayList<>();
            // Walking the edges in order keeps the front polygon's winding equal to the
            // triangle's: each front or on-plane corner is kept, and each edge that strictly
            // crosses adds its crossing point.
            for (int k = 0; k < 3; k++) {
                int j = (k + 1) % 3;
                float di = distances[k], dj = distances[j];
                if (di >= 0) {
                    polygon.add(new float[]{t + k, -1, 0});
                }
                // On-plane corners are cut points too, so distances {0, 1, -1} still give two cut
                // points: corner 0 and the crossing on edge 1-2.
                if (di == 0) {
                    cut.add(new Vector3().fromArray(positions, (t + k) * 3));
                }
                if ((di > 0 && dj < 0) || (di < 0 && dj > 0)) {
                    // Computed the same way from either triangle of the edge, so cuts meet exactly.
                    int a = t + k, b = t + j;
                    float da = di, db = dj;
                    // Ordering the edge ends by position makes s and the crossing point come out
                    // as the same floats from both triangles sharing the edge, so neighbouring cut
                    // segments meet exactly.
                    if (compare(positions, a, b) > 0) {
                        a = t + j;
                        b = t + k;
                        da = dj;
                        db = di;
                    }
                    // s is where the distance reaches zero: da 2 and db -1 give s = 2 / 3, two
                    // thirds of the way from a to b.
                    float s = da / (da - db);
                    polygon.add(new float[]{a, b, s});
                    cut.add(lerp(positions, a, b, s));
                }
            }
            // The front part is a convex triangle or quadrilateral, so a fan from its first point
            // gives one or two triangles; with no corner strictly in front nothing is kept, though
            // an edge lying on the plane still yields a cut.
            if (front) {
                for (int i = 1; i + 1 < polygon.size(); i++) {
                    for (float[] c : new float[][]{polygon.get(0), polygon.get(i), polygon.get(i + 1)}) {
                        addCorner((int) c[0], (int) c[1], c[2], positions, normals, uvs, groups, outPositions, outNormals, outUVs, outGroups);
                    }
                }
            }
            // A triangle touching the plane at a single corner, e.g. {0, -1, -1}, gives one cut
            // point and so no segment.
            if (cut.size() == 2) {
                segments.add(new Vector3[]{cut.get(0), cut.get(1)});
            }
        }

        if (cap) {
            addCap(plane, segments, normals != null, uvs != null, groups != null, outPositions, outNormals, outUVs, outGroups);
        }

        Geometry result = new Geometry();
        result.setVertices(outPositions.toArray());
        if (normals != null) result.setNormals(outNormals.toArray());
        if (uvs != null) result.setUVs(outUVs.toArray());
        if (groups != null) result.setGroups(outGroups.toArray());
        return result;
    }

    /**
     * Lexicographic order on x, then y, then z; 0 only for equal positions.
     */
    private static int compare(float[] positions, int a, int b) {
        for (int k = 0; k < 3; k++) {
            int c = Float.compare(positions[a * 3 + k], positions[b * 3 + k]);
            if (c != 0) return c;
        }
        return 0;
    }

    private static Vector3 lerp(float[] positions, int a, int b, float s) {
        return new Vector3(
                positions[a * 3] + (positions[b * 3] - positions[a * 3]) * s,
                positions[a * 3 + 1] + (positions[b * 3 + 1] - positions[a * 3 + 1]) * s,
                positions[a * 3 + 2] + (positions[b * 3 + 2] - positions[a * 3 + 2]) * s);
    }

    /**
     * Corner a, or the point s of the way from a to b when b is not -1, with all its attributes.
     */
    private static void addCorner(int a, int b, float s, float[] positions, float[] normals, float[] uvs, float[] groups,
                                  GeometryUtils.Floats outPositions, GeometryUtils.Floats outNormals,
                                  GeometryUtils.Floats outUVs, GeometryUtils.Floats outGroups) {
        // b below 0 marks an original corner: w 0 copies a's values unchanged.
        int other = b < 0 ? a : b;
        float w = b < 0 ? 0 : s;
        for (int k = 0; k < 3; k++) {
            outPositions.add(positions[a * 3 + k] + (positions[other * 3 + k] - positions[a * 3 + k]) * w);
        }
        if (normals != null) {
            // The blended normal is renormalised, since a mix of two unit vectors is generally
            // shorter than unit.
            Vector3 n = new Vector3(
                    normals[a * 3] + (normals[other * 3] - normals[a * 3]) * w,
                    normals[a * 3 + 1] + (normals[other * 3 + 1] - normals[a * 3 + 1]) * w,
                    normals[a * 3 + 2] + (normals[other * 3 + 2] - normals[a * 3 + 2]) * w).normalize();
            outNormals.add(n.x, n.y, n.z);
        }
        if (uvs != null) {
            for (int k = 0; k < 2; k++) {
                outUVs.add(uvs[a * 2 + k] + (uvs[other * 2 + k] - uvs[a * 2 + k]) * w);
            }
        }
        if (groups != null) {
            // Groups are not blended; a cut point takes the group of a, the lexicographically
            // smaller end of its edge.
            outGroups.add(groups[a]);
        }
    }

    /**
     * Rounds to thousandths so that ends computed in different triangles still match; 0.0004 and
     * 0.0001 both key to 0 and are joined.
     */
    private static String key(Vector3 v) {
        return Math.round(v.x * 1000) + ":" + Math.round(v.y * 1000) + ":" + Math.round(v.z * 1000);
    }

    /**
     * Joins the cut segments into closed outlines and fills them, outlines inside others being
     * holes.
     */
    private static void addCap(Plane plane, List<Vector3[]> segments, boolean hasNormals, boolean hasUVs, boolean hasGroups,
                               GeometryUtils.Floats outPositions, GeometryUtils.Floats outNormals,
                               GeometryUtils.Floats outUVs, GeometryUtils.Floats outGroups) {
        // Maps each rounded end to every segment touching it, for finding the next segment of a
        // loop.
        HashMap<String, ArrayList<Integer>> ends = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            for (Vector3 end : segments.get(i)) {
                ends.computeIfAbsent(key(end), k -> new ArrayList<>()).add(i);
            }
        }
        // The cap faces the removed side, against the plane normal; u and v span the plane for
        // flattening and for the cap UVs.
        Vector3 normal = plane.normal.clone().negate();
        Vector3 u = new Vector3(), v = new Vector3();
        GeometryUtils.planeBasis(normal, u, v);

        boolean[] used = new boolean[segments.size()];
        ArrayList<ArrayList<Vector2>> loops = new ArrayList<>();
        IdentityHashMap<Vector2, Vector3> points = new IdentityHashMap<>();
        for (int s = 0; s < segments.size(); s++) {
            if (used[s]) continue;
            used[s] = true;
            ArrayList<Vector3> loop = new ArrayList<>();
            loop.add(segments.get(s)[0]);
            Vector3 current = segments.get(s)[1];
            String startKey = key(segments.get(s)[0]);
            // Follows unused segments end to end until the start point comes round again; a dead
            // end drops the whole chain.
            while (!key(current).equals(startKey)) {
                loop.add(current);
                int next = -1;
                for (int candidate : ends.get(key(current))) {
                    if (!used[candidate]) {
                        next = candidate;
                        break;
                    }
                }
                if (next < 0) {
                    loop = null; // an open chain: nothing to fill
                    break;
                }
                used[next] = true;
                Vector3[] segment = segments.get(next);
                // Segments have no direction, so the far end is whichever one does not match the
                // current point.
                current = key(segment[0]).equals(key(current)) ? segment[1] : segment[0];
            }
            // Fewer than three points enclose no area.
            if (loop == null || loop.size() < 3) continue;
            ArrayList<Vector2> flat = new ArrayList<>();
            for (Vector3 p : loop) {
                Vector2 q = new Vector2(p.dot(u), p.dot(v));
                // The identity map takes each flat point back to its 3D point after triangulation,
                // which relies on triangulate handing back these same Vector2 instances.
                points.put(q, p);
                flat.add(q);
            }
            loops.add(flat);
        }

        // A loop's depth counts the other loops containing its first point: even depths are
        // outlines and odd depths are holes, so in a ring the outer loop has depth 0 and the inner
        // one 1.
        int[] depths = new int[loops.size()];
        for (int i = 0; i < loops.size(); i++) {
            for (int j = 0; j < loops.size(); j++) {
                if (i != j && ShapeUtils.isPointInPolygon(loops.get(i).get(0), loops.get(j))) depths[i]++;
            }
        }
        for (int i = 0; i < loops.size(); i++) {
            if (depths[i] % 2 == 1) continue; // a hole of another outline
            ArrayList<ArrayList<Vector2>> holes = new ArrayList<>();
            for (int j = 0; j < loops.size(); j++) {
                // Only loops exactly one level deeper and inside this outline are its holes;
                // deeper loops are islands, filled as outlines of their own.
                if (depths[j] == depths[i] + 1 && ShapeUtils.isPointInPolygon(loops.get(j).get(0), loops.get(i))) {
                    holes.add(loops.get(j));
                }
            }
            ArrayList<Vector2[]> triangles = ShapeUtils.triangulate(ShapeUtils.removeHoles(loops.get(i), holes));
            // An outline that fails to triangulate is skipped.
            if (triangles == null) continue;
            Vector3 ab = new Vector3(), ac = new Vector3();
            for (Vector2[] triangle : triangles) {
                Vector3 a = points.get(triangle[0]), b = points.get(triangle[1]), c = points.get(triangle[2]);
                ab.subVectors(b, a).cross(ac.subVectors(c, a));
                // Each triangle is wound so its face normal agrees with the cap normal, whatever
                // order triangulate returns.
                Vector3[] corners = ab.dot(normal) >= 0 ? new Vector3[]{a, b, c} : new Vector3[]{a, c, b};
                for (Vector3 corner : corners) {
                    outPositions.add(corner.x, corner.y, corner.z);
                    if (hasNormals) outNormals.add(normal.x, normal.y, normal.z);
                    // Cap UVs are the planar coordinates, and every cap corner gets group 0.
                    if (hasUVs) outUVs.add(corner.dot(u), corner.dot(v));
                    if (hasGroups) outGroups.add(0);
                }
            }
        }
    }
}
