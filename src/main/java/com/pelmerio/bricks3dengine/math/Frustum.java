package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.camera.Camera;

/**
 * The six planes bounding what a camera sees (left, right, bottom, top, near, far), normals
 * pointing inwards. A cull distance above 0 brings the far plane that close to the camera when the
 * camera's own far plane is further away.
 */
public class Frustum {

    public final Plane[] planes = {new Plane(), new Plane(), new Plane(), new Plane(), new Plane(), new Plane()};

    private float cullDistance;

    private final float[] viewMatrix = new float[16];
    private final float[] viewProjectionMatrix = new float[16];
    private final Vector3 cameraPosition = new Vector3();

    public float getCullDistance() {
        return cullDistance;
    }

    /**
     * 0 (the default) keeps the camera's far plane; takes effect at the next setFromCamera.
     */
    public void setCullDistance(float cullDistance) {
        this.cullDistance = cullDistance;
    }

    /**
     * Takes the planes from the camera's projection and its current world matrix.
     */
    public Frustum setFromCamera(Camera camera) {
        Matrix4.getInverse(viewMatrix, camera.matrixWorld);
        setFromProjectionMatrix(Matrix4.multiplyMatrices(viewProjectionMatrix, camera.projectionMatrix, viewMatrix));

        if (cullDistance > 0) {
            cameraPosition.setFromMatrixPosition(camera.matrixWorld);
            Plane far = planes[5];
            if (far.distanceToPoint(cameraPosition) > cullDistance) {
                far.constant = cullDistance - far.normal.dot(cameraPosition);
            }
        }
        return this;
    }

    private void setFromProjectionMatrix(float[] m) {
        float m0 = m[0], m1 = m[1], m2 = m[2], m3 = m[3];
        float m4 = m[4], m5 = m[5], m6 = m[6], m7 = m[7];
        float m8 = m[8], m9 = m[9], m10 = m[10], m11 = m[11];
        float m12 = m[12], m13 = m[13], m14 = m[14], m15 = m[15];

        // Row 4 plus or minus rows 1 to 3 of the view-projection (Gribb and Hartmann).
        setPlane(planes[0], m3 + m0, m7 + m4, m11 + m8, m15 + m12);
        setPlane(planes[1], m3 - m0, m7 - m4, m11 - m8, m15 - m12);
        setPlane(planes[2], m3 + m1, m7 + m5, m11 + m9, m15 + m13);
        setPlane(planes[3], m3 - m1, m7 - m5, m11 - m9, m15 - m13);
        setPlane(planes[4], m3 + m2, m7 + m6, m11 + m10, m15 + m14);
        setPlane(planes[5], m3 - m2, m7 - m6, m11 - m10, m15 - m14);
    }

    private static void setPlane(Plane plane, float x, float y, float z, float w) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        float inv = length > 0 ? 1 / length : 0;
        plane.normal.set(x * inv, y * inv, z * inv);
        plane.constant = w * inv;
    }

    /**
     * True when any part of the sphere is inside the frustum.
     */
    public boolean intersects(Sphere sphere) {
        for (Plane plane : planes) {
            if (plane.distanceToPoint(sphere.center) < -sphere.radius) {
                return false;
            }
        }
        return true;
    }
}
