package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * A camera with a vertical field of view in degrees. Zoom narrows the view (2 shows half the
 * height) without moving the camera.
 */
public class PerspectiveCamera extends Camera {

    private float fov;
    private float zoom = 1;

    public PerspectiveCamera() {
        this(50, 1, 0.1f, 2000);
    }

    public PerspectiveCamera(float fov, float aspect, float near, float far) {
        super(near, far);
        this.fov = fov;
        this.aspect = aspect;
        updateProjectionMatrix();
    }

    /**
     * Same lens and transform as the other camera; not attached to any parent.
     */
    public PerspectiveCamera(PerspectiveCamera camera) {
        super(camera.near, camera.far);
        copy(camera, false);
    }

    /**
     * Degrees; takes effect with the next updateProjectionMatrix().
     */
    public void setFOV(float fov) {
        this.fov = fov;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Tangent of half the vertical field of view (zoom included).
     */
    public float getTanAngle() {
        return (float) Math.tan(Math.toRadians(fov) / 2) / zoom;
    }

    @Override
    public void updateProjectionMatrix() {
        float top = near * getTanAngle();
        float height = 2 * top;
        float width = aspect * height;
        float left = -width / 2;
        float right = left + width;
        float bottom = top - height;
        float[] m = projectionMatrix;
        m[0] = 2 * near / (right - left);
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 0;
        m[5] = 2 * near / (top - bottom);
        m[6] = 0;
        m[7] = 0;
        m[8] = (right + left) / (right - left);
        m[9] = (top + bottom) / (top - bottom);
        m[10] = -(far + near) / (far - near);
        m[11] = -1;
        m[12] = 0;
        m[13] = 0;
        m[14] = -2 * far * near / (far - near);
        m[15] = 0;
    }

    /**
     * Frames the object from 22.5 degrees above, 45 degrees around, looking at its position.
     */
    public float fitToObject(Object3D object) {
        return fitToObject(object, 1f, 22.5f, 45f, false);
    }

    /**
     * Frames the object seen from elevation degrees above its horizontal plane, from its +Z side,
     * looking at its bounding box centre; returns the distance from that centre.
     */
    public float fitToObject(Object3D object, float zoom, float elevation) {
        return fitToObject(object, zoom, elevation, 0f, true);
    }

    /**
     * Places the camera so the object's bounding sphere fills zoom times the narrower side of the
     * view (zoom 1 touches the edges; bigger comes closer), from the direction given by elevation
     * (degrees above the horizontal) and azimuth (degrees about +Y from +Z), and turns it toward
     * the bounding box centre when centered is set, otherwise toward the object's position.
     * Returns the camera's distance from the point it looks at.
     */
    public float fitToObject(Object3D object, float zoom, float elevation, float azimuth, boolean centered) {
        object.updateMatrixWorld();
        Box3 box = new Box3().setFromObject(object);
        Vector3 center = box.getCenter(new Vector3());
        Vector3 size = box.getSize(new Vector3());
        float radius = size.length() / 2f;

        float halfVertical = (float) Math.atan(getTanAngle());
        float halfHorizontal = (float) Math.atan(getTanAngle() * aspect);
        float halfAngle = Math.min(halfVertical, halfHorizontal);
        float distance = radius / ((float) Math.sin(halfAngle) * zoom);

        Vector3 target = centered ? center : object.getWorldPosition(new Vector3());
        double phi = Math.toRadians(elevation);
        double theta = Math.toRadians(azimuth);
        position.set(
                target.x + distance * (float) (Math.cos(phi) * Math.sin(theta)),
                target.y + distance * (float) Math.sin(phi),
                target.z + distance * (float) (Math.cos(phi) * Math.cos(theta)));
        lookAt(target);
        updateMatrixWorld();
        return distance;
    }

    @Override
    public PerspectiveCamera copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof PerspectiveCamera) {
            PerspectiveCamera camera = (PerspectiveCamera) source;
            fov = camera.fov;
            zoom = camera.zoom;
        }
        return this;
    }

    @Override
    public PerspectiveCamera clone() {
        return new PerspectiveCamera().copy(this, true);
    }
}
