/*
 * Flies a helicopter body from pilot inputs on each step. step first sets each engine's rotation
 * velocity, either from the throttle input or by easing it toward the hover level. autoLevel then
 * rewrites the roll and pitch inputs. calculateTorque turns those inputs into torque, and
 * calculateForces pushes each engine's share of lift along the chassis up axis. autoLevel stores
 * the bank amount in a field that calculateTorque reads, so autoLevel must run first.
 */
package com.pelmerio.bricks3dengine.physics.vehicle;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Helicopter.
 */
public class Helicopter extends AerialVehicle {

    /**
     * Sine of the roll angle, set by autoLevel and read by calculateTorque to add a turn about the
     * up axis while banked.
     */
    private float bankedTurnAmount;

    private float torqueMultiplier = 2.5F;
    private float autoLevelMultiplier = 2F;

    private final Vector3 torque = new Vector3();
    private final Vector3 enginePoint = new Vector3();

    /**
     * A limit of zero turns off the check in autoLevel that drops the pilot's input past that
     * tilt.
     */
    private float maxPitchDegrees = 25;
    private float maxRollDegrees = 22;

    public Helicopter(Body chassisBody) {
        super(chassisBody);
    }

    public float getMaxPitchDegrees() {
        return maxPitchDegrees;
    }

    public void setMaxPitchDegrees(float maxPitchDegrees) {
        this.maxPitchDegrees = maxPitchDegrees;
    }

    public float getMaxRollDegrees() {
        return maxRollDegrees;
    }

    public void setMaxRollDegrees(float maxRollDegrees) {
        this.maxRollDegrees = maxRollDegrees;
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

    private void autoLevel() {
        float rollAngle = getRollAngle();
        float pitchAngle = getPitchAngle();

        // Past the limit the pilot's roll input is dropped, so the branch below levels the roll
        // instead.
        if (maxRollDegrees != 0 && Math.abs(Math.toDegrees(rollAngle)) > maxRollDegrees) {
            rollInput = 0;
        }

        if (maxPitchDegrees != 0 && Math.abs(Math.toDegrees(pitchAngle)) > maxPitchDegrees) {
            pitchInput = 0;
        }

        bankedTurnAmount = (float) Math.sin(rollAngle);

        if (rollInput == 0) {
            // roll is not being directly controlled, so autolevel the roll.
            rollInput = -rollAngle * autoLevelMultiplier;
        }

        if (pitchInput == 0) {
            // pitch is not being directly controlled, so autolevel the pitch.
            pitchInput = pitchAngle * autoLevelMultiplier;

            // Banking adds pitch input: at a roll of 0.5 rad, sin² is about 0.23, and times 2 ×
            // 2.5 that gives about 1.15.
            pitchInput += Math.abs(bankedTurnAmount * bankedTurnAmount * (autoLevelMultiplier * 2.5F));
        }
    }

    private void calculateTorque() {
        int length = engines.size();

        float engineForce = 0;
        if (length > 0) {
            // Each engine gets an equal share, so with engines at the same speed the summed torque
            // does not depend on their count: two engines of 50 give the same torque as one of
            // 100.
            engineForce = maxEngineForce / length;
        }

        for (int i = 0; i < length; i++) {
            Engine engine = engines.get(i);

            torque.setZero();

            float pitchTorque = torqueMultiplier * engineForce;
            float yawTorque = torqueMultiplier * engineForce;
            float rollTorque = torqueMultiplier * engineForce;
            float bankTorque = torqueMultiplier * engineForce * 1.5F;

            Transform.vectorToWorldSpace(chassisBody.quaternion, rightAxis, right);
            torque.add(right.multiplyScalar(pitchInput * pitchTorque));

            Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
            torque.add(up.multiplyScalar(yawInput * rollTorque));

            Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
            torque.add(forward.multiplyScalar(-rollInput * yawTorque));

            // Up is transformed again because the line above scaled it in place.
            Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
            torque.add(up.multiplyScalar(bankedTurnAmount * bankTorque));

            // Scaling by rotation velocity means an engine at rest adds no torque.
            chassisBody.applyTorque(torque.multiplyScalar(engine.rotationVelocity * 2));
        }
    }

    private void calculateForces() {
        int length = engines.size();

        float engineForce = length > 0 ? maxEngineForce / length : 0;
        for (int i = 0; i < length; i++) {
            Engine engine = engines.get(i);

            Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
            // The engine position is only rotated, not moved, so enginePoint is the engine's
            // offset from the body in world axes, where its lift is applied.
            Transform.vectorToWorldSpace(chassisBody.quaternion, engine.localPosition, enginePoint);
            chassisBody.applyForce(up.multiplyScalar(engine.rotationVelocity * engineForce), enginePoint);
        }

        applyDownForce();
    }

    @Override
    public void step(float deltaTime) {
        super.step(deltaTime);

        // The fraction of full engine force that equals the weight: mass 1000, gravity 9.81 and
        // maxEngineForce 20000 give about 0.49.
        float hoverThrottle = chassisBody.getMass() * Math.abs(world.gravity.y) / maxEngineForce;

        int length = engines.size();
        for (int i = 0; i < length; i++) {
            Engine engine = engines.get(i);

            if (throttleInput != 0) {
                engine.rotationVelocity += throttleInput * deltaTime;
            } else {
                // With no throttle input the engines ease toward that hover speed, closing 0.08 of
                // the gap per second.
                engine.rotationVelocity = Mathf.lerp(engine.rotationVelocity, hoverThrottle, 0.08F * deltaTime);
            }

            // Keeps rotation velocity in 0..1, so the lift summed over all engines never exceeds
            // maxEngineForce.
            engine.rotationVelocity = Mathf.clamp01(engine.rotationVelocity);
            engine.rotation += engine.maxRotationVelocity * engine.rotationVelocity * deltaTime;
        }

        autoLevel();
        calculateTorque();
        calculateForces();

        updateWheelRotation(deltaTime);
    }

}
