package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polygon triangulation by ear clipping.
 */
public class ShapeUtils {
    /**
     * Shoelace formula: twice the signed area, halved. The result is positive for
     * counter-clockwise order and negative for clockwise. Example: the square
     * (0,0),(1,0),(1,1),(0,1) gives 1.
     */
    private static float calculateArea(Vector2[] contour) {
        int n = contour.length;
        float A = 0.0f;
        for (int p = n - 1, q = 0; q < n; p = q++)
            A += contour[p].x * contour[q].y - contour[q].x * contour[p].y;
        return A * 0.5f;
    }

    /**
     * True only if corner u,v,w is convex and no other remaining vertex lies inside or on the
     * triangle. A point whose coordinates equal a corner is skipped, so duplicate points never
     * block an ear.
     */
    private static boolean snip(Vector2[] contour, int u, int v, int w, int n, int[] verts) {
        float ax = contour[verts[u]].x, ay = contour[verts[u]].y;
        float bx = contour[verts[v]].x, by = contour[verts[v]].y;
        float cx = contour[verts[w]].x, cy = contour[verts[w]].y;

        // Reflex corners and near-zero-area corners are rejected. This relies on verts being in
        // counter-clockwise order.
        if (Shape.EPSILON > ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax))) return false;

        float aX, aY, bX, bY, cX, cY, apx, apy, bpx, bpy, cpx, cpy, cCROSSap, bCROSScp, aCROSSbp;
        int p;
        aX = cx - bx;
        aY = cy - by;
        bX = ax - cx;
        bY = ay - cy;
        cX = bx - ax;
        cY = by - ay;

        for (p = 0; p < n; p++) {
            float px = contour[verts[p]].x;
            float py = contour[verts[p]].y;
            if ((px == ax && py == ay) || (px == bx && py == by) || (px == cx && py == cy)) continue;
            apx = px - ax;
            apy = py - ay;
            bpx = px - bx;
            bpy = py - by;
            cpx = px - cx;
            cpy = py - cy;
            aCROSSbp = aX * bpy - aY * bpx;
            cCROSSap = cX * apy - cY * apx;
            bCROSScp = bX * cpy - bY * cpx;

            if ((aCROSSbp >= -Shape.EPSILON) && (bCROSScp >= -Shape.EPSILON) && (cCROSSap >= -Shape.EPSILON))
                return false;
        }
        return true;
    }

    public static boolean isClockWise(Vector2[] contour) {
        return calculateArea(contour) < 0.0f;
    }

    public static boolean isClockWise(ArrayList<Vector2> contour) {
        return isClockWise(contour.toArray(new Vector2[0]));
    }

    public static ArrayList<Vector2[]> triangulate(ArrayList<Vector2> contour) {
        return triangulate(contour.toArray(new Vector2[0]));
    }

    public static ArrayList<Vector2[]> triangulate(Vector2[] contour) {
        int n = contour.length;
        // Fewer than three points returns null, not an empty list.
        if (n < 3) return null;
        int[] verts = new int[n];
        int v, nv = n;

        /*  we want a counter-clockwise polygon in verts  */
        boolean isCounterClockwise = calculateArea(contour) > 0.0f;
        for (v = 0; v < n; v++) {
            // Zero-area input also takes the reversed order, because only a strictly positive area
            // counts as counter-clockwise.
            verts[v] = (isCounterClockwise) ? v : (n - 1) - v;
        }


        // Each pass that clips no ear uses up one try. After 2 * nv misses in a row, the triangles
        // found so far are returned.
        int count = 2 * nv;                   /* error detection  */
        ArrayList<Vector2[]> result = new ArrayList<>();

        for (int u = nv - 1; nv > 2; ) {
            /* if we loop, it is probably a non-simple polygon */
            if (0 >= (count--))
                // probable bad polygon
                return result;

            /* three consecutive vertices in current polygon, <u,v,w> */
            int a;
            // Indices wrap around the remaining nv vertices, so a, b and c are always consecutive
            // in the cycle.
            if (nv <= (a = u)) a = 0;     /* previous */
            int b = a + 1;
            if (nv <= (b)) b = 0;     /* new v    */
            int c = b + 1;
            if (nv <= (c)) c = 0;     /* next     */

            if (snip(contour, a, b, c, nv, verts)) {
                int s, t;

                /* true names of the vertices */
                s = verts[a];
                t = verts[b];
                int p = verts[c];

                /* output Triangle */
                result.add(new Vector2[]{contour[s], contour[t], contour[p]});

                /* remove v from remaining polygon */
                for (s = b, t = b + 1; t < nv; s++, t++) verts[s] = verts[t];
                nv--;

                /* reset error detection counter */
                count = 2 * nv;
            }

            // The next pass starts at b, which now holds the old c if b was just removed.
            u = b;
        }

        return result;
    }

    /**
     * The signed area: positive for counter-clockwise points (y up), negative for clockwise.
     */
    static float area(List<Vector2> contour) {
        int n = contour.size();
        float a = 0.0f;
        for (int p = n - 1, q = 0; q < n; p = q++) {
            a += contour.get(p).x * contour.get(q).y - contour.get(q).x * contour.get(p).y;
        }
        return a * 0.5f;
    }

    public static boolean isClockwise(List<Vector2> contour) {
        return area(contour) < 0.0f;
    }

    /**
     * Even-odd test: a ray from the point crosses the outline an odd number of times.
     */
    public static boolean isPointInPolygon(Vector2 point, List<Vector2> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Vector2 a = polygon.get(i);
            Vector2 b = polygon.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * New points mirrored about the vertical line at x, in reverse order so that the winding stays
     * the same.
     */
    public static ArrayList<Vector2> mirrorPoints(List<Vector2> points, float x) {
        ArrayList<Vector2> result = new ArrayList<>(points.size());
        for (int i = points.size() - 1; i >= 0; i--) {
            Vector2 point = points.get(i);
            result.add(new Vector2(2 * x - point.x, point.y));
        }
        return result;
    }

    /**
     * Drops the last point of a closed outline when it repeats the first.
     */
    public static void removeDuplicateEndPoints(List<Vector2> points) {
        int n = points.size();
        if (n > 2 && points.get(n - 1).equals(points.get(0))) {
            points.remove(n - 1);
        }
    }

    /**
     * One outline with the holes cut in: each hole is joined to the outline by a bridge, a pair of
     * coincident edges to the nearest outline point it can see, so that triangulate() can fill the
     * area between them. Holes are taken with the winding opposite to the contour.
     */
    public static ArrayList<Vector2> removeHoles(List<Vector2> contour, List<? extends List<Vector2>> holes) {
        ArrayList<Vector2> result = new ArrayList<>(contour);
        boolean counterClockwise = area(contour) > 0;
        ArrayList<ArrayList<Vector2>> pending = new ArrayList<>();
        for (List<Vector2> hole : holes) {
            if (hole.size() < 3) {
                continue;
            }
            ArrayList<Vector2> copy = new ArrayList<>(hole);
            removeDuplicateEndPoints(copy);
            if ((area(copy) > 0) == counterClockwise) {
                Collections.reverse(copy);
            }
            pending.add(copy);
        }

        while (!pending.isEmpty()) {
            ArrayList<Vector2> hole = pending.remove(0);
            int bestOuter = -1, bestHole = -1;
            float bestDistance = Float.POSITIVE_INFINITY;
            for (int h = 0; h < hole.size(); h++) {
                Vector2 p = hole.get(h);
                for (int o = 0; o < result.size(); o++) {
                    Vector2 q = result.get(o);
                    float dx = p.x - q.x, dy = p.y - q.y;
                    float distance = dx * dx + dy * dy;
                    if (distance < bestDistance && isBridgeClear(p, q, result, hole, pending)) {
                        bestDistance = distance;
                        bestOuter = o;
                        bestHole = h;
                    }
                }
            }
            if (bestOuter < 0) {
                continue; // no clear bridge: the hole is left out
            }

            ArrayList<Vector2> merged = new ArrayList<>(result.size() + hole.size() + 2);
            merged.addAll(result.subList(0, bestOuter + 1));
            for (int k = 0; k <= hole.size(); k++) {
                merged.add(hole.get((bestHole + k) % hole.size()));
            }
            merged.addAll(result.subList(bestOuter, result.size()));
            result = merged;
        }
        return result;
    }

    /**
     * True when the segment pq crosses no edge of the outline or of any hole; edges that touch p or
     * q are not counted.
     */
    private static boolean isBridgeClear(Vector2 p, Vector2 q, List<Vector2> outline, List<Vector2> hole,
                                         List<? extends List<Vector2>> others) {
        if (crossesAny(p, q, outline) || crossesAny(p, q, hole)) {
            return false;
        }
        for (List<Vector2> other : others) {
            if (crossesAny(p, q, other)) {
                return false;
            }
        }
        return true;
    }

    private static boolean crossesAny(Vector2 p, Vector2 q, List<Vector2> polygon) {
        for (int i = 0, n = polygon.size(); i < n; i++) {
            Vector2 a = polygon.get(i);
            Vector2 b = polygon.get((i + 1) % n);
            if (a.equals(p) || a.equals(q) || b.equals(p) || b.equals(q)) {
                continue;
            }
            float d1 = cross(a, b, p), d2 = cross(a, b, q), d3 = cross(p, q, a), d4 = cross(p, q, b);
            if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
                return true;
            }
            // A point of the edge lying on the bridge blocks it too.
            if ((d3 == 0 && onSegment(p, q, a)) || (d4 == 0 && onSegment(p, q, b))) {
                return true;
            }
        }
        return false;
    }

    private static float cross(Vector2 a, Vector2 b, Vector2 c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static boolean onSegment(Vector2 p, Vector2 q, Vector2 r) {
        return Math.min(p.x, q.x) <= r.x && r.x <= Math.max(p.x, q.x)
                && Math.min(p.y, q.y) <= r.y && r.y <= Math.max(p.y, q.y);
    }

    /**
     * A flower outline around the origin: petals rounded lobes that reach radius at their tips and
     * meet at innerRadius between them. petalAngle (degrees) sets how far each lobe's control
     * points swing to either side of its middle, so larger values give rounder petals.
     */
    public static Shape flowerPath(int petals, float radius, float innerRadius, float petalAngle) {
        Shape shape = new Shape();
        float step = (float) (Math.PI * 2 / petals);
        float half = step / 2;
        float spread = (float) Math.toRadians(petalAngle);
        // A cubic's middle is (p0 + 3 c1 + 3 c2 + p3) / 8; the control radius puts it at radius.
        float controlRadius = (float) ((8 * radius - 2 * innerRadius * Math.cos(half)) / (6 * Math.cos(spread)));
        for (int i = 0; i < petals; i++) {
            float middle = i * step;
            float start = middle - half;
            float end = middle + half;
            if (i == 0) {
                shape.moveTo((float) (innerRadius * Math.cos(start)), (float) (innerRadius * Math.sin(start)));
            }
            shape.bezierCurveTo(
                    (float) (controlRadius * Math.cos(middle - spread)), (float) (controlRadius * Math.sin(middle - spread)),
                    (float) (controlRadius * Math.cos(middle + spread)), (float) (controlRadius * Math.sin(middle + spread)),
                    (float) (innerRadius * Math.cos(end)), (float) (innerRadius * Math.sin(end)));
        }
        return shape;
    }
}
