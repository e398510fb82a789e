package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A decal: the part of other objects' surfaces inside a box, cut out so a texture can be laid on
 * it. The box is centered at a position, turned by an orientation and size big along its x, y and
 * z; its z axis is the direction the decal is seen from. Vertices are in world space.
 */
public class DecalGeometry extends Geometry {

    /**
     * Rebuilds the geometry from the objects' triangles that lie in the box and face its z axis
     * within maxAngle degrees. UVs map the box's x and y across 0..1.
     */
    public DecalGeometry generate(List<Object3D> objects, Vector3 position, Quaternion orientation, Vector3 size,
                                  float maxAngle) {
        final float cosMax = (float) Math.cos(Math.toRadians(maxAngle));
        final Output output = new Output();
        final float[] half = {size.x / 2f, size.y / 2f, size.z / 2f};
        final Vector3 a = new Vector3();
        final Vector3 b = new Vector3();
        final Vector3 c = new Vector3();

        if (objects != null && half[0] > 0 && half[1] > 0 && half[2] > 0) {
            for (Object3D object : objects) {
                Geometry geometry = object.getGeometry();
                if (geometry == null) continue;
                for (float[] matrix : worldMatrices(object, geometry)) {
                    Geometry source = geometry instanceof InstancedGeometry ? ((InstancedGeometry) geometry).getBaseGeometry() : geometry;
                    for (int index : source) {
                        source.getTriangleAt(index, a, b, c, matrix);
                        float[] polygon = {a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z};
                        toLocal(polygon, position, orientation);
                        float[] normal = normal(polygon);
                        if (normal == null || normal[2] < cosMax) continue;
                        for (int axis = 0; axis < 3; axis++) {
                            polygon = clip(polygon, axis, half[axis], 1);
                            polygon = clip(polygon, axis, half[axis], -1);
                        }
                        output.addPolygon(polygon, half, normal, position, orientation);
                    }
                }
            }
        }

        this.indices.clear();
        this.groups.clear();
        this.boneIndices.clear();
        setVertices(output.vertices.toArray());
        setNormals(output.normals.toArray());
        setUVs(output.uvs.toArray());
        return this;
    }

    /**
     * The object's world matrix, or one per instance of an instanced geometry (instance transform
     * first, then the object's).
     */
    private static List<float[]> worldMatrices(Object3D object, Geometry geometry) {
        List<float[]> matrices = new ArrayList<>();
        if (!(geometry instanceof InstancedGeometry)) {
            matrices.add(object.matrixWorld);
            return matrices;
        }
        InstancedGeometry instanced = (InstancedGeometry) geometry;
        int count = instanced.getInstancedCount() > 0 ? instanced.getInstancedCount() : instanced.transforms.count();
        float[] t = instanced.transforms.isEmpty() ? new float[0] : instanced.transforms.array();
        for (int i = 0; i < count && (i + 1) * 12 <= t.length; i++) {
            int o = i * 12;
            float[] instance = compose(t[o], t[o + 1], t[o + 2], t[o + 4], t[o + 5], t[o + 6], t[o + 7],
                    t[o + 8], t[o + 9], t[o + 10]);
            matrices.add(multiply(object.matrixWorld, instance));
        }
        return matrices;
    }

    /**
     * Column-major translation * rotation * scale.
     */
    private static float[] compose(float px, float py, float pz, float x, float y, float z, float w,
                                   float sx, float sy, float sz) {
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        return new float[]{
                (1 - (yy + zz)) * sx, (xy + wz) * sx, (xz - wy) * sx, 0,
                (xy - wz) * sy, (1 - (xx + zz)) * sy, (yz + wx) * sy, 0,
                (xz + wy) * sz, (yz - wx) * sz, (1 - (xx + yy)) * sz, 0,
                px, py, pz, 1
        };
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }

    /**
     * World points into box space: moved by -position, then turned by the inverse orientation.
     */
    private static void toLocal(float[] points, Vector3 position, Quaternion q) {
        for (int i = 0; i < points.length; i += 3) {
            float[] p = rotate(points[i] - position.x, points[i + 1] - position.y, points[i + 2] - position.z,
                    -q.x, -q.y, -q.z, q.w);
            System.arraycopy(p, 0, points, i, 3);
        }
    }

    /**
     * v turned by the unit quaternion (x, y, z, w).
     */
    private static float[] rotate(float vx, float vy, float vz, float x, float y, float z, float w) {
        float ix = w * vx + y * vz - z * vy;
        float iy = w * vy + z * vx - x * vz;
        float iz = w * vz + x * vy - y * vx;
        float iw = -x * vx - y * vy - z * vz;
        return new float[]{
                ix * w + iw * -x + iy * -z - iz * -y,
                iy * w + iw * -y + iz * -x - ix * -z,
                iz * w + iw * -z + ix * -y - iy * -x
        };
    }

    /**
     * The unit normal of the polygon's first three points, null for a degenerate one.
     */
    private static float[] normal(float[] p) {
        float abx = p[3] - p[0], aby = p[4] - p[1], abz = p[5] - p[2];
        float acx = p[6] - p[0], acy = p[7] - p[1], acz = p[8] - p[2];
        float nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1e-12f) return null;
        return new float[]{nx / length, ny / length, nz / length};
    }

    /**
     * Keeps the part of a convex polygon where sign * coordinate <= limit (Sutherland-Hodgman).
     */
    private static float[] clip(float[] polygon, int axis, float limit, int sign) {
        int count = polygon.length / 3;
        if (count == 0) return polygon;
        float[] result = new float[(count + 1) * 3 * 2];
        int size = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            float di = sign * polygon[i * 3 + axis] - limit;
            float dj = sign * polygon[j * 3 + axis] - limit;
            if (di <= 0) {
                System.arraycopy(polygon, i * 3, result, size, 3);
                size += 3;
            }
            if ((di < 0 && dj > 0) || (di > 0 && dj < 0)) {
                float s = di / (di - dj);
                for (int k = 0; k < 3; k++) {
                    result[size + k] = polygon[i * 3 + k] + (polygon[j * 3 + k] - polygon[i * 3 + k]) * s;
                }
                size += 3;
            }
        }
        return Arrays.copyOf(result, size);
    }

    /**
     * Collects the clipped polygons as triangles back in world space.
     */
    private static final class Output {
        final Floats vertices = new Floats();
        final Floats normals = new Floats();
        final Floats uvs = new Floats();

        void addPolygon(float[] polygon, float[] half, float[] localNormal, Vector3 position, Quaternion q) {
            int count = polygon.length / 3;
            if (count < 3) return;
            float[] worldNormal = rotate(localNormal[0], localNormal[1], localNormal[2], q.x, q.y, q.z, q.w);
            for (int i = 1; i + 1 < count; i++) {
                for (int corner : new int[]{0, i, i + 1}) {
                    float x = polygon[corner * 3], y = polygon[corner * 3 + 1], z = polygon[corner * 3 + 2];
                    float[] world = rotate(x, y, z, q.x, q.y, q.z, q.w);
                    vertices.add(world[0] + position.x, world[1] + position.y, world[2] + position.z);
                    normals.add(worldNormal[0], worldNormal[1], worldNormal[2]);
                    uvs.add(x / (half[0] * 2) + 0.5f, y / (half[1] * 2) + 0.5f);
                }
            }
        }
    }

    /**
     * A growing float array.
     */
    private static final class Floats {
        private float[] values = new float[96];
        private int size = 0;

        void add(float... more) {
            if (size + more.length > values.length) {
                values = Arrays.copyOf(values, Math.max(values.length * 2, size + more.length));
            }
            System.arraycopy(more, 0, values, size, more.length);
            size += more.length;
        }

        float[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
