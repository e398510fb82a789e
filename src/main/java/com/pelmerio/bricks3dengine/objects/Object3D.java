package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Euler;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of the scene graph. The local matrix is composed from position, quaternion and scale,
 * and the world matrix is the parent's world matrix times the local one; both are float[16]
 * column-major and are refreshed by updateMatrix() for the whole subtree. The children list is
 * also the lock for changes to the hierarchy.
 */
public class Object3D {

    private static final AtomicInteger instanceCount = new AtomicInteger();

    public final int id = instanceCount.incrementAndGet();
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 scale = new Vector3(1, 1, 1);
    public final Vector3 up = new Vector3(0, 1, 0);
    public final float[] matrix = Matrix4.getInstance();
    public final float[] matrixWorld = Matrix4.getInstance();
    public final Layers layers = new Layers();
    public Object3D parent;

    protected final ArrayList<Object3D> children = new ArrayList<>();
    protected Geometry geometry;
    protected Material material;

    /**
     * Never null: unnamed objects have the empty name (callers switch on it).
     */
    private String name = "";
    private Object tag;
    private boolean visible = true;
    private int renderOrder = 0;
    private int cullDistanceIndex = 0;
    private FrustumCulling frustumCulling = FrustumCulling.BOUNDING_SPHERE;

    public Object3D() {
    }

    protected Object3D(Geometry geometry, Material material) {
        this.geometry = geometry;
        this.material = material;
    }

    // Hierarchy

    /**
     * Detaches the child from its former parent first. The child keeps its local transform, so it
     * moves with the new parent.
     */
    public void addChild(Object3D child) {
        if (child == null || child == this) return;
        if (child.parent != null) child.parent.removeChild(child);
        synchronized (children) {
            children.add(child);
        }
        child.parent = this;
    }

    public void removeChild(Object3D child) {
        if (child == null) return;
        boolean removed;
        synchronized (children) {
            removed = children.remove(child);
        }
        if (removed) child.parent = null;
    }

    public void removeAllChildren() {
        synchronized (children) {
            for (Object3D child : children) {
                child.parent = null;
            }
            children.clear();
        }
    }

    /**
     * Detaches this object from its parent; it does nothing without one.
     */
    public void remove() {
        if (parent != null) parent.removeChild(this);
    }

    /**
     * A null parent only detaches the object.
     */
    public void setParent(Object3D parent) {
        if (parent == null) remove();
        else parent.addChild(this);
    }

    public Object3D getParent() {
        return parent;
    }

    public ArrayList<Object3D> getChildren() {
        return children;
    }

    public Object3D getChildAt(int index) {
        synchronized (children) {
            return children.get(index);
        }
    }

    public int getChildCount() {
        synchronized (children) {
            return children.size();
        }
    }

    /**
     * Looks at the direct children only; see {@link #find(String)} for the whole subtree.
     */
    public Object3D getChildByName(String name) {
        synchronized (children) {
            for (Object3D child : children) {
                if (name.equals(child.name)) return child;
            }
        }
        return null;
    }

    /**
     * Depth-first search of this object and its descendants by name.
     */
    public Object3D find(String name) {
        if (name.equals(this.name)) return this;
        synchronized (children) {
            for (Object3D child : children) {
                Object3D result = child.find(name);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Visits this object and then its descendants, depth-first. A callback returning false ends
     * the whole walk, and forEach then returns false.
     */
    public boolean forEach(Callback<Object3D> callback) {
        if (!callback.call(this)) return false;
        Object3D[] snapshot;
        synchronized (children) {
            snapshot = children.toArray(new Object3D[0]);
        }
        for (Object3D child : snapshot) {
            if (!child.forEach(callback)) return false;
        }
        return true;
    }

    // Transform

    /**
     * Composes the local matrix and refreshes the world matrices of this object and of all its
     * descendants, from the parent's current world matrix.
     */
    public void updateMatrix() {
        Matrix4.compose(matrix, position, quaternion, scale);
        if (parent != null) {
            Matrix4.multiplyMatrices(matrixWorld, parent.matrixWorld, matrix);
        } else {
            Matrix4.copy(matrix, matrixWorld);
        }
        Object3D[] snapshot;
        synchronized (children) {
            snapshot = children.toArray(new Object3D[0]);
        }
        for (Object3D child : snapshot) {
            child.updateMatrix();
        }
    }

    /**
     * Like updateMatrix(), but the ancestors' world matrices are refreshed first, so the result
     * is current even when the parents moved since their last update.
     */
    public void updateMatrixWorld() {
        updateAncestors(parent);
        updateMatrix();
    }

    private static void updateAncestors(Object3D object) {
        if (object == null) return;
        updateAncestors(object.parent);
        Matrix4.compose(object.matrix, object.position, object.quaternion, object.scale);
        if (object.parent != null) {
            Matrix4.multiplyMatrices(object.matrixWorld, object.parent.matrixWorld, object.matrix);
        } else {
            Matrix4.copy(object.matrix, object.matrixWorld);
        }
    }

    /**
     * World matrix of this object computed from the current local transforms of it and its
     * ancestors, without touching any stored matrix.
     */
    protected float[] computeWorldMatrix(float[] out) {
        Matrix4.compose(out, position, quaternion, scale);
        float[] local = Matrix4.getInstance();
        for (Object3D object = parent; object != null; object = object.parent) {
            Matrix4.compose(local, object.position, object.quaternion, object.scale);
            Matrix4.multiplyMatrices(out, local, out);
        }
        return out;
    }

    public Vector3 getWorldPosition(Vector3 target) {
        float[] world = computeWorldMatrix(Matrix4.getInstance());
        target.set(world[12], world[13], world[14]);
        return target;
    }

    public Vector3 getWorldPosition() {
        return getWorldPosition(new Vector3());
    }

    public Quaternion getWorldQuaternion(Quaternion target) {
        // Rotations compose independently of positions, so the product of the quaternions up the
        // chain is the world rotation (for uniform or no scale).
        Quaternion result = new Quaternion().copy(quaternion);
        for (Object3D object = parent; object != null; object = object.parent) {
            result.premultiply(object.quaternion);
        }
        target.copy(result);
        return target;
    }

    public Quaternion getWorldQuaternion() {
        return getWorldQuaternion(new Quaternion());
    }

    /**
     * The world direction of the local +Z axis; cameras override this with -Z, where they look.
     */
    public Vector3 getWorldDirection(Vector3 target) {
        Quaternion worldQuaternion = getWorldQuaternion(new Quaternion());
        target.set(0, 0, 1).applyQuaternion(worldQuaternion).normalize();
        return target;
    }

    public Vector3 getWorldDirection() {
        return getWorldDirection(new Vector3());
    }

    public Object3D rotateX(float angle) {
        return rotateOnAxis(1, 0, 0, angle);
    }

    public Object3D rotateY(float angle) {
        return rotateOnAxis(0, 1, 0, angle);
    }

    public Object3D rotateZ(float angle) {
        return rotateOnAxis(0, 0, 1, angle);
    }

    /**
     * Rotates about an axis of the object's own frame.
     */
    private Object3D rotateOnAxis(float x, float y, float z, float angle) {
        quaternion.multiply(new Quaternion().setFromAxisAngle(new Vector3(x, y, z), angle));
        return this;
    }

    /**
     * Rotates about an axis given in the parent's frame; axis must be unit length.
     */
    public Object3D rotateOnWorldAxis(Vector3 axis, float angle) {
        quaternion.premultiply(new Quaternion().setFromAxisAngle(axis, angle));
        return this;
    }

    /**
     * Moves by the offset in the parent's frame.
     */
    public Object3D translate(float x, float y, float z) {
        position.x += x;
        position.y += y;
        position.z += z;
        return this;
    }

    public Object3D translateX(float distance) {
        return translateOnAxis(1, 0, 0, distance);
    }

    public Object3D translateY(float distance) {
        return translateOnAxis(0, 1, 0, distance);
    }

    public Object3D translateZ(float distance) {
        return translateOnAxis(0, 0, 1, distance);
    }

    /**
     * Moves along an axis of the object's own (rotated) frame.
     */
    private Object3D translateOnAxis(float x, float y, float z, float distance) {
        Vector3 axis = new Vector3(x, y, z).applyQuaternion(quaternion);
        position.x += axis.x * distance;
        position.y += axis.y * distance;
        position.z += axis.z * distance;
        return this;
    }

    /**
     * Turns the object so its +Z axis points at the target, given in world space; cameras point
     * -Z there instead.
     */
    public void lookAt(Vector3 target) {
        Vector3 worldPosition = getWorldPosition(new Vector3());
        float[] m = Matrix4.getInstance();
        if (isLookingBackwards()) {
            makeLookAt(m, worldPosition, target, up);
        } else {
            makeLookAt(m, target, worldPosition, up);
        }
        setQuaternionFromRotationMatrix(m, quaternion);
        // The rotation found is in world space; under a rotated parent it is made relative to it.
        if (parent != null) {
            Quaternion parentQuaternion = parent.getWorldQuaternion(new Quaternion());
            float x = -parentQuaternion.x, y = -parentQuaternion.y, z = -parentQuaternion.z, w = parentQuaternion.w;
            quaternion.premultiply(new Quaternion().set(x, y, z, w));
        }
    }

    /**
     * True for objects whose forward axis is -Z (cameras).
     */
    protected boolean isLookingBackwards() {
        return false;
    }

    /**
     * Rotation whose +Z axis points from target to eye, with up as close as possible to the given
     * up; if they are parallel, the up axis is nudged.
     */
    static void makeLookAt(float[] m, Vector3 eye, Vector3 target, Vector3 up) {
        float zx = eye.x - target.x, zy = eye.y - target.y, zz = eye.z - target.z;
        float len = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        if (len == 0) {
            zz = 1;
        } else {
            zx /= len;
            zy /= len;
            zz /= len;
        }
        float ux = up.x, uy = up.y, uz = up.z;
        float xx = uy * zz - uz * zy, xy = uz * zx - ux * zz, xz = ux * zy - uy * zx;
        len = (float) Math.sqrt(xx * xx + xy * xy + xz * xz);
        if (len == 0) {
            // up and z are parallel: move z a little off the axis.
            if (Math.abs(uz) == 1) zx += 0.0001f;
            else zz += 0.0001f;
            float l = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
            zx /= l;
            zy /= l;
            zz /= l;
            xx = uy * zz - uz * zy;
            xy = uz * zx - ux * zz;
            xz = ux * zy - uy * zx;
            len = (float) Math.sqrt(xx * xx + xy * xy + xz * xz);
        }
        xx /= len;
        xy /= len;
        xz /= len;
        float yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
        m[0] = xx; m[1] = xy; m[2] = xz; m[3] = 0;
        m[4] = yx; m[5] = yy; m[6] = yz; m[7] = 0;
        m[8] = zx; m[9] = zy; m[10] = zz; m[11] = 0;
        m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
    }

    /**
     * m's upper 3x3 must be a pure rotation (column-major).
     */
    public static Quaternion setQuaternionFromRotationMatrix(float[] m, Quaternion q) {
        float m11 = m[0], m12 = m[4], m13 = m[8];
        float m21 = m[1], m22 = m[5], m23 = m[9];
        float m31 = m[2], m32 = m[6], m33 = m[10];
        float trace = m11 + m22 + m33;
        float s;
        if (trace > 0) {
            s = 0.5f / (float) Math.sqrt(trace + 1.0f);
            q.set((m32 - m23) * s, (m13 - m31) * s, (m21 - m12) * s, 0.25f / s);
        } else if (m11 > m22 && m11 > m33) {
            s = 2.0f * (float) Math.sqrt(1.0f + m11 - m22 - m33);
            q.set(0.25f * s, (m12 + m21) / s, (m13 + m31) / s, (m32 - m23) / s);
        } else if (m22 > m33) {
            s = 2.0f * (float) Math.sqrt(1.0f + m22 - m11 - m33);
            q.set((m12 + m21) / s, 0.25f * s, (m23 + m32) / s, (m13 - m31) / s);
        } else {
            s = 2.0f * (float) Math.sqrt(1.0f + m33 - m11 - m22);
            q.set((m13 + m31) / s, (m23 + m32) / s, 0.25f * s, (m21 - m12) / s);
        }
        return q;
    }

    public Euler getRotation() {
        return getRotation(new Euler());
    }

    /**
     * The rotation written into result; returns result.
     */
    public Euler getRotation(Euler result) {
        return result.setFromQuaternion(quaternion);
    }

    public void setRotation(Euler rotation) {
        setRotation(rotation, 0, 0, 0);
    }

    /**
     * Sets the rotation so that it turns about the pivot, a point in the object's own frame that
     * keeps its place in the parent's frame.
     */
    public void setRotation(Euler rotation, Vector3 pivot) {
        setRotation(rotation, pivot.x, pivot.y, pivot.z);
    }

    /**
     * Euler angles in radians, in the default YXZ order, about the pivot (object frame).
     */
    public void setRotation(float x, float y, float z, float pivotX, float pivotY, float pivotZ) {
        setRotation(new Euler(x, y, z), pivotX, pivotY, pivotZ);
    }

    private void setRotation(Euler rotation, float pivotX, float pivotY, float pivotZ) {
        // Where the pivot sits now, in the parent's frame: position + R * S * pivot.
        Vector3 pivot = new Vector3(pivotX * scale.x, pivotY * scale.y, pivotZ * scale.z);
        Vector3 before = pivot.clone().applyQuaternion(quaternion);
        setQuaternionFromEuler(rotation, quaternion);
        Vector3 after = pivot.applyQuaternion(quaternion);
        position.x += before.x - after.x;
        position.y += before.y - after.y;
        position.z += before.z - after.z;
    }

    static Quaternion setQuaternionFromEuler(Euler euler, Quaternion q) {
        double c1 = Math.cos(euler.x / 2), c2 = Math.cos(euler.y / 2), c3 = Math.cos(euler.z / 2);
        double s1 = Math.sin(euler.x / 2), s2 = Math.sin(euler.y / 2), s3 = Math.sin(euler.z / 2);
        double x, y, z, w;
        switch (euler.order) {
            case XYZ:
                x = s1 * c2 * c3 + c1 * s2 * s3; y = c1 * s2 * c3 - s1 * c2 * s3;
                z = c1 * c2 * s3 + s1 * s2 * c3; w = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case ZXY:
                x = s1 * c2 * c3 - c1 * s2 * s3; y = c1 * s2 * c3 + s1 * c2 * s3;
                z = c1 * c2 * s3 + s1 * s2 * c3; w = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case ZYX:
                x = s1 * c2 * c3 - c1 * s2 * s3; y = c1 * s2 * c3 + s1 * c2 * s3;
                z = c1 * c2 * s3 - s1 * s2 * c3; w = c1 * c2 * c3 + s1 * s2 * s3;
                break;
            case YZX:
                x = s1 * c2 * c3 + c1 * s2 * s3; y = c1 * s2 * c3 + s1 * c2 * s3;
                z = c1 * c2 * s3 - s1 * s2 * c3; w = c1 * c2 * c3 - s1 * s2 * s3;
                break;
            case XZY:
                x = s1 * c2 * c3 - c1 * s2 * s3; y = c1 * s2 * c3 - s1 * c2 * s3;
                z = c1 * c2 * s3 + s1 * s2 * c3; w = c1 * c2 * c3 + s1 * s2 * s3;
                break;
            case YXZ:
            default:
                x = s1 * c2 * c3 + c1 * s2 * s3; y = c1 * s2 * c3 - s1 * c2 * s3;
                z = c1 * c2 * s3 - s1 * s2 * c3; w = c1 * c2 * c3 + s1 * s2 * s3;
                break;
        }
        return q.set((float) x, (float) y, (float) z, (float) w);
    }

    // Contents and flags

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    public void setRenderOrder(int renderOrder) {
        this.renderOrder = renderOrder;
    }

    /**
     * Index into the renderer's frustum list: each frustum has its own cull distance.
     */
    public int getCullDistanceIndex() {
        return cullDistanceIndex;
    }

    public void setCullDistanceIndex(int cullDistanceIndex) {
        this.cullDistanceIndex = cullDistanceIndex;
    }

    public FrustumCulling getFrustumCulling() {
        return frustumCulling;
    }

    public void setFrustumCulling(FrustumCulling frustumCulling) {
        this.frustumCulling = frustumCulling;
    }

    public void setFrustumCulling(boolean enabled) {
        this.frustumCulling = enabled ? FrustumCulling.BOUNDING_SPHERE : FrustumCulling.DISABLED;
    }

    public void setFrustumCulled(boolean enabled) {
        setFrustumCulling(enabled);
    }

    /**
     * Releases the GL resources of this object's own geometry and material (not its children's).
     */
    public void onDestroy() {
        if (geometry != null) geometry.onDestroy();
        if (material != null) material.onDestroy();
    }

    // Copies

    /**
     * Copies the transform, flags, name, tag and the geometry and material references; the
     * children are cloned when recursive.
     */
    public Object3D copy(Object3D source, boolean recursive) {
        position.copy(source.position);
        quaternion.copy(source.quaternion);
        scale.copy(source.scale);
        up.copy(source.up);
        Matrix4.copy(source.matrix, matrix);
        Matrix4.copy(source.matrixWorld, matrixWorld);
        layers.copy(source.layers);
        geometry = source.geometry;
        material = source.material;
        name = source.name;
        tag = source.tag;
        visible = source.visible;
        renderOrder = source.renderOrder;
        cullDistanceIndex = source.cullDistanceIndex;
        frustumCulling = source.frustumCulling;
        if (recursive) {
            Object3D[] snapshot;
            synchronized (source.children) {
                snapshot = source.children.toArray(new Object3D[0]);
            }
            for (Object3D child : snapshot) {
                addChild(child.clone());
            }
        }
        return this;
    }

    @Override
    public Object3D clone() {
        return new Object3D().copy(this, true);
    }

    public enum FrustumCulling {
        DISABLED,
        BOUNDING_SPHERE,
        BOUNDING_BOX
    }
}
