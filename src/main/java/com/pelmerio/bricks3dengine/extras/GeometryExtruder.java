package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Insets and extrudes parts of a mesh's surface, like an inset-and-extrude in a modeller: the
 * chosen faces shrink by the inset thickness, leaving a frame around them, and then move along
 * their normals by the extrude amount (negative sinks them in), with walls joining them to the
 * frame.
 */
public class GeometryExtruder {

    public static class Options {
        /**
         * How far the faces move along their normals; negative makes a recess.
         */
        public float extrudeAmount = 0;
        /**
         * The width of the frame left around each extruded patch.
         */
        public float insetThickness = 0;
        /**
         * Only faces whose centre lies in front of (or on) every plane are extruded; null takes
         * every face.
         */
        public Plane[] clipPlanes;
        /**
         * Gives the extruded faces group 1, the rest keep their group (0 when they had none).
         */
        public boolean markFaces = false;
        /**
         * Neighbouring chosen faces whose normals differ by more than this form separate
         * patches, each with its own frame.
         */
        public float maxAngleInDegrees = 180;
    }

    private static final float WELD = 1e-4f;

    public static Geometry extrude(Geometry geometry, Options options) {
        float[] positions = GeometryUtils.corners(geometry, geometry.vertices, 3);
        if (positions == null) {
            return geometry;
        }
        float[] normals = GeometryUtils.corners(geometry, geometry.normals, 3);
        float[] uvs = GeometryUtils.corners(geometry, geometry.uvs, 2);
        float[] groups = GeometryUtils.corners(geometry, geometry.groups, 1);
        int triangles = positions.length / 9;

        // Corners joined by position, for the topology.
        int[] ids = new int[triangles * 3];
        ArrayList<Vector3> points = new ArrayList<>();
        HashMap<String, Integer> byPosition = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            String key = Math.round(positions[i * 3] / WELD) + ":" + Math.round(positions[i * 3 + 1] / WELD) + ":" + Math.round(positions[i * 3 + 2] / WELD);
            Integer id = byPosition.get(key);
            if (id == null) {
                id = points.size();
                byPosition.put(key, id);
                points.add(new Vector3().fromArray(positions, i * 3));
            }
            ids[i] = id;
        }

        Vector3[] faceNormals = new Vector3[triangles];
        boolean[] chosen = new boolean[triangles];
        HashMap<Long, Integer> edges = new HashMap<>(); // directed edge -> triangle
        long n = points.size();
        Vector3 centre = new Vector3();
        for (int t = 0; t < triangles; t++) {
            Vector3 a = points.get(ids[t * 3]), b = points.get(ids[t * 3 + 1]), c = points.get(ids[t * 3 + 2]);
            faceNormals[t] = new Vector3().subVectors(b, a).cross(new Vector3().subVectors(c, a));
            boolean degenerate = faceNormals[t].lengthSq() < 1e-12f;
            faceNormals[t].normalize();
            centre.copy(a).add(b).add(c).divideScalar(3);
            chosen[t] = !degenerate;
            if (options.clipPlanes != null) {
                for (Plane plane : options.clipPlanes) {
                    if (plane.distanceToPoint(centre) < -WELD) {
                        chosen[t] = false;
                        break;
                    }
                }
            }
            for (int k = 0; k < 3; k++) {
                edges.put(ids[t * 3 + k] * n + ids[t * 3 + (k + 1) % 3], t);
            }
        }

        // Patches: chosen faces joined across edges, within the angle limit.
        float minDot = (float) Math.cos(Math.toRadians(Math.min(180, options.maxAngleInDegrees))) - 1e-6f;
        int[] patch = new int[triangles];
        java.util.Arrays.fill(patch, -1);
        int patches = 0;
        for (int t = 0; t < triangles; t++) {
            if (!chosen[t] || patch[t] >= 0) continue;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            patch[t] = patches;
            queue.add(t);
            while (!queue.isEmpty()) {
                int f = queue.poll();
                for (int k = 0; k < 3; k++) {
                    Integer g = edges.get(ids[f * 3 + (k + 1) % 3] * n + ids[f * 3 + k]);
                    if (g != null && chosen[g] && patch[g] < 0 && faceNormals[f].dot(faceNormals[g]) >= minDot) {
                        patch[g] = patches;
                        queue.add(g);
                    }
                }
            }
            patches++;
        }

        GeometryUtils.Floats outPositions = new GeometryUtils.Floats();
        GeometryUtils.Floats outNormals = new GeometryUtils.Floats();
        GeometryUtils.Floats outUVs = new GeometryUtils.Floats();
        GeometryUtils.Floats outGroups = new GeometryUtils.Floats();
        boolean writeGroups = groups != null || options.markFaces;
        Output output = new Output(outPositions, normals != null ? outNormals : null, uvs != null ? outUVs : null,
                writeGroups ? outGroups : null, normals, uvs, groups);

        for (int t = 0; t < triangles; t++) {
            if (patch[t] < 0) {
                for (int k = 0; k < 3; k++) {
                    output.corner(t * 3 + k, points.get(ids[t * 3 + k]), null, -1);
                }
            }
        }
        for (int p = 0; p < patches; p++) {
            extrudePatch(p, patch, ids, points, faceNormals, edges, n, options, output);
        }

        Geometry result = new Geometry();
        result.setVertices(outPositions.toArray());
        if (normals != null) result.setNormals(outNormals.toArray());
        if (uvs != null) result.setUVs(outUVs.toArray());
        if (writeGroups) result.setGroups(outGroups.toArray());
        return result;
    }

    private static void extrudePatch(int p, int[] patch, int[] ids, ArrayList<Vector3> points, Vector3[] faceNormals,
                                     HashMap<Long, Integer> edges, long n, Options options, Output output) {
        // Vertex normals of the patch, and its boundary: edges whose other side is not in it.
        HashMap<Integer, Vector3> vertexNormals = new HashMap<>();
        HashMap<Integer, Vector3> inwards = new HashMap<>();
        HashMap<Integer, Integer> corners = new HashMap<>(); // vertex id -> a corner of it, for attributes
        ArrayList<int[]> boundary = new ArrayList<>(); // {from, to, triangle}
        for (int t = 0; t < patch.length; t++) {
            if (patch[t] != p) continue;
            for (int k = 0; k < 3; k++) {
                int from = ids[t * 3 + k], to = ids[t * 3 + (k + 1) % 3];
                vertexNormals.computeIfAbsent(from, key -> new Vector3()).add(faceNormals[t]);
                corners.putIfAbsent(from, t * 3 + k);
                Integer other = edges.get(to * n + from);
                if (other == null || patch[other] != p) {
                    boundary.add(new int[]{from, to, t});
                }
            }
        }
        for (Vector3 normal : vertexNormals.values()) {
            normal.normalize();
        }

        // Each boundary vertex moves inwards so that it keeps the inset thickness from both edges
        // beside it.
        HashMap<Integer, ArrayList<Vector3>> edgeInwards = new HashMap<>();
        for (int[] edge : boundary) {
            Vector3 direction = points.get(edge[1]).clone().sub(points.get(edge[0])).normalize();
            Vector3 inward = faceNormals[edge[2]].clone().cross(direction).normalize();
            edgeInwards.computeIfAbsent(edge[0], key -> new ArrayList<>()).add(inward);
            edgeInwards.computeIfAbsent(edge[1], key -> new ArrayList<>()).add(inward);
        }
        HashMap<Integer, Vector3> inset = new HashMap<>();
        for (Integer id : edgeInwards.keySet()) {
            Vector3 sum = new Vector3();
            for (Vector3 inward : edgeInwards.get(id)) {
                sum.add(inward);
            }
            if (sum.lengthSq() < 1e-12f) {
                sum.copy(edgeInwards.get(id).get(0));
            }
            sum.normalize();
            float cos = Math.max(0.2f, sum.dot(edgeInwards.get(id).get(0)));
            inset.put(id, points.get(id).clone().addScaledVector(options.insetThickness / cos, sum));
            inwards.put(id, sum);
        }

        HashMap<Integer, Vector3> moved = new HashMap<>();
        for (Integer id : vertexNormals.keySet()) {
            Vector3 start = inset.containsKey(id) ? inset.get(id) : points.get(id);
            moved.put(id, start.clone().addScaledVector(options.extrudeAmount, vertexNormals.get(id)));
        }

        float group = options.markFaces ? 1 : -1;
        for (int t = 0; t < patch.length; t++) {
            if (patch[t] != p) continue;
            for (int k = 0; k < 3; k++) {
                output.corner(t * 3 + k, moved.get(ids[t * 3 + k]), null, group);
            }
        }
        for (int[] edge : boundary) {
            int a = edge[0], b = edge[1];
            Vector3 pa = points.get(a), pb = points.get(b);
            Vector3 ia = inset.get(a), ib = inset.get(b);
            Vector3 ea = moved.get(a), eb = moved.get(b);
            int ca = corners.get(a), cb = corners.get(b);
            if (options.insetThickness != 0) {
                output.quad(new Vector3[]{pa, pb, ib, ia}, new int[]{ca, cb, cb, ca});
            }
            if (options.extrudeAmount != 0) {
                output.quad(new Vector3[]{ia, ib, eb, ea}, new int[]{ca, cb, cb, ca});
            }
        }
    }

    /**
     * Writes corners: positions given, attributes taken from an input corner.
     */
    private static final class Output {
        final GeometryUtils.Floats positions, normals, uvs, groups;
        final float[] inNormals, inUVs, inGroups;

        Output(GeometryUtils.Floats positions, GeometryUtils.Floats normals, GeometryUtils.Floats uvs,
               GeometryUtils.Floats groups, float[] inNormals, float[] inUVs, float[] inGroups) {
            this.positions = positions;
            this.normals = normals;
            this.uvs = uvs;
            this.groups = groups;
            this.inNormals = inNormals;
            this.inUVs = inUVs;
            this.inGroups = inGroups;
        }

        /**
         * normal null keeps the input corner's normal; group -1 keeps its group.
         */
        void corner(int source, Vector3 position, Vector3 normal, float group) {
            positions.add(position.x, position.y, position.z);
            if (normals != null) {
                if (normal != null) {
                    normals.add(normal.x, normal.y, normal.z);
                } else {
                    normals.add(inNormals, source * 3, 3);
                }
            }
            if (uvs != null) {
                uvs.add(inUVs, source * 2, 2);
            }
            if (groups != null) {
                groups.add(group >= 0 ? group : inGroups != null ? inGroups[source] : 0);
            }
        }

        /**
         * Two flat-shaded triangles a b c, a c d; nothing for a quad without area.
         */
        void quad(Vector3[] v, int[] sources) {
            Vector3 normal = v[1].clone().sub(v[0]).cross(v[2].clone().sub(v[0]));
            if (normal.lengthSq() < 1e-12f) {
                normal = v[2].clone().sub(v[0]).cross(v[3].clone().sub(v[0]));
                if (normal.lengthSq() < 1e-12f) {
                    return;
                }
            }
            normal.normalize();
            int[] order = {0, 1, 2, 0, 2, 3};
            for (int k : order) {
                corner(sources[k], v[k], normal, -1);
            }
        }
    }
}
