package com.pelmerio.bricks3dengine.extras.shape;

import java.util.ArrayList;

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
}
