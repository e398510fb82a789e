/*
 * Holds one world ray (origin, unit direction, far limit) and finds the nearest hit below an
 * object. intersectObject builds the object's world matrix from its ancestors, then intersect
 * walks the subtree, composing each child's matrix with its parent's and sending each object to
 * the test for its type. Triangles are tested in the geometry's local frame after a bounding-box
 * check; sprites, segments and points in world space. Every test reports into one RaycastHit,
 * whose distance then bounds the later tests. Scratch arrays are fields, so calls on one instance
 * must not overlap.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Layers;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Points;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.objects.SubMesh;

import java.util.List;

/**
 * Picks objects with a ray: the triangles of meshes (and of each visible instance of an
 * InstancedMesh, and the cells of a heightfield), camera-facing sprite quads, line segments and
 * points within {@link #LINE_THRESHOLD} of the ray. Objects and their whole subtree are skipped
 * when invisible or on layer {@link Layers#IGNORE_RAYCAST}. World transforms are computed from
 * the objects' current position, quaternion and scale, so no matrix update is needed first. Only
 * hits between the origin and far along the ray count, and a hit keeps the nearest one.
 */
public class Raycaster {

    /**
     * World distance from the ray within which a line segment or a point counts as hit.
     */
    public static final float LINE_THRESHOLD = 1f;

    /**
     * The world ray; set and setFromCamera keep direction unit length, so a ray parameter t is a
     * world distance.
     */
    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, -1);
    /**
     * Written only by updateLocalTransform; the intersect methods work with their own local
     * copies.
     */
    public final Vector3 localOrigin = new Vector3();
    public final Vector3 localDirection = new Vector3();

    /**
     * Infinite until set or setFar; setFromCamera leaves it as it was.
     */
    private float far = Float.POSITIVE_INFINITY;
    private boolean backfaceCulling = true;
    /**
     * The camera the ray was last set from; sprites face it. Without one sprites are not hit.
     */
    private Camera camera;

    /**
     * Shared scratch: setFromCamera puts the inverse projection here, updateLocalTransform and
     * intersectGeometry the inverse world matrix, which testTriangle then reads for the normal.
     */
    private final float[] inverse = new float[16];
    private final float[] local = new float[16];
    /**
     * World positions of a segment's two ends (0..2 and 3..5) or of one point (0..2).
     */
    private final float[] v = new float[9];
    private final float[] n = new float[3];

    public Raycaster() {
    }

    /**
     * A ray along the segment; far becomes the segment's length.
     */
    public Raycaster set(Vector3 from, Vector3 to) {
        origin.copy(from);
        float dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment keeps the previous direction and sets far to 0, so only hits at
        // the origin itself count.
        if (length > 0) direction.set(dx / length, dy / length, dz / length);
        far = length;
        // A segment has no camera, so sprites are not hit until setFromCamera is called again.
        camera = null;
        return this;
    }

    public float getFar() {
        return far;
    }

    public void setFar(float far) {
        this.far = far;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    /**
     * With culling on (the default), triangles are hit only from their front (counter-clockwise)
     * side.
     */
    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    /**
     * The ray through the touched pixel; the GL view is taken to fill the display.
     */
    public void setFromMotionEventAndCamera(MotionEvent event, Camera camera) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Pixels map to -1..1, y turned over because screen y grows downward; e.g. on a 1080x1920
        // display a touch at (540, 0) gives (0, 1), the top middle.
        float x = event.getX() / metrics.widthPixels * 2f - 1f;
        float y = 1f - event.getY() / metrics.heightPixels * 2f;
        setFromCamera(x, y, camera);
    }

    /**
     * x and y are normalized device coordinates: -1 at the left and bottom edges, 1 at the right
     * and top.
     */
    public void setFromCamera(float x, float y, Camera camera) {
        this.camera = camera;
        // The world matrix must be current, since origin and direction are read from it.
        camera.updateMatrixWorld();
        Matrix4.getInverse(inverse, camera.projectionMatrix);
        // The points on the near (z -1) and far (z 1) clip planes under the pixel, in eye space.
        float[] eyeNear = unproject(inverse, x, y, -1f);
        float[] eyeFar = unproject(inverse, x, y, 1f);
        float[] world = camera.matrixWorld;
        if (camera instanceof OrthographicCamera) {
            // Orthographic rays are parallel: each starts at its own near-plane point and runs
            // along the camera's -z axis.
            transformPoint(world, eyeNear[0], eyeNear[1], eyeNear[2], origin);
            transformDirection(world, 0, 0, -1, direction);
        } else {
            // Perspective rays all start at the camera position (the translation column); the
            // far-plane point, seen from the eye at its origin, is itself the direction.
            origin.set(world[12], world[13], world[14]);
            transformDirection(world, eyeFar[0], eyeFar[1], eyeFar[2], direction);
        }
        direction.normalize();
    }

    private static float[] unproject(float[] inverseProjection, float x, float y, float z) {
        float[] m = inverseProjection;
        // Column-major product with (x, y, z, 1), then the divide by w that undoes the projection.
        float rx = m[0] * x + m[4] * y + m[8] * z + m[12];
        float ry = m[1] * x + m[5] * y + m[9] * z + m[13];
        float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
        float rw = m[3] * x + m[7] * y + m[11] * z + m[15];
        return new float[]{rx / rw, ry / rw, rz / rw};
    }

    /**
     * Expresses the ray in the object's local frame (from its current world matrix) in
     * localOrigin and localDirection (unit length).
     */
    public void updateLocalTransform(Object3D object) {
        worldMatrix(object, local);
        Matrix4.getInverse(inverse, local);
        transformPoint(inverse, origin.x, origin.y, origin.z, localOrigin);
        transformDirection(inverse, direction.x, direction.y, direction.z, localDirection);
        // The inverse's scale changes the length, so it is normalized again; a local distance
        // along it then differs from the world one when the object is scaled.
        localDirection.normalize();
    }

    public RaycastHit<Object3D> intersectObject(Object3D object) {
        return intersectObject(object, new RaycastHit<>());
    }

    /**
     * The hit is not reset: it ends up with whichever is nearer, its former content or a hit on
     * this object or its descendants.
     */
    public RaycastHit<Object3D> intersectObject(Object3D object, RaycastHit<Object3D> hit) {
        if (object != null) {
            // The object's world matrix comes from its ancestors; intersect then adds each
            // descendant's local transform on top.
            intersect(object, worldMatrix(object, new float[16]), hit);
        }
        return hit;
    }

    public RaycastHit<Object3D> intersectObjects(List<? extends Object3D> objects) {
        RaycastHit<Object3D> hit = new RaycastHit<>();
        // The list's lock is held while reading it, so code that changes the list under the same
        // lock cannot do so midway.
        synchronized (objects) {
            for (int i = 0, size = objects.size(); i < size; i++) {
                intersectObject(objects.get(i), hit);
            }
        }
        return hit;
    }

    /**
     * The nearest point where the ray crosses the geometry placed at position and quaternion, or
     * null.
     */
    public Vector3 intersectGeometry(Geometry geometry, Vector3 position, Quaternion quaternion) {
        float[] world = Matrix4.getInstance();
        // Unit scale: only placement and rotation are applied.
        Matrix4.compose(world, position, quaternion, new Vector3(1, 1, 1));
        RaycastHit<Object3D> hit = new RaycastHit<>();
        // No object and no instance; only the hit point is used, returned as a new vector.
        intersectGeometry(null, geometry, world, -1, hit);
        return hit.hasHit ? hit.point.clone() : null;
    }

    // Traversal

    private void intersect(Object3D object, float[] world, RaycastHit<Object3D> hit) {
        // Returning before the children skips the whole subtree.
        if (!object.isVisible() || object.layers.isSet(Layers.IGNORE_RAYCAST)) return;

        // Only the first matching type is tested; any other object with a geometry gets the
        // triangle test.
        if (object instanceof InstancedMesh) {
            intersectInstancedMesh((InstancedMesh) object, world, hit);
        } else if (object instanceof Sprite) {
            intersectSprite((Sprite) object, world, hit);
        } else if (object instanceof Line) {
            intersectLine((Line) object, world, hit);
        } else if (object instanceof Points) {
            intersectPoints(object, world, hit);
        } else if (object.getGeometry() != null) {
            intersectGeometry(object, object.getGeometry(), world, -1, hit);
        }

        Object3D[] children;
        synchronized (object.getChildren()) {
            // The children are copied under the lock and walked without it, so the recursion does
            // not hold it.
            children = object.getChildren().toArray(new Object3D[0]);
        }
        for (Object3D child : children) {
            // A new array per child, since the recursion needs each level's matrix intact; parent
            // world times child local puts the child's transform first.
            float[] childWorld = new float[16];
            Matrix4.compose(childWorld, child.position, child.quaternion, child.scale);
            Matrix4.multiplyMatrices(childWorld, world, childWorld);
            intersect(child, childWorld, hit);
        }
    }

    /**
     * The world matrix from the current local transforms of the object and its ancestors.
     */
    private static float[] worldMatrix(Object3D object, float[] out) {
        // Starts from the object's own local matrix and premultiplies each ancestor's going up,
        // e.g. for root R, parent P and object O, out = R * P * O.
        Matrix4.compose(out, object.position, object.quaternion, object.scale);
        float[] parentLocal = new float[16];
        for (Object3D parent = object.getParent(); parent != null; parent = parent.getParent()) {
            Matrix4.compose(parentLocal, parent.position, parent.quaternion, parent.scale);
            Matrix4.multiplyMatrices(out, parentLocal, out);
        }
        return out;
    }

    private void intersectInstancedMesh(InstancedMesh mesh, float[] world, RaycastHit<Object3D> hit) {
        Geometry geometry = mesh.getGeometry();
        if (geometry instanceof InstancedGeometry) {
            // Each instance is tested against the shared base geometry.
            geometry = ((InstancedGeometry) geometry).getBaseGeometry();
        }
        if (geometry == null) return;
        float[] instanceWorld = new float[16];
        for (int i = 0, count = mesh.getSubMeshCount(); i < count; i++) {
            SubMesh subMesh = mesh.getSubMeshAt(i);
            // Hidden instances are skipped, and i stays the submesh index, so objectIndex still
            // names the submesh in the hit.
            if (!subMesh.isVisible()) continue;
            Matrix4.compose(instanceWorld, subMesh.position, subMesh.quaternion, subMesh.scale);
            // Instance world = mesh world * submesh local.
            Matrix4.multiplyMatrices(instanceWorld, world, instanceWorld);
            intersectGeometry(mesh, geometry, instanceWorld, i, hit);
        }
    }

    // Triangles

    private void intersectGeometry(Object3D object, Geometry geometry, float[] world, int objectIndex,
                                   RaycastHit<Object3D> hit) {
        if (geometry.vertices.isEmpty()) return;

        Matrix4.getInverse(inverse, world);
        float ox = inverse[0] * origin.x + inverse[4] * origin.y + inverse[8] * origin.z + inverse[12];
        float oy = inverse[1] * origin.x + inverse[5] * origin.y + inverse[9] * origin.z + inverse[13];
        float oz = inverse[2] * origin.x + inverse[6] * origin.y + inverse[10] * origin.z + inverse[14];
        // The local direction is not normalized, so a parameter t names the same point in both
        // frames and is the world distance, direction being unit length.
        float dx = inverse[0] * direction.x + inverse[4] * direction.y + inverse[8] * direction.z;
        float dy = inverse[1] * direction.x + inverse[5] * direction.y + inverse[9] * direction.z;
        float dz = inverse[2] * direction.x + inverse[6] * direction.y + inverse[10] * direction.z;

        // Triangles beyond the nearest hit so far can't win, so the box test uses the smaller of
        // far and the current distance (infinite while nothing is hit).
        float maxT = Math.min(far, hit.distance);
        Box3 box = geometry.getBoundingBox();
        // Without a bounding box every triangle is tested.
        if (box != null && !intersectsBox(box, ox, oy, oz, dx, dy, dz, 0, maxT)) return;

        // A mirroring transform turns the winding around.
        boolean flip = determinant(world) < 0;
        float[] array = geometry.vertices.array();

        // Heightfield vertices are laid out row by row, width per row.
        if (geometry instanceof HeightfieldGeometry) {
            HeightfieldGeometry heightfield = (HeightfieldGeometry) geometry;
            int width = heightfield.getWidth();
            int depth = heightfield.getDepth();
            for (int row = 0; row < depth - 1; row++) {
                for (int col = 0; col < width - 1; col++) {
                    // The cell's top-left vertex; e.g. width 4, row 1, column 2 gives a = 6 and
                    // triangles (6, 7, 10) and (7, 11, 10), both reported with face index 6.
                    int a = col + row * width;
                    // Both triangles of the cell face +y, so culling keeps hits from above.
                    testTriangle(object, array, a, a + 1, a + width, ox, oy, oz, dx, dy, dz, flip, world, objectIndex, a, hit);
                    testTriangle(object, array, a + 1, a + width + 1, a + width, ox, oy, oz, dx, dy, dz, flip, world, objectIndex, a, hit);
                }
            }
        } else if (geometry.isIndexed()) {
            short[] indices = geometry.indices.array();
            for (int i = 0, length = geometry.indices.length() - 2; i < length; i += 3) {
                // & 0xFFFF reads the shorts as unsigned, so indices reach 65535 rather than
                // turning negative; the bound on i drops a trailing incomplete triangle.
                testTriangle(object, array, indices[i] & 0xFFFF, indices[i + 1] & 0xFFFF, indices[i + 2] & 0xFFFF,
                        ox, oy, oz, dx, dy, dz, flip, world, objectIndex, i, hit);
            }
        } else {
            for (int i = 0, length = geometry.vertices.length() - 8; i < length; i += 9) {
                // Every 9 floats are one triangle; e.g. i 18 reads vertices 6, 7 and 8 and is
                // reported as face index 18.
                int vertex = i / 3;
                testTriangle(object, array, vertex, vertex + 1, vertex + 2,
                        ox, oy, oz, dx, dy, dz, flip, world, objectIndex, i, hit);
            }
        }
    }

    private void testTriangle(Object3D object, float[] array, int a, int b, int c,
                              float ox, float oy, float oz, float dx, float dy, float dz, boolean flip,
                              float[] world, int objectIndex, int faceIndex, RaycastHit<Object3D> hit) {
        int ia = a * 3, ib = b * 3, ic = c * 3;
        // Triangles naming vertices past the array are skipped.
        if (ic + 2 >= array.length || ia + 2 >= array.length || ib + 2 >= array.length) return;
        float ax = array[ia], ay = array[ia + 1], az = array[ia + 2];
        float e1x = array[ib] - ax, e1y = array[ib + 1] - ay, e1z = array[ib + 2] - az;
        float e2x = array[ic] - ax, e2y = array[ic + 1] - ay, e2z = array[ic + 2] - az;

        // Face normal by the counter-clockwise winding.
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        // Negative when the ray meets the front; 0 is edge-on and is culled too.
        float facing = nx * dx + ny * dy + nz * dz;
        if (flip) facing = -facing;
        if (backfaceCulling && facing >= 0) return;

        // Moller-Trumbore.
        float px = dy * e2z - dz * e2y;
        float py = dz * e2x - dx * e2z;
        float pz = dx * e2y - dy * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        // A determinant near 0 means the ray runs along the triangle's plane.
        if (Math.abs(det) < 1e-12f) return;
        float invDet = 1f / det;
        float tx = ox - ax, ty = oy - ay, tz = oz - az;
        float u = (tx * px + ty * py + tz * pz) * invDet;
        // u and w are the barycentric weights of the second and third vertex; the point is inside
        // when both are at least 0 and their sum at most 1.
        if (u < 0 || u > 1) return;
        float qx = ty * e1z - tz * e1y;
        float qy = tz * e1x - tx * e1z;
        float qz = tx * e1y - ty * e1x;
        float w = (dx * qx + dy * qy + dz * qz) * invDet;
        if (w < 0 || u + w > 1) return;
        float t = (e2x * qx + e2y * qy + e2z * qz) * invDet;
        // A hit at the same distance as the current one does not replace it, so the first one
        // found wins ties.
        if (t < 0 || t > far || (hit.hasHit && t >= hit.distance)) return;

        // The normal goes to world space through the inverse transpose (inverse holds the
        // inverse of world here).
        float wx = inverse[0] * nx + inverse[1] * ny + inverse[2] * nz;
        float wy = inverse[4] * nx + inverse[5] * ny + inverse[6] * nz;
        float wz = inverse[8] * nx + inverse[9] * ny + inverse[10] * nz;
        // With a mirroring transform the winding is reversed in world space, so the normal is
        // negated to point out of the side the winding now calls front.
        if (flip) {
            wx = -wx;
            wy = -wy;
            wz = -wz;
        }
        report(object, t, wx, wy, wz, faceIndex, objectIndex, hit);
    }

    private void report(Object3D object, float t, float nx, float ny, float nz, int faceIndex, int objectIndex,
                        RaycastHit<Object3D> hit) {
        // Every field but body and shouldStop is overwritten, so a later, nearer hit fully
        // replaces an earlier one.
        hit.hasHit = true;
        hit.object = object;
        hit.distance = t;
        hit.point.set(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal falls back to the reverse ray direction.
        if (length > 0) hit.normal.set(nx / length, ny / length, nz / length);
        else hit.normal.set(-direction.x, -direction.y, -direction.z);
        hit.faceIndex = faceIndex;
        hit.objectIndex = objectIndex;
    }

    private static boolean intersectsBox(Box3 box, float ox, float oy, float oz, float dx, float dy, float dz,
                                         float tMin, float tMax) {
        // Slab test: each axis narrows [tMin, tMax] to where the ray is between that axis's two
        // planes; e.g. ox -5, dx 1 and a box from -1 to 1 on x give 4..6.
        float[] o = {ox, oy, oz};
        float[] d = {dx, dy, dz};
        float[] min = {box.min.x, box.min.y, box.min.z};
        float[] max = {box.max.x, box.max.y, box.max.z};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to an axis's planes misses unless its origin lies between them.
            if (Math.abs(d[i]) < 1e-12f) {
                if (o[i] < min[i] || o[i] > max[i]) return false;
            } else {
                float t1 = (min[i] - o[i]) / d[i];
                float t2 = (max[i] - o[i]) / d[i];
                if (t1 > t2) {
                    float tmp = t1;
                    t1 = t2;
                    t2 = tmp;
                }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                // A small tolerance keeps flat boxes (planes) from being missed by rounding.
                if (tMin > tMax + 1e-4f) return false;
            }
        }
        return true;
    }

    private static float determinant(float[] m) {
        // Determinant of the upper-left 3x3 of a column-major matrix; translation does not matter.
        return m[0] * (m[5] * m[10] - m[9] * m[6])
                - m[4] * (m[1] * m[10] - m[9] * m[2])
                + m[8] * (m[1] * m[6] - m[5] * m[2]);
    }

    // Sprites, lines and points

    private void intersectSprite(Sprite sprite, float[] world, RaycastHit<Object3D> hit) {
        if (camera == null) return;
        float[] c = camera.matrixWorld;
        // The camera's right, up and z axes from its world matrix columns; the sprite is taken as
        // a quad facing the camera in the plane through its world position.
        float[] right = normalized(c[0], c[1], c[2]);
        float[] up = normalized(c[4], c[5], c[6]);
        float[] normal = normalized(c[8], c[9], c[10]);
        float cx = world[12], cy = world[13], cz = world[14];

        float denominator = normal[0] * direction.x + normal[1] * direction.y + normal[2] * direction.z;
        if (Math.abs(denominator) < 1e-12f) return;
        float t = (normal[0] * (cx - origin.x) + normal[1] * (cy - origin.y) + normal[2] * (cz - origin.z)) / denominator;
        if (t < 0 || t > far || (hit.hasHit && t >= hit.distance)) return;

        float px = origin.x + direction.x * t - cx;
        float py = origin.y + direction.y * t - cy;
        float pz = origin.z + direction.z * t - cz;
        // Sprite size times the length of the world x and y columns, so scaling the sprite or its
        // parents grows the quad; e.g. width 2 at scale 3 gives a half width of 3.
        float halfWidth = sprite.getWidth() * length(world[0], world[1], world[2]) / 2f;
        float halfHeight = sprite.getHeight() * length(world[4], world[5], world[6]) / 2f;
        // The hit point must lie within the half sizes along the camera's right and up axes.
        if (Math.abs(px * right[0] + py * right[1] + pz * right[2]) > halfWidth) return;
        if (Math.abs(px * up[0] + py * up[1] + pz * up[2]) > halfHeight) return;
        report(sprite, t, normal[0], normal[1], normal[2], -1, -1, hit);
    }

    private void intersectLine(Line line, float[] world, RaycastHit<Object3D> hit) {
        Geometry geometry = line.getGeometry();
        if (geometry == null || geometry.vertices.isEmpty()) return;
        int count = geometry.vertices.length() / 3;
        float[] array = geometry.vertices.array();
        // A strip joins each vertex to the next (0-1, 1-2, ...), otherwise the vertices pair up
        // (0-1, 2-3, ...); the face index is the segment's first vertex.
        int step = line.isLineStrip() ? 1 : 2;
        for (int i = 0; i + 1 < count; i += step) {
            transform(world, array, i, v, 0);
            transform(world, array, i + 1, v, 3);
            testSegment(line, i, hit);
        }
    }

    /**
     * Closest approach of the ray and the segment v[0..2]-v[3..5].
     */
    private void testSegment(Object3D object, int faceIndex, RaycastHit<Object3D> hit) {
        float ux = v[3] - v[0], uy = v[4] - v[1], uz = v[5] - v[2];
        float wx = origin.x - v[0], wy = origin.y - v[1], wz = origin.z - v[2];
        // a is the segment's squared length and b, d, e the dot products of the closest-point
        // solution; the ray direction's own squared length is 1, which is why the denominator is a
        // - b * b.
        float a = ux * ux + uy * uy + uz * uz;
        float b = direction.x * ux + direction.y * uy + direction.z * uz;
        float d = direction.x * wx + direction.y * wy + direction.z * wz;
        float e = ux * wx + uy * wy + uz * wz;
        float denominator = a - b * b;
        float t;
        float s;
        if (a < 1e-12f) {
            // A zero-length segment is a point: t is its projection on the ray.
            s = 0;
            t = -d;
        } else if (denominator < 1e-12f) {
            // Parallel: measure from the segment's start.
            s = 0;
            t = -d;
        } else {
            // s is the segment parameter of closest approach, clamped to the segment, and t the
            // ray parameter closest to that clamped point.
            s = (e - b * d) / denominator;
            s = Math.max(0, Math.min(1, s));
            t = b * s - d;
        }
        if (t < 0 || t > far || (hit.hasHit && t >= hit.distance)) return;
        float qx = v[0] + ux * s, qy = v[1] + uy * s, qz = v[2] + uz * s;
        float rx = origin.x + direction.x * t - qx;
        float ry = origin.y + direction.y * t - qy;
        float rz = origin.z + direction.z * t - qz;
        if (rx * rx + ry * ry + rz * rz > LINE_THRESHOLD * LINE_THRESHOLD) return;
        report(object, t, -direction.x, -direction.y, -direction.z, faceIndex, -1, hit);
        // The reported point is the one on the segment rather than on the ray.
        hit.point.set(qx, qy, qz);
    }

    private void intersectPoints(Object3D points, float[] world, RaycastHit<Object3D> hit) {
        Geometry geometry = points.getGeometry();
        if (geometry == null || geometry.vertices.isEmpty()) return;
        float[] array = geometry.vertices.array();
        for (int i = 0, count = geometry.vertices.length() / 3; i < count; i++) {
            transform(world, array, i, v, 0);
            float wx = v[0] - origin.x, wy = v[1] - origin.y, wz = v[2] - origin.z;
            // t is the point's projection on the ray and r its offset from the ray at that t.
            float t = wx * direction.x + wy * direction.y + wz * direction.z;
            if (t < 0 || t > far || (hit.hasHit && t >= hit.distance)) continue;
            float rx = wx - direction.x * t, ry = wy - direction.y * t, rz = wz - direction.z * t;
            if (rx * rx + ry * ry + rz * rz > LINE_THRESHOLD * LINE_THRESHOLD) continue;
            // A later point must be nearer to replace this one, since hit.distance has shrunk; the
            // face index is the point's float offset, i * 3.
            report(points, t, -direction.x, -direction.y, -direction.z, i * 3, -1, hit);
            hit.point.set(v[0], v[1], v[2]);
        }
    }

    // Small helpers on column-major float[16]

    private static void transform(float[] m, float[] array, int vertex, float[] out, int offset) {
        // Reads vertex (the floats at vertex * 3) and writes its transformed position at
        // out[offset].
        float x = array[vertex * 3], y = array[vertex * 3 + 1], z = array[vertex * 3 + 2];
        out[offset] = m[0] * x + m[4] * y + m[8] * z + m[12];
        out[offset + 1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        out[offset + 2] = m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    private static void transformPoint(float[] m, float x, float y, float z, Vector3 out) {
        out.set(m[0] * x + m[4] * y + m[8] * z + m[12],
                m[1] * x + m[5] * y + m[9] * z + m[13],
                m[2] * x + m[6] * y + m[10] * z + m[14]);
    }

    private static void transformDirection(float[] m, float x, float y, float z, Vector3 out) {
        // The translation column is left out, so only rotation and scale apply.
        out.set(m[0] * x + m[4] * y + m[8] * z,
                m[1] * x + m[5] * y + m[9] * z,
                m[2] * x + m[6] * y + m[10] * z);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float[] normalized(float x, float y, float z) {
        float length = length(x, y, z);
        return length > 0 ? new float[]{x / length, y / length, z / length} : new float[]{0, 0, 0};
    }
}
