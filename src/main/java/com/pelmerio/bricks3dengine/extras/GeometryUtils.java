package com.pelmerio.bricks3dengine.extras;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Geometry building helpers: relief tiles from pattern images, repeats and flat caps.
 */
public class GeometryUtils {

    /**
     * The side of the square a pattern image covers.
     */
    private static final float PATTERN_SIZE = 32;

    /**
     * A 32 x 32 relief tile in the XY plane, centred on the origin, facing +Z, from a pattern
     * image: each run of equal pixels in a row is one block. A block's front face lies at z = 0,
     * inset by bevel from its cell (at most a quarter of the block's smaller side), and its bevels
     * slope back to the cell's edges at z = depth, so neighbouring blocks close up with a groove
     * between them.
     */
    public static Geometry generateFromPatternImage(Bitmap image, float bevel, float depth) {
        int width = image.getWidth(), height = image.getHeight();
        float cellWidth = PATTERN_SIZE / width, cellHeight = PATTERN_SIZE / height;
        Floats positions = new Floats();
        for (int py = 0; py < height; py++) {
            int start = 0;
            for (int px = 1; px <= width; px++) {
                if (px < width && image.getPixel(px, py) == image.getPixel(start, py)) {
                    continue;
                }
                float x0 = -PATTERN_SIZE / 2 + start * cellWidth, x1 = -PATTERN_SIZE / 2 + px * cellWidth;
                float y1 = PATTERN_SIZE / 2 - py * cellHeight, y0 = y1 - cellHeight;
                addBlock(positions, x0, y0, x1, y1, Math.min(bevel, Math.min(x1 - x0, y1 - y0) / 4), depth);
                start = px;
            }
        }
        float[] vertices = positions.toArray();
        float[] uvs = new float[vertices.length / 3 * 2];
        for (int i = 0; i < vertices.length / 3; i++) {
            uvs[i * 2] = vertices[i * 3] / PATTERN_SIZE + 0.5f;
            uvs[i * 2 + 1] = vertices[i * 3 + 1] / PATTERN_SIZE + 0.5f;
        }
        Geometry geometry = new Geometry();
        geometry.setVertices(vertices);
        geometry.setNormals(flatNormals(vertices));
        geometry.setUVs(uvs);
        return geometry;
    }

    private static void addBlock(Floats out, float x0, float y0, float x1, float y1, float bevel, float depth) {
        // Corners counter-clockwise seen from the front: the cell at z = depth, the face at z = 0.
        float[][] base = {{x0, y0, depth}, {x1, y0, depth}, {x1, y1, depth}, {x0, y1, depth}};
        float[][] face = {{x0 + bevel, y0 + bevel, 0}, {x1 - bevel, y0 + bevel, 0}, {x1 - bevel, y1 - bevel, 0}, {x0 + bevel, y1 - bevel, 0}};
        boolean flip = depth > 0;
        addQuad(out, face[0], face[1], face[2], face[3], flip);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            addQuad(out, base[i], base[j], face[j], face[i], flip);
        }
    }

    private static void addQuad(Floats out, float[] a, float[] b, float[] c, float[] d, boolean flip) {
        if (flip) {
            out.add(a).add(c).add(b).add(a).add(d).add(c);
        } else {
            out.add(a).add(b).add(c).add(a).add(c).add(d);
        }
    }

    /**
     * The geometry followed by count copies of it, each moved one more size of its box along
     * direction.
     */
    public static Geometry repeat(Geometry geometry, int count, Vector3 direction) {
        Vector3 size = geometry.computeBoundingBox().getSize();
        Vector3 unit = direction.clone().normalize();
        float step = Math.abs(size.x * unit.x) + Math.abs(size.y * unit.y) + Math.abs(size.z * unit.z);
        Geometry result = geometry.clone();
        for (int i = 1; i <= count; i++) {
            result.merge(geometry.clone().translate(unit.x * step * i, unit.y * step * i, unit.z * step * i));
        }
        return result;
    }

    public static Geometry makeFace(Geometry geometry, Plane plane) {
        return makeFace(geometry, plane, null);
    }

    /**
     * Closes an open side lying in a plane: adds to geometry a flat face, facing the plane's
     * normal, over the convex outline of its vertices in the plane and of the padding points
     * (moved onto the plane).
     */
    public static Geometry makeFace(Geometry geometry, Plane plane, List<Vector3> paddings) {
        Vector3 u = new Vector3(), v = new Vector3();
        planeBasis(plane.normal, u, v);
        Vector3 origin = plane.normal.clone().multiplyScalar(-plane.constant);

        ArrayList<Vector2> points = new ArrayList<>();
        Vector3 p = new Vector3();
        float[] array = geometry.vertices.isEmpty() ? new float[0] : geometry.vertices.array();
        float epsilon = 1e-3f;
        for (int i = 0; i + 2 < array.length; i += 3) {
            p.set(array[i], array[i + 1], array[i + 2]);
            if (Math.abs(plane.distanceToPoint(p)) <= epsilon) {
                p.sub(origin);
                points.add(new Vector2(p.dot(u), p.dot(v)));
            }
        }
        if (paddings != null) {
            for (Vector3 padding : paddings) {
                p.copy(padding).sub(origin);
                points.add(new Vector2(p.dot(u), p.dot(v)));
            }
        }
        List<Vector2> hull = convexHull(points);
        if (hull.size() < 3) {
            return geometry;
        }

        // u x v is the normal, so the counter-clockwise hull already faces it.
        Floats positions = new Floats();
        for (int i = 1; i + 1 < hull.size(); i++) {
            for (Vector2 corner : new Vector2[]{hull.get(0), hull.get(i), hull.get(i + 1)}) {
                positions.add(origin.x + u.x * corner.x + v.x * corner.y,
                        origin.y + u.y * corner.x + v.y * corner.y,
                        origin.z + u.z * corner.x + v.z * corner.y);
            }
        }
        float[] vertices = positions.toArray();
        int count = vertices.length / 3;
        Geometry face = new Geometry();
        face.setVertices(vertices);
        if (!geometry.normals.isEmpty()) {
            float[] normals = new float[vertices.length];
            for (int i = 0; i < count; i++) {
                plane.normal.toArray(normals, i * 3);
            }
            face.setNormals(normals);
        }
        if (!geometry.uvs.isEmpty()) {
            float[] uvs = new float[count * 2];
            for (int i = 0; i < count; i++) {
                p.set(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]).sub(origin);
                uvs[i * 2] = p.dot(u) / PATTERN_SIZE;
                uvs[i * 2 + 1] = p.dot(v) / PATTERN_SIZE;
            }
            face.setUVs(uvs);
        }
        if (geometry.isIndexed()) {
            short[] indices = new short[count];
            for (int i = 0; i < count; i++) {
                indices[i] = (short) i;
            }
            face.setIndices(indices);
        }
        geometry.merge(face);
        return geometry;
    }

    /**
     * Two unit vectors across normal with u x v = normal.
     */
    static void planeBasis(Vector3 normal, Vector3 u, Vector3 v) {
        Vector3 n = normal.clone().normalize();
        Vector3 other = Math.abs(n.x) < 0.9f ? Vector3.right : Vector3.up;
        u.crossVectors(other, n).normalize();
        v.crossVectors(n, u).normalize();
    }

    /**
     * Andrew's monotone chain: the counter-clockwise convex hull without collinear points.
     */
    static List<Vector2> convexHull(List<Vector2> input) {
        ArrayList<Vector2> points = new ArrayList<>(input);
        Collections.sort(points, (a, b) -> a.x != b.x ? Float.compare(a.x, b.x) : Float.compare(a.y, b.y));
        int n = points.size();
        if (n < 3) {
            return points;
        }
        Vector2[] hull = new Vector2[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && turn(hull[k - 2], hull[k - 1], points.get(i)) <= 1e-6f) k--;
            hull[k++] = points.get(i);
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && turn(hull[k - 2], hull[k - 1], points.get(i)) <= 1e-6f) k--;
            hull[k++] = points.get(i);
        }
        return new ArrayList<>(Arrays.asList(hull).subList(0, Math.max(0, k - 1)));
    }

    private static float turn(Vector2 o, Vector2 a, Vector2 b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /**
     * One face normal per corner of a triangle list.
     */
    static float[] flatNormals(float[] positions) {
        float[] normals = new float[positions.length];
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        for (int i = 0; i + 8 < positions.length; i += 9) {
            a.fromArray(positions, i);
            b.fromArray(positions, i + 3);
            c.fromArray(positions, i + 6);
            b.sub(a);
            c.sub(a);
            b.cross(c).normalize();
            for (int k = 0; k < 3; k++) {
                b.toArray(normals, i + k * 3);
            }
        }
        return normals;
    }

    /**
     * A buffer's values in triangle-corner order (through the indices when indexed), or null
     * when the buffer is empty.
     */
    static float[] corners(Geometry geometry, FloatArrayBuffer buffer, int itemSize) {
        if (buffer.isEmpty()) {
            return null;
        }
        float[] array = buffer.array();
        if (!geometry.isIndexed()) {
            return array.clone();
        }
        int count = geometry.indices.length();
        float[] result = new float[count * itemSize];
        for (int i = 0; i < count; i++) {
            System.arraycopy(array, geometry.indices.get(i) * itemSize, result, i * itemSize, itemSize);
        }
        return result;
    }

    /**
     * A growing float array.
     */
    static final class Floats {
        private float[] values = new float[64];
        private int size;

        Floats add(float... more) {
            if (size + more.length > values.length) {
                values = Arrays.copyOf(values, Math.max(values.length * 2, size + more.length));
            }
            System.arraycopy(more, 0, values, size, more.length);
            size += more.length;
            return this;
        }

        Floats add(float[] array, int offset, int count) {
            return add(Arrays.copyOfRange(array, offset, offset + count));
        }

        float[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
