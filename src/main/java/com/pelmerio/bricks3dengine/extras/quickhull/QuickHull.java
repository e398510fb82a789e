/*
 * Builds the convex hull of a point cloud and hands it out as corner vectors, polygon or triangle
 * index lists, or a renderable Geometry. Each compute call copies the input into a flat array of
 * doubles and runs build, which resets all state, picks a starting tetrahedron, gives every other
 * point to the face it lies farthest above, and then keeps expanding queued faces toward their
 * farthest outside point. Faces stay connected through a map from directed edge keys to the face
 * owning that edge, which addPoint uses to walk across neighbours and find the horizon. collect
 * then renumbers the surviving corners and merges coplanar triangles, so the getters only show a
 * result after compute.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The convex hull of a point set, by the quickhull method: a first tetrahedron grows towards the
 * farthest point outside one of its faces until no point is left outside. Faces lying in one plane
 * are merged into convex polygons; triangulate() splits them again. All faces are
 * counter-clockwise seen from outside. Fewer than four points, or points all in one plane, give
 * an empty hull.
 */
public class QuickHull {

    /**
     * Flat x, y, z triples; point i starts at index i * 3.
     */
    private double[] points = new double[0];
    /**
     * Set by build from the size of the input coordinates; distances at or below it count as lying
     * on a plane.
     */
    private double tolerance;
    /**
     * Maps each directed edge, in the winding of its face, to that face; a neighbour winds the
     * shared edge the other way, so key(v, u) finds the face across edge u to v.
     */
    private final HashMap<Long, Face> edges = new HashMap<>();
    /**
     * Every face created during one build, deleted ones included; collect keeps only the live
     * ones.
     */
    private final ArrayList<Face> allFaces = new ArrayList<>();
    /**
     * Scratch list of the faces created by a single addPoint call.
     */
    private final FaceList newFaces = new FaceList();

    private Vector3[] vertices = new Vector3[0];
    private short[][] faces = new short[0][];

    /**
     * Points as x, y, z triples.
     */
    public QuickHull compute(float[] coordinates) {
        // Trailing numbers that do not form a full triple are dropped: 10 floats give 9 doubles,
        // so 3 points.
        points = new double[coordinates.length - coordinates.length % 3];
        for (int i = 0; i < points.length; i++) {
            points[i] = coordinates[i];
        }
        build();
        return this;
    }

    public QuickHull compute(List<Vector3> list) {
        points = new double[list.size() * 3];
        for (int i = 0; i < list.size(); i++) {
            Vector3 v = list.get(i);
            points[i * 3] = v.x;
            points[i * 3 + 1] = v.y;
            points[i * 3 + 2] = v.z;
        }
        build();
        return this;
    }

    public QuickHull setFromPoints(float[] coordinates) {
        return compute(coordinates);
    }

    /**
     * Splits every polygon face into a fan of triangles, so getFaces(false) gives triangles too.
     */
    public QuickHull triangulate() {
        // Once stored, the triangles make getFaces(true) return the same list again, since the fan
        // of a triangle is the triangle itself.
        faces = getFaces(true);
        return this;
    }

    /**
     * The hull's corners; faces index into this array.
     */
    public Vector3[] getVertices() {
        return vertices;
    }

    /**
     * Adds copies of the hull's corners to out.
     */
    public List<Vector3> getVertices(List<Vector3> out) {
        for (Vector3 v : vertices) {
            out.add(v.clone());
        }
        return out;
    }

    /**
     * The faces as indices into getVertices(): polygons, or triangles when triangulated is true.
     */
    public short[][] getFaces(boolean triangulated) {
        if (!triangulated) {
            return faces;
        }
        ArrayList<short[]> triangles = new ArrayList<>();
        for (short[] face : faces) {
            // A fan from corner 0: a polygon with k corners gives k - 2 triangles, so [0, 1, 2, 3]
            // becomes [0, 1, 2] and [0, 2, 3]; this is valid because merged faces are convex.
            for (int i = 1; i + 1 < face.length; i++) {
                triangles.add(new short[]{face[0], face[i], face[i + 1]});
            }
        }
        return triangles.toArray(new short[0][]);
    }

    /**
     * Flat-shaded triangles, one vertex per corner.
     */
    public Geometry getGeometry() {
        return getGeometry(false);
    }

    /**
     * smooth: triangles sharing the hull's corners, with averaged vertex normals; otherwise
     * flat-shaded triangles with one vertex per corner.
     */
    public Geometry getGeometry(boolean smooth) {
        short[][] triangles = getFaces(true);
        Geometry geometry = new Geometry();
        if (smooth) {
            // Smooth mode shares one position per hull corner, so the triangle indices can be
            // copied straight into the index buffer.
            float[] positions = new float[vertices.length * 3];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i].toArray(positions, i * 3);
            }
            short[] indices = new short[triangles.length * 3];
            for (int i = 0; i < triangles.length; i++) {
                System.arraycopy(triangles[i], 0, indices, i * 3, 3);
            }
            geometry.setVertices(positions);
            geometry.setIndices(indices);
            geometry.computeVertexNormals();
            return geometry;
        }
        // Flat mode uses 9 floats per triangle, three vertices of x, y, z, and writes the same
        // face normal for all three.
        float[] positions = new float[triangles.length * 9];
        float[] normals = new float[triangles.length * 9];
        Vector3 ab = new Vector3();
        Vector3 ac = new Vector3();
        for (int i = 0; i < triangles.length; i++) {
            Vector3 a = vertices[triangles[i][0]];
            Vector3 b = vertices[triangles[i][1]];
            Vector3 c = vertices[triangles[i][2]];
            a.toArray(positions, i * 9);
            b.toArray(positions, i * 9 + 3);
            c.toArray(positions, i * 9 + 6);
            // Counter-clockwise winding seen from outside makes (b - a) x (c - a) point outward;
            // ab is reused to hold the normal.
            ab.subVectors(b, a).cross(ac.subVectors(c, a)).normalize();
            for (int k = 0; k < 3; k++) {
                ab.toArray(normals, i * 9 + k * 3);
            }
        }
        geometry.setVertices(positions);
        geometry.setNormals(normals);
        return geometry;
    }

    private void build() {
        // Clearing first means a call with too few points or flat input leaves an empty hull
        // instead of the previous result.
        edges.clear();
        allFaces.clear();
        vertices = new Vector3[0];
        faces = new short[0][];
        int n = points.length / 3;
        if (n < 4) {
            return;
        }

        // Float input carries about 1e-7 of relative error; points closer than this to a plane
        // count as lying in it.
        double maxX = 0, maxY = 0, maxZ = 0;
        for (int i = 0; i < n; i++) {
            maxX = Math.max(maxX, Math.abs(points[i * 3]));
            maxY = Math.max(maxY, Math.abs(points[i * 3 + 1]));
            maxZ = Math.max(maxZ, Math.abs(points[i * 3 + 2]));
        }
        // Example: largest absolute coordinates of 10, 20 and 5 give 3 * 1.2e-7 * 35 = 1.26e-5;
        // the 1e-12 floor keeps the tolerance positive when every coordinate is zero.
        tolerance = Math.max(3 * 1.2e-7 * (maxX + maxY + maxZ), 1e-12);

        int[] simplex = findSimplex(n);
        if (simplex == null) {
            return;
        }
        int i0 = simplex[0], i1 = simplex[1], i2 = simplex[2], i3 = simplex[3];
        Face base = new Face(points, i0, i1, i2);
        // If i3 lies above the plane of i0, i1, i2, the base is wound backwards so its normal
        // points away from i3, and each side face is wound to face away from the corner it leaves
        // out; in both branches the four faces hold each of the 12 directed edges exactly once.
        if (base.distance(points, i3) > 0) {
            addFace(i0, i2, i1);
            addFace(i0, i1, i3);
            addFace(i1, i2, i3);
            addFace(i2, i0, i3);
        } else {
            addFace(i0, i1, i2);
            addFace(i0, i3, i1);
            addFace(i1, i3, i2);
            addFace(i2, i3, i0);
        }

        // A copy is needed because allFaces grows as points are added.
        ArrayList<Face> start = new ArrayList<>(allFaces);
        for (int i = 0; i < n; i++) {
            if (i != i0 && i != i1 && i != i2 && i != i3) {
                assign(i, start);
            }
        }

        // Faces are processed until none has outside points left; addPoint appends the faces it
        // creates, and faces deleted while waiting are skipped when polled.
        ArrayDeque<Face> queue = new ArrayDeque<>(start);
        while (!queue.isEmpty()) {
            Face face = queue.poll();
            if (face.deleted || face.outside.isEmpty()) {
                continue;
            }
            addPoint(face, queue);
        }

        collect();
    }

    /**
     * Four points far apart and not in one plane, or null.
     */
    private int[] findSimplex(int n) {
        int[] min = new int[3];
        int[] max = new int[3];
        // Tracks, for each axis, the indices of the smallest and largest coordinate, starting from
        // point 0.
        for (int i = 1; i < n; i++) {
            for (int axis = 0; axis < 3; axis++) {
                if (points[i * 3 + axis] < points[min[axis] * 3 + axis]) min[axis] = i;
                if (points[i * 3 + axis] > points[max[axis] * 3 + axis]) max[axis] = i;
            }
        }
        int i0 = 0, i1 = 0;
        double best = -1;
        for (int axis = 0; axis < 3; axis++) {
            double d = points[max[axis] * 3 + axis] - points[min[axis] * 3 + axis];
            if (d > best) {
                best = d;
                i0 = min[axis];
                i1 = max[axis];
            }
        }
        // Every axis spans no more than the tolerance, so all points are practically one point.
        if (best <= tolerance) {
            return null;
        }

        // Farthest from the line i0-i1.
        double dx = points[i1 * 3] - points[i0 * 3], dy = points[i1 * 3 + 1] - points[i0 * 3 + 1], dz = points[i1 * 3 + 2] - points[i0 * 3 + 2];
        int i2 = -1;
        // d is the squared distance from the line, |d x p|^2 / |d|^2, so it is compared against
        // the squared tolerance.
        best = tolerance * tolerance;
        for (int i = 0; i < n; i++) {
            double px = points[i * 3] - points[i0 * 3], py = points[i * 3 + 1] - points[i0 * 3 + 1], pz = points[i * 3 + 2] - points[i0 * 3 + 2];
            double cx = dy * pz - dz * py, cy = dz * px - dx * pz, cz = dx * py - dy * px;
            double d = (cx * cx + cy * cy + cz * cz) / (dx * dx + dy * dy + dz * dz);
            if (d > best) {
                best = d;
                i2 = i;
            }
        }
        if (i2 < 0) {
            return null;
        }

        Face plane = new Face(points, i0, i1, i2);
        int i3 = -1;
        // Distance is taken on either side of the plane; build works out the orientation
        // afterwards.
        best = tolerance;
        for (int i = 0; i < n; i++) {
            double d = Math.abs(plane.distance(points, i));
            if (d > best) {
                best = d;
                i3 = i;
            }
        }
        return i3 < 0 ? null : new int[]{i0, i1, i2, i3};
    }

    private Face addFace(int a, int b, int c) {
        Face face = new Face(points, a, b, c);
        allFaces.add(face);
        // A face is registered under its own winding direction, replacing any entry under the same
        // key; addPoint removes the entries of deleted faces before new faces reuse those edges.
        edges.put(key(a, b), face);
        edges.put(key(b, c), face);
        edges.put(key(c, a), face);
        return face;
    }

    private long key(int from, int to) {
        // Unique while both indices are below the point count: with 10 points, edge 3 to 7 gives
        // 37 and edge 7 to 3 gives 73.
        return (long) from * (points.length / 3) + to;
    }

    /**
     * Gives point i to the face it lies farthest above; a point above none is inside and dropped.
     */
    private void assign(int i, Iterable<Face> candidates) {
        Face best = null;
        // Starting at the tolerance means a point must be more than the tolerance above a face to
        // be given to it.
        double bestDistance = tolerance;
        for (Face face : candidates) {
            double d = face.distance(points, i);
            if (d > bestDistance) {
                bestDistance = d;
                best = face;
            }
        }
        if (best != null) {
            best.outside.add(i);
        }
    }

    /**
     * Takes in the farthest point outside face: the faces it sees go, and new faces join it to the
     * edge of the visible region.
     */
    private void addPoint(Face face, ArrayDeque<Face> queue) {
        // The eye is the outside point farthest above the face.
        int eye = face.outside.get(0);
        double farthest = face.distance(points, eye);
        for (int i : face.outside) {
            double d = face.distance(points, i);
            if (d > farthest) {
                farthest = d;
                eye = i;
            }
        }

        ArrayList<Face> visible = new ArrayList<>();
        ArrayList<int[]> horizon = new ArrayList<>();
        // Caches each face's visibility from the eye so each one is tested only once; the starting
        // face counts as visible.
        HashMap<Face, Boolean> seen = new HashMap<>();
        ArrayDeque<Face> stack = new ArrayDeque<>();
        seen.put(face, true);
        stack.push(face);
        while (!stack.isEmpty()) {
            Face f = stack.pop();
            visible.add(f);
            for (int k = 0; k < 3; k++) {
                int u = f.vertex(k), v = f.vertex((k + 1) % 3);
                // The face across edge u to v is the one owning the reverse edge v to u.
                Face neighbour = edges.get(key(v, u));
                Boolean isVisible = seen.get(neighbour);
                if (isVisible == null) {
                    isVisible = neighbour.distance(points, eye) > tolerance;
                    seen.put(neighbour, isVisible);
                    if (isVisible) {
                        stack.push(neighbour);
                    }
                }
                // An edge between a visible and a hidden face lies on the horizon; keeping it as u
                // to v in the visible face's winding lets the new face (u, v, eye) meet the hidden
                // face, which owns v to u, with matching winding.
                if (!isVisible) {
                    horizon.add(new int[]{u, v});
                }
            }
        }

        // Outside points of removed faces must be given out again, but only to the new faces; one
        // above none of them now lies inside the hull and is dropped.
        ArrayList<Integer> orphans = new ArrayList<>();
        for (Face f : visible) {
            f.deleted = true;
            for (int k = 0; k < 3; k++) {
                // Removes all three edge keys of the visible face; horizon edges are registered
                // again when the new faces are added.
                edges.remove(key(f.vertex(k), f.vertex((k + 1) % 3)));
            }
            for (int i : f.outside) {
                if (i != eye) {
                    orphans.add(i);
                }
            }
            f.outside.clear();
        }

        newFaces.clear();
        ArrayList<Face> created = new ArrayList<>();
        for (int[] edge : horizon) {
            Face newFace = addFace(edge[0], edge[1], eye);
            newFaces.add(newFace);
            created.add(newFace);
        }
        for (int i : orphans) {
            assign(i, created);
        }
        // Only new faces that received outside points need more work.
        for (Face f = newFaces.first(); f != null; f = f.next) {
            if (!f.outside.isEmpty()) {
                queue.add(f);
            }
        }
    }

    /**
     * Numbers the hull's corners and merges the triangles of each plane into one polygon.
     */
    private void collect() {
        ArrayList<Face> live = new ArrayList<>();
        for (Face face : allFaces) {
            if (!face.deleted) {
                live.add(face);
            }
        }
        allFaces.clear();
        edges.clear();

        // Maps a point index to its corner number in vertices, or -1 for points not on the hull.
        int[] remap = new int[points.length / 3];
        Arrays.fill(remap, -1);
        ArrayList<Vector3> corners = new ArrayList<>();
        for (Face face : live) {
            for (int k = 0; k < 3; k++) {
                int i = face.vertex(k);
                if (remap[i] < 0) {
                    remap[i] = corners.size();
                    corners.add(new Vector3((float) points[i * 3], (float) points[i * 3 + 1], (float) points[i * 3 + 2]));
                }
            }
        }
        vertices = corners.toArray(new Vector3[0]);

        // Faces join the first group whose first face has nearly the same normal (dot above 1 -
        // 1e-6) and an offset within ten times the tolerance; otherwise they start a new group.
        ArrayList<ArrayList<Face>> groups = new ArrayList<>();
        for (Face face : live) {
            ArrayList<Face> group = null;
            for (ArrayList<Face> candidate : groups) {
                Face first = candidate.get(0);
                double dot = first.normalX * face.normalX + first.normalY * face.normalY + first.normalZ * face.normalZ;
                if (dot > 1 - 1e-6 && Math.abs(first.offset - face.offset) <= tolerance * 10) {
                    group = candidate;
                    break;
                }
            }
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(face);
        }

        ArrayList<short[]> polygons = new ArrayList<>();
        for (ArrayList<Face> group : groups) {
            polygons.add(toPolygon(group, remap));
        }
        faces = polygons.toArray(new short[0][]);
    }

    /**
     * The corners of coplanar triangles in counter-clockwise order around their normal, without
     * corners that lie on a straight edge.
     */
    private short[] toPolygon(ArrayList<Face> group, int[] remap) {
        Face first = group.get(0);
        // A lone triangle is already counter-clockwise and needs no sorting.
        if (group.size() == 1) {
            return new short[]{(short) remap[first.a], (short) remap[first.b], (short) remap[first.c]};
        }
        // Distinct corners of the group and their centroid, which serves as the centre for the
        // angle sort.
        ArrayList<Integer> ids = new ArrayList<>();
        double cx = 0, cy = 0, cz = 0;
        for (Face face : group) {
            for (int k = 0; k < 3; k++) {
                int i = face.vertex(k);
                if (!ids.contains(i)) {
                    ids.add(i);
                    cx += points[i * 3];
                    cy += points[i * 3 + 1];
                    cz += points[i * 3 + 2];
                }
            }
        }
        cx /= ids.size();
        cy /= ids.size();
        cz /= ids.size();

        double nx = first.normalX, ny = first.normalY, nz = first.normalZ;
        // u: any direction in the plane; v = n x u.
        double ux, uy, uz;
        // Both choices are perpendicular to n: (0, nz, -ny) dotted with n is 0, and the second
        // choice is used when nx is large so that u does not shrink toward zero.
        if (Math.abs(nx) < 0.9) {
            ux = 0; uy = nz; uz = -ny;
        } else {
            ux = -nz; uy = 0; uz = nx;
        }
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        double vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;

        final double[] angles = new double[points.length / 3];
        for (int i : ids) {
            double px = points[i * 3] - cx, py = points[i * 3 + 1] - cy, pz = points[i * 3 + 2] - cz;
            // With v = n x u, increasing angle runs counter-clockwise around the normal, so
            // sorting by angle gives the wanted winding.
            angles[i] = Math.atan2(px * vx + py * vy + pz * vz, px * ux + py * uy + pz * uz);
        }
        ids.sort((p, q) -> Double.compare(angles[p], angles[q]));

        ArrayList<Integer> corners = new ArrayList<>();
        int m = ids.size();
        // turn is (a x b) dotted with n, positive for a left turn; corners on a straight edge give
        // about 0 and are dropped, for example prev (0, 0, 0), cur (1, 0, 0), next (2, 0, 0),
        // whose edge vectors have a zero cross product; the threshold scales with the edge
        // lengths.
        for (int k = 0; k < m; k++) {
            int prev = ids.get((k + m - 1) % m), cur = ids.get(k), next = ids.get((k + 1) % m);
            double ax = points[cur * 3] - points[prev * 3], ay = points[cur * 3 + 1] - points[prev * 3 + 1], az = points[cur * 3 + 2] - points[prev * 3 + 2];
            double bx = points[next * 3] - points[cur * 3], by = points[next * 3 + 1] - points[cur * 3 + 1], bz = points[next * 3 + 2] - points[cur * 3 + 2];
            double turn = (ay * bz - az * by) * nx + (az * bx - ax * bz) * ny + (ax * by - ay * bx) * nz;
            double scale = Math.sqrt(ax * ax + ay * ay + az * az) * Math.sqrt(bx * bx + by * by + bz * bz);
            if (turn > 1e-9 * scale) {
                corners.add(cur);
            }
        }
        short[] polygon = new short[corners.size()];
        for (int k = 0; k < polygon.length; k++) {
            // Converts point indices to corner numbers in vertices.
            polygon[k] = (short) remap[corners.get(k)];
        }
        return polygon;
    }
}
