/*
 * Simulates a spinning vehicle part. updateRotation advances a rotation angle each step by easing
 * its spin rate toward a target. updateVisualObject turns the angle into an orientation for a
 * linked 3D object and its shapes. previousRotation and rotation bracket the last step, so
 * rendering can interpolate between them. In hover mode the target rate is derived from gravity,
 * the vehicle body's mass and engineForce.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class Engine {

    /**
     * This property is used to identify the vehicle engine.
     */
    private Object tag;
    /**
     * The 3D object related with the engine. This object is updated by physics.
     */
    protected Object3D visualObject;
    /**
     * Called every time a visual object is updated by the engine.
     */
    protected Runnable onUpdateVisualObject;
    /**
     * The engine shapes.
     */
    protected List<ShapeChild> shapes;
    /**
     * The vehicle body
     */
    private Body vehicleBody;

    /**
     * Axis the spin angle is applied around; defaults to +Z.
     */
    public final Vector3 forwardAxis = new Vector3(0, 0, 1);
    public final Vector3 localPosition = new Vector3();
    public final Quaternion quaternion = new Quaternion();

    /**
     * Within this class, read only as the divisor of the hover rate.
     */
    protected float engineForce;

    /**
     * This value is calculated per frame. The value goes from 0 to maxRotationVelocity.
     */
    protected float rotationVelocity;
    /**
     * The maximum rotation velocity (according to the throttle value).
     */
    protected float maxRotationVelocity = 0.7f;
    /**
     * The rotation velocity change speed.
     */
    protected float rotationChangeSpeed = 0.4f;
    /**
     * The engine rotation is a fixed value set to simulate a helicopter.
     * The blade faces the constant gravitational force and cancels the gravity.
     */
    protected boolean hover;
    /**
     * The rotation can depend on the throttle value, i.e: rotation = rotation * throttle.
     */
    protected boolean useThrottle = true;

    /**
     * Angle accumulated by updateRotation; it grows without wrapping.
     */
    protected float rotation = 0;
    private float previousRotation = 0;
    protected boolean enabled = true;

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getRotationVelocity() {
        return rotationVelocity;
    }

    public void setMaxRotationVelocity(float maxRotationVelocity) {
        this.maxRotationVelocity = maxRotationVelocity;
    }

    public float getMaxRotationVelocity() {
        return this.maxRotationVelocity;
    }

    public void setRotationChangeSpeed(float rotationChangeSpeed) {
        this.rotationChangeSpeed = rotationChangeSpeed;
    }

    /**
     * part blends between the last two steps; previous 1.0, current 1.7 and part 0.5 give an angle
     * of 1.35. The spin is multiplied by quaternion and copied to every shape, then the callback
     * runs. Without a visual object nothing happens, not even the callback.
     */
    public void updateVisualObject(float part) {
        if (visualObject != null) {
            float value = Mathf.lerp(this.previousRotation, this.rotation, part);
            this.visualObject.quaternion.setFromAxisAngle(this.forwardAxis, value);
            this.visualObject.quaternion.multiply(this.quaternion);

            if (this.shapes != null) {
                for (ShapeChild shape : this.shapes) {
                    shape.quaternion.copy(this.visualObject.quaternion);
                }
            }

            if (this.onUpdateVisualObject != null) {
                this.onUpdateVisualObject.run();
            }
        }
    }

    public boolean isHover() {
        return this.hover;
    }

    public void setHover(boolean hover) {
        this.hover = hover;
    }

    public boolean isUseThrottle() {
        return this.useThrottle;
    }

    public void setUseThrottle(boolean useThrottle) {
        this.useThrottle = useThrottle;
    }

    public Body getVehicleBody() {
        return this.vehicleBody;
    }

    public void setVehicleBody(Body vehicleBody) {
        this.vehicleBody = vehicleBody;
    }

    private float calculateHoverRotationVelocity() {
        if (this.vehicleBody == null)
            return 0;
        World vehicleWorld = this.vehicleBody.getWorld();
        // For example, gravity -9.8, mass 100, maxRotationVelocity 0.7 and engineForce 1000 give
        // 9.8 * 100 * 0.7 / 2000 = 0.343.
        float rotationVelocity = Math.abs(vehicleWorld.gravity.y) * this.vehicleBody.getMass() * this.maxRotationVelocity;
        float hoverVelocity = rotationVelocity / (2 * this.engineForce);
        // An engineForce of 0 makes the result infinite, which is returned as 0.
        return Float.isInfinite(hoverVelocity) ? 0 : hoverVelocity;
    }

    /**
     * Recalculate the rotation.
     */
    protected void updateRotation(float dt, float throttle) {
        if (!this.enabled) {
            // A disabled engine resets to rest, so re-enabling starts spinning from zero.
            this.rotationVelocity = this.rotation = this.previousRotation = 0;
            return;
        }

        // Saved before any change, so updateVisualObject can interpolate across this step.
        this.previousRotation = this.rotation;

        // With useThrottle off and hover on, both blocks run: the rate eases toward the hover rate
        // and then toward the maximum. With useThrottle on, no throttle and no hover, the rate is
        // left as it is.
        if (this.hover && (!this.useThrottle || throttle <= 0)) {
            float hoverVelocity = this.calculateHoverRotationVelocity();
            this.rotationVelocity = Mathf.lerp(this.rotationVelocity, hoverVelocity, this.rotationChangeSpeed * dt);
        }

        if (!this.useThrottle || throttle > 0) {
            float targetVelocity = this.maxRotationVelocity * (!this.useThrottle ? 1 : throttle);
            // The lerp factor is rotationChangeSpeed * dt, so 0.4 at a dt of 0.016 closes 0.64
            // percent of the gap per step.
            this.rotationVelocity = Mathf.lerp(this.rotationVelocity, targetVelocity, dt * this.rotationChangeSpeed);
        }

        // Added once per call, not scaled by dt.
        this.rotation += rotationVelocity;
    }

    public float getRotationFactor() {
        // Capped at 1, since the hover rate can exceed maxRotationVelocity.
        return Math.min(1, this.rotationVelocity / this.maxRotationVelocity);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        this.visualObject = visualObject;
    }

    public Runnable getOnUpdateVisualObject() {
        return onUpdateVisualObject;
    }

    public void setOnUpdateVisualObject(Runnable onUpdateVisualObject) {
        this.onUpdateVisualObject = onUpdateVisualObject;
    }
}
