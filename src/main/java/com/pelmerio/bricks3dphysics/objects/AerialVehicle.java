package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.physics.vehicle.Engine;
import com.pelmerio.bricks3dengine.physics.vehicle.Wheel;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * Base for flying vehicles. Control inputs are clamped to [-1, 1], and an altitude ceiling can be
 * set.
 */
public class AerialVehicle extends Vehicle {
    protected float throttleInput = 0f;
    protected float pitchInput = 0f;
    protected float rollInput = 0f;
    protected float yawInput = 0f;
    /**
     * Float.MAX_VALUE means no ceiling.
     */
    protected float maxAltitude = Float.MAX_VALUE;

    protected final ArrayList<Engine> engines = new ArrayList<>();

    private final Vector3 localVector = new Vector3();

    public AerialVehicle(Body chassisBody) {
        super(chassisBody);
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    public void setThrottleInput(float throttleInput) {
        this.throttleInput = Mathf.clamp(throttleInput, -1.0f, 1.0f);
    }

    public float getPitchInput() {
        return pitchInput;
    }

    public void setPitchInput(float pitchInput) {
        this.pitchInput = Mathf.clamp(pitchInput, -1.0f, 1.0f);
    }

    public void addEngine(Engine engine) {
        engines.add(engine);
    }

    public ArrayList<Engine> getEngines() {
        return engines;
    }

    public float getRollInput() {
        return rollInput;
    }

    public void setRollInput(float rollInput) {
        this.rollInput = Mathf.clamp(rollInput, -1.0f, 1.0f);
    }

    public float getYawInput() {
        return yawInput;
    }

    public void setYawInput(float yawInput) {
        this.yawInput = Mathf.clamp(yawInput, -1.0f, 1.0f);
    }

    public float getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(float maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public float getPitchAngle() {
        Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
        // The dot of the unit nose with up is the sine of the pitch, and its atan is returned.
        // Level gives 0, and nose straight up gives atan(1) ≈ 0.785, not π/2.
        return (float) Math.atan(forward.normalize().dot(upAxis));
    }

    public float getRollAngle() {
        Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
        // The horizontal right vector is taken back to body space. Its tilt against upAxis
        // measures the roll, again through atan.
        right.crossVectors(upAxis, forward.normalize()).normalize();
        Transform.vectorToLocalSpace(chassisBody.quaternion, right, localVector);
        return (float) Math.atan(localVector.dot(upAxis));
    }

    public float getAltitude() {
        // Altitude is world y, floored at 0.
        return Math.max(0, chassisBody.position.y);
    }

    protected void applyDownForce() {
        if (getAltitude() > maxAltitude) {
            // Above the ceiling, the full maxEngineForce pushes straight down. This overwrites the
            // up scratch vector.
            chassisBody.applyForce(up.copy(upAxis).negate().multiplyScalar(maxEngineForce));
        }
    }

    public boolean isOnGround() {
        // A single wheel on the ground is enough.
        for (int i = 0, n = wheels.size(); i < n; i++) {
            Wheel wheel = wheels.get(i);

            if (wheel.isOnGround()) {
                return true;
            }
        }

        return false;
    }
}
