package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.World;

/**
 * A wheel of a Vehicle: the raycast Wheel plus what the vehicle's driving reads and writes each
 * step (its share of the chassis weight, sliding, axle position, steering limit, brake and the
 * direction its engine may turn it).
 */
public class VehicleWheel extends Wheel {

    /**
     * The weight the wheel carries, set by the vehicle each step while it is on the ground.
     */
    protected float suspensionForce;
    protected Vehicle vehicle;

    /**
     * The wheel's orientation in the chassis frame: the same object as quaternion.
     */
    public final Quaternion localQuaternion = quaternion;

    protected boolean sliding = false;
    protected boolean rear = false;
    protected boolean middle = false;
    /**
     * Steering angle, in radians, reached at full steering input.
     */
    protected float maxSteering = 0.5235988f;
    protected float brakeForce;
    protected RollingDirection rollingDirection = RollingDirection.BOTH;

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSteering() {
        return steering;
    }

    public void setSteering(float steering) {
        this.steering = steering;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getFrictionSlip() {
        return frictionSlip;
    }

    public void setFrictionSlip(float frictionSlip) {
        this.frictionSlip = frictionSlip;
    }

    public boolean isSliding() {
        return sliding;
    }

    public void setSliding(boolean sliding) {
        this.sliding = sliding;
    }

    /**
     * True when the last castRay left a body in raycastHit.
     */
    public boolean isOnGround() {
        return raycastHit.body != null;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }

    public boolean isFront() {
        return front;
    }

    public boolean isRear() {
        return rear;
    }

    public boolean isMiddle() {
        return middle;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public float getBrakeForce() {
        return brakeForce;
    }

    /**
     * The force, at most, with which the wheel holds the chassis against rolling while on the
     * ground; 0 releases it.
     */
    public void setBrakeForce(float brakeForce) {
        this.brakeForce = brakeForce;
    }

    public float getMaxSteering() {
        return maxSteering;
    }

    public void setMaxSteering(float maxSteering) {
        this.maxSteering = maxSteering;
    }

    public RollingDirection getRollingDirection() {
        return rollingDirection;
    }

    public void setRollingDirection(RollingDirection rollingDirection) {
        this.rollingDirection = rollingDirection;
    }

    /**
     * Whether the wheel's engine may drive it in the direction of the sign of acceleration.
     */
    public boolean canRoll(float acceleration) {
        switch (rollingDirection) {
            case FORWARD:
                return acceleration > 0;
            case BACKWARD:
                return acceleration < 0;
            default:
                return true;
        }
    }

    public void setRightAxis(Vector3 rightAxis) {
        this.rightAxis.copy(rightAxis);
    }

    /**
     * The grip left to the wheel in the last step: 1 while it holds the road, less while the
     * forces on it exceed its friction and it skids.
     */
    public float getSkidFactor() {
        return skidInfo;
    }

    /**
     * Casts a ray down the chassis's local up axis, from the wheel's world position, over
     * suspensionDistance + radius. Returns whether it hit a body. setVehicle must have been called
     * first, because vehicle is dereferenced at once.
     */
    public boolean castRay() {
        Body chassisBody = vehicle.getChassisBody();

        // Update up vector
        Transform.vectorToWorldFrame(chassisBody.quaternion, vehicle.upAxis, vehicle.up);

        // vehicle.up now holds the chassis's up direction in world space. The next steps overwrite
        // that same vector, so it is not valid as a direction after this method.
        World world = vehicle.getWorld();
        // With the defaults and a radius of 0.5, the ray is 1 + 0.5 = 1.5 units long.
        float rayLength = getSuspensionDistance() + radius;
        // turns vehicle.up into the ray's end point
        vehicle.up.negate().multiplyScalar(rayLength).add(position);

        // Clears the previous hit, so a miss leaves isOnGround() false instead of keeping a stale
        // contact.
        raycastHit.reset();

        // Collision response is switched off only for the duration of rayTest. The earlier setting
        // is saved and put back, so a chassis that had it off stays off.
        boolean collisionResponse = chassisBody.isCollisionResponse();
        chassisBody.setCollisionResponse(false);
        world.rayTest(position, vehicle.up, raycastHit);
        chassisBody.setCollisionResponse(collisionResponse);

        return this.isOnGround();
    }

    /**
     * The directions in which the wheel's engine may drive it.
     */
    public enum RollingDirection {
        BOTH, FORWARD, BACKWARD
    }

}
