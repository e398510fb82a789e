package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A viewpoint looking down its local -Z axis, with +Y up. Updating its matrices also updates
 * matrixWorldInverse (the view matrix); projectionMatrix is rebuilt by updateProjectionMatrix()
 * after near, far, aspect or the subclass's own parameters change.
 */
public class Camera extends Object3D {

    public final float[] projectionMatrix = Matrix4.getInstance();
    public final float[] matrixWorldInverse = Matrix4.getInstance();

    protected float near;
    protected float far;
    protected float aspect = 1;

    /**
     * A camera without a projection of its own (identity), e.g. for a renderer that only needs
     * one set before its real camera exists.
     */
    public Camera() {
        this(0.1f, 1000);
    }

    protected Camera(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void updateProjectionMatrix() {
    }

    public float getNear() {
        return near;
    }

    public float getFar() {
        return far;
    }

    public float getAspect() {
        return aspect;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        Matrix4.getInverse(matrixWorldInverse, matrixWorld);
    }

    @Override
    protected boolean isLookingBackwards() {
        return true;
    }

    /**
     * The direction the camera looks in (its -Z axis), in world space.
     */
    @Override
    public Vector3 getWorldDirection(Vector3 target) {
        return super.getWorldDirection(target).negate();
    }

    @Override
    public Camera copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof Camera) {
            Camera camera = (Camera) source;
            near = camera.near;
            far = camera.far;
            aspect = camera.aspect;
            Matrix4.copy(camera.projectionMatrix, projectionMatrix);
            Matrix4.copy(camera.matrixWorldInverse, matrixWorldInverse);
        }
        return this;
    }

    @Override
    public Camera clone() {
        return new Camera().copy(this, true);
    }
}
