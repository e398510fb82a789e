/*
 * Keeps one engine's thrust axis and its position in body space, plus a spin state for display.
 * update integrates a spin rate, kept in [-1, 1], from the throttle input, then advances the
 * rotation angle by that rate times maxRotationVelocity.
 */
package com.pelmerio.bricks3dengine.physics.vehicle;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class Engine {
    public final Vector3 forwardAxis = new Vector3(0, 0, 1);
    public final Vector3 localPosition = new Vector3();
    protected Object tag;
    protected float size;
    protected float rotation;
    protected float rotationVelocity;
    protected float maxRotationVelocity = 40.0f;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getRotation() {
        return rotation;
    }

    public float getMaxRotationVelocity() {
        return maxRotationVelocity;
    }

    public void setMaxRotationVelocity(float maxRotationSpeed) {
        this.maxRotationVelocity = maxRotationSpeed;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    protected void update(float dt, float throttleInput) {
        if (throttleInput != 0f) {
            // With input the rate grows by 0.2 × input per second: input 1 and dt 0.5 add 0.1.
            rotationVelocity += throttleInput * 0.2f * dt;
        } else {
            // With no input the rate decays toward zero by 60% of its value per second, scaled by
            // dt.
            rotationVelocity = Mathf.lerp(rotationVelocity, 0f, 0.6f * dt);
        }
        // The clamp caps the angle's growth at maxRotationVelocity per second, 40 by default. The
        // angle itself is never wrapped.
        rotationVelocity = Mathf.clamp(rotationVelocity, -1.0f, 1.0f);
        rotation += maxRotationVelocity * rotationVelocity * dt;
    }
}
