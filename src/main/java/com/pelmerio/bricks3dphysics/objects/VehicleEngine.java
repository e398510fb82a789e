package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Engine of a sea or aerial vehicle. The vehicle calls update every step: the engine spins up
 * toward the throttle and, on an aerial vehicle, pushes the chassis along its forward axis.
 */
public class VehicleEngine extends Engine {

    /**
     * The engine's orientation in the chassis frame: the same object as quaternion.
     */
    public final Quaternion localQuaternion = quaternion;
    /**
     * The vehicle the engine was added to.
     */
    protected Vehicle vehicle;
    /**
     * An engine that is not powered runs down, and so pushes less and less.
     */
    protected boolean powered = true;

    public float getRotation() {
        return rotation;
    }

    public float getMaxRotationVelocity() {
        return maxRotationVelocity;
    }

    public void setMaxRotationVelocity(float maxRotationVelocity) {
        this.maxRotationVelocity = maxRotationVelocity;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    /**
     * Sets the direction of the engine's push, in the chassis frame.
     */
    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis.copy(forwardAxis);
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Spins the engine for this step and turns its visual object to the new rotation.
     */
    public void update(float deltaTime, float throttle) {
        updateRotation(deltaTime, throttle);
        updateVisualObject(1);
    }

    /**
     * Without power or throttle the rotation runs down; a negative throttle keeps the spin the
     * engine has.
     */
    @Override
    protected void updateRotation(float dt, float throttle) {
        if (!powered || throttle == 0) {
            rotationVelocity = Mathf.lerp(rotationVelocity, 0, rotationChangeSpeed * dt);
            throttle = 0;
        }
        super.updateRotation(dt, throttle);
    }

    /**
     * Lets a kind of engine push the chassis its own way.
     *
     * @return true if the force was applied, so the default push is skipped.
     */
    protected boolean onApplyForce() {
        return false;
    }

    /**
     * Pushes the chassis along the forward axis, at the engine's position, with the engine force
     * in proportion to the spin; a negative throttle pushes backward.
     */
    public void applyForce(float throttle) {
        Body vehicleBody = getVehicleBody();
        if (vehicleBody == null || onApplyForce()) {
            return;
        }

        Vector3 force = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();

        force.copy(forwardAxis).applyQuaternion(vehicleBody.quaternion);
        force.multiplyScalar(engineForce * getRotationFactor() * (throttle < 0 ? throttle : 1));
        relativePoint.copy(localPosition).applyQuaternion(vehicleBody.quaternion);
        vehicleBody.applyForce(force, relativePoint);

        Vector3Pool.free(force).free(relativePoint);
    }

    /**
     * How much this engine lends to the vehicle's turning: its share of the vehicle's mass, in
     * proportion to its spin.
     */
    protected float calculateTorqueMultiplier() {
        Body vehicleBody = getVehicleBody();
        if (vehicleBody == null || vehicle == null || vehicle.getEngines().isEmpty()) {
            return 0;
        }
        return getRotationFactor() * vehicleBody.getMass() / vehicle.getEngines().size();
    }
}
