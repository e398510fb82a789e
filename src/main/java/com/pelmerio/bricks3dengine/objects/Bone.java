package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A joint of a skeleton. In a geometry's bone list the hierarchy is given by parentIndex (-1 for
 * a root); a SkinnedMesh turns it into a real hierarchy under itself. "Root" values are relative
 * to the skeleton's root, i.e. in the skinned mesh's own frame. Attached objects (children of the
 * skinned mesh, such as equipment) move rigidly with the bone.
 */
public class Bone extends Object3D {

    /**
     * Inverse of the bone's bind-pose matrix, set by Skeleton.calculateInverses().
     */
    public final float[] matrixInverse = Matrix4.getInstance();

    private short parentIndex = -1;
    private final ArrayList<Object3D> attachedObjects = new ArrayList<>();
    /**
     * For each attached object, its transform relative to the bone at the time it was attached.
     */
    private final IdentityHashMap<Object3D, float[]> attachedOffsets = new IdentityHashMap<>();

    public short getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(short parentIndex) {
        this.parentIndex = parentIndex;
    }

    /**
     * The bone's matrix in the skeleton root's frame, from the current local transforms.
     */
    public float[] getRootMatrix(float[] out) {
        Matrix4.compose(out, position, quaternion, scale);
        float[] local = Matrix4.getInstance();
        for (Object3D object = parent; object instanceof Bone; object = object.parent) {
            Matrix4.compose(local, object.position, object.quaternion, object.scale);
            Matrix4.multiplyMatrices(out, local, out);
        }
        return out;
    }

    public Vector3 getRootPosition(Vector3 target) {
        float[] m = getRootMatrix(Matrix4.getInstance());
        target.set(m[12], m[13], m[14]);
        return target;
    }

    public Vector3 getRootPosition() {
        return getRootPosition(new Vector3());
    }

    public Quaternion getRootQuaternion(Quaternion target) {
        Quaternion result = new Quaternion().copy(quaternion);
        for (Object3D object = parent; object instanceof Bone; object = object.parent) {
            result.premultiply(object.quaternion);
        }
        target.copy(result);
        return target;
    }

    public Quaternion getRootQuaternion() {
        return getRootQuaternion(new Quaternion());
    }

    /**
     * The bone's position relative to the skeleton (same as getRootPosition).
     */
    public Vector3 getLocalPosition(Vector3 target) {
        return getRootPosition(target);
    }

    /**
     * The object's current transform (in the skinned mesh's frame) is kept relative to the bone's
     * current pose, so it follows the bone from now on.
     */
    public void attachObject(Object3D object) {
        float[] boneInverse = Matrix4.getInstance();
        Matrix4.getInverse(boneInverse, getRootMatrix(Matrix4.getInstance()));
        float[] offset = Matrix4.getInstance();
        Matrix4.compose(offset, object.position, object.quaternion, object.scale);
        Matrix4.multiplyMatrices(offset, boneInverse, offset);
        synchronized (attachedObjects) {
            if (!attachedObjects.contains(object)) attachedObjects.add(object);
            attachedOffsets.put(object, offset);
        }
    }

    public void detachObject(Object3D object) {
        synchronized (attachedObjects) {
            attachedObjects.remove(object);
            attachedOffsets.remove(object);
        }
    }

    public ArrayList<Object3D> getAttachedObjects() {
        return attachedObjects;
    }

    /**
     * Places the attached objects after the bone's current pose.
     */
    void updateAttachedObjects() {
        synchronized (attachedObjects) {
            if (attachedObjects.isEmpty()) return;
            float[] boneMatrix = getRootMatrix(Matrix4.getInstance());
            float[] m = Matrix4.getInstance();
            for (Object3D object : attachedObjects) {
                float[] offset = attachedOffsets.get(object);
                if (offset == null) continue;
                Matrix4.multiplyMatrices(m, boneMatrix, offset);
                Matrix4.decompose(m, object.position, object.quaternion, object.scale);
            }
        }
    }

    @Override
    public Bone copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof Bone) {
            Bone bone = (Bone) source;
            parentIndex = bone.parentIndex;
            Matrix4.copy(bone.matrixInverse, matrixInverse);
        }
        return this;
    }

    @Override
    public Bone clone() {
        return new Bone().copy(this, true);
    }
}
