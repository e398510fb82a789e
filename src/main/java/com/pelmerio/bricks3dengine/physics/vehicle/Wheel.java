package com.pelmerio.bricks3dengine.physics.vehicle;

import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Raycast wheel. Its orientation, position and axle flags are written by the owning Vehicle, so it
 * must be added with addWheel before stepping.
 */
public class Wheel {

    /**
     * The radius of the wheel in meters.
     */
    protected float radius;

    /**
     * The wheel steering angle in radians.
     */
    protected float steering;

    /**
     * The wheel rotation in radians.
     */
    protected float rotation;

    /**
     * The suspension force.
     */
    protected float suspensionForce;

    /**
     * The delta of the wheel rotation during the last step.
     */
    protected float deltaRotation;

    /**
     * A user specified tag.
     */
    protected Object tag;

    /**
     * The vehicle this wheel belongs to.
     */
    protected Vehicle vehicle;

    /**
     * The max distance the suspension can be compressed in meters.
     * Default is {@code 1f}.
     */
    protected float suspensionDistance = 1f;

    /**
     * The damping of the suspension when it is being compressed.
     * Default is {@code 2.3f}.
     */
    protected float suspensionDamping = 2.3f;

    /**
     * The strength of the suspension spring when it is extended. The larger it is, the firmer the suspension.
     * Default is {@code 100f}.
     */
    protected float suspensionStiffness = 100f;

    /**
     * An slip factor which affects the friction force on the wheel.
     * By default is {@code 100f}.
     */
    protected float frictionSlip = 100f;

    /**
     * Indicates if this wheel is sliding.
     */
    protected boolean sliding = false;

    /**
     * Indicates if this wheel is in the front axle.
     */
    protected boolean front = false;

    /**
     * Indicates if this wheel is in the rear axle.
     */
    protected boolean rear = false;

    /**
     * Indicates if this wheel is in the middle axle.
     */
    protected boolean middle = false;

    /**
     * Unit vector indicating right.
     */
    public final Vector3 rightAxis = Vector3.right.clone();

    /**
     * The wheel local position relative the vehicle chassis.
     */
    public final Vector3 localPosition = new Vector3();

    /**
     * Wheel world position.
     */
    public final Vector3 position = new Vector3();

    /**
     * Wheel world quaternion.
     */
    public final Quaternion quaternion = new Quaternion();

    /**
     * Wheel raycast hit.
     */
    public final RaycastHit raycastHit = new RaycastHit();

    /**
     * Get the wheel radius.
     * In meters.
     */
    public float getRadius() {
        return this.radius;
    }

    /**
     * Set the wheel radius in meters.
     *
     * @param radius The radius.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Get the wheel steering angle in radians.
     */
    public float getSteering() {
        return this.steering;
    }

    /**
     * Set the wheel steering angle in radians.
     *
     * @param steering The steering angle in radians.
     */
    public void setSteering(float steering) {
        this.steering = steering;
    }

    /**
     * Get the wheel rotation in radians.
     */
    public float getRotation() {
        return this.rotation;
    }

    /**
     * Set the wheel rotation in radians.
     *
     * @param rotation The wheel rotation.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Get a user specified tag.
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * Set a user specified tag.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Get slip factor.
     */
    public float getFrictionSlip() {
        return this.frictionSlip;
    }

    /**
     * Set slip factor.
     *
     * @param frictionSlip Slip factor. Affects the friction on the ground (sideways).
     */
    public void setFrictionSlip(float frictionSlip) {
        this.frictionSlip = frictionSlip;
    }

    /**
     * Indicates if this wheel is sliding.
     */
    public boolean isSliding() {
        return this.sliding;
    }

    /**
     * Set {@code sliding} flag.
     *
     * @param sliding The flag.
     */
    public void setSliding(boolean sliding) {
        this.sliding = sliding;
    }

    /**
     * Indicates if this wheel is on ground.
     */
    public boolean isOnGround() {
        return this.raycastHit.body != null;
    }

    /**
     * Returns the max distance the suspension can be compressed in meters.
     */
    public float getSuspensionDistance() {
        return suspensionDistance;
    }

    /**
     * Sets the max distance the suspension can be compressed in meters.
     *
     * @param suspensionDistance The max distance the suspension can be compressed in meters.
     */
    public void setSuspensionDistance(float suspensionDistance) {
        this.suspensionDistance = suspensionDistance;
    }

    /**
     * Returns the damping of the suspension when it is being compressed.
     */
    public float getSuspensionDamping() {
        return suspensionDamping;
    }

    /**
     * Sets the damping of the suspension when it is being compressed.
     *
     * @param suspensionDamping The damping of the suspension when it is being compressed.
     */
    public void setSuspensionDamping(float suspensionDamping) {
        this.suspensionDamping = suspensionDamping;
    }

    /**
     * Returns the strength of the suspension spring when it is extended. The larger it is, the firmer the suspension.
     */
    public float getSuspensionStiffness() {
        return suspensionStiffness;
    }

    /**
     * Sets the strength of the suspension spring when it is extended.
     * The larger it is, the firmer the suspension.
     *
     * @param suspensionStiffness The strength of the suspension spring when it is extended.
     */
    public void setSuspensionStiffness(float suspensionStiffness) {
        this.suspensionStiffness = suspensionStiffness;
    }

    /**
     * Returns the delta of the wheel rotation during the last step.
     */
    public float getDeltaRotation() {
        return this.deltaRotation;
    }

    /**
     * Indicates if this wheel is in the front axle.
     */
    public boolean isFront() {
        return this.front;
    }

    /**
     * Indicates if this wheel is in the rear axle.
     */
    public boolean isRear() {
        return this.rear;
    }

    /**
     * Indicates if this wheel is in the middle axle.
     */
    public boolean isMiddle() {
        return this.middle;
    }

    /**
     * Get the center of mass position, ignoring the vertical offset.
     */
    private Vector3 getCenterOfMassPosition() {
        if (vehicle.centerOfMassOffset.isZero()) {
            return vehicle.centerOfMassPosition.copy(vehicle.chassisBody.position);
        } else {
            vehicle.tempVector2.copy(vehicle.centerOfMassOffset);
            // Drops the vertical part of the offset in chassis space before rotating. The
            // suspension lever arm then ignores a raised or lowered centre of mass. This
            // overwrites vehicle.tempVector2.
            vehicle.tempVector2.y = 0;
            vehicle.tempVector2.applyQuaternion(vehicle.chassisBody.quaternion);
            return vehicle.centerOfMassPosition.copy(vehicle.chassisBody.position).add(vehicle.tempVector2);
        }
    }

    /**
     * The ray cast for this wheel.
     */
    protected void castRay() {
        final Body chassisBody = vehicle.getChassisBody();

        // Calculate world ray direction.
        // Transform the vehicle up axis to world space.
        Transform.vectorToWorldSpace(chassisBody.quaternion, vehicle.upAxis, vehicle.up);

        // Calculate ray length.
        float rayLength = this.suspensionDistance + this.radius;

        // Calculate ray end point.
        vehicle.up.negate().multiplyScalar(rayLength).add(this.position);

        // Cleared first so a miss leaves no body, and isOnGround then reports false.
        this.raycastHit.reset();

        // Disable collision response so the ray ignores the chassis body
        final boolean triggerValue = chassisBody.isCollisionResponse();
        // Collision response is switched off during the ray so the ray ignores the chassis. The
        // previous value is put back afterwards, not forced to true.
        chassisBody.setCollisionResponse(false);
        // Perform ray.
        vehicle.getWorld().rayTest(this.position, vehicle.up, this.raycastHit);
        // Restore body.
        chassisBody.setCollisionResponse(triggerValue);
    }

    /**
     * Update chassis alignment.
     */
    protected void updateChassisAlignment() {
        // Airborne wheels and wheels with zero or negative stiffness apply no force.
        // suspensionForce is zeroed so readers never see a stale value.
        if (isOnGround() && this.suspensionStiffness > 0) {
            // Body.
            final Body chassisBody = vehicle.getChassisBody();
            // Velocity.
            chassisBody.getVelocityAtWorldPoint(this.raycastHit.point, vehicle.tempVector1);

            // The normal direction projected into the velocity.
            //(normal . vel)
            float projectedVelocity = this.raycastHit.normal.dot(vehicle.tempVector1);

            // The compression of the suspension.
            float compression = (this.suspensionDistance + this.radius) - vehicle.tempVector1.copy(this.raycastHit.point).sub(this.position).length();

            // Suspension force.
            this.suspensionForce = this.suspensionStiffness * compression - this.suspensionDamping * projectedVelocity;

            // Scaling by mass makes stiffness and damping act per unit mass, so the ride does not
            // change with chassis mass. Stiffness 100, compression 0.4, damping 2.3 and a normal
            // velocity of -1 give 42.3; with a mass of 1000 that is 42300.
            this.suspensionForce *= chassisBody.getMass();
            // Clamped so the suspension only pushes the chassis away from the ground and never
            // pulls it down.
            if (suspensionForce < 0) {
                suspensionForce = 0;
            }

            this.raycastHit.normal.multiplyScalar(suspensionForce, vehicle.force);
            // The force acts at the contact point relative to the centre of mass, which produces
            // the body roll and pitch torque. tempVector1 can be reused here because the
            // centre-of-mass helper writes only tempVector2.
            this.raycastHit.point.sub(this.getCenterOfMassPosition(), vehicle.tempVector1);
            chassisBody.applyForce(vehicle.force, vehicle.tempVector1);
        } else {
            suspensionForce = 0;
        }
    }
}
