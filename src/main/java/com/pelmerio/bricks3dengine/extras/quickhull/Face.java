package com.pelmerio.bricks3dengine.extras.quickhull;

import java.util.ArrayList;

/**
 * A triangle of the hull being built: three point indices, counter-clockwise seen from outside,
 * its plane, and the points still outside it.
 */
public class Face {

    final int a, b, c;
    final double normalX, normalY, normalZ;
    final double offset;
    final ArrayList<Integer> outside = new ArrayList<>();
    boolean deleted;

    /**
     * The link used by FaceList.
     */
    Face next;

    Face(double[] points, int a, int b, int c) {
        this.a = a;
        this.b = b;
        this.c = c;
        double abx = points[b * 3] - points[a * 3], aby = points[b * 3 + 1] - points[a * 3 + 1], abz = points[b * 3 + 2] - points[a * 3 + 2];
        double acx = points[c * 3] - points[a * 3], acy = points[c * 3 + 1] - points[a * 3 + 1], acz = points[c * 3 + 2] - points[a * 3 + 2];
        double nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0) {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        normalX = nx;
        normalY = ny;
        normalZ = nz;
        offset = nx * points[a * 3] + ny * points[a * 3 + 1] + nz * points[a * 3 + 2];
    }

    /**
     * Signed distance of point i above the face.
     */
    double distance(double[] points, int i) {
        return normalX * points[i * 3] + normalY * points[i * 3 + 1] + normalZ * points[i * 3 + 2] - offset;
    }

    int vertex(int corner) {
        return corner == 0 ? a : corner == 1 ? b : c;
    }
}
