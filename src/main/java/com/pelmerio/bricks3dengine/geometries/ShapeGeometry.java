/*
 * Extrudes a 2D shape with holes along z into a triangle mesh. init samples the outline and holes
 * and triangulates them. It then stacks rings of the same points into layers: optional bevel
 * layers below z = 0, the layers at 0 and at depth, then mirrored bevel layers beyond depth. Cap
 * triangles on the outer layers and quads between neighbouring layers are copied out as a
 * non-indexed triangle list with planar UVs, and normals are computed last. The Options
 * constructor can then strip zero-area triangles or the UVs, and the list constructor merges one
 * such geometry per shape.
 */
package com.pelmerio.bricks3dengine.geometries;

import androidx.collection.SimpleArrayMap;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShapeGeometry extends Geometry {

    /**
     * Layered ring points as x, y, z, where a point's index is layer times ring size plus its
     * position in the ring; inIndices holds cap triangles as index triples into a single ring.
     */
    private ArrayList<Float> inVertices = new ArrayList<>();
    private ArrayList<Integer> inIndices = new ArrayList<>();

    /**
     * Output: every triangle corner is copied to its own vertex, and outIndices simply counts 0,
     * 1, 2 and on.
     */
    private ArrayList<Float> outVertices = new ArrayList<>();
    private ArrayList<Short> outIndices = new ArrayList<>();
    private ArrayList<Float> outUVs = new ArrayList<>();

    public ShapeGeometry(Shape shape, float depth) {
        // Twelve segments per curve and no bevel.
        init(shape, depth, 12, 0, 0, 0);
    }

    public ShapeGeometry(Shape shape, float depth, int segments) {
        init(shape, depth, segments, 0, 0, 0);
    }

    public ShapeGeometry(Shape shape, float depth, int segments, int bevelSegments, float bevelSize, float bevelThickness) {
        init(shape, depth, segments, bevelSegments, bevelSize, bevelThickness);
    }

    public ShapeGeometry(Shape shape, Options options) {
        init(shape, options.depth, options.curveSegments, options.bevelSegments, options.bevelSize, options.bevelThickness);
        // Runs after init, so the normals from computeVertexNormals are carried into the filtered
        // arrays.
        if (options.depth <= 0 && options.bevelSegments == 0) {
            dropFlatTriangles();
        }
        if (!options.useUVs) {
            uvs.clear();
        }
    }

    /**
     * All shapes extruded alike and merged into one geometry.
     */
    public ShapeGeometry(List<Shape> shapes, Options options) {
        // Each shape is built with the same options and merged in list order; an empty list adds
        // no geometry here.
        for (Shape shape : shapes) {
            merge(new ShapeGeometry(shape, options));
        }
    }

    public ShapeGeometry(List<Shape> shapes, float depth, int segments) {
        // Default Options: no bevel, UVs kept.
        this(shapes, new Options(depth, segments));
    }

    /**
     * A zero depth leaves a flat shape: both caps stay, facing either way, and the side walls,
     * which have no area, are dropped.
     */
    private void dropFlatTriangles() {
        float[] positions = vertices.array();
        float[] uvArray = uvs.isEmpty() ? null : uvs.array();
        float[] normalArray = normals.isEmpty() ? null : normals.array();
        ArrayList<Float> keptVertices = new ArrayList<>();
        ArrayList<Float> keptUVs = new ArrayList<>();
        ArrayList<Float> keptNormals = new ArrayList<>();
        // Reads index triples against the current position buffer; a trailing partial triple is
        // ignored.
        for (int i = 0; i + 2 < indices.length(); i += 3) {
            int a = indices.get(i), b = indices.get(i + 1), c = indices.get(i + 2);
            float abx = positions[b * 3] - positions[a * 3];
            float aby = positions[b * 3 + 1] - positions[a * 3 + 1];
            float abz = positions[b * 3 + 2] - positions[a * 3 + 2];
            float acx = positions[c * 3] - positions[a * 3];
            float acy = positions[c * 3 + 1] - positions[a * 3 + 1];
            float acz = positions[c * 3 + 2] - positions[a * 3 + 2];
            // Cross product of the edges a→b and a→c, whose length is twice the triangle's area; a
            // squared length below 1e-12 counts as flat and the triangle is skipped. With depth 0
            // a wall joins two identical rings, so its corners coincide in pairs and its cross
            // product is zero.
            float nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
            if (nx * nx + ny * ny + nz * nz < 1e-12f) continue;
            // Kept triangles stay unshared: each corner copies its own position, UV and normal, so
            // the indices become a plain sequence.
            for (int v : new int[]{a, b, c}) {
                Collections.addAll(keptVertices, positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2]);
                if (uvArray != null) Collections.addAll(keptUVs, uvArray[v * 2], uvArray[v * 2 + 1]);
                if (normalArray != null) Collections.addAll(keptNormals, normalArray[v * 3], normalArray[v * 3 + 1], normalArray[v * 3 + 2]);
            }
        }
        // Indices are shorts, so the kept corner count must stay within 32767.
        short[] sequence = new short[keptVertices.size() / 3];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = (short) i;
        }
        vertices.put(ArrayUtils.toFloatArray(keptVertices));
        if (uvArray != null) uvs.put(ArrayUtils.toFloatArray(keptUVs));
        if (normalArray != null) normals.put(ArrayUtils.toFloatArray(keptNormals));
        indices.put(sequence);
        vertices.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    /**
     * How a shape is extruded: depth along z, the segments of each curve, the bevel, and whether
     * UVs are built.
     */
    public static class Options {
        public float depth;
        public int curveSegments;
        /**
         * The bevel is off unless bevelSegments is above zero; UVs are built by default.
         */
        public int bevelSegments = 0;
        public float bevelSize = 0;
        public float bevelThickness = 0;
        public boolean useUVs = true;

        public Options(float depth, int curveSegments) {
            this.depth = depth;
            this.curveSegments = curveSegments;
        }
    }

    private void init(Shape shape, float depth, int segments, int bevelSegments, float bevelSize, float bevelThickness) {
        // Curves in the outline and in each hole are sampled with the given number of segments.
        ArrayList<Vector2> shapePoints = shape.getPoints(segments);
        ArrayList<ArrayList<Vector2>> holesPoints = shape.getHolesPoints(segments);

        // When the outline is not clockwise it is reversed, along with any hole that is clockwise,
        // so in that case every hole ends up counter-clockwise.
        if (!ShapeUtils.isClockWise(shapePoints)) {
            Collections.reverse(shapePoints);

            for (int p = 0; p < holesPoints.size(); p++) {
                ArrayList<Vector2> hole = holesPoints.get(p);
                if (ShapeUtils.isClockWise(hole)) {
                    Collections.reverse(hole);
                    holesPoints.set(p, hole);
                }
            }
        }

        ShapeUtils.removeDuplicateEndPoints(shapePoints);
        // The outline is copied on its own before holes are appended, because side walls and bevel
        // vectors need the outline ring alone. shapePoints becomes the full ring of one layer: the
        // outline, then each hole in order.
        ArrayList<Vector2> shapePointsOrig = new ArrayList<>(shapePoints);

        for (ArrayList<Vector2> hole : holesPoints) {
            ShapeUtils.removeDuplicateEndPoints(hole);
            shapePoints.addAll(hole);
        }

        // Triangles come back as coordinates, so each corner is matched to its position in
        // shapePoints through a text key of its exact x and y. A coordinate repeated in the ring
        // keeps the last index put for it.
        SimpleArrayMap<String, Integer> indexMap = new SimpleArrayMap<>();

        for (int i = 0; i < shapePoints.size(); i++) {
            indexMap.put(shapePoints.get(i).x + ":" + shapePoints.get(i).y, i);
        }

        ArrayList<Vector2[]> faces = ShapeUtils.triangulate(ShapeUtils.removeHoles(shapePointsOrig, holesPoints));

        for (int i = 0; i < faces.size(); i++) {
            Vector2[] face = faces.get(i);

            for (int j = 0; j < 3; j++) {
                String key = face[j].x + ":" + face[j].y;

                if (indexMap.containsKey(key)) {
                    inIndices.add(indexMap.get(key));
                }
            }
        }

        ArrayList<Vector2> shapeBevelVecs = new ArrayList<>();

        int numVertices = shapePointsOrig.size();

        // For each point i, j is its predecessor and k its successor, wrapping at both ends: with
        // four points, i = 0 pairs with j = 3 and k = 1.
        for (int i = 0, j = numVertices - 1, k = i + 1; i < numVertices; i++, j++, k++) {
            if (j == numVertices) {
                j = 0;
            }
            if (k == numVertices) {
                k = 0;
            }

            Vector2 bevelVec = getBevelVec(shapePointsOrig.get(i), shapePointsOrig.get(j), shapePointsOrig.get(k));
            shapeBevelVecs.add(bevelVec);
        }

        ArrayList<ArrayList<Vector2>> holesBevelVecsList = new ArrayList<>();
        // Starts with the outline's vectors and appends each hole's in the same order as
        // shapePoints, so one index serves both lists.
        ArrayList<Vector2> holesBevelVecsListTotal = new ArrayList<>(shapeBevelVecs);

        for (int h = 0; h < holesPoints.size(); h++) {
            ArrayList<Vector2> holePoints = holesPoints.get(h);
            ArrayList<Vector2> holeBevelVecs = new ArrayList<>();

            numVertices = holePoints.size();

            for (int i = 0, j = numVertices - 1, k = i + 1; i < numVertices; i++, j++, k++) {
                if (j == numVertices) {
                    j = 0;
                }
                if (k == numVertices) {
                    k = 0;
                }

                Vector2 bevelVec = getBevelVec(holePoints.get(i), holePoints.get(j), holePoints.get(k));
                holeBevelVecs.add(bevelVec);
            }

            holesBevelVecsList.add(holeBevelVecs);
            holesBevelVecsListTotal.addAll(holeBevelVecs);
        }

        for (int b = 0; b < bevelSegments; b++) {
            // Bevel layer b sits t behind z = 0 and is moved s along the bevel vectors. Example
            // with 2 segments: b = 0 gives t = bevelThickness and s = 0; b = 1 gives t ≈ 0.707 ·
            // bevelThickness and s ≈ 0.707 · bevelSize.
            float t = (float) (bevelThickness * Math.cos((float) b / bevelSegments * ((float) Math.PI / 2)));
            float s = (float) (bevelSize * Math.sin((float) b / bevelSegments * ((float) Math.PI / 2)));

            for (int i = 0; i < shapePointsOrig.size(); i++) {
                Vector2 pt = scalePt2(shapePointsOrig.get(i), shapeBevelVecs.get(i), s);

                Collections.addAll(inVertices, pt.x, pt.y, -t);
            }

            for (int h = 0; h < holesPoints.size(); h++) {
                ArrayList<Vector2> holePoints = holesPoints.get(h);
                ArrayList<Vector2> holeBevelVecs = holesBevelVecsList.get(h);

                for (int i = 0; i < holePoints.size(); i++) {
                    Vector2 pt = scalePt2(holePoints.get(i), holeBevelVecs.get(i), s);

                    Collections.addAll(inVertices, pt.x, pt.y, -t);
                }
            }
        }

        // Layer at z = 0; with a bevel its ring is moved by the full bevelSize, continuing the
        // curve to sin(π/2) = 1.
        for (int i = 0; i < shapePoints.size(); i++) {
            Vector2 pt;

            if (bevelSegments > 0) {
                pt = scalePt2(shapePoints.get(i), holesBevelVecsListTotal.get(i), bevelSize);
            } else {
                pt = shapePoints.get(i);
            }

            Collections.addAll(inVertices, pt.x, pt.y, 0f);
        }

        // The same ring again, placed at z = depth.
        for (int i = 0; i < shapePoints.size(); i++) {
            Vector2 pt;

            if (bevelSegments > 0) {
                pt = scalePt2(shapePoints.get(i), holesBevelVecsListTotal.get(i), bevelSize);
            } else {
                pt = shapePoints.get(i);
            }

            Collections.addAll(inVertices, pt.x, pt.y, depth);
        }

        // Back bevel layers mirror the front ones in reverse order, so the layers form one sweep
        // from front to back and side walls can join each layer to the next.
        for (int b = bevelSegments - 1; b >= 0; b--) {
            float t = (float) (bevelThickness * Math.cos((float) b / bevelSegments * ((float) Math.PI / 2)));
            float s = (float) (bevelSize * Math.sin((float) b / bevelSegments * ((float) Math.PI / 2)));

            for (int i = 0; i < shapePointsOrig.size(); i++) {
                Vector2 pt = scalePt2(shapePointsOrig.get(i), shapeBevelVecs.get(i), s);
                Collections.addAll(inVertices, pt.x, pt.y, depth + t);
            }

            for (int h = 0; h < holesPoints.size(); h++) {
                ArrayList<Vector2> holePoints = holesPoints.get(h);
                ArrayList<Vector2> holeBevelVecs = holesBevelVecsList.get(h);

                for (int i = 0; i < holePoints.size(); i++) {
                    Vector2 pt = scalePt2(holePoints.get(i), holeBevelVecs.get(i), s);
                    Collections.addAll(inVertices, pt.x, pt.y, depth + t);
                }
            }
        }

        // Every layer holds shapePoints.size() points, so point p of layer L is at index L · size
        // + p; there are 2 · bevelSegments + 2 layers.
        buildTopBottomFaces(shapePoints.size(), bevelSegments);
        buildSideFaces(shapePointsOrig, holesPoints, shapePoints.size(), bevelSegments);

        vertices.put(ArrayUtils.toFloatArray(outVertices));
        uvs.put(ArrayUtils.toFloatArray(outUVs));
        indices.put(ArrayUtils.toShortArray(outIndices));

        vertices.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);

        computeVertexNormals();

        // Nulling the working lists releases them; the build helpers cannot run afterwards.
        outVertices = null;
        outIndices = null;
        outUVs = null;

        inVertices = null;
        inIndices = null;
    }

    private void buildTopBottomFaces(int vLen, int bevelSegments) {

        // The first layer's triangles are emitted as c, b, a, so that cap faces the opposite way
        // from the last layer's.
        for (int i = 0; i < inIndices.size(); i += 3) {
            processFace(
                    inIndices.get(i + 2),
                    inIndices.get(i + 1),
                    inIndices.get(i));
        }

        // offset picks the last layer: layer 1 without a bevel, layer 2 · bevelSegments + 1 with
        // one. Example: vLen 10 and 2 bevel segments give offset 50.
        int offset = vLen;

        if (bevelSegments > 0) {
            offset = vLen * ((bevelSegments * 2) + 1);
        }

        for (int i = 0; i < inIndices.size(); i += 3) {
            processFace(
                    inIndices.get(i) + offset,
                    inIndices.get(i + 1) + offset,
                    inIndices.get(i + 2) + offset);
        }
    }

    /**
     * verticesStart walks along the ring, outline first and then each hole, so each closed loop
     * gets its own walls without joining the next loop.
     */
    private void buildSideFaces(ArrayList<Vector2> shapePoints, ArrayList<ArrayList<Vector2>> holesPoints, int layerOffset, int bevelSegments) {
        int verticesStart = 0;

        buildSideWalls(shapePoints, verticesStart, layerOffset, bevelSegments);
        verticesStart += shapePoints.size();

        for (ArrayList<Vector2> holePoints : holesPoints) {
            buildSideWalls(holePoints, verticesStart, layerOffset, bevelSegments);
            verticesStart += holePoints.size();
        }
    }

    private Vector2 scalePt2(Vector2 pt, Vector2 vec, float size) {
        // Returns pt moved size units along vec; for example pt (1, 1), vec (-1, 1) and size 0.5
        // give (0.5, 1.5).
        return vec.clone().multiplyScalar(size).add(pt);
    }

    /**
     * The edge from point i to its predecessor j (i = 0 wraps to the last point) gets one quad per
     * gap between layers, 2 · bevelSegments + 1 gaps in all; a and b lie on layer s, c and d on
     * layer s + 1.
     */
    private void buildSideWalls(ArrayList<Vector2> shapePoints, int verticesStart, int layerOffset, int bevelSegments) {
        int a, b, c, d;

        for (int i = (shapePoints.size() - 1); i >= 0; i--) {
            int j = i - 1;

            if (j < 0) {
                j = shapePoints.size() - 1;
            }

            for (int s = 0, sl = (bevelSegments * 2) + 1; s < sl; s++) {
                int slen = layerOffset * s;
                int slen1 = layerOffset * (s + 1);

                a = i + verticesStart + slen;
                b = j + verticesStart + slen;
                c = j + verticesStart + slen1;
                d = i + verticesStart + slen1;

                // Layer indices are cast to short, so they must stay within 32767.
                processFace((short) a, (short) b, (short) c, (short) d);
            }
        }
    }

    private void addVertex(int index) {
        // The new index is the number of output vertices so far, so every call adds a distinct
        // vertex.
        outIndices.add((short) (outVertices.size() / 3));

        outVertices.add(inVertices.get((index * 3) + 0));
        outVertices.add(inVertices.get((index * 3) + 1));
        outVertices.add(inVertices.get((index * 3) + 2));
    }

    /**
     * Splits the quad a-b-c-d into the triangles a, b, d and b, c, d.
     */
    private void processFace(short a, short b, short c, short d) {
        addVertex(a);
        addVertex(b);
        addVertex(d);

        addVertex(b);
        addVertex(c);
        addVertex(d);

        // Of the six corners just added, those at -6, -3, -2 and -1 from the end are a, b, c and
        // d; their UVs are then emitted in the same a, b, d, b, c, d order.
        Vector2[] uvs = generateSideWallUV(outVertices, outVertices.size() / 3 - 6, outVertices.size() / 3 - 3, outVertices.size() / 3 - 2, outVertices.size() / 3 - 1);
        Collections.addAll(outUVs,
                uvs[0].x, uvs[0].y,
                uvs[1].x, uvs[1].y,
                uvs[3].x, uvs[3].y,
                uvs[1].x, uvs[1].y,
                uvs[2].x, uvs[2].y,
                uvs[3].x, uvs[3].y);
    }

    private void processFace(int a, int b, int c) {
        addVertex(a);
        addVertex(b);
        addVertex(c);

        // Cap UVs are the corners' own x and y, so texture coordinates follow shape units rather
        // than a 0 to 1 range.
        Vector2[] uvs = generateTopUV(outVertices, outVertices.size() / 3 - 3, outVertices.size() / 3 - 2, outVertices.size() / 3 - 1);
        Collections.addAll(outUVs,
                uvs[0].x, uvs[0].y,
                uvs[1].x, uvs[1].y,
                uvs[2].x, uvs[2].y);
    }

    /**
     * pt_i is the previous point and pt_j the next; a is the incoming edge, b the outgoing one,
     * and ab their 2D cross product, near zero when the edges are collinear. The result is the
     * offset from pt to where the two edges meet once each is shifted one unit along its left
     * normal.
     */
    private Vector2 getBevelVec(Vector2 pt, Vector2 pt_i, Vector2 pt_j) {
        float a_x = pt.x - pt_i.x;
        float a_y = pt.y - pt_i.y;

        float b_x = pt_j.x - pt.x;
        float b_y = pt_j.y - pt.y;

        float a2 = a_x * a_x + a_y * a_y;
        float b2 = b_x * b_x + b_y * b_y;

        float ab = a_x * b_y - a_y * b_x;

        if (Math.abs(ab) > 1e-5f) {
            float la = (float) Math.sqrt(a2);
            float lb = (float) Math.sqrt(b2);

            // neighbouring points shifted along the normals of their edges
            float prevShiftX = pt_i.x - a_y / la;
            float prevShiftY = pt_i.y + a_x / la;
            float nextShiftX = pt_j.x - b_y / lb;
            float nextShiftY = pt_j.y + b_x / lb;

            // intersection of the two shifted edges
            float s = ((nextShiftX - prevShiftX) * b_y - (nextShiftY - prevShiftY) * b_x) / ab;

            // s places the meeting point along the shifted incoming edge. Example: prev (0, 0), pt
            // (1, 0) and next (1, 1) give a = (1, 0), b = (0, 1), ab = 1, both shifted points (0,
            // 1), s = 0 and the vector (-1, 1).
            float x = prevShiftX + a_x * s - pt.x;
            float y = prevShiftY + a_y * s - pt.y;

            float m2 = x * x + y * y;

            // Squared length is capped at 2, so a sharp corner whose meeting point lies far away
            // is scaled back to length √2; the square corner above has m2 = 2 and passes
            // unchanged.
            if (m2 <= 2) {
                return new Vector2(x, y);
            } else {
                float m = (float) Math.sqrt(m2 / 2);

                x /= m;
                y /= m;

                return new Vector2(x, y);
            }
        } else {
            // edges are collinear, check whether they point the same way
            boolean collinear0 = (a_x > 1e-5f) ? (b_x > 1e-5f) : (a_x < -1e-5f) ? (b_x < -1e-5f) : (Mathf.sign(a_y) == Mathf.sign(b_y));

            // Edges pointing the same way: the vector is the unit left normal of the incoming
            // edge.
            if (collinear0) {
                float x = -a_y;
                float y = a_x;

                float l = (float) Math.sqrt(a2);

                x /= l;
                y /= l;

                return new Vector2(x, y);
            }

            // Edges turning back on themselves: the vector runs along the incoming edge with
            // length √2, so a = (2, 0) gives about (1.414, 0).
            float l = (float) Math.sqrt(a2 / 2);

            return new Vector2(a_x / l, a_y / l);
        }
    }

    public static Vector2[] generateTopUV(ArrayList<Float> verticies, int indexA, int indexB, int indexC) {
        float ax = verticies.get(indexA * 3);
        float ay = verticies.get(indexA * 3 + 1);
        float bx = verticies.get(indexB * 3);
        float by = verticies.get(indexB * 3 + 1);
        float cx = verticies.get(indexC * 3);
        float cy = verticies.get(indexC * 3 + 1);

        return new Vector2[]{new Vector2(ax, ay), new Vector2(bx, by), new Vector2(cx, cy)};
    }

    public static Vector2[] generateSideWallUV(ArrayList<Float> verticies, int indexA, int indexB, int indexC, int indexD) {
        float ax = verticies.get(indexA * 3);
        float ay = verticies.get(indexA * 3 + 1);
        float az = verticies.get(indexA * 3 + 2);
        float bx = verticies.get(indexB * 3);
        float by = verticies.get(indexB * 3 + 1);
        float bz = verticies.get(indexB * 3 + 2);
        float cx = verticies.get(indexC * 3);
        float cy = verticies.get(indexC * 3 + 1);
        float cz = verticies.get(indexC * 3 + 2);
        float dx = verticies.get(indexD * 3);
        float dy = verticies.get(indexD * 3 + 1);
        float dz = verticies.get(indexD * 3 + 2);

        // When a and b share y within 0.01, the wall runs along x and u comes from x; otherwise u
        // comes from y, and v is 1 - z in both cases. Example: a = (0, 0, 0) and b = (2, 0.005, 0)
        // differ by 0.005 in y, so a maps to (0, 1).
        if (Math.abs(ay - by) < 0.01f) {
            return new Vector2[]{
                    new Vector2(ax, 1 - az),
                    new Vector2(bx, 1 - bz),
                    new Vector2(cx, 1 - cz),
                    new Vector2(dx, 1 - dz)};
        } else {
            return new Vector2[]{
                    new Vector2(ay, 1 - az),
                    new Vector2(by, 1 - bz),
                    new Vector2(cy, 1 - cz),
                    new Vector2(dy, 1 - dz)};
        }
    }
}
