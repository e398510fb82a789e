package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.physics.vehicle.Engine;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Engine state for a vehicle. rotation and rotationVelocity have getters or fields only, so
 * whatever changes them lives outside this class.
 */
public class VehicleEngine {

    public final Vector3 forwardAxis = new Vector3(0, 0, 1);
    public final Vector3 localPosition = new Vector3();

    protected Object tag;
    protected float rotation;
    protected float rotationVelocity;
    /**
     * Upper limit for rotationVelocity, 40 by default. The setter stores any value as given,
     * including zero or negative.
     */
    protected float maxRotationVelocity = 40;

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

    public void setMaxRotationVelocity(float maxRotationVelocity) {
        this.maxRotationVelocity = maxRotationVelocity;
    }
}
