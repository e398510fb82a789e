/*
 * Builds a parallel projection from the stored box bounds. The constructor builds the matrix once,
 * and copy takes the source's bounds together with its already built matrix through Camera.copy,
 * so the two stay in step without a rebuild.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A parallel projection of the box left..right, bottom..top, -near..-far in front of the camera.
 */
public class OrthographicCamera extends Camera {

    private float left;
    private float right;
    private float top;
    private float bottom;

    public OrthographicCamera(float left, float right, float top, float bottom, float near, float far) {
        super(near, far);
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        updateProjectionMatrix();
    }

    @Override
    public void updateProjectionMatrix() {
        // Column-major layout, so indices 12..14 are the translation; for example, left -2 and
        // right 2 give m[0] = 0.5 and m[12] = 0, mapping x to -1..1.
        float[] m = projectionMatrix;
        m[0] = 2 / (right - left);
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 0;
        m[5] = 2 / (top - bottom);
        m[6] = 0;
        m[7] = 0;
        m[8] = 0;
        m[9] = 0;
        // Maps z = -near to -1 and z = -far to 1; near must differ from far, just as left from
        // right and top from bottom.
        m[10] = -2 / (far - near);
        m[11] = 0;
        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(far + near) / (far - near);
        m[15] = 1;
    }

    @Override
    public OrthographicCamera copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof OrthographicCamera) {
            OrthographicCamera camera = (OrthographicCamera) source;
            left = camera.left;
            right = camera.right;
            top = camera.top;
            bottom = camera.bottom;
        }
        return this;
    }

    @Override
    public OrthographicCamera clone() {
        // The constructor builds the matrix, then copy takes everything else from this camera, its
        // projection matrix too.
        return new OrthographicCamera(left, right, top, bottom, near, far).copy(this, true);
    }
}
