/*
 * Flies a chassis body as an aeroplane after the base aerial vehicle step. Each step eases the
 * throttle toward its input, takes forwardSpeed as the body-space z of the velocity, and spins the
 * engines. It then auto-levels the inputs, bends velocity and heading toward the nose, applies
 * per-engine thrust and lift, and applies the control torque. bankedTurnAmount, forwardSpeed and
 * aeroFactor are written by earlier stages and read by later ones, so the order in step matters.
 */
package com.pelmerio.bricks3dengine.physics.vehicle;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

public class Aeroplane extends AerialVehicle {
    /**
     * Lift coefficient: lift is forwardSpeed² times this, times the speed falloff and aeroFactor.
     */
    private float lift = 0.02f;
    /**
     * The share of the approximate top speed at which the lift falloff reaches zero.
     */
    private float zeroLiftMultiplier = 0.5f;
    private float torqueMultiplier = 0.03f;
    private float autoLevelMultiplier = 0.2f;
    private float aerodynamicMultiplier = 0.01f;
    /**
     * The share of the gap to throttleInput closed per second.
     */
    private float throttleChangeSpeed = 0.6f;

    private float throttle;
    private float bankedTurnAmount;
    private float forwardSpeed;
    private float aeroFactor;

    private final Vector3 torque = new Vector3();
    private final Vector3 liftDirection = new Vector3();
    private final Vector3 enginePoint = new Vector3();

    public Aeroplane(Body chassisBody) {
        super(chassisBody);
    }

    @Override
    public float getMaxEngineForce() {
        return maxEngineForce;
    }

    @Override
    public void setMaxEngineForce(float maxEngineForce) {
        this.maxEngineForce = maxEngineForce;
    }

    public float getLift() {
        return lift;
    }

    public void setLift(float lift) {
        this.lift = lift;
    }

    public float getTorqueMultiplier() {
        return torqueMultiplier;
    }

    public void setTorqueMultiplier(float torqueMultiplier) {
        this.torqueMultiplier = torqueMultiplier;
    }

    public float getAutoLevelMultiplier() {
        return autoLevelMultiplier;
    }

    public void setAutoLevelMultiplier(float autoLevelMultiplier) {
        this.autoLevelMultiplier = autoLevelMultiplier;
    }

    public float getThrottleChangeSpeed() {
        return throttleChangeSpeed;
    }

    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    public float getAerodynamicMultiplier() {
        return aerodynamicMultiplier;
    }

    public void setAerodynamicMultiplier(float aerodynamicMultiplier) {
        this.aerodynamicMultiplier = aerodynamicMultiplier;
    }

    /**
     * Stores sin(roll) for the banked turn. A zero roll or pitch input is replaced by a correction
     * against the current angle. With autoLevelMultiplier 0.2 and a 0.3 rad roll, rollInput
     * becomes -0.06. Pitch also gains sin(0.3)² × 0.5 ≈ 0.044 of nose up.
     */
    private void autoLevel() {
        float rollAngle = getRollAngle();

        bankedTurnAmount = (float) Math.sin(rollAngle);

        if (rollInput == 0f) {
            rollInput = -rollAngle * autoLevelMultiplier;
        }

        if (pitchInput == 0f) {
            pitchInput = -getPitchAngle() * autoLevelMultiplier;
            pitchInput += Math.abs(bankedTurnAmount * bankedTurnAmount * (autoLevelMultiplier * 2.5f));
        }
    }

    private void calculateTorque() {
        // Every axis scales with maxEngineForce × torqueMultiplier: yaw at 0.8 of it and the
        // banked turn at 0.5. The total is scaled by forwardSpeed × aeroFactor, so at zero forward
        // speed there is no control torque.
        torque.setZero();

        float pitchEffect = maxEngineForce * torqueMultiplier;
        float rollEffect = maxEngineForce * torqueMultiplier;
        float yawEffect = maxEngineForce * torqueMultiplier * 0.8f;
        float bankedTurnEffect = maxEngineForce * torqueMultiplier * 0.5f;

        // Calculate torque on the horizontal (pitch) axis.
        Transform.vectorToWorldSpace(chassisBody.quaternion, rightAxis, right);
        torque.add(right.multiplyScalar(pitchInput * pitchEffect));

        // Calculate torque on the vertical (yaw) axis.
        Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
        torque.add(up.multiplyScalar(yawInput * yawEffect));

        // Calculate torque on the longitudinal (roll) axis.
        Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
        // Roll acts about the nose axis with the input's sign reversed.
        torque.add(forward.multiplyScalar(-rollInput * rollEffect));

        // Add banked turn effect.
        Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
        torque.add(up.multiplyScalar(bankedTurnAmount * bankedTurnEffect));

        // The more airflow we get, the greater our control response.
        chassisBody.applyTorque(torque.multiplyScalar(forwardSpeed * aeroFactor));
    }

    /**
     * aeroFactor is the squared cosine between the nose and the velocity: 60° off gives 0.25, and
     * flying straight backward gives 1. At zero velocity it keeps the previous step's value.
     */
    private void calculateAerodynamics(float dt) {
        if (chassisBody.velocity.length() > 0.0f) {
            Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
            aeroFactor = forward.dot(tempVector1.copy(chassisBody.velocity).normalize());
            aeroFactor *= aeroFactor;
            // Pull the velocity towards the forward direction.
            chassisBody.velocity.lerp(forward.multiplyScalar(forwardSpeed), aeroFactor * forwardSpeed * aerodynamicMultiplier * dt);
            // Above a minimum speed, rotate the airplane to follow its velocity.
            if (forwardSpeed > 10) {
                // Turns the body a little toward the velocity each step, by aerodynamicMultiplier
                // × dt, using its own up as the look-at up vector.
                Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
                chassisBody.quaternion.slerp(tempQuaternion1.lookAt(chassisBody.velocity, up), aerodynamicMultiplier * dt);
            }
        }
    }

    private void calculateForces() {
        int n = engines.size();
        // The maximum force is split evenly: two engines and 1000 give 500 each, so thrust is
        // throttle × 500. With no engines the loop is skipped.
        float engineForce = n > 0 ? maxEngineForce / n : 0;
        float thrustForce = throttle * engineForce;

        for (int i = 0; i < n; i++) {
            Engine engine = engines.get(i);

            Transform.vectorToWorldSpace(chassisBody.quaternion, engine.forwardAxis, forward);

            // The engine's offset is only rotated into world orientation; no body position is
            // added.
            Transform.vectorToWorldSpace(chassisBody.quaternion, engine.localPosition, enginePoint);
            chassisBody.applyForce(forward.multiplyScalar(thrustForce), enginePoint);
        }

        applyDownForce();

        Transform.vectorToWorldSpace(chassisBody.quaternion, rightAxis, right);
        // Lift points across both the velocity and the right wing.
        liftDirection.crossVectors(chassisBody.velocity, right).normalize();

        // Taking inverseLerp as (v - a)/(b - a), the falloff is 1 at rest and 0 at zeroLiftSpeed.
        // With a top speed of 100, zeroLiftSpeed is 50. At forwardSpeed 25 the falloff is 0.5, so
        // liftPower is 625 × 0.02 × 0.5 × aeroFactor, or 6.25 × aeroFactor.
        float zeroLiftSpeed = getApproximateTopSpeed() * zeroLiftMultiplier;
        float liftPower = forwardSpeed * forwardSpeed * lift * Mathf.inverseLerp(zeroLiftSpeed, 0, forwardSpeed) * aeroFactor;

        chassisBody.applyForce(liftDirection.multiplyScalar(liftPower));
    }

    @Override
    public void step(float dt) {
        super.step(dt);

        throttle = Mathf.lerp(throttle, throttleInput, throttleChangeSpeed * dt);
        Transform.vectorToLocalSpace(chassisBody.quaternion, chassisBody.velocity, forward);
        // Backward motion counts as zero, so it gives no lift and no control authority.
        forwardSpeed = Math.max(0, forward.z);

        for (int i = 0, n = engines.size(); i < n; i++) {
            Engine engine = engines.get(i);
            // Engines spin from the raw throttleInput, not the eased throttle.
            engine.update(dt, throttleInput);
        }

        autoLevel();
        calculateAerodynamics(dt);
        calculateForces();
        calculateTorque();
        updateWheelRotation(dt);
    }
}
