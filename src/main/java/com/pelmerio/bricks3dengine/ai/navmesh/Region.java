package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * A convex polygon of a navigation mesh, its plane (normal up) and the ways into its neighbours.
 * Corners run counter-clockwise seen from above.
 */
public class Region {

    public final Plane plane = new Plane();
    public final Vector3 centroid = new Vector3();

    final ArrayList<Vector3> vertices = new ArrayList<>();
    final ArrayList<Portal> portals = new ArrayList<>();
    final float area;
    final float minX, maxX, minZ, maxZ;

    /**
     * The shared part of the edges of two neighbouring regions. Seen from the region that owns
     * it, left and right are the ends on either hand when walking into the neighbour.
     */
    static final class Portal {
        final Region neighbour;
        final Vector3 left;
        final Vector3 right;

        Portal(Region neighbour, Vector3 left, Vector3 right) {
            this.neighbour = neighbour;
            this.left = left;
            this.right = right;
        }
    }

    public Region(List<Vector3> contour) {
        for (Vector3 v : contour) {
            vertices.add(v.clone());
        }
        if (NavMesh.signedArea(vertices) < 0) {
            java.util.Collections.reverse(vertices);
        }
        area = NavMesh.signedArea(vertices);

        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        for (Vector3 v : vertices) {
            centroid.add(v);
            x0 = Math.min(x0, v.x);
            x1 = Math.max(x1, v.x);
            z0 = Math.min(z0, v.z);
            z1 = Math.max(z1, v.z);
        }
        centroid.divideScalar(vertices.size());
        minX = x0;
        maxX = x1;
        minZ = z0;
        maxZ = z1;

        // Newell's normal, turned up.
        Vector3 normal = new Vector3();
        for (int i = 0, n = vertices.size(); i < n; i++) {
            Vector3 a = vertices.get(i), b = vertices.get((i + 1) % n);
            normal.x += (a.y - b.y) * (a.z + b.z);
            normal.y += (a.z - b.z) * (a.x + b.x);
            normal.z += (a.x - b.x) * (a.y + b.y);
        }
        if (normal.y < 0) {
            normal.negate();
        }
        if (normal.lengthSq() == 0) {
            normal.set(0, 1, 0);
        }
        plane.setFromNormalAndCoplanarPoint(normal.normalize(), centroid);
    }

    /**
     * Adds the corners, counter-clockwise seen from above, to out.
     */
    public void getContour(List<Vector3> out) {
        out.addAll(vertices);
    }

    /**
     * True when the point lies over or under the polygon (seen from above), within epsilon of its
     * edges.
     */
    public boolean contains(Vector3 point, float epsilon) {
        if (point.x < minX - epsilon || point.x > maxX + epsilon || point.z < minZ - epsilon || point.z > maxZ + epsilon) {
            return false;
        }
        for (int i = 0, n = vertices.size(); i < n; i++) {
            Vector3 a = vertices.get(i), b = vertices.get((i + 1) % n);
            float length = (float) Math.hypot(b.x - a.x, b.z - a.z);
            if (NavMesh.cross(a, b, point) < -epsilon * length) {
                return false;
            }
        }
        return true;
    }

    /**
     * The height of the region's plane above x, z.
     */
    float heightAt(float x, float z) {
        if (Math.abs(plane.normal.y) < 1e-6f) {
            return centroid.y;
        }
        return -(plane.normal.x * x + plane.normal.z * z + plane.constant) / plane.normal.y;
    }

    /**
     * The point at x, z on the region's plane.
     */
    Vector3 pointAt(float x, float z) {
        return new Vector3(x, heightAt(x, z), z);
    }

    /**
     * A random point of the polygon, evenly spread over its area.
     */
    public Vector3 randomPoint() {
        Vector3 a = vertices.get(0);
        float pick = (float) Math.random() * area;
        for (int i = 1; i + 1 < vertices.size(); i++) {
            Vector3 b = vertices.get(i), c = vertices.get(i + 1);
            float triangle = NavMesh.cross(a, b, c) * 0.5f;
            if (pick <= triangle || i + 2 == vertices.size()) {
                float r1 = (float) Math.random(), r2 = (float) Math.random();
                if (r1 + r2 > 1) {
                    r1 = 1 - r1;
                    r2 = 1 - r2;
                }
                float x = a.x + (b.x - a.x) * r1 + (c.x - a.x) * r2;
                float z = a.z + (b.z - a.z) * r1 + (c.z - a.z) * r2;
                return pointAt(x, z);
            }
            pick -= triangle;
        }
        return centroid.clone();
    }

    /**
     * The point of the polygon's outline nearest to point, seen from above, on the plane.
     */
    Vector3 closestBoundaryPoint(Vector3 point) {
        float bestX = centroid.x, bestZ = centroid.z, best = Float.MAX_VALUE;
        for (int i = 0, n = vertices.size(); i < n; i++) {
            Vector3 a = vertices.get(i), b = vertices.get((i + 1) % n);
            float dx = b.x - a.x, dz = b.z - a.z;
            float lengthSq = dx * dx + dz * dz;
            float t = lengthSq > 0 ? ((point.x - a.x) * dx + (point.z - a.z) * dz) / lengthSq : 0;
            t = Math.max(0, Math.min(1, t));
            float x = a.x + dx * t, z = a.z + dz * t;
            float d = (point.x - x) * (point.x - x) + (point.z - z) * (point.z - z);
            if (d < best) {
                best = d;
                bestX = x;
                bestZ = z;
            }
        }
        return pointAt(bestX, bestZ);
    }
}
