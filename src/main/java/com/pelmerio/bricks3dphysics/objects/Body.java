/*
 * Moves one rigid body through the physics steps: preStep adds gravity to the force, and postStep
 * damps the velocities, integrates force and torque into velocity and then the pose, and clears
 * both accumulators. Mass and inertia come from a box fitted around the shape children in body
 * space, and the solver reads them through solveProperties after updateSolveMassProperties.
 * sleepTick takes a slow body from awake to sleepy to sleeping, and sleeping bodies are not
 * integrated. An optional sweep pulls a fast body back to the first surface on its path, and the
 * attached object follows each integration.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Layers;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A rigid body made of shape children. Callers may edit children directly, then call
 * updateMassProperties and setAABBNeedsUpdate.
 */
public class Body {

    /**
     * STATIC bodies are never integrated. KINEMATIC bodies move by their velocities but get no
     * gravity or damping here and ignore applyForce and applyImpulse. The solver sees zero inverse
     * mass for both, so only DYNAMIC bodies react to contacts and constraints.
     */
    public enum Type {
        DYNAMIC, STATIC, KINEMATIC
    }

    /**
     * sleepTick moves AWAKE to SLEEPY when slow, SLEEPY back to AWAKE when fast again, and SLEEPY
     * to SLEEPING after more than one time unit. The sleeping field mirrors SLEEPING whenever
     * wakeUp, sleep or setSleepState changes the state.
     */
    public enum SleepState {
        AWAKE, SLEEPY, SLEEPING
    }

    public int nodeId = -1;
    public int index;
    /**
     * Taken from a static counter bumped on each construction, so the first body built gets 0.
     */
    public final int id;
    /**
     * Island of the body during a step, set by the world (1 and up) and merged by the solver.
     */
    public int islandId;
    /**
     * The world this body was added to, or null.
     */
    public World world;
    /**
     * Collision layers, layer 0 at first: two bodies collide only if they share a layer, and a ray
     * ignores bodies with layer 27 set.
     */
    public final Layers layers = new Layers();
    /**
     * Mass properties the solver uses this step: zero for bodies it must not move.
     */
    public final SolveProperties solveProperties = new SolveProperties();
    /**
     * Pose before the last integration.
     */
    public final Vector3 previousPosition = new Vector3();
    /**
     * integrate saves both before every integration, moving or not, and sweep casts its ray from
     * previousPosition.
     */
    public final Quaternion previousQuaternion = new Quaternion();

    public final Vector3 linearVelocity;
    public final Vector3 angularVelocity;
    /**
     * Accumulates gravity from preStep and calls to applyForce. It is read once by integrate and
     * cleared at the end of postStep, so a force lasts a single step.
     */
    public final Vector3 force;
    public final Vector3 position;
    public final Quaternion quaternion;

    public final ArrayList<ShapeChild> children;

    /**
     * World-space box; only computeAABB rebuilds it, so it is stale while aabbNeedsUpdate is true.
     */
    public final Box3 aabb;
    /**
     * Per-axis multipliers on the velocity change from force. A 0 stops forces from changing that
     * axis, though velocity set directly still moves the body.
     */
    public final Vector3 linearFactor;
    /**
     * Per-axis multipliers on torque and on rotation integration; setFixedRotation sets all three
     * to 0 or 1.
     */
    public final Vector3 angularFactor;
    /**
     * Summed torque, cleared together with force at the end of postStep.
     */
    public final Vector3 torque;

    /**
     * World-space inverse inertia: nine floats read row by row in integrate, rebuilt by
     * updateWorldInertia from the rotation and invInertia.
     */
    private final float[] invInertiaWorld;
    /**
     * Inverse inertia about the body axes. An axis whose inertia is not positive gets 0, and fixed
     * rotation zeroes all three.
     */
    private final Vector3 invInertia;
    private static int instanceCount = 0;
    /**
     * 0 means force cannot accelerate the body: invMass is 0 and gravity adds nothing.
     */
    private float mass;
    private float invMass;
    private Type type;
    private SleepState sleepState;
    protected boolean sleeping;
    protected boolean aabbNeedsUpdate;
    /**
     * Set by computeBoundingRadius and used by sweep as the size of the swept sphere.
     */
    private float boundingRadius;
    private boolean collisionResponse;
    private float linearDamping;
    private float angularDamping;
    /**
     * Time at which sleepTick last saw the body turn sleepy; later times are compared with it to
     * decide sleep.
     */
    private float timeLastSleepy;
    /**
     * Compared, squared, with the sum of squared linear and angular speeds, so both motions share
     * one limit.
     */
    private float sleepSpeedLimit;
    private boolean allowSleep;
    /**
     * Multiplies dt inside integrate only; damping in postStep uses the unscaled dt.
     */
    private float timeScale;
    private boolean wakeUpAfterNarrowphase;
    private ContactMaterial contactMaterial;
    private Object tag;
    private Object3D attachedObject;
    private OnUpdateVisualObjectListener onUpdateVisualObjectListener;
    private boolean fixedRotation;
    private boolean ccdEnabled;
    /**
     * Reused by every sweep of this body.
     */
    private final RaycastHit<Body> ccdRaycastHit = new RaycastHit<>();

    /**
     * Starts as a static, massless body on layer 0. setType then applies the requested type, and
     * updateMassProperties derives inverse mass and inertia, both zero while mass is 0.
     */
    public Body(Type type) {
        id = instanceCount++;
        linearVelocity = new Vector3();
        angularVelocity = new Vector3();
        force = new Vector3();
        position = new Vector3();
        quaternion = new Quaternion();
        children = new ArrayList<>();
        aabb = new Box3();
        linearFactor = new Vector3(1, 1, 1);
        angularFactor = new Vector3(1, 1, 1);
        torque = new Vector3();
        invInertiaWorld = Matrix3.getInstance();
        invInertia = new Vector3();
        mass = 0;
        invMass = 0;
        type = Type.STATIC;
        sleepState = SleepState.AWAKE;
        aabbNeedsUpdate = true;
        boundingRadius = 0;
        collisionResponse = true;
        linearDamping = 0.01f;
        angularDamping = 0.01f;
        timeLastSleepy = 0;
        sleepSpeedLimit = 0.1f;
        allowSleep = false;
        timeScale = 1;
        wakeUpAfterNarrowphase = false;
        layers.set(0);
        setType(type);
        updateMassProperties();
    }

    public Body() {
        this(Type.STATIC);
    }

    /**
     * Each child's world position is its offset rotated by the body quaternion plus the body
     * position, and its world rotation is the body quaternion times its own. The first child's box
     * replaces aabb and the rest are unioned in. With no children aabb keeps its old bounds, but
     * the flag is still cleared.
     */
    public void computeAABB() {
        synchronized (Body.class) {
            for (int i = 0; i < children.size(); i++) {
                ShapeChild child = children.get(i);
                tempVector.copy(child.position).applyQuaternion(quaternion).add(position);
                quaternion.multiply(child.quaternion, tempQuaternion);
                child.shape.computeAABB(tempVector, tempQuaternion, shapeAABB);
                if (i == 0) {
                    aabb.copy(shapeAABB);
                } else {
                    aabb.union(shapeAABB);
                }
            }
            aabbNeedsUpdate = false;
        }
    }

    /**
     * The radius is the largest child offset length plus that child's shape radius, giving a
     * sphere around the body origin that encloses every child. A child at (3, 4, 0) with radius 1
     * gives 6. The result is 0 with no children, and it is also stored for sweep.
     */
    public float computeBoundingRadius() {
        float boundingRadius = 0;
        for (int i = 0; i < children.size(); i++) {
            Shape shape = children.get(i).shape;
            shape.computeBoundingRadius();
            float radius = children.get(i).position.length() + shape.boundingRadius;
            if (radius > boundingRadius) {
                boundingRadius = radius;
            }
        }
        this.boundingRadius = boundingRadius;
        return boundingRadius;
    }

    public boolean isAABBNeedsUpdate() {
        return aabbNeedsUpdate;
    }

    public ContactMaterial getContactMaterial() {
        return contactMaterial;
    }

    public void setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
    }

    /**
     * timeLastSleepy is left alone here; setSleeping(false) restarts it from the world clock.
     */
    public void wakeUp() {
        sleepState = SleepState.AWAKE;
        sleeping = false;
        wakeUpAfterNarrowphase = false;
    }

    /**
     * Velocities are zeroed so the body stays still when woken; force and torque accumulators are
     * left as they are.
     */
    private void sleep() {
        sleepState = SleepState.SLEEPING;
        sleeping = true;
        linearVelocity.setZero();
        angularVelocity.setZero();
        wakeUpAfterNarrowphase = false;
    }

    /**
     * With equal principal values the world tensor is that value times the identity for any
     * rotation, so the rebuild is skipped unless force is true. updateMassProperties forces it
     * whenever the values may have changed. The static m1 and m2 are shared, hence the lock.
     */
    public void updateWorldInertia(boolean force) {
        if (invInertia.x != invInertia.y || invInertia.y != invInertia.z || force) {
            synchronized (Body.class) {
                Matrix3.setRotationFromQuaternion(m1, quaternion);
                Matrix3.transpose(m1, m2);
                Matrix3.scale(m1, invInertia);
                Matrix3.multiplyMatrices(invInertiaWorld, m1, m2);
            }
        }
    }

    private void updateInertiaWorld() {
        updateWorldInertia(false);
    }

    /**
     * integrate multiplies force by invMass, so adding mass times gravity gives an acceleration
     * equal to gravity whatever the mass. KINEMATIC and STATIC bodies get no gravity.
     */
    public void preStep(float dt, Vector3 gravity) {
        if (type == Type.DYNAMIC) {
            force.addScaledVector(mass, gravity);
        }
    }

    /**
     * Damping multiplies each velocity by (1 - d) to the power dt, so the result does not depend
     * on step size. With d 0.01, one step of dt 1 keeps 99 percent, and two steps of 0.5 keep the
     * same. Force and torque are cleared after integrate, so each application lasts one step.
     */
    public void postStep(float dt) {
        if (type == Type.DYNAMIC) {
            linearVelocity.multiplyScalar((float) Math.pow(1.0f - linearDamping, dt));
            angularVelocity.multiplyScalar((float) Math.pow(1.0f - angularDamping, dt));
        }
        integrate(dt);
        force.setZero();
        torque.setZero();
    }

    /**
     * The previous pose is saved for every body, even a static or sleeping one. Moving bodies use
     * semi-implicit Euler: velocity changes first, then position moves with the new velocity. For
     * example, invMass 0.5, force (0, -20, 0) and dt 0.1 add -1 to the y velocity. The listener
     * gets the scaled dt for a moving body and the raw dt otherwise.
     */
    protected void integrate(float dt) {
        previousPosition.copy(position);
        previousQuaternion.copy(quaternion);
        if (type != Type.STATIC && sleepState != SleepState.SLEEPING) {
            dt *= timeScale;
            float invMassDt = invMass * dt;
            linearVelocity.x += force.x * invMassDt * linearFactor.x;
            linearVelocity.y += force.y * invMassDt * linearFactor.y;
            linearVelocity.z += force.z * invMassDt * linearFactor.z;

            // Angular velocity gains invInertiaWorld times the torque, after each torque axis is
            // scaled by angularFactor.
            float[] e = invInertiaWorld;
            float tx = torque.x * angularFactor.x;
            float ty = torque.y * angularFactor.y;
            float tz = torque.z * angularFactor.z;
            angularVelocity.x += (e[0] * tx + e[1] * ty + e[2] * tz) * dt;
            angularVelocity.y += (e[3] * tx + e[4] * ty + e[5] * tz) * dt;
            angularVelocity.z += (e[6] * tx + e[7] * ty + e[8] * tz) * dt;

            // sweep runs after the move but before rotation, so it can only pull back the
            // translation.
            position.addScaledVector(dt, linearVelocity);
            if (ccdEnabled) {
                sweep();
            }
            // Normalizing keeps the quaternion at unit length as small integration errors build
            // up.
            quaternion.integrate(angularVelocity, dt, angularFactor).normalize();
            aabbNeedsUpdate = true;
            // The rotation just changed, so the world inertia is rebuilt when the principal values
            // differ.
            updateInertiaWorld();
            updateAttachedObject();
        } else {
            // A static or sleeping body still pushes its pose to the attached object, so a pose
            // set from outside is shown.
            updateAttachedObject();
        }

        if (onUpdateVisualObjectListener != null) {
            onUpdateVisualObjectListener.onUpdateVisualObject(dt);
        }
    }

    /**
     * Only position and quaternion are written.
     */
    private void updateAttachedObject() {
        if (attachedObject != null) {
            attachedObject.position.copy(position);
            attachedObject.quaternion.copy(quaternion);
        }
    }

    /**
     * Inertia comes from a solid box of the body's mass, fitted to the local box of all children
     * whatever their real shapes. Inverse mass is refreshed, and fixed rotation then zeroes the
     * inverse inertia. The world tensor is rebuilt with force so equal principal values cannot
     * skip it. The bounding radius is recomputed and the world box marked stale.
     */
    public void updateMassProperties() {
        Vector3 halfExtents = new Vector3();
        invMass = mass > 0 ? 1.0f / mass : 0;
        Box3 localAABB = computeLocalAABB(new Box3());
        halfExtents.set(
                (localAABB.max.x - localAABB.min.x) / 2,
                (localAABB.max.y - localAABB.min.y) / 2,
                (localAABB.max.z - localAABB.min.z) / 2
        );
        Vector3 inertia = new Vector3();
        calculateInertia(halfExtents, this.mass, inertia);
        invInertia.set(inertia.x > 0 ? 1.0f / inertia.x : 0, inertia.y > 0 ? 1.0f / inertia.y : 0, inertia.z > 0 ? 1.0f / inertia.z : 0);
        if (fixedRotation) {
            invInertia.setZero();
        }
        updateWorldInertia(true);
        computeBoundingRadius();
        aabbNeedsUpdate = true;
    }

    /**
     * Solid box formula: mass over 12 times the sum of the other two squared edges. Mass 12 with a
     * 2 by 2 by 2 box gives factor 1 and 4 + 4 = 8 on each axis, so invInertia is 0.125.
     */
    private static void calculateInertia(Vector3 halfExtents, float mass, Vector3 inertia) {
        float x = halfExtents.x * 2;
        float y = halfExtents.y * 2;
        float z = halfExtents.z * 2;
        float factor = mass * (1.0f / 12.0f);
        inertia.x = factor * (y * y + z * z);
        inertia.y = factor * (x * x + z * z);
        inertia.z = factor * (y * y + x * x);
    }

    /**
     * Matrix3.zero is assigned by reference, so solveProperties.invInertiaWorld must not be written
     * to. The accumulated solver impulses are cleared.
     */
    public void updateSolveMassProperties() {
        // A sleeping or non-dynamic body gives the solver zero inverse mass and inertia, so
        // impulses cannot move it. An awake dynamic body hands over its own invInertiaWorld array,
        // so the solver reads the current tensor without a copy.
        if (sleepState == SleepState.SLEEPING || type != Type.DYNAMIC) {
            solveProperties.invMass = 0;
            solveProperties.invInertiaWorld = Matrix3.zero;
        } else {
            solveProperties.invMass = invMass;
            solveProperties.invInertiaWorld = invInertiaWorld;
        }
        // Accumulated impulses start from zero on each call.
        solveProperties.impulse[0].setZero();
        solveProperties.impulse[1].setZero();
    }

    /**
     * Mass, inertia, bounding radius and the stale box flag are all recomputed with the new child
     * included.
     */
    public ShapeChild addShape(Shape shape, Vector3 offset, Quaternion orientation) {
        ShapeChild child = new ShapeChild(shape, offset, orientation);
        children.add(child);
        updateMassProperties();
        computeBoundingRadius();
        aabbNeedsUpdate = true;
        return child;
    }

    public ShapeChild addShape(Shape shape, Vector3 offset) {
        return addShape(shape, offset, null);
    }

    public ShapeChild addShape(Shape shape) {
        return addShape(shape, null, null);
    }

    /**
     * Only one transition happens per call. With the default limit 0.1 the squared limit is 0.01,
     * so linear and angular speeds of 0.05 each give 0.005; an awake body then turns sleepy and
     * records time. If its speed stays at or below the limit and time passes timeLastSleepy by
     * more than 1, it sleeps. An awake body exactly at the limit stays awake.
     */
    public void sleepTick(float time) {
        if (sleepState == SleepState.SLEEPING) {
            return;
        }
        float speedSquared = linearVelocity.lengthSq() + angularVelocity.lengthSq();
        float speedLimitSquared = (float) Math.pow(sleepSpeedLimit, 2);
        if (sleepState == SleepState.AWAKE && speedSquared < speedLimitSquared) {
            sleepState = SleepState.SLEEPY;
            timeLastSleepy = time;
        } else if (sleepState == SleepState.SLEEPY && speedSquared > speedLimitSquared) {
            wakeUp();
        } else if (sleepState == SleepState.SLEEPY && (time - timeLastSleepy) > 1) {
            sleep();
        }
    }

    public float getBoundingRadius() {
        return boundingRadius;
    }

    public float getMass() {
        return mass;
    }

    /**
     * A positive mass turns a static body dynamic. 0 or less leaves the type as is, so a dynamic
     * body keeps its velocity with invMass 0, and forces and gravity no longer change it.
     */
    public void setMass(float mass) {
        this.mass = mass;
        invMass = mass > 0 ? 1.0f / mass : 0;
        if (mass > 0) { if (type == Type.STATIC) setType(Type.DYNAMIC); }
        updateMassProperties();
    }

    public float getInvMass() {
        return invMass;
    }

    public boolean isCollisionResponse() {
        return collisionResponse;
    }

    public void setCollisionResponse(boolean collisionResponse) {
        this.collisionResponse = collisionResponse;
    }

    public float getLinearDamping() {
        return linearDamping;
    }

    public void setLinearDamping(float linearDamping) {
        this.linearDamping = linearDamping;
    }

    public float getAngularDamping() {
        return angularDamping;
    }

    public void setAngularDamping(float angularDamping) {
        this.angularDamping = angularDamping;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Type getType() {
        return type;
    }

    /**
     * Only stores the type; a DYNAMIC body with mass 0 still has invMass 0, so forces do not
     * accelerate it.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public float getTimeLastSleepy() {
        return timeLastSleepy;
    }

    public void setTimeLastSleepy(float timeLastSleepy) {
        this.timeLastSleepy = timeLastSleepy;
    }

    /**
     * With changeTransform the body jumps to the object's pose; otherwise the object takes the
     * body's pose at the next integrate or updateVisualObject. Unlike setVisualObject, this does
     * not mark the world box stale.
     */
    public void attachObject(Object3D object, boolean changeTransform) {
        attachedObject = object;
        if (changeTransform) {
            position.copy(object.position);
            quaternion.copy(object.quaternion);
        }
    }

    public void attachObject(Object3D object) {
        attachObject(object, false);
    }

    public Object3D getAttachedObject() {
        return attachedObject;
    }

    /**
     * Scratch objects shared by all bodies. Each use is inside a block synchronized on Body.class,
     * so concurrent calls do not overwrite each other's intermediate values.
     */
    private static final Vector3 tempVector = new Vector3();
    private static final Quaternion tempQuaternion = new Quaternion();
    private static final Box3 shapeAABB = new Box3();
    private static final float[] m1 = Matrix3.getInstance();
    private static final float[] m2 = Matrix3.getInstance();

    /**
     * Linear velocity changes by impulse times invMass, so (2, 0, 0) on invMass 0.5 adds (1, 0,
     * 0). With a relative point, angular velocity also changes by invInertiaWorld times the cross
     * product of that point and the impulse; with null only the linear part applies. Non-dynamic
     * bodies are ignored and sleeping ones are woken.
     */
    public void applyImpulse(Vector3 impulse, Vector3 relativePoint) {
        synchronized (Body.class) {
            if (type != Type.DYNAMIC) {
                return;
            }
            if (sleeping) {
                wakeUp();
            }
            tempVector.copy(impulse);
            tempVector.multiplyScalar(invMass);
            linearVelocity.add(tempVector);
            if (relativePoint != null) {
                relativePoint.cross(impulse, tempVector);
            } else {
                return;
            }
            Matrix3.multiplyVectors(invInertiaWorld, tempVector, tempVector);
            angularVelocity.add(tempVector);
        }
    }

    public void applyImpulse(Vector3 impulse) {
        applyImpulse(impulse, null);
    }

    /**
     * Adds to the accumulators read by the next integrate. With a relative point, the cross
     * product of point and force is added as torque; with null no torque is added.
     */
    public void applyForce(Vector3 force, Vector3 relativePoint) {
        synchronized (Body.class) {
            if (type != Type.DYNAMIC) {
                return;
            }
            if (sleeping) {
                wakeUp();
            }
            tempVector.setZero();
            if (relativePoint != null) {
                relativePoint.cross(force, tempVector);
            }
            this.force.add(force);
            this.torque.add(tempVector);
        }
    }

    public void applyForce(Vector3 force) {
        applyForce(force, null);
    }


    /**
     * Unlike applyForce this neither checks the type nor wakes the body. integrate ignores torque
     * on sleeping and static bodies, and postStep clears it.
     */
    public void applyTorque(Vector3 torque) {
        this.torque.add(torque);
    }

    /**
     * The result is linear velocity plus angular velocity crossed with the offset from the body
     * position. Spinning at (0, 0, 1) with no linear velocity, a point at offset (1, 0, 0) moves
     * at (0, 1, 0). Returns result for chaining.
     */
    public Vector3 getVelocityAtWorldPoint(Vector3 worldPoint, Vector3 result) {
        synchronized (Body.class) {
            worldPoint.sub(position, tempVector);
            angularVelocity.cross(tempVector, result);
            linearVelocity.add(result, result);
        }
        return result;
    }

    public float getSleepSpeedLimit() {
        return sleepSpeedLimit;
    }

    public void setSleepSpeedLimit(float sleepSpeedLimit) {
        this.sleepSpeedLimit = sleepSpeedLimit;
    }

    public SleepState getSleepState() {
        return sleepState;
    }

    /**
     * Keeps the sleeping flag in step, but unlike sleep and wakeUp leaves velocities and
     * wakeUpAfterNarrowphase alone.
     */
    public void setSleepState(SleepState sleepState) {
        this.sleepState = sleepState;
        sleeping = sleepState == SleepState.SLEEPING;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public boolean isWakeUpAfterNarrowphase() {
        return wakeUpAfterNarrowphase;
    }

    public void setWakeUpAfterNarrowphase(boolean wakeUpAfterNarrowphase) {
        this.wakeUpAfterNarrowphase = wakeUpAfterNarrowphase;
    }

    public boolean isAllowSleep() {
        return allowSleep;
    }

    public void setAllowSleep(boolean allowSleep) {
        this.allowSleep = allowSleep;
    }
    /**
     * Builds the force in this body's forceVector from direction times magnitude: 10 along (0, 1,
     * 0) gives (0, 10, 0). The lock on forceVector guards that scratch vector.
     */
    public void applyForce(float magnitude, Vector3 direction, Vector3 relativePoint) {
        synchronized (forceVector) {
            applyForce(forceVector.copy(direction).multiplyScalar(magnitude), relativePoint);
        }
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * Puts the body to sleep at once, or wakes it and restarts its sleep timer.
     */
    public void setSleeping(boolean sleeping) {
        // Without a world the sleep timer keeps its old value.
        if (sleeping) {
            sleep();
        } else {
            wakeUp();
            if (world != null) {
                timeLastSleepy = world.getElapsedTime();
            }
        }
    }

    public void setAABBNeedsUpdate(boolean aabbNeedsUpdate) {
        this.aabbNeedsUpdate = aabbNeedsUpdate;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Removes the body from its world, if any.
     */
    public void remove() {
        if (world != null) {
            world.removeBody(this);
        }
    }

    /**
     * Sets the object that follows this body. The body takes the object's current position and
     * quaternion, which are world values for an object whose parent is the scene.
     */
    public void setVisualObject(Object3D visualObject) {
        // null detaches the object without moving the body.
        if (visualObject != null) {
            attachObject(visualObject, true);
            aabbNeedsUpdate = true;
        } else {
            attachedObject = null;
        }
    }

    public Object3D getVisualObject() {
        return attachedObject;
    }

    /**
     * Copies the body pose to the visual object and calls the update listener.
     */
    public void updateVisualObject() {
        // Passes delta 0, as no time has advanced.
        updateAttachedObject();
        if (onUpdateVisualObjectListener != null) {
            onUpdateVisualObjectListener.onUpdateVisualObject(0);
        }
    }

    public void setOnUpdateVisualObjectListener(OnUpdateVisualObjectListener listener) {
        onUpdateVisualObjectListener = listener;
    }

    public boolean isFixedRotation() {
        return fixedRotation;
    }

    /**
     * A body with fixed rotation is never turned by contacts, constraints or torques.
     */
    public void setFixedRotation(boolean fixedRotation) {
        // angularFactor scales torque and rotation integration, and the velocity reset stops a
        // spin already under way. updateMassProperties then zeroes invInertia so impulses add no
        // spin. Turning it off sets every factor back to 1, replacing any custom factors.
        this.fixedRotation = fixedRotation;
        angularFactor.set(fixedRotation ? 0 : 1);
        angularVelocity.setZero();
        updateMassProperties();
    }

    public boolean isCCDEnabled() {
        return ccdEnabled;
    }

    /**
     * With continuous collision detection a fast body is stopped at the first surface its path
     * crosses in a step, instead of passing through thin shapes.
     */
    public void setCCDEnabled(boolean ccdEnabled) {
        this.ccdEnabled = ccdEnabled;
    }

    /**
     * Casts the motion of this step against the world and pulls the body back so that its
     * bounding sphere touches the first hit. Slow motions, shorter than the bounding radius, are
     * left to the contacts.
     */
    private void sweep() {
        // Nothing to cast against without a world, and no radius without children.
        if (world == null || children.isEmpty()) {
            return;
        }
        synchronized (sweepVector) {
            Vector3 motion = sweepVector.subVectors(position, previousPosition);
            float distance = motion.length();
            float radius = boundingRadius;
            // Motion up to half the bounding radius is skipped: with radius 1, a move of 0.4 is
            // left to contacts and a move of 3 is swept.
            if (distance <= radius * 0.5f) {
                return;
            }
            // The ray runs one radius past the new position, so a surface the bounding sphere
            // reaches is found too.
            motion.multiplyScalar((distance + radius) / distance).add(previousPosition);

            // The ray runs from the previous position to that end point, 4 units long for the move
            // of 3 above.
            world.raycast(previousPosition, motion, ccdRaycastHit, this);

            // A hit closer than distance plus radius means the sphere reached a surface. A hit at
            // 2.5 with radius 1 gives travel 1.5; travel is clamped at 0 when the hit lies within
            // one radius. Velocity is left unchanged.
            if (ccdRaycastHit.hasHit && ccdRaycastHit.distance < distance + radius) {
                float travel = Math.max(0, ccdRaycastHit.distance - radius);
                // Turns the ray end back into a unit direction from the previous position.
                motion.sub(previousPosition).normalize();
                position.copy(previousPosition).multiplyAdd(travel, motion);
            }
        }
    }

    /**
     * The box around all children in body space.
     */
    private Box3 computeLocalAABB(Box3 result) {
        // Children are placed by their own offsets and rotations only, ignoring the body pose;
        // with no children result is returned unchanged. The lock guards the shared shapeAABB.
        synchronized (Body.class) {
            for (int i = 0; i < children.size(); i++) {
                ShapeChild child = children.get(i);
                child.shape.computeAABB(child.position, child.quaternion, shapeAABB);
                if (i == 0) {
                    result.copy(shapeAABB);
                } else {
                    result.union(shapeAABB);
                }
            }
        }
        return result;
    }

    /**
     * Per-body scratch vectors, each also used as the lock in its own method.
     */
    private final Vector3 forceVector = new Vector3();
    private final Vector3 sweepVector = new Vector3();

    /**
     * Called after every integration of the body, with the time step, once the visual object
     * has been moved.
     */
    public interface OnUpdateVisualObjectListener {
        void onUpdateVisualObject(float delta);
    }

    /**
     * Mass properties and accumulated impulses used by the solver within one step.
     */
    public static class SolveProperties {
        /**
         * 0 until updateSolveMassProperties copies the body's value.
         */
        public float invMass;
        /**
         * Starts as the shared zero matrix, so until updateSolveMassProperties runs the solver
         * sees no inverse inertia.
         */
        public float[] invInertiaWorld = Matrix3.zero;
        /**
         * Linear and angular velocity change per unit time accumulated by the solver.
         */
        public final Vector3[] impulse = new Vector3[]{new Vector3(), new Vector3()};
    }
}
