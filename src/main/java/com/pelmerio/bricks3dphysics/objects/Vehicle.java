package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.physics.vehicle.Wheel;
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
    protected final ArrayList<Wheel> wheels = new ArrayList<>();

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

    public void addToWorld(World world) {
        this.world = world;
        world.addBody(this.chassisBody);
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
    public void addWheel(Wheel wheel) {
        // Sets the back-reference the wheel's ray and suspension code relies on. With auto-sort
        // off, the front, rear and middle flags and the wheel counts stay stale until sortWheels
        // is called.
        wheel.vehicle = this;
        this.wheels.add(wheel);
        if (wheelAutoSort) {
            // Detect front and rear wheels and other wheel positions.
            this.sortWheels();
        }
    }

    /**
     * Returns the wheels of the vehicle.
     */
    public ArrayList<Wheel> getWheels() {
        return this.wheels;
    }

    /**
     * Make a transformation with the wheel axes and position.
     */
    public void updateWheelTransform(Wheel wheel) {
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
        Collections.sort(this.wheels, new Comparator<Wheel>() {
            @Override
            public int compare(Wheel w1, Wheel w2) {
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
        for (Wheel wheel : this.wheels) {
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

        for (Wheel wheel : this.wheels) {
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
        for (Wheel wheel : this.wheels) {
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
            final Wheel wheel = this.wheels.get(i);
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
        currentSpeedKmh = chassisBody.velocity.length() * 3.6f;
        Transform.vectorToWorldSpace(this.chassisBody.quaternion, this.forwardAxis, this.forward);
        if (this.forward.dot(chassisBody.velocity) < 0) currentSpeedKmh *= -1;
        final int length = this.wheels.size();
        for (int i = 0; i < length; i++) {
            final Wheel wheel = this.wheels.get(i);
            // Order matters: castRay starts from the position set here, and updateChassisAlignment
            // reads the hit castRay produced.
            updateWheelTransform(wheel);
            wheel.castRay();
            wheel.updateChassisAlignment();
        }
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
