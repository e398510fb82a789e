package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

/**
 * A rigid body. shapes, shapeOffsets and shapeOrientations are parallel lists indexed alike, so an
 * entry must be added to all three together.
 */
public class Body {

    public enum Type {
        DYNAMIC, STATIC, KINEMATIC
    }

    public enum SleepState {
        AWAKE, SLEEPY, SLEEPING
    }

    public int nodeId = -1;
    public int index;
    public final int id;

    public final Vector3 velocity;
    public final Vector3 angularVelocity;
    public final Vector3 force;
    public final Vector3 position;
    public final Quaternion quaternion;

    public final ArrayList<Shape> shapes;
    public final ArrayList<Vector3> shapeOffsets;
    public final ArrayList<Quaternion> shapeOrientations;

    public final Box3 aabb;
    public final Vector3 linearFactor;
    public final Vector3 angularFactor;
    public final Vector3 torque;

    /**
     * Set by updateSolveMassProperties. It is zero for sleeping or kinematic bodies, so the solver
     * does not move them.
     */
    public float[] invInertiaWorldSolve;
    public float invMassSolve;

    public final Vector3 vlambda;
    public final Vector3 wlambda;

    private final float[] invInertiaWorld;
    private final Vector3 invInertia;
    private static int instanceCount = 0;
    private float mass;
    private float invMass;
    private Type type;
    private SleepState sleepState;
    private boolean aabbNeedsUpdate;
    private float boundingRadius;
    private boolean collisionResponse;
    private float linearDamping;
    private float angularDamping;
    private float timeLastSleepy;
    private float sleepSpeedLimit;
    private boolean allowSleep;
    private float timeScale;
    private boolean wakeUpAfterNarrowphase;
    private ContactMaterial contactMaterial;
    private Object tag;
    private Object3D attachedObject;

    public Body(Type type) {
        // instanceCount is static, so ids increase in creation order across all bodies.
        id = instanceCount++;
        velocity = new Vector3();
        angularVelocity = new Vector3();
        force = new Vector3();
        position = new Vector3();
        quaternion = new Quaternion();
        shapes = new ArrayList<>();
        shapeOffsets = new ArrayList<>();
        shapeOrientations = new ArrayList<>();
        aabb = new Box3();
        linearFactor = new Vector3(1, 1, 1);
        angularFactor = new Vector3(1, 1, 1);
        torque = new Vector3();
        vlambda = new Vector3();
        wlambda = new Vector3();
        invInertiaWorld = Matrix3.getInstance();
        invInertia = new Vector3();
        mass = 0;
        invMass = 0;
        invMassSolve = 0;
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
        // Runs after the type is set. With mass 0, invMass and invInertia stay at zero.
        setType(type);
        updateMassProperties();
    }

    public Body() {
        this(Type.STATIC);
    }

    public void computeAABB() {
        // tempVector, tempQuaternion and shapeAABB are static scratch objects shared by every
        // body, hence the lock on the class.
        synchronized (Body.class) {
            for (int i = 0; i < shapes.size(); i++) {
                Shape shape = shapes.get(i);
                // Shape offsets are in body space: they are rotated by the body quaternion, then
                // moved to the body position.
                tempVector.copy(shapeOffsets.get(i)).applyQuaternion(quaternion).add(position);
                tempQuaternion.copy(shapeOrientations.get(i)).multiply(quaternion);
                shape.computeAABB(tempVector, tempQuaternion, shapeAABB);
                // The first shape seeds the box. With no shapes, the box keeps its old value but
                // is still marked up to date.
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
     * Radius around the body origin that encloses every shape: offset length plus shape radius.
     * For example, offset length 2 and radius 0.5 give 2.5. The result is 0 with no shapes.
     */
    public void computeBoundingRadius() {
        float boundingRadius = 0;
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.get(i);
            shape.computeBoundingRadius();
            float radius = shapeOffsets.get(i).length() + shape.boundingRadius;
            if (radius > boundingRadius) {
                boundingRadius = radius;
            }
        }
        this.boundingRadius = boundingRadius;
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

    public void wakeUp() {
        sleepState = SleepState.AWAKE;
        wakeUpAfterNarrowphase = false;
    }

    private void sleep() {
        sleepState = SleepState.SLEEPING;
        velocity.setZero();
        angularVelocity.setZero();
        wakeUpAfterNarrowphase = false;
    }

    /**
     * World inverse inertia is R scaled by invInertia, times R transposed. When all three diagonal
     * entries are equal, rotation leaves it unchanged, so the work is skipped unless forced.
     */
    private void updateInertiaWorld(boolean force) {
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
        updateInertiaWorld(false);
    }

    /**
     * Gravity is added as force mass·g, so invMass in integrate turns it back into acceleration g.
     * Only dynamic bodies feel it.
     */
    protected void preStep(float dt, Vector3 gravity) {
        if (type == Type.DYNAMIC) {
            force.addScaledVector(mass, gravity);
        }
    }

    /**
     * Damping is per unit time: velocity scales by (1 - damping)^dt, so the same time span damps
     * equally whatever the step size. Force and torque are cleared after integrate, so each
     * applies for one step only.
     */
    protected void postStep(float dt) {
        if (type == Type.DYNAMIC) {
            velocity.multiplyScalar((float) Math.pow(1.0f - linearDamping, dt));
            angularVelocity.multiplyScalar((float) Math.pow(1.0f - angularDamping, dt));
        }
        integrate(dt);
        force.setZero();
        torque.setZero();
    }

    /**
     * Velocities are updated first, then position and orientation use the new velocities.
     * timeScale stretches the step, and a zero in linearFactor or angularFactor locks that axis.
     * Static and sleeping bodies still push their transform to the attached object.
     */
    protected void integrate(float dt) {
        if (type != Type.STATIC && sleepState != SleepState.SLEEPING) {
            dt *= timeScale;
            float invMassDt = invMass * dt;
            velocity.x += force.x * invMassDt * linearFactor.x;
            velocity.y += force.y * invMassDt * linearFactor.y;
            velocity.z += force.z * invMassDt * linearFactor.z;

            float[] e = invInertiaWorld;
            float tx = torque.x * angularFactor.x;
            float ty = torque.y * angularFactor.y;
            float tz = torque.z * angularFactor.z;
            angularVelocity.x += (e[0] * tx + e[1] * ty + e[2] * tz) * dt;
            angularVelocity.y += (e[3] * tx + e[4] * ty + e[5] * tz) * dt;
            angularVelocity.z += (e[6] * tx + e[7] * ty + e[8] * tz) * dt;

            position.addScaledVector(dt, velocity);
            // Renormalizing keeps the quaternion unit length despite integration drift.
            quaternion.integrate(angularVelocity, dt, angularFactor).normalize();
            aabbNeedsUpdate = true;
            updateInertiaWorld();
            updateAttachedObject();
        } else {
            updateAttachedObject();
        }
    }

    private void updateAttachedObject() {
        if (attachedObject != null) {
            attachedObject.position.copy(position);
            attachedObject.quaternion.copy(quaternion);
        }
    }

    /**
     * Inertia treats the combined AABB as a solid box carrying the body's mass. A zero inertia on
     * an axis gives a zero inverse, which means infinite resistance on that axis.
     */
    public void updateMassProperties() {
        Vector3 halfExtents = new Vector3();
        invMass = mass > 0 ? 1.0f / mass : 0;
        computeAABB();
        halfExtents.set(
                (aabb.max.x - aabb.min.x) / 2,
                (aabb.max.y - aabb.min.y) / 2,
                (aabb.max.z - aabb.min.z) / 2
        );
        Vector3 inertia = new Vector3();
        calculateInertia(halfExtents, this.mass, inertia);
        invInertia.set(inertia.x > 0 ? 1.0f / inertia.x : 0, inertia.y > 0 ? 1.0f / inertia.y : 0, inertia.z > 0 ? 1.0f / inertia.z : 0);
        updateInertiaWorld(true);
    }

    /**
     * Solid box formula m/12·(b²+c²). For example, mass 12 and a 2×2×2 box give 1·(4+4) = 8 on
     * each axis.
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
     * Matrix3.zero is assigned by reference, so invInertiaWorldSolve must not be written to.
     */
    public void updateSolveMassProperties() {
        if (sleepState == SleepState.SLEEPING || type == Type.KINEMATIC) {
            invMassSolve = 0;
            invInertiaWorldSolve = Matrix3.zero;
        } else {
            invMassSolve = invMass;
            invInertiaWorldSolve = invInertiaWorld;
        }
    }

    public Body addShape(Shape shape, Vector3 offset, Quaternion orientation) {
        shapes.add(shape);
        // A null offset or orientation stores the shared Vector3.zero or Quaternion.identity
        // instance, so stored entries must not be mutated.
        shapeOffsets.add(offset == null ? Vector3.zero : offset);
        shapeOrientations.add(orientation == null ? Quaternion.identity : orientation);
        // Mass properties depend on the new combined AABB, so they are recomputed on every added
        // shape.
        updateMassProperties();
        computeBoundingRadius();
        aabbNeedsUpdate = true;
        return this;
    }

    public Body addShape(Shape shape, Vector3 offset) {
        return addShape(shape, offset, null);
    }

    public Body addShape(Shape shape) {
        return addShape(shape, null, null);
    }

    /**
     * AWAKE becomes SLEEPY when speed² drops below limit²; SLEEPY returns to AWAKE if speed² rises
     * above it, or becomes SLEEPING after more than 1 time unit. Speed² sums linear and angular
     * parts. A limit of 0.1 gives a threshold of 0.01.
     */
    public void sleepTick(float time) {
        if (sleepState == SleepState.SLEEPING) {
            return;
        }
        float speedSquared = velocity.lengthSq() + angularVelocity.lengthSq();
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
     * A positive mass promotes STATIC to DYNAMIC. Zero or negative mass keeps the type and sets
     * invMass to 0.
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
     * If changeTransform is true, the body jumps to the object's transform; otherwise the object
     * follows the body on the next integrate.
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

    private static final Vector3 tempVector = new Vector3();
    private static final Quaternion tempQuaternion = new Quaternion();
    private static final Box3 shapeAABB = new Box3();
    private static final float[] m1 = Matrix3.getInstance();
    private static final float[] m2 = Matrix3.getInstance();

    /**
     * Changes velocity immediately by impulse times invMass. Only dynamic bodies respond.
     */
    public void applyImpulse(Vector3 impulse, Vector3 relativePoint) {
        synchronized (tempVector) {
            if (type != Type.DYNAMIC) {
                return;
            }
            tempVector.copy(impulse);
            tempVector.multiplyScalar(invMass);
            velocity.add(tempVector);
            if (relativePoint != null) {
                relativePoint.cross(impulse, tempVector);
            }
            Matrix3.multiplyVectors(invInertiaWorld, tempVector, tempVector);
            angularVelocity.add(tempVector);
        }
    }

    public void applyImpulse(Vector3 impulse) {
        applyImpulse(impulse, null);
    }

    /**
     * Force and torque accumulate until postStep clears them. relativePoint × force adds torque.
     * Only dynamic bodies respond.
     */
    public void applyForce(Vector3 force, Vector3 relativePoint) {
        synchronized (tempVector) {
            if (type != Type.DYNAMIC) {
                return;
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


    public void applyTorque(Vector3 torque) {
        this.torque.add(torque);
    }

    /**
     * Computes v + ω × (worldPoint - position). result is overwritten and also returned.
     */
    public Vector3 getVelocityAtWorldPoint(Vector3 worldPoint, Vector3 result) {
        synchronized (tempVector) {
            worldPoint.sub(position, tempVector);
            angularVelocity.cross(tempVector, result);
            velocity.add(result, result);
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

    public void setSleepState(SleepState sleepState) {
        this.sleepState = sleepState;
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
}
