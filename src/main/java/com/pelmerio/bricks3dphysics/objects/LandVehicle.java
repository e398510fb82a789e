package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Land vehicle.
 */
public class LandVehicle extends Vehicle {

    private float accelerationInput, steeringInput;

    private float maxSteering = 0.5235988F; // 30 degrees (1 / 180 * PI * 30)

    private boolean sliding = false;

    private float steeringChangeSpeed = 4.2F;
    private float accelerationChangeSpeed = 1.2F;
    private float reverseMultiplier = 0.5F;

    private float acceleration = 0;
    private DriveType driveType = DriveType.FRONT_WHEEL_DRIVE;
    /**
     * How hard the chassis is turned back upright, as an angular acceleration per unit of tilt;
     * 0 leaves it to fall over.
     */
    private float autoLevelForce = 0;

    public LandVehicle(Body chassisBody) {
        super(chassisBody);
        // Rolling loses little: the wheels' engine forces take a car to road speeds.
        chassisBody.setLinearDamping(0.1f);
    }

    public LandVehicle() {
        this(new Body());
    }

    public float getAutoLevelForce() {
        return autoLevelForce;
    }

    public void setAutoLevelForce(float autoLevelForce) {
        this.autoLevelForce = autoLevelForce;
    }

    public float getAccelerationInput() {
        return accelerationInput;
    }

    public void setAccelerationInput(float value) {
        this.accelerationInput = Mathf.clamp(value, -1, 1);
    }

    public float getSteeringInput() {
        return Mathf.clamp(steeringInput, -1, 1);
    }

    public void setSteeringInput(float steeringInput) {
        this.steeringInput = Mathf.clamp(steeringInput, -1, 1);
    }

    public float getMaxSteering() {
        return maxSteering;
    }

    public void setMaxSteering(float maxSteering) {
        this.maxSteering = maxSteering;
    }

    public float getReverseMultiplier() {
        return reverseMultiplier;
    }

    public void setReverseMultiplier(float reverseMultiplier) {
        this.reverseMultiplier = reverseMultiplier;
    }

    public float getSteeringChangeSpeed() {
        return steeringChangeSpeed;
    }

    public void setSteeringChangeSpeed(float steeringChangeSpeed) {
        this.steeringChangeSpeed = steeringChangeSpeed;
    }

    public float getAccelerationChangeSpeed() {
        return accelerationChangeSpeed;
    }

    public void setAccelerationChangeSpeed(float accelerationChangeSpeed) {
        this.accelerationChangeSpeed = accelerationChangeSpeed;
    }

    public boolean isSliding() {
        return sliding;
    }

    public DriveType getDriveType() {
        return driveType;
    }

    public void setDriveType(DriveType driveType) {
        this.driveType = driveType;
    }

    private float calculateSideForce(Body chassisBody, Body otherBody, Vector3 contact, Vector3 direction) {
        // Direction must be about unit length; anything with length² over 1.1 yields no side
        // force.
        if (direction.lengthSq() > 1.1F) {
            return 0;
        }

        chassisBody.getVelocityAtWorldPoint(contact, tempVector1);
        otherBody.getVelocityAtWorldPoint(contact, tempVector2);
        tempVector1.sub(tempVector2);

        float relativeVelocity = direction.dot(tempVector1);

        // The side force opposes the lateral velocity relative to the ground body, scaled by
        // chassis mass, with steeringChangeSpeed * 2 as the gain.
        return -(steeringChangeSpeed * 2) * relativeVelocity * chassisBody.getMass();
    }

    private void updateFriction(float deltaTime) {
        sliding = false;

        // Acceleration eases toward the input. When the input is 0 or the change speed is not
        // positive, it snaps to the input immediately.
        if (accelerationInput != 0 && accelerationChangeSpeed > 0) {
            acceleration = Mathf.lerp(acceleration, accelerationInput, deltaTime * accelerationChangeSpeed);
        } else {
            acceleration = accelerationInput;
        }

        float engineForce;
        if (accelerationInput < 0) {
            engineForce = maxEngineForce * reverseMultiplier;
        } else {
            engineForce = maxEngineForce;
        }

        // Engine force is split among the driven wheels. If the driven axle has no wheels, the
        // force stays undivided.
        if (driveType == DriveType.FOUR_WHEEL_DRIVE && frontWheelCount > 0 && rearWheelCount > 0) {
            engineForce /= (frontWheelCount + rearWheelCount);
        } else if (driveType == DriveType.FRONT_WHEEL_DRIVE && frontWheelCount > 0) {
            engineForce /= frontWheelCount;
        } else if (driveType == DriveType.REAR_WHEEL_DRIVE && rearWheelCount > 0) {
            engineForce /= rearWheelCount;
        }

        int wheelCount = wheels.size();
        int groundedWheelCount = getGroundedWheelCount();
        for (int i = 0; i < wheelCount; i++) {
            VehicleWheel wheel = wheels.get(i);
            // The forces of a wheel act on the body that carries it, which for the wheels of a
            // connected group is not the vehicle's chassis.
            Body chassisBody = wheel.getChassisBody();

            if (wheel.front) {
                // Steering returns faster (1.5×) while not accelerating.
                float steeringSpeed = accelerationInput != 0 ? steeringChangeSpeed : steeringChangeSpeed * 1.5F;
                // Positive input steers right, which turns the wheel clockwise seen from above.
                wheel.steering = Mathf.lerp(wheel.steering, -steeringInput * wheel.maxSteering, deltaTime * steeringSpeed);
            }

            Body otherBody = null;

            float sideForce = 0;
            float drivingForce = 0;

            float slipCorrection = 1;

            if (wheel.isOnGround()) {
                otherBody = wheel.raycastHit.body;

                // Get the right and forward vectors of the wheel.
                Transform.vectorToWorldSpace(wheel.getWorldQuaternion(tempQuaternion1), wheel.rightAxis, right);
                Vector3 up = wheel.raycastHit.normal;
                // Removes the ground-normal component from the wheel's right axis and builds
                // forward as normal × right. Both axes then lie in the contact surface even on
                // slopes.
                up.multiplyScalar(right.dot(up), tempVector1);
                right.sub(tempVector1).normalize();
                up.cross(right, forward);
                forward.normalize();

                sideForce = calculateSideForce(chassisBody, otherBody, wheel.raycastHit.point, right) / groundedWheelCount;

                if (driveType == DriveType.FRONT_WHEEL_DRIVE && wheel.front
                        || driveType == DriveType.REAR_WHEEL_DRIVE && wheel.rear
                        || driveType == DriveType.FOUR_WHEEL_DRIVE && (wheel.front || wheel.rear)) {
                    drivingForce = acceleration * engineForce;
                }
                // Each wheel also turns with its own engine force, where its rolling direction
                // allows.
                if (wheel.canRoll(acceleration)) {
                    drivingForce += acceleration * wheel.engineForce * (accelerationInput < 0 ? reverseMultiplier : 1);
                }
                drivingForce += calculateBrakingForce(wheel, chassisBody, forward, deltaTime, groundedWheelCount);

                // Slip correction.
                // Get the forces in the forward & side (right) axes and see if the magnitudes are high enough to surpass the set friction.
                float sideFactor = 1;
                float forwardFactor = 0.5F;

                // Friction-circle test: the squared combined force is compared with the squared
                // friction limit, so the square root is only taken when sliding. For example, a
                // driving force of 400 (halved to 200) and a side force of 150 give 62500. With a
                // limit of 125 that is over 125², so slipCorrection = 125 / 250 = 0.5.
                float total = (drivingForce * forwardFactor) * (drivingForce * forwardFactor) + sideForce * sideFactor * (sideForce * sideFactor);
                float maxFrictionForce = wheel.suspensionForce * wheel.frictionSlip;

                wheel.sliding = false;
                if (total > maxFrictionForce * maxFrictionForce) {
                    sliding = true;
                    wheel.sliding = true;
                    // The magnitude of the forces is too high. We get the square root to reduce to something we can adjust.
                    slipCorrection = (float) (maxFrictionForce / Math.sqrt(total)) * sideFactor;
                }
                wheel.skidInfo = slipCorrection;
            }

            // The slip scaling is skipped when there is no side force, so pure driving force is
            // never reduced.
            if (sideForce != 0 && slipCorrection < 1) {
                drivingForce *= slipCorrection;
                sideForce *= slipCorrection;
            }

            // Lever arm from the center of mass to the contact point.
            wheel.raycastHit.point.sub(chassisBody == this.chassisBody ? getCenterOfMassPosition() : chassisBody.position, tempVector1);

            if (drivingForce != 0) {
                forward.multiplyScalar(drivingForce, force);
                chassisBody.applyForce(force, tempVector1);
            }

            if (sideForce != 0) {
                right.multiplyScalar(sideForce, force);

                // Transform the contact point from world space to local space.
                Transform.vectorToLocalSpace(chassisBody.quaternion, tempVector1, tempVector1);
                // Remove the height component.
                tempVector1.y = 0;
                // With the chassis-local height removed, the side force is applied level with the
                // center of mass. It then gets no torque from the wheel's height below it.
                Transform.vectorToWorldSpace(chassisBody.quaternion, tempVector1, tempVector1);

                chassisBody.applyForce(force, tempVector1);
            }
        }
    }

    @Override
    public void step(float deltaTime) {
        super.step(deltaTime);
        updateFriction(deltaTime);
        autoLevel();
    }

    /**
     * Turns the chassis back toward upright, about the horizontal axis it leans on.
     */
    private void autoLevel() {
        if (autoLevelForce <= 0) {
            return;
        }
        Transform.vectorToWorldSpace(chassisBody.quaternion, upAxis, up);
        // |up × worldUp| is the sine of the tilt. The torque approximates the chassis as a solid
        // ball of its bounding radius, so the angular acceleration does not depend on its size.
        float radius = chassisBody.getBoundingRadius();
        up.cross(Vector3.up, tempVector1).multiplyScalar(autoLevelForce * chassisBody.getMass() * radius * radius * 0.4f);
        chassisBody.applyTorque(tempVector1);
    }

    public enum DriveType {
        FRONT_WHEEL_DRIVE, REAR_WHEEL_DRIVE, FOUR_WHEEL_DRIVE
    }

}
