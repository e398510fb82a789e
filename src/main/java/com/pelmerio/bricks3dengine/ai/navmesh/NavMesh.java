package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A navigation mesh: convex regions of walkable surface, joined where their edges meet. Paths are
 * searched with A* from region to region and then pulled tight through the shared edges, so they
 * bend only at corners.
 */
public class NavMesh {

    /**
     * How far (seen from above) a point may lie outside a region's edges and still be in it.
     */
    private static final float EPSILON = 1e-3f;

    public final ArrayList<Region> regions = new ArrayList<>();

    /**
     * Edges whose heights differ by up to this much still join.
     */
    private final float maxClimb;
    /**
     * How far above or below a region a point may be and still belong to it.
     */
    private final float heightTolerance;

    /**
     * A mesh of the given convex polygons, joined where their edges overlap (seen from above) at
     * heights up to maxClimb apart. Points up to heightTolerance above or below a region belong to
     * it.
     */
    public NavMesh(List<? extends List<Vector3>> polygons, float maxClimb, float heightTolerance) {
        this.maxClimb = maxClimb;
        this.heightTolerance = heightTolerance;
        for (List<Vector3> polygon : polygons) {
            if (polygon.size() >= 3) {
                regions.add(new Region(polygon));
            }
        }
        connect();
    }

    /**
     * (b - a) x (c - a) seen from above: positive when c lies left of a to b (counter-clockwise).
     */
    static float cross(Vector3 a, Vector3 b, Vector3 c) {
        return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
    }

    static float signedArea(List<Vector3> polygon) {
        float area = 0;
        Vector3 a = polygon.get(0);
        for (int i = 1; i + 1 < polygon.size(); i++) {
            area += cross(a, polygon.get(i), polygon.get(i + 1));
        }
        return area * 0.5f;
    }

    /**
     * Finds for each pair of regions the overlap of their edges that run along the same line in
     * opposite directions, and records it on both sides.
     */
    private void connect() {
        for (int i = 0; i < regions.size(); i++) {
            Region a = regions.get(i);
            for (int j = i + 1; j < regions.size(); j++) {
                Region b = regions.get(j);
                if (a.minX > b.maxX + EPSILON || b.minX > a.maxX + EPSILON || a.minZ > b.maxZ + EPSILON || b.minZ > a.maxZ + EPSILON) {
                    continue;
                }
                connect(a, b);
            }
        }
    }

    private void connect(Region a, Region b) {
        int n = a.vertices.size(), m = b.vertices.size();
        for (int i = 0; i < n; i++) {
            Vector3 a0 = a.vertices.get(i), a1 = a.vertices.get((i + 1) % n);
            float dx = a1.x - a0.x, dz = a1.z - a0.z;
            float length = (float) Math.hypot(dx, dz);
            if (length < EPSILON) continue;
            float ux = dx / length, uz = dz / length;
            for (int j = 0; j < m; j++) {
                Vector3 b0 = b.vertices.get(j), b1 = b.vertices.get((j + 1) % m);
                // Both ends of b's edge on a's line, and the edges running opposite ways.
                if (Math.abs(cross(a0, a1, b0)) > EPSILON * length || Math.abs(cross(a0, a1, b1)) > EPSILON * length) continue;
                if ((b1.x - b0.x) * ux + (b1.z - b0.z) * uz >= 0) continue;
                float t0 = (b1.x - a0.x) * ux + (b1.z - a0.z) * uz;
                float t1 = (b0.x - a0.x) * ux + (b0.z - a0.z) * uz;
                float start = Math.max(0, t0), end = Math.min(length, t1);
                if (end - start < EPSILON) continue;
                float sx = a0.x + ux * start, sz = a0.z + uz * start;
                float ex = a0.x + ux * end, ez = a0.z + uz * end;
                Vector3 right = a.pointAt(sx, sz), left = a.pointAt(ex, ez);
                if (Math.abs(b.heightAt(sx, sz) - right.y) > maxClimb || Math.abs(b.heightAt(ex, ez) - left.y) > maxClimb) continue;
                a.portals.add(new Region.Portal(b, left, right));
                b.portals.add(new Region.Portal(a, b.pointAt(sx, sz), b.pointAt(ex, ez)));
            }
        }
    }

    /**
     * The region under or over the point (within the height tolerance) that is nearest to it in
     * height, or null.
     */
    public Region getRegionForPoint(Vector3 point) {
        Region best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Region region : regions) {
            if (region.contains(point, EPSILON)) {
                float distance = Math.abs(point.y - region.heightAt(point.x, point.z));
                if (distance <= heightTolerance && distance < bestDistance) {
                    bestDistance = distance;
                    best = region;
                }
            }
        }
        return best;
    }

    /**
     * A random region, larger ones more often, or null for an empty mesh.
     */
    public Region randomRegion() {
        float total = 0;
        for (Region region : regions) {
            total += region.area;
        }
        float pick = (float) Math.random() * total;
        for (Region region : regions) {
            pick -= region.area;
            if (pick <= 0) {
                return region;
            }
        }
        return regions.isEmpty() ? null : regions.get(regions.size() - 1);
    }

    /**
     * Keeps position on the mesh: when point (a probe that moves with position) is off every
     * region, position is moved across by what brings point onto the nearest region's edge.
     * Returns the region point is on, or null for an empty mesh.
     */
    public Region clampPosition(Vector3 point, Vector3 position) {
        Region region = getRegionForPoint(point);
        if (region != null) {
            return region;
        }
        Vector3 best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Region candidate : regions) {
                Vector3 closest = candidate.closestBoundaryPoint(point);
                if (pass == 0 && Math.abs(point.y - closest.y) > heightTolerance) {
                    continue;
                }
                float dx = closest.x - point.x, dz = closest.z - point.z;
                float distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = closest;
                    region = candidate;
                }
            }
        }
        if (best != null) {
            position.x += best.x - point.x;
            position.z += best.z - point.z;
        }
        return region;
    }

    /**
     * The shortest way from one point to the other over the mesh, as points on the regions'
     * surfaces: the start, each corner to go round, and the end. Empty when either point is off
     * the mesh or no way joins them.
     */
    public List<Vector3> findPath(Vector3 from, Vector3 to) {
        ArrayList<Vector3> path = new ArrayList<>();
        Region start = getRegionForPoint(from);
        Region goal = getRegionForPoint(to);
        if (start == null || goal == null) {
            return path;
        }
        Vector3 startPoint = start.pointAt(from.x, from.z);
        Vector3 endPoint = goal.pointAt(to.x, to.z);

        List<Region.Portal> portals = search(start, goal, startPoint, endPoint);
        if (portals == null) {
            return path;
        }
        return pull(startPoint, endPoint, portals);
    }

    private static final class Step implements Comparable<Step> {
        final Region region;
        final float cost;
        final float estimate;

        Step(Region region, float cost, float estimate) {
            this.region = region;
            this.cost = cost;
            this.estimate = estimate;
        }

        @Override
        public int compareTo(Step o) {
            return Float.compare(cost + estimate, o.cost + o.estimate);
        }
    }

    /**
     * A* over the regions. Each region is entered at the middle of the portal it was reached
     * through; the cost is the distance walked between those points.
     */
    private List<Region.Portal> search(Region start, Region goal, Vector3 from, Vector3 to) {
        HashMap<Region, Float> costs = new HashMap<>();
        HashMap<Region, Region.Portal> cameThrough = new HashMap<>();
        HashMap<Region, Region> previous = new HashMap<>();
        HashMap<Region, Vector3> entries = new HashMap<>();
        PriorityQueue<Step> open = new PriorityQueue<>();
        costs.put(start, 0f);
        entries.put(start, from);
        open.add(new Step(start, 0, from.distanceTo(to)));

        while (!open.isEmpty()) {
            Step step = open.poll();
            Region region = step.region;
            if (step.cost > costs.get(region)) {
                continue; // a cheaper way here was found after this one was queued
            }
            if (region == goal) {
                ArrayList<Region.Portal> portals = new ArrayList<>();
                for (Region r = goal; r != start; r = previous.get(r)) {
                    portals.add(cameThrough.get(r));
                }
                Collections.reverse(portals);
                return portals;
            }
            Vector3 entry = entries.get(region);
            for (Region.Portal portal : region.portals) {
                Vector3 middle = portal.left.clone().add(portal.right).multiplyScalar(0.5f);
                float cost = step.cost + entry.distanceTo(middle);
                Float known = costs.get(portal.neighbour);
                if (known == null || cost < known) {
                    costs.put(portal.neighbour, cost);
                    cameThrough.put(portal.neighbour, portal);
                    previous.put(portal.neighbour, region);
                    entries.put(portal.neighbour, middle);
                    open.add(new Step(portal.neighbour, cost, middle.distanceTo(to)));
                }
            }
        }
        return null;
    }

    /**
     * Pulls the path tight through the portals (the funnel algorithm): the funnel from the last
     * corner narrows portal by portal, and where one side crosses the other, that side's end
     * becomes the next corner.
     */
    private List<Vector3> pull(Vector3 from, Vector3 to, List<Region.Portal> portals) {
        int n = portals.size() + 2;
        Vector3[] lefts = new Vector3[n];
        Vector3[] rights = new Vector3[n];
        lefts[0] = rights[0] = from;
        for (int i = 0; i < portals.size(); i++) {
            lefts[i + 1] = portals.get(i).left;
            rights[i + 1] = portals.get(i).right;
        }
        lefts[n - 1] = rights[n - 1] = to;

        ArrayList<Vector3> path = new ArrayList<>();
        path.add(from.clone());
        Vector3 apex = from, left = lefts[0], right = rights[0];
        int apexIndex = 0, leftIndex = 0, rightIndex = 0;

        for (int i = 1; i < n; i++) {
            Vector3 l = lefts[i], r = rights[i];

            if (cross(apex, right, r) >= 0) {
                if (same(apex, right) || cross(apex, left, r) < 0) {
                    right = r;
                    rightIndex = i;
                } else {
                    apex = left;
                    apexIndex = leftIndex;
                    addCorner(path, apex);
                    left = right = apex;
                    leftIndex = rightIndex = apexIndex;
                    i = apexIndex;
                    continue;
                }
            }

            if (cross(apex, left, l) <= 0) {
                if (same(apex, left) || cross(apex, right, l) > 0) {
                    left = l;
                    leftIndex = i;
                } else {
                    apex = right;
                    apexIndex = rightIndex;
                    addCorner(path, apex);
                    left = right = apex;
                    leftIndex = rightIndex = apexIndex;
                    i = apexIndex;
                }
            }
        }
        addCorner(path, to);
        return path;
    }

    private static boolean same(Vector3 a, Vector3 b) {
        return Math.abs(a.x - b.x) < 1e-6f && Math.abs(a.z - b.z) < 1e-6f;
    }

    private static void addCorner(List<Vector3> path, Vector3 point) {
        Vector3 last = path.get(path.size() - 1);
        if (!same(last, point) || Math.abs(last.y - point.y) > 1e-6f) {
            path.add(point.clone());
        }
    }
}
