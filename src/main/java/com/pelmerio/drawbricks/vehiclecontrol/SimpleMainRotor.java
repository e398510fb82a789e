/*
 * Rotor engine for an aerial vehicle that pushes the body along its forward axis. When there is no
 * positive horizontal input, it eases the rotation velocity toward a hover value derived from mass
 * and gravity. Torque is scaled by the body mass shared among the vehicle's rotors. onApplyForce
 * then applies a throttle-limited force plus a pitch-dependent force.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;

public class SimpleMainRotor extends VehicleEngine {

    /**
     * Body mass split evenly over all SimpleMainRotor engines of the vehicle, e.g. mass 1200 with
     * two rotors gives 600; 0 when there is no body.
     */
    private float getAvgMass() {
        Body vehicleBody = getVehicleBody();
        if (vehicleBody == null) {
            return 0f;
        }
        int rotorCount = 0;
        for (VehicleEngine engine : vehicle.getEngines()) {
            if (engine instanceof SimpleMainRotor)
                rotorCount++;
        }
        return vehicleBody.getMass() / rotorCount;
    }

    /**
     * Returns mass × gravity × maxRotationVelocity / (2 × engineForce), e.g. mass 10, gravity 10,
     * max velocity 20 and engine force 50 give 20. It returns 0 when unpowered or when either
     * factor is not positive, which also keeps the divisor above zero.
     */
    private float calculateHoverRotationVelocity() {
        Body vehicleBody = getVehicleBody();
        if (vehicleBody == null) {
            return 0f;
        }
        World world = vehicleBody.getWorld();
        if (powered && maxRotationVelocity > 0 && engineForce > 0) {
            return vehicleBody.getMass() * world.getGravityLength() * maxRotationVelocity / (engineForce * 2);
        } else {
            return 0f;
        }
    }

    @Override
    protected void updateRotation(float delta, float inputHorizontal) {
        // Without positive input, the rotor eases toward hover speed, or toward 0 when unpowered,
        // by a lerp step of rotationChangeSpeed × delta. The base class then receives a tiny
        // negative input in place of the real one.
        if (engineForce == 0 || inputHorizontal <= 0) {
            float rotationVelocity = powered ? calculateHoverRotationVelocity() : 0f;

            this.rotationVelocity = Mathf.lerp(this.rotationVelocity, rotationVelocity, rotationChangeSpeed * delta);
            inputHorizontal = -0.00001f;
        }
        super.updateRotation(delta, inputHorizontal);
    }

    @Override
    protected float calculateTorqueMultiplier() {
        return rotationVelocity * getAvgMass();
    }

    @Override
    protected boolean onApplyForce() {
        Body vehicleBody = getVehicleBody();
        if (vehicleBody == null) {
            return true;
        }

        Vector3 pitchDirection = Vector3Pool.get();
        Vector3 direction = Vector3Pool.get();
        Vector3 relativePoint = Vector3Pool.get();

        AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
        // Negative pitch angles count as 0.
        float pitchAngle = Math.max(0f, aerialVehicle.getPitchAngle());
        float throttleInput = aerialVehicle.getThrottleInput();
        byte maxPitchDegrees = aerialVehicle.getMaxPitchDegrees();
        // Throttle only scales the force when it is negative; any non-negative throttle uses the
        // full force.
        float force = engineForce * 2 * getRotationFactor() * (throttleInput < 0 ? throttleInput : 1);
        // With a positive maximum pitch, the pitch force is scaled by Mathf.inverseLerp of the
        // pitch angle between 0 and that maximum in radians; otherwise it equals force.
        float pitchForce = force * (maxPitchDegrees > 0 ? Mathf.inverseLerp(0, Mathf.toRadians(maxPitchDegrees), pitchAngle) : 1);

        direction.copy(forwardAxis).applyQuaternion(vehicleBody.quaternion);

        vehicleBody.applyForce(force, direction, relativePoint);

        pitchDirection.copy(forwardAxis).applyQuaternion(vehicleBody.quaternion);
        pitchDirection.add(direction).multiply(0.5f);

        vehicleBody.applyForce(pitchDirection.multiply(pitchForce));

        // All three pooled vectors go back to the pool on the one path that takes them.
        Vector3Pool.free(pitchDirection).free(direction).free(relativePoint);

        return true;
    }

}
