/*
 * Models a cone with its apex at origin, opening along direction and cut off at distance, and
 * tests spheres against it. setFromCamera fills the half-angle, length and pose from a perspective
 * camera; any other camera leaves the cone as it was. intersects writes into one scratch vector,
 * so calls on a single instance must not overlap.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;

public class Cone3 {

    public final Vector3 direction = new Vector3();
    public final Vector3 origin = new Vector3();

    private float cosAngle;
    private float sinAngle;
    private float distance;

    private final Vector3 vector = new Vector3();

    public void setFromCamera(Camera camera) {
        if (!(camera instanceof PerspectiveCamera)) {
            return;
        }

        PerspectiveCamera perspectiveCamera = (PerspectiveCamera) camera;

        distance = camera.getFar();
        float tanAngle = perspectiveCamera.getTanAngle();
        float hw = (camera.getFar() - camera.getNear()) * tanAngle;
        float hh = hw * perspectiveCamera.getAspect();
        // hw / tanAngle equals far - near, so this is the half-angle to a corner of the far rectangle;
        // with tanAngle 1 and aspect 1 it is atan(sqrt 2), about 54.7 degrees.
        setAngle((float) Math.atan((float) Math.sqrt(hw * hw + hh * hh) / (hw / tanAngle)));

        // The apex sits at the camera's world position, and the axis is the camera's world
        // direction, negated.
        this.origin.setFromMatrixPosition(camera.matrix);
        camera.getWorldDirection(this.direction).negate();
    }

    /**
     * Only the sine and cosine are kept, because intersects needs nothing else of the half-angle.
     */
    public void setAngle(float angle) {
        sinAngle = (float) Math.sin(angle);
        cosAngle = (float) Math.cos(angle);
    }

    /**
     * Set the distance.
     */
    public void setDistance(float far) {
        this.distance = far;
    }

    /**
     * Get the distance.
     */
    public float getDistance() {
        return this.distance;
    }

    /**
     * Check if the sphere intersects with this cone.
     */
    public boolean intersects(Sphere sphere) {
        // Splits the apex-to-center vector into its part along the axis and its distance from the
        // axis.
        this.vector.subVectors(sphere.center, this.origin);

        float cosDistToCenter = this.vector.dot(this.direction);
        double sinDistToCenter = Math.sqrt(this.vector.lengthSq() - cosDistToCenter * cosDistToCenter);
        // Signed distance from the center to the cone's side. For example, at 45 degrees, 10 along
        // and 20 off-axis give 0.707*20 - 0.707*10 = 7.07, so a sphere of radius 5 misses.
        float closestSinDistToCenter = (float) (this.cosAngle * sinDistToCenter - this.sinAngle * cosDistToCenter);

        // Each flag rejects the sphere: beyond the side, past the far end plus the radius, or
        // wholly behind the apex.
        boolean intersectFront = closestSinDistToCenter > sphere.radius;
        boolean intersectBack = cosDistToCenter > sphere.radius + this.distance;
        boolean intersectBehind = cosDistToCenter < -sphere.radius;

        return !intersectFront && !intersectBack && !intersectBehind;
    }
}
