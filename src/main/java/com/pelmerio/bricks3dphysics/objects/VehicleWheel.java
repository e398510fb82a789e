package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.World;

public class VehicleWheel {

    protected float radius;
    protected float steering;
    protected float rotation;
    protected float deltaRotation;
    protected float suspensionForce;
    protected Object tag;
    protected Vehicle vehicle;

    /**
     * Cloned so that changing one wheel's axis cannot change the shared Vector3.right or another
     * wheel's axis.
     */
    public final Vector3 rightAxis = Vector3.right.clone();
    public final Vector3 localPosition = new Vector3();
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final RaycastHit raycastHit = new RaycastHit();

    /**
     * Suspension travel. castRay adds radius to it to get the ray length.
     */
    protected float suspensionDistance = 8;
    protected float suspensionDamping = 2.3f;
    protected float suspensionStiffness = 100;
    protected float frictionSlip = 100;
    protected boolean sliding = false;
    protected boolean front = false;
    protected boolean rear = false;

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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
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

    public float getSuspensionDistance() {
        return suspensionDistance;
    }

    public void setSuspensionDistance(float suspensionDistance) {
        this.suspensionDistance = suspensionDistance;
    }

    public float getSuspensionDamping() {
        return suspensionDamping;
    }

    public void setSuspensionDamping(float suspensionDamping) {
        this.suspensionDamping = suspensionDamping;
    }

    public float getSuspensionStiffness() {
        return suspensionStiffness;
    }

    public void setSuspensionStiffness(float suspensionStiffness) {
        this.suspensionStiffness = suspensionStiffness;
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
        // With the defaults and a radius of 0.5, the ray is 8 + 0.5 = 8.5 units long.
        float rayLength = suspensionDistance + radius;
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

}
