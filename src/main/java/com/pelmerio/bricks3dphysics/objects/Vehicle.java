package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A vehicle built on a chassis body. Once added to a world it steps itself after every world
 * step: its wheels cast their rays and hold the chassis up, and the subclasses drive it.
 */
public class Vehicle {

    /**
     * The speed of the vehicle, in kilometers per hour.
     */
    protected float currentSpeedKmh;

    /**
     * The world where this vehicle was added.
     */
    protected World world;

    /**
     * Unit vector of the vehicle indicating right, in chassis local space.
     */
    public final Vector3 rightAxis = Vector3.right.clone();

    /**
     * Unit vector of the vehicle indicating forward, in chassis local space.
     */
    public final Vector3 forwardAxis = Vector3.forward.clone();

    /**
     * Unit vector of the vehicle indicating up, in chassis local space.
     */
    public final Vector3 upAxis = Vector3.up.clone();

    /**
     * Center of mass offset.
     */
    public final Vector3 centerOfMassOffset = new Vector3();

    /**
     * The wheels of the vehicle.
     */
    protected final ArrayList<VehicleWheel> wheels = new ArrayList<>();

    /**
     * Scratch vectors reused every step so nothing is allocated. Wheel also writes up, force and
     * the temp vectors, so none of them keeps a value across a call into a wheel.
     */
    protected final Vector3 right = new Vector3();
    protected final Vector3 forward = new Vector3();
    protected final Vector3 up = new Vector3();
    protected final Vector3 force = new Vector3();

    /**
     * The front wheel count.
     */
    protected int frontWheelCount = 0;

    /**
     * The rear wheel count.
     */
    protected int rearWheelCount = 0;

    protected final Vector3 tempVector1 = new Vector3();
    protected final Vector3 tempVector2 = new Vector3();
    protected final Quaternion tempQuaternion1 = new Quaternion();
    protected final Quaternion tempQuaternion2 = new Quaternion();

    /**
     * Whether the wheels are sorted automatically when a wheel is added.
     */
    protected boolean wheelAutoSort = true;
    /**
     * The force of the engine in newtons.
     */
    protected float maxEngineForce;
    /**
     * Shared output buffer. Each call to either getCenterOfMassPosition overwrites it, so callers
     * must use the returned reference before the next call.
     */
    protected final Vector3 centerOfMassPosition = new Vector3();
    /**
     * The Body associated with the vehicle chassis.
     */
    protected final Body chassisBody;
    /**
     * Gravity on the chassis is this many times the world's.
     */
    protected float gravityMultiplier = 1;
    /**
     * The highest speed of the chassis, in units per second; 0 for no limit.
     */
    protected float maxSpeed = 0;

    /**
     * Steps the vehicle after each step of its world, while the chassis is in that world. (The
     * world calls its listeners by index, so a listener must not remove itself while called.)
     */
    private final EventListeners.OnPostStepListener stepListener = this::onWorldStep;

    /**
     * Overwrites any contact material the chassis already had: zero restitution and zero friction
     * on the chassis itself, with fixed angular and linear damping.
     */
    public Vehicle(Body chassisBody) {
        this.chassisBody = chassisBody;
        ContactMaterial material = new ContactMaterial();
        material.setRestitution(0f);
        material.setFriction(0f);
        chassisBody.setContactMaterial(material);
        chassisBody.setAngularDamping(0.98f);
        chassisBody.setLinearDamping(0.8f);
    }

    /**
     * A vehicle on a new chassis body, which gets its mass and shapes afterwards.
     */
    public Vehicle() {
        this(new Body());
    }

    public void addToWorld(World world) {
        if (this.world != null) {
            this.world.removeEventListener(stepListener);
        }
        this.world = world;
        world.addBody(this.chassisBody);
        world.addEventListener(stepListener);
    }

    public Body getBody() {
        return this.chassisBody;
    }

    private void onWorldStep(float deltaTime) {
        if (chassisBody.world == world) {
            step(deltaTime);
        }
    }

    /**
     * Returns the speed of the vehicle, in units per second; negative while it moves backward.
     */
    public float getCurrentSpeed() {
        return this.currentSpeedKmh / 3.6f;
    }

    /**
     * Whether any wheel skidded in the last step.
     */
    public boolean isSliding() {
        for (int i = 0; i < wheels.size(); i++) {
            if (wheels.get(i).isSliding()) {
                return true;
            }
        }
        return false;
    }

    public float getGravityMultiplier() {
        return gravityMultiplier;
    }

    public void setGravityMultiplier(float gravityMultiplier) {
        this.gravityMultiplier = gravityMultiplier;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * The engines of the vehicle; a vehicle with none (a land vehicle drives its wheels) has an
     * empty list.
     */
    public List<? extends VehicleEngine> getEngines() {
        return Collections.emptyList();
    }

    /**
     * Returns the speed of the vehicle, in kilometers per hour.
     */
    public float getCurrentSpeedKmh() {
        return this.currentSpeedKmh;
    }

    /**
     * Returns the world where this vehicle was added.
     */
    public World getWorld() {
        return this.world;
    }

    /**
     * Returns the Body associated with the vehicle chassis.
     */
    public Body getChassisBody() {
        return this.chassisBody;
    }

    /**
     * Returns the force of the engine in newtons.
     */
    public float getMaxEngineForce() {
        return this.maxEngineForce;
    }

    /**
     * Sets the force of the engine in newtons.
     */
    public void setMaxEngineForce(float maxEngineForce) {
        this.maxEngineForce = maxEngineForce;
    }

    public boolean isWheelAutoSort() {
        return wheelAutoSort;
    }

    public void setWheelAutoSort(boolean wheelAutoSort) {
        this.wheelAutoSort = wheelAutoSort;
    }

    /**
     * Adds a wheel to the vehicle.
     */
    public void addWheel(VehicleWheel wheel) {
        // Sets the back-reference the wheel's ray and suspension code relies on. With auto-sort
        // off, the front, rear and middle flags and the wheel counts stay stale until sortWheels
        // is called.
        wheel.vehicle = this;
        if (wheel.getChassisBody() == null) {
            wheel.setChassisBody(this.chassisBody);
        }
        this.wheels.add(wheel);
        if (wheelAutoSort) {
            // Detect front and rear wheels and other wheel positions.
            this.sortWheels();
        }
    }

    /**
     * Returns the wheels of the vehicle.
     */
    public ArrayList<VehicleWheel> getWheels() {
        return this.wheels;
    }

    /**
     * Make a transformation with the wheel axes and position.
     */
    public void updateWheelTransform(VehicleWheel wheel) {
        // Wheel orientation is chassis, then steering about the up axis, then spin about the axle.
        // The spin is applied last, so the axle turns with the steering.
        this.tempQuaternion1.setFromAxisAngle(this.upAxis, wheel.getSteering());
        // Rotation around the axle
        this.tempQuaternion2.setFromAxisAngle(this.rightAxis, wheel.getRotation());
        // Concatenate rotations
        final Quaternion wheelQuaternion = wheel.quaternion;
        this.chassisBody.quaternion.multiply(this.tempQuaternion1, wheelQuaternion);
        wheelQuaternion.multiply(this.tempQuaternion2, wheelQuaternion);
        // Renormalized each update so repeated products do not drift away from unit length.
        wheelQuaternion.normalize();
        // Transform wheel local position to world
        Transform.pointToWorldSpace(this.chassisBody.position, this.chassisBody.quaternion, wheel.localPosition, wheel.position);
    }

    /**
     * @see java.lang.Float#compare(float, float)
     */
    private static int compareFloat(float f1, float f2, float f3, float f4) {
        final int compare = Float.compare(f1, f2);
        if (compare != 0) {
            return compare;
        }
        return Float.compare(f3, f4);
    }

    /**
     * Detect front and rear wheels and other wheel positions.
     */
    public void sortWheels() {
        // Comparison of wheel positions.
        Collections.sort(this.wheels, new Comparator<VehicleWheel>() {
            @Override
            public int compare(VehicleWheel w1, VehicleWheel w2) {
                // Either branch orders wheels from rear to front along the forward axis, using
                // only x and z. Ascending when the axis points positive, descending when it points
                // negative. The other horizontal coordinate breaks ties.
                if (forwardAxis.x < 0 || forwardAxis.z < 0) {
                    if (forwardAxis.x != 0) {
                        return compareFloat(w2.localPosition.x, w1.localPosition.x, w2.localPosition.z, w1.localPosition.z);
                    }
                    return compareFloat(w2.localPosition.z, w1.localPosition.z, w2.localPosition.x, w1.localPosition.x);
                } else {
                    if (forwardAxis.x != 0) {
                        return compareFloat(w1.localPosition.x, w2.localPosition.x, w1.localPosition.z, w2.localPosition.z);
                    }
                    return compareFloat(w1.localPosition.z, w2.localPosition.z, w1.localPosition.x, w2.localPosition.x);
                }
            }
        });

        // determine highest and lowest x and z values among all wheels
        float maxZ = Float.NEGATIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float minX = Float.POSITIVE_INFINITY;
        for (VehicleWheel wheel : this.wheels) {
            wheel.front = false;
            wheel.rear = false;
            wheel.middle = false;
            if (wheel.localPosition.z > maxZ) maxZ = wheel.localPosition.z;
            if (wheel.localPosition.z < minZ) minZ = wheel.localPosition.z;
            if (wheel.localPosition.x > maxX) maxX = wheel.localPosition.x;
            if (wheel.localPosition.x < minX) minX = wheel.localPosition.x;
        }

        // Shrinks the bounds by 0.01 so wheels within 0.01 of an extreme still count as on that
        // axle. With wheels at z = 1.2 and 1.195, maxZ becomes 1.19 and both qualify. A lone wheel
        // passes both tests, and the second assignment decides.
        minX += 0.01f;
        maxX -= 0.01f;
        minZ += 0.01f;
        maxZ -= 0.01f;

        for (VehicleWheel wheel : this.wheels) {
            if (forwardAxis.x != 0) {
                if (wheel.localPosition.x <= minX) {
                    // Front and rear are always assigned together, so a wheel is never both. With
                    // a negative axis, the lowest coordinate is the front.
                    wheel.front = forwardAxis.x < 0;
                    wheel.rear = forwardAxis.x > 0;
                }
                if (wheel.localPosition.x >= maxX) {
                    wheel.front = forwardAxis.x > 0;
                    wheel.rear = forwardAxis.x < 0;
                }
                // Middle means strictly inside the lateral extremes, for example the centre wheel
                // of three side by side. It is never true for the outermost left or right wheels.
                wheel.middle = wheel.localPosition.z > minZ && wheel.localPosition.z < maxZ;
            } else {
                if (wheel.localPosition.z <= minZ) {
                    wheel.front = forwardAxis.z < 0;
                    wheel.rear = forwardAxis.z > 0;
                }
                if (wheel.localPosition.z >= maxZ) {
                    wheel.front = forwardAxis.z > 0;
                    wheel.rear = forwardAxis.z < 0;
                }
                wheel.middle = wheel.localPosition.x > minX && wheel.localPosition.x < maxX;
            }
        }

        // Recounted from scratch each sort. With no wheels the loops never run and both counts
        // stay 0.
        this.frontWheelCount = this.rearWheelCount = 0;
        for (VehicleWheel wheel : this.wheels) {
            if (wheel.front) {
                ++this.frontWheelCount;
            }
            if (wheel.rear) {
                ++this.rearWheelCount;
            }
        }
    }

    /**
     * Update wheel rotation.
     */
    protected void updateWheelRotation(float time) {
        final int length = this.wheels.size();
        for (int i = 0; i < length; i++) {
            final VehicleWheel wheel = this.wheels.get(i);
            this.chassisBody.getVelocityAtWorldPoint(wheel.position, this.tempVector1);
            if (wheel.isOnGround()) {
                // Forward is flattened onto the ground plane by removing its component along the
                // hit normal, so slopes do not inflate wheel spin.
                Transform.vectorToWorldSpace(this.chassisBody.quaternion, this.forwardAxis, this.forward);
                wheel.raycastHit.normal.multiplyScalar(forward.dot(wheel.raycastHit.normal), this.tempVector2);
                this.forward.sub(this.tempVector2);
                // Rotation direction depends on which side the wheel's right axis points to
                final float direction = wheel.rightAxis.x < 0 || wheel.rightAxis.z < 0 ? 1f : -1f;
                // Arc length over radius. At 10 m/s, time 1/60 and radius 0.5, that gives 0.333
                // rad per step.
                wheel.deltaRotation = direction * (this.forward.dot(this.tempVector1) * time) / wheel.radius;
            }
            wheel.rotation += wheel.deltaRotation;
            // Keeps decaying while airborne, so the wheel spins down. After 60 calls about 55% of
            // the spin remains.
            wheel.deltaRotation *= 0.99f;
        }
    }

    public void step(float time) {
        // Scales by 3.6 to turn m/s into km/h, so 10 m/s gives 36. The sign turns negative when
        // moving against the forward axis.
        currentSpeedKmh = chassisBody.linearVelocity.length() * 3.6f;
        Transform.vectorToWorldSpace(this.chassisBody.quaternion, this.forwardAxis, this.forward);
        if (this.forward.dot(chassisBody.linearVelocity) < 0) currentSpeedKmh *= -1;
        final int length = this.wheels.size();
        for (int i = 0; i < length; i++) {
            final VehicleWheel wheel = this.wheels.get(i);
            // The wheel spins, follows the chassis, casts its ray and holds the chassis up.
            wheel.update(time);
            wheel.updateVisualObject(1);
        }
        updateWheelLoads();

        if (gravityMultiplier != 1 && world != null) {
            force.copy(world.gravity).multiplyScalar(chassisBody.getMass() * (gravityMultiplier - 1));
            chassisBody.applyForce(force);
        }

        if (maxSpeed > 0 && chassisBody.linearVelocity.length() > maxSpeed) {
            chassisBody.linearVelocity.setLength(maxSpeed);
        }
    }

    /**
     * Shares the weight of each chassis among its wheels on the ground.
     */
    private void updateWheelLoads() {
        final float gravity = world != null ? world.getGravityLength() * gravityMultiplier : 0;
        for (int i = 0, length = wheels.size(); i < length; i++) {
            final VehicleWheel wheel = wheels.get(i);
            wheel.suspensionForce = 0;
            if (!wheel.isOnGround()) {
                continue;
            }
            int groundedWheels = 0;
            for (int j = 0; j < length; j++) {
                if (wheels.get(j).getChassisBody() == wheel.getChassisBody() && wheels.get(j).isOnGround()) {
                    groundedWheels++;
                }
            }
            wheel.suspensionForce = wheel.getChassisBody().getMass() * gravity / groundedWheels;
        }
    }

    /**
     * The force, along direction, with which a wheel on the ground brakes body: against the
     * velocity of the contact point over the ground, enough to stop the wheel's share of the body
     * within the step and at most the wheel's brake force.
     */
    protected float calculateBrakingForce(VehicleWheel wheel, Body body, Vector3 direction, float deltaTime, int wheelCount) {
        if (wheel.brakeForce <= 0 || !wheel.isOnGround()) {
            return 0;
        }
        body.getVelocityAtWorldPoint(wheel.raycastHit.point, tempVector1);
        wheel.raycastHit.body.getVelocityAtWorldPoint(wheel.raycastHit.point, tempVector2);
        float velocity = direction.dot(tempVector1.sub(tempVector2));
        float stoppingForce = -velocity * body.getMass() / (deltaTime * Math.max(1, wheelCount));
        return Mathf.clamp(stoppingForce, -wheel.brakeForce, wheel.brakeForce);
    }

    /**
     * The number of wheels that touched the ground in the last step.
     */
    protected int getGroundedWheelCount() {
        int count = 0;
        for (int i = 0; i < wheels.size(); i++) {
            if (wheels.get(i).isOnGround()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get the center of mass position.
     */
    protected Vector3 getCenterOfMassPosition() {
        if (this.centerOfMassOffset.isZero()) {
            return this.centerOfMassPosition.copy(this.chassisBody.position);
        } else {
            // The offset turns with the chassis orientation before it is added to the body
            // position.
            this.tempVector2.copy(this.centerOfMassOffset);
            this.tempVector2.applyQuaternion(this.chassisBody.quaternion);
            return this.centerOfMassPosition.copy(this.chassisBody.position).add(this.tempVector2);
        }
    }

    /**
     * The approximate vehicle top speed.
     */
    public float getApproximateTopSpeed() {
        // A rough estimate only. A force of 1000, damping 0.8 and mass 1000 give 0.625. Zero
        // linear damping makes the result infinite.
        return (this.maxEngineForce / this.chassisBody.getLinearDamping()) * this.chassisBody.getInvMass() * 0.5f;
    }
}
