package com.pelmerio.bricks3dphysics.objects;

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

    protected final ArrayList<VehicleEngine> engines = new ArrayList<>();

    private final Vector3 localVector = new Vector3();

    /**
     * The throttle the engines get: it follows the input at throttleChangeSpeed per second, or at
     * once when that is 0.
     */
    protected float throttle = 0f;
    protected float throttleChangeSpeed = 0.6f;
    /**
     * Strength of the pitch, roll and yaw controls, per unit of the engines' torque multiplier
     * and of the chassis' bounding radius.
     */
    protected float torqueForce = 50;
    protected float maxTorqueForce = Float.MAX_VALUE;
    /**
     * How strongly the chassis is turned back to level where there is no pitch or roll input.
     */
    protected float autoLevelFactor = 0.2f;
    protected float yawFactor = 0.5f;
    /**
     * How strongly a bank turns the vehicle toward the lower wing.
     */
    protected float bankedTurnFactor = 0.5f;
    /**
     * The pitch and roll past which the input no longer tilts the chassis further; 0 for no
     * limit.
     */
    protected byte maxPitchDegrees = 0;
    protected byte maxRollDegrees = 0;
    /**
     * The area of the wings; the lift grows with it and with the square of the forward speed.
     */
    protected float wingArea = 0;
    protected float liftFactor = 0.6f;
    /**
     * The share per second of the velocity turned toward the nose while flying on wings.
     */
    protected float aerodynamicFactor = 0.5f;

    private final Vector3 torque = new Vector3();

    public AerialVehicle(Body chassisBody) {
        super(chassisBody);
        // Little damping, so the engines can reach the speeds at which the wings lift.
        chassisBody.setLinearDamping(0.1f);
    }

    public AerialVehicle() {
        this(new Body());
    }

    public float getThrottle() {
        return throttle;
    }

    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    public void setTorqueForce(float torqueForce) {
        this.torqueForce = torqueForce;
    }

    public void setMaxTorqueForce(float maxTorqueForce) {
        this.maxTorqueForce = maxTorqueForce;
    }

    public void setAutoLevelFactor(float autoLevelFactor) {
        this.autoLevelFactor = autoLevelFactor;
    }

    public void setYawFactor(float yawFactor) {
        this.yawFactor = yawFactor;
    }

    public void setBankedTurnFactor(float bankedTurnFactor) {
        this.bankedTurnFactor = bankedTurnFactor;
    }

    public byte getMaxPitchDegrees() {
        return maxPitchDegrees;
    }

    public void setMaxPitchDegrees(int maxPitchDegrees) {
        this.maxPitchDegrees = (byte) maxPitchDegrees;
    }

    public byte getMaxRollDegrees() {
        return maxRollDegrees;
    }

    public void setMaxRollDegrees(int maxRollDegrees) {
        this.maxRollDegrees = (byte) maxRollDegrees;
    }

    public float getWingArea() {
        return wingArea;
    }

    public void setWingArea(float wingArea) {
        this.wingArea = wingArea;
    }

    /**
     * The altitude in feet of the world's units (3.28 per unit).
     */
    public float getAltitudeFt() {
        return getAltitude() * 3.28084f;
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

    public void addEngine(VehicleEngine engine) {
        engine.vehicle = this;
        engine.setVehicleBody(chassisBody);
        engines.add(engine);
    }

    @Override
    public ArrayList<VehicleEngine> getEngines() {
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
        // The dot of the unit nose with up is the sine of the pitch, and its asin is returned.
        // Level gives 0, and nose straight up gives π/2.
        return (float) Math.asin(Mathf.clamp(forward.normalize().dot(upAxis), -1.0f, 1.0f));
    }

    public float getRollAngle() {
        Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
        // The horizontal right vector is taken back to body space. Its tilt against upAxis
        // measures the roll through asin, so a bank of 90° gives π/2.
        right.crossVectors(upAxis, forward.normalize()).normalize();
        Transform.vectorToLocalSpace(chassisBody.quaternion, right, localVector);
        return (float) Math.asin(Mathf.clamp(localVector.dot(upAxis), -1.0f, 1.0f));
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
            VehicleWheel wheel = wheels.get(i);

            if (wheel.isOnGround()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void step(float deltaTime) {
        super.step(deltaTime);

        throttle = throttleChangeSpeed > 0 ? Mathf.lerp(throttle, throttleInput, throttleChangeSpeed * deltaTime) : throttleInput;

        float torqueMultiplier = 0;
        for (int i = 0; i < engines.size(); i++) {
            VehicleEngine engine = engines.get(i);
            engine.update(deltaTime, throttle);
            engine.applyForce(throttle);
            torqueMultiplier += engine.calculateTorqueMultiplier();
        }

        applyWheelFriction(deltaTime);
        applyLift(deltaTime);
        applyTorque(torqueMultiplier);
        applyDownForce();
    }

    /**
     * Turns the chassis by the pitch (positive: nose up), roll (positive: right wing down) and yaw
     * (positive: nose right) inputs, levels it where pitch or roll has no input, and turns it
     * toward the lower wing in a bank.
     */
    private void applyTorque(float torqueMultiplier) {
        float pitchAngle = getPitchAngle();
        // getRollAngle is positive with the left wing (+x, the vehicle faces +z) down.
        float rollAngle = -getRollAngle();
        float pitch = pitchInput;
        float roll = rollInput;

        // Past the limits the input that would tilt further is dropped, so auto-level takes over.
        if (maxPitchDegrees > 0 && Math.abs(Math.toDegrees(pitchAngle)) > maxPitchDegrees && pitch * pitchAngle > 0) {
            pitch = 0;
        }
        if (maxRollDegrees > 0 && Math.abs(Math.toDegrees(rollAngle)) > maxRollDegrees && roll * rollAngle > 0) {
            roll = 0;
        }

        float bankedTurnAmount = (float) Math.sin(rollAngle);
        if (roll == 0) {
            roll = -rollAngle * autoLevelFactor;
        }
        if (pitch == 0) {
            // Level, with some nose up in a bank to hold the altitude.
            pitch = -pitchAngle * autoLevelFactor + bankedTurnAmount * bankedTurnAmount * autoLevelFactor * 2.5f;
        }
        float yaw = yawInput * yawFactor + bankedTurnAmount * bankedTurnFactor;

        // Nose up turns about -x, right wing down about +z, nose right about -y.
        torque.set(-pitch, -yaw, roll).multiplyScalar(torqueForce * torqueMultiplier * chassisBody.getBoundingRadius());
        if (torque.length() > maxTorqueForce) {
            torque.setLength(maxTorqueForce);
        }
        Transform.vectorToWorldSpace(chassisBody.quaternion, torque, torque);
        chassisBody.applyTorque(torque);
    }

    /**
     * The wings lift the chassis square to its velocity, with the square of the forward speed and
     * less the more the velocity strays from the nose, which it is also turned toward.
     */
    private void applyLift(float deltaTime) {
        float speed = chassisBody.linearVelocity.length();
        if (wingArea <= 0 || speed == 0) {
            return;
        }
        Transform.vectorToWorldSpace(chassisBody.quaternion, forwardAxis, forward);
        float forwardSpeed = Math.max(0, forward.dot(chassisBody.linearVelocity));
        // cos² of the angle between the nose and the velocity.
        float aeroFactor = forwardSpeed / speed;
        aeroFactor *= aeroFactor;

        Transform.vectorToWorldSpace(chassisBody.quaternion, rightAxis, right);
        up.crossVectors(chassisBody.linearVelocity, right).normalize();
        force.copy(up).multiplyScalar(liftFactor * wingArea * forwardSpeed * forwardSpeed * aeroFactor);
        chassisBody.applyForce(force);

        forward.multiplyScalar(speed);
        chassisBody.linearVelocity.lerp(forward, Mathf.clamp01(aeroFactor * aerodynamicFactor * deltaTime));
    }

    /**
     * Wheels on the ground hold the chassis sideways, within their friction, and brake it.
     */
    private void applyWheelFriction(float deltaTime) {
        int groundedWheelCount = getGroundedWheelCount();
        for (int i = 0; i < wheels.size(); i++) {
            VehicleWheel wheel = wheels.get(i);
            if (!wheel.isOnGround()) {
                continue;
            }
            Body body = wheel.getChassisBody();
            Transform.vectorToWorldSpace(body.quaternion, wheel.rightAxis, right);
            Vector3 normal = wheel.raycastHit.normal;
            right.sub(normal.multiplyScalar(right.dot(normal), tempVector1)).normalize();
            normal.cross(right, forward).normalize();

            body.getVelocityAtWorldPoint(wheel.raycastHit.point, tempVector1);
            wheel.raycastHit.body.getVelocityAtWorldPoint(wheel.raycastHit.point, tempVector2);
            float sideVelocity = right.dot(tempVector1.sub(tempVector2));
            float maxFriction = wheel.suspensionForce * wheel.frictionSlip;
            float sideForce = Mathf.clamp(-sideVelocity * body.getMass() / (deltaTime * groundedWheelCount), -maxFriction, maxFriction);
            float brakingForce = calculateBrakingForce(wheel, body, forward, deltaTime, groundedWheelCount);

            force.copy(right).multiplyScalar(sideForce).addScaledVector(brakingForce, forward);
            wheel.raycastHit.point.sub(body.position, tempVector1);
            body.applyForce(force, tempVector1);
        }
    }
}
