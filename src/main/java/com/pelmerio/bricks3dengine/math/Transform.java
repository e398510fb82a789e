package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A saved position and rotation, and conversions between a frame (given by its position and
 * quaternion in the parent's space) and its parent: "local" is in the frame, "world" in the
 * parent. Points are moved and turned; directions (vectors) are only turned.
 */
public class Transform {

    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();

    /**
     * Copies of the two values, so later changes to them are not seen.
     */
    public Transform(Vector3 position, Quaternion quaternion) {
        this.position.copy(position);
        this.quaternion.copy(quaternion);
    }

    /**
     * out = quaternion * localPoint + position.
     */
    public static Vector3 pointToWorldSpace(Vector3 position, Quaternion quaternion, Vector3 localPoint, Vector3 out) {
        return localPoint.transform(position, quaternion, out);
    }

    /**
     * Same as pointToWorldSpace.
     */
    public static Vector3 pointToWorldFrame(Vector3 position, Quaternion quaternion, Vector3 localPoint, Vector3 out) {
        return pointToWorldSpace(position, quaternion, localPoint, out);
    }

    /**
     * out = inverse(quaternion) * (worldPoint - position).
     */
    public static Vector3 pointToLocalSpace(Vector3 position, Quaternion quaternion, Vector3 worldPoint, Vector3 out) {
        Quaternion inverse = quaternion.clone().inverse();
        return out.subVectors(worldPoint, position).applyQuaternion(inverse);
    }

    /**
     * point = inverse(quaternion) * (point - position), in place.
     */
    public static Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 point) {
        return pointToLocalSpace(position, quaternion, point, point);
    }

    /**
     * out = inverse(quaternion) * (worldPoint - position).
     */
    public static Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 worldPoint, Vector3 out) {
        return pointToLocalSpace(position, quaternion, worldPoint, out);
    }

    /**
     * out = quaternion * localVector.
     */
    public static Vector3 vectorToWorldSpace(Quaternion quaternion, Vector3 localVector, Vector3 out) {
        return out.copy(localVector).applyQuaternion(quaternion);
    }

    /**
     * Same as vectorToWorldSpace.
     */
    public static Vector3 vectorToWorldFrame(Quaternion quaternion, Vector3 localVector, Vector3 out) {
        return vectorToWorldSpace(quaternion, localVector, out);
    }

    /**
     * out = inverse(quaternion) * worldVector.
     */
    public static Vector3 vectorToLocalSpace(Quaternion quaternion, Vector3 worldVector, Vector3 out) {
        return out.copy(worldVector).applyQuaternion(quaternion.clone().inverse());
    }

    /**
     * Same as vectorToLocalSpace.
     */
    public static Vector3 worldDirectionToLocal(Quaternion quaternion, Vector3 worldDirection, Vector3 out) {
        return vectorToLocalSpace(quaternion, worldDirection, out);
    }

    /**
     * target = inverse(quaternion) * target: a world rotation made relative to the frame.
     */
    public static Quaternion worldQuaternionToLocal(Quaternion quaternion, Quaternion target) {
        return target.premultiply(quaternion.clone().inverse());
    }

    /**
     * Turns the object by angle radians about the axis (unit length) through pivot, both in the
     * object's parent space: its position swings around pivot and its rotation turns with it.
     */
    public static void rotateAround(Object3D object, Vector3 pivot, Vector3 axis, float angle) {
        rotateAround(object.position, object.quaternion, pivot, axis, angle);
    }

    /**
     * As rotateAround for an object, on a position and quaternion, changed in place.
     */
    public static void rotateAround(Vector3 position, Quaternion quaternion, Vector3 pivot, Vector3 axis, float angle) {
        Quaternion rotation = new Quaternion().setFromAxisAngle(axis, angle);
        position.sub(pivot).applyQuaternion(rotation).add(pivot);
        quaternion.premultiply(rotation);
    }

    /**
     * Turns the point stored at array[offset..offset + 2] by angle radians about the axis (unit
     * length) through pivot, writes it back and returns it as a new vector.
     */
    public static Vector3 rotateAround(float[] array, int offset, Vector3 pivot, Vector3 axis, float angle) {
        Vector3 point = new Vector3().fromArray(array, offset);
        point.sub(pivot).applyQuaternion(new Quaternion().setFromAxisAngle(axis, angle)).add(pivot);
        point.toArray(array, offset);
        return point;
    }

    /**
     * Moves the object by to - from, so that a point of it at from ends up at to.
     */
    public static void translateTo(Object3D object, Vector3 from, Vector3 to) {
        object.position.x += to.x - from.x;
        object.position.y += to.y - from.y;
        object.position.z += to.z - from.z;
    }

    /**
     * Adds (x, y, z) to each vertex.
     */
    public static void translate(Vector3[] vertices, float x, float y, float z) {
        for (Vector3 vertex : vertices) {
            vertex.x += x;
            vertex.y += y;
            vertex.z += z;
        }
    }

    /**
     * Moves the vertices so that their average lies at the origin, and writes the average that
     * was removed to out.
     */
    public static Vector3 center(Vector3[] vertices, Vector3 out) {
        out.setZero();
        if (vertices.length == 0) {
            return out;
        }
        for (Vector3 vertex : vertices) {
            out.add(vertex);
        }
        out.divideScalar(vertices.length);
        for (Vector3 vertex : vertices) {
            vertex.sub(out);
        }
        return out;
    }

    /**
     * Where the centre of a box belongs once the box is resized from oldSize to newSize with
     * pivot held in place: out = pivot + (center - pivot) * newSize / oldSize, per axis. An axis
     * of oldSize 0 keeps its offset.
     */
    public static Vector3 scaleAround(Vector3 center, Vector3 pivot, Vector3 oldSize, Vector3 newSize, Vector3 out) {
        float x = oldSize.x != 0 ? newSize.x / oldSize.x : 1;
        float y = oldSize.y != 0 ? newSize.y / oldSize.y : 1;
        float z = oldSize.z != 0 ? newSize.z / oldSize.z : 1;
        return out.set(pivot.x + (center.x - pivot.x) * x,
                pivot.y + (center.y - pivot.y) * y,
                pivot.z + (center.z - pivot.z) * z);
    }

    /**
     * Sets quaternion to its mirror image across the plane through the origin with the given
     * normal: the rotation that takes up and forward (local directions, unit length) to the
     * mirror images of where quaternion takes them. Left-right mirrored shapes use the defaults
     * up, forward and Vector3.right; a shape that is its own mirror image about another plane
     * passes the local directions that its mirror swaps.
     */
    public static Quaternion mirrorQuaternion(Quaternion quaternion, Vector3 up, Vector3 forward, Vector3 normal) {
        Vector3 n = normal.clone().normalize();
        Vector3 yAxis = up.clone().applyQuaternion(quaternion).reflect(n).normalize();
        Vector3 zAxis = forward.clone().applyQuaternion(quaternion).reflect(n).normalize();
        Vector3 xAxis = new Vector3().crossVectors(yAxis, zAxis).normalize();
        // Re-orthogonalized so rounding does not leave a skewed basis.
        yAxis.crossVectors(zAxis, xAxis);
        float[] m = Matrix4.getInstance();
        Matrix4.makeBasis(m, xAxis, yAxis, zAxis);
        return quaternion.setFromRotationMatrix(m);
    }

    /**
     * Moves geometry, given in world space, into the local space of object (vertices and
     * normals), using the object's up-to-date world matrix.
     */
    public static void geometryToLocalSpace(Object3D object, Geometry geometry) {
        object.updateMatrixWorld();
        geometry.applyMatrix4(Matrix4.getInverse(Matrix4.getInstance(), object.matrixWorld));
    }

    /**
     * The bones' positions and rotations are taken as given in the skeleton's space; each bone
     * with a parent (by parent index) is made relative to that parent.
     */
    public static void bonesToLocalSpace(Bone[] bones) {
        Vector3[] positions = new Vector3[bones.length];
        Quaternion[] quaternions = new Quaternion[bones.length];
        for (int i = 0; i < bones.length; i++) {
            positions[i] = bones[i].position.clone();
            quaternions[i] = bones[i].quaternion.clone();
        }
        for (int i = 0; i < bones.length; i++) {
            int parentIndex = bones[i].getParentIndex();
            if (parentIndex >= 0 && parentIndex < bones.length) {
                pointToLocalSpace(positions[parentIndex], quaternions[parentIndex], positions[i], bones[i].position);
                bones[i].quaternion.copy(quaternions[i]).premultiply(quaternions[parentIndex].clone().inverse());
            }
        }
    }

    /**
     * The top speed of a body that gains acceleration (units per second per second) while its
     * velocity shrinks by the factor (1 - damping) every second, as a body's linear damping
     * does: the speed at which the gain equals the loss, acceleration / -ln(1 - damping).
     */
    public static float calculateMaxSpeed(float acceleration, float damping) {
        return acceleration / (float) -Math.log(1 - damping);
    }
}
