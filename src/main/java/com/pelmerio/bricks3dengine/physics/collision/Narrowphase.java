/*
 * Finds contacts between the shapes of paired bodies and turns them into contact and friction
 * equations taken from object pools. run walks two parallel body lists and places each shape in
 * world space. It skips shape pairs whose bounding spheres are apart and hands the rest to a
 * detector picked by the OR of the two shape types. The pair's contact material and the time step
 * are kept in fields, so the equation factories give the right values only while run is on that
 * pair and after setDeltaTime has been called.
 */
package com.pelmerio.bricks3dengine.physics.collision;

import android.util.SparseArray;

import com.pelmerio.bricks3dengine.core.ObjectPool;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.collision.detectors.CollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlanePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlaneTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronPolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePlaneCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereSphereCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereTrimeshCollisionDetector;
import com.pelmerio.bricks3dengine.physics.equations.ContactEquation;
import com.pelmerio.bricks3dengine.physics.equations.FrictionEquation;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class Narrowphase {

    /**
     * Scratch world positions and orientations of the current shape of each body; they are
     * overwritten for every shape and passed by reference to the detectors.
     */
    private final Vector3 p1 = new Vector3();
    private final Vector3 p2 = new Vector3();
    private final Quaternion q1 = new Quaternion();
    private final Quaternion q2 = new Quaternion();

    private final World world;
    /**
     * Equations gathered during the current run; the getters return these same lists, and their
     * contents go back to the pools at the start of the next run.
     */
    private final ArrayList<ContactEquation> contactEquations = new ArrayList<>();
    private final ArrayList<FrictionEquation> frictionEquations = new ArrayList<>();

    private final ObjectPool<ContactEquation> contactEquationPool = new ObjectPool<>(ContactEquation.class);
    private final ObjectPool<FrictionEquation> frictionEquationPool = new ObjectPool<>(FrictionEquation.class);

    /**
     * Material of the body pair run is processing; the combine methods and both equation factories
     * read it.
     */
    private ContactMaterial currentContactMaterial;
    private float deltaTime;

    // Keyed by the bitwise OR of the two shape types
    public final SparseArray<CollisionDetector> collisionDetectors = new SparseArray<CollisionDetector>() {{
        // Every combination of shape types that can pass the bounding test in run needs an entry
        // here, because run calls whatever detector the lookup returns.
        put(6, new PlanePolyhedronCollisionDetector(Narrowphase.this));
        put(18, new PlaneTrimeshCollisionDetector(Narrowphase.this));
        put(4, new PolyhedronPolyhedronCollisionDetector(Narrowphase.this));
        put(12, new PolyhedronHeightfieldCollisionDetector(Narrowphase.this));
        put(20, new PolyhedronTrimeshCollisionDetector(Narrowphase.this));
        put(1, new SphereSphereCollisionDetector(Narrowphase.this));
        put(3, new SpherePlaneCollisionDetector(Narrowphase.this));
        put(5, new SpherePolyhedronCollisionDetector(Narrowphase.this));
        put(9, new SphereHeightfieldCollisionDetector(Narrowphase.this));
        put(17, new SphereTrimeshCollisionDetector(Narrowphase.this));
    }};

    public Narrowphase(World world) {
        this.world = world;
    }

    /**
     * Only enabled contacts are kept, and each kept contact immediately gets its two friction
     * equations, so its points and normal must already be set.
     */
    public void addContactEquation(ContactEquation contactEquation) {
        if (contactEquation.enabled) {
            contactEquations.add(contactEquation);
            createFrictionEquations(contactEquation);
        }
    }

    public ArrayList<ContactEquation> getContactEquations() {
        return contactEquations;
    }

    public ArrayList<FrictionEquation> getFrictionEquations() {
        return frictionEquations;
    }

    public void setDeltaTime(float deltaTime) {
        this.deltaTime = deltaTime;
    }

    /**
     * Entry i of bodies1 and entry i of bodies2 form one pair, so bodies2 needs at least as many
     * entries as bodies1.
     */
    public void run(ArrayList<Body> bodies1, ArrayList<Body> bodies2) {
        // Returning last run's equations first lets the pooled objects be reused for this run.
        contactEquationPool.release(contactEquations);
        frictionEquationPool.release(frictionEquations);

        for (int i = 0; i < bodies1.size(); i++) {
            Body body1 = bodies1.get(i);
            Body body2 = bodies2.get(i);

            // Set before any detector runs for this pair, since the equation factories read it.
            currentContactMaterial = world.getContactMaterial(body1, body2);

            int shapesCount1 = body1.shapes.size();
            for (int j = 0; j < shapesCount1; j++) {
                Shape shape1 = body1.shapes.get(j);

                // World orientation is the body rotation times the shape's local orientation, and
                // world centre is the local offset rotated by the body plus the body position;
                // body1's pose is computed once per shape and reused for every shape of body2.
                body1.quaternion.multiply(body1.shapeOrientations.get(j), q1);
                body1.quaternion.multiplyVectors(body1.shapeOffsets.get(j), p1);
                p1.add(body1.position);

                int shapesCount2 = body2.shapes.size();
                for (int k = 0; k < shapesCount2; k++) {
                    Shape shape2 = body2.shapes.get(k);

                    body2.quaternion.multiply(body2.shapeOrientations.get(k), q2);
                    body2.quaternion.multiplyVectors(body2.shapeOffsets.get(k), p2);
                    p2.add(body2.position);

                    // With radii 1 and 0.5 and centres 2 apart, 2 > 1.5, so the pair is skipped
                    // without calling a detector.
                    float boundingRadiusSum2 = shape1.boundingRadius + shape2.boundingRadius;
                    if (p1.distanceTo(p2) > boundingRadiusSum2) {
                        continue;
                    }

                    int contacts = 0;
                    CollisionDetector collisionDetector = collisionDetectors.get(shape1.type | shape2.type);
                    // Detectors expect the shape with the smaller type first, so shapes,
                    // positions, orientations and bodies are swapped together; equal types also
                    // take the swapped branch.
                    if (shape1.type < shape2.type) {
                        contacts = collisionDetector.detectCollision(shape1, shape2, p1, p2, q1, q2, body1, body2);
                    } else {
                        contacts = collisionDetector.detectCollision(shape2, shape1, p2, p1, q2, q1, body2, body1);
                    }

                    if (contacts > 0) {
                        // A sleeping dynamic body touched by an awake non-static body is flagged
                        // to wake when the other body's squared linear plus angular speed reaches
                        // twice 0.1 squared (0.02). A velocity of (0.2, 0, 0) gives 0.04 and wakes
                        // it, but (0.1, 0, 0) alone gives 0.01 and does not.
                        if (body1.getType() == Body.Type.DYNAMIC) {
                            if (body1.getSleepState() == Body.SleepState.SLEEPING &&
                                    body2.getSleepState() == Body.SleepState.AWAKE &&
                                    body2.getType() != Body.Type.STATIC) {
                                float speedSquared = body2.velocity.lengthSq() + body2.angularVelocity.lengthSq();
                                float speedLimitSquared = (float) Math.pow(0.1f, 2);
                                if (speedSquared >= speedLimitSquared * 2) {
                                    body1.setWakeUpAfterNarrowphase(true);
                                }
                            }
                        }

                        if (body2.getType() == Body.Type.DYNAMIC) {
                            if (body2.getSleepState() == Body.SleepState.SLEEPING &&
                                    body1.getSleepState() == Body.SleepState.AWAKE &&
                                    body1.getType() != Body.Type.STATIC) {
                                float speedSquared = body1.velocity.lengthSq() + body1.angularVelocity.lengthSq();
                                float speedLimitSquared = (float) Math.pow(0.1f, 2);
                                if (speedSquared >= speedLimitSquared * 2) {
                                    body2.setWakeUpAfterNarrowphase(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A pair-specific material, meaning anything but the world default, wins outright, and so does
     * the default when neither body has its own material. Otherwise the body values are
     * multiplied, with the default standing in for a missing one, and clamped to [-10, 10]. For
     * example, 0.5 and 0.8 give 0.4, and 0.5 with a default of 0.3 gives 0.15.
     */
    private float calculateCombinedRestitution(ContactMaterial contactMaterial1, ContactMaterial contactMaterial2) {
        if (currentContactMaterial != world.defaultContactMaterial || (contactMaterial1 == null && contactMaterial2 == null)) {
            return currentContactMaterial.getRestitution();
        }

        if (contactMaterial1 != null && contactMaterial2 == null) {
            return Mathf.clamp(contactMaterial1.getRestitution() * currentContactMaterial.getRestitution(), -10, 10);
        } else if (contactMaterial1 == null) {
            return Mathf.clamp(currentContactMaterial.getRestitution() * contactMaterial2.getRestitution(), -10, 10);
        } else {
            return Mathf.clamp(contactMaterial1.getRestitution() * contactMaterial2.getRestitution(), -10, 10);
        }
    }

    /**
     * Same rules as restitution: one body at 0.4 with a default of 0.5 gives 0.2.
     */
    private float calculateCombinedFriction(ContactMaterial contactMaterial1, ContactMaterial contactMaterial2) {
        if (currentContactMaterial != world.defaultContactMaterial || (contactMaterial1 == null && contactMaterial2 == null)) {
            return currentContactMaterial.getFriction();
        }

        if (contactMaterial1 != null && contactMaterial2 == null) {
            return Mathf.clamp(contactMaterial1.getFriction() * currentContactMaterial.getFriction(), -10, 10);
        } else if (contactMaterial1 == null) {
            return Mathf.clamp(currentContactMaterial.getFriction() * contactMaterial2.getFriction(), -10, 10);
        } else {
            return Mathf.clamp(contactMaterial1.getFriction() * contactMaterial2.getFriction(), -10, 10);
        }
    }

    /**
     * Fills a pooled equation with the bodies, the combined restitution, and stiffness, relaxation
     * and time step from the current pair's material; it is disabled when either body has
     * collision response off, and addContactEquation then drops it.
     */
    public ContactEquation createContactEquation(Body bi, Body bj) {
        ContactEquation contactEquation = contactEquationPool.get();
        contactEquation.b1 = bi;
        contactEquation.b2 = bj;
        contactEquation.enabled = bi.isCollisionResponse() && bj.isCollisionResponse();
        contactEquation.restitution = calculateCombinedRestitution(bi.getContactMaterial(),
                bj.getContactMaterial());
        contactEquation.setSpookParams(currentContactMaterial.getStiffness(),
                currentContactMaterial.getRelaxation(), deltaTime);
        return contactEquation;
    }

    /**
     * Makes two friction equations along two tangents of the contact normal, both sharing the
     * contact points, and only when the combined friction is positive.
     */
    private void createFrictionEquations(ContactEquation contactEquation) {
        float friction = calculateCombinedFriction(contactEquation.b1.getContactMaterial(),
                contactEquation.b2.getContactMaterial());
        if (friction > 0) {
            // The bound is friction times gravity magnitude times the reduced mass. Friction 0.3,
            // gravity 9.81 and two bodies of inverse mass 1 give 2.943 × 0.5, about ±1.47.
            float mug = friction * world.gravity.length();
            float invMassSum = contactEquation.b1.getInvMass() + contactEquation.b2.getInvMass();
            // If both inverse masses are zero the sum stays zero, so both force bounds become
            // zero.
            if (invMassSum > 0) {
                invMassSum = 1 / invMassSum;
            }
            FrictionEquation c1 = frictionEquationPool.get();
            FrictionEquation c2 = frictionEquationPool.get();
            c1.b1 = c2.b1 = contactEquation.b1;
            c1.b2 = c2.b2 = contactEquation.b2;
            c1.minForce = c2.minForce = -mug * invMassSum;
            c1.maxForce = c2.maxForce = mug * invMassSum;
            c1.p1.copy(contactEquation.p1);
            c1.p2.copy(contactEquation.p2);
            c2.p1.copy(contactEquation.p1);
            c2.p2.copy(contactEquation.p2);
            contactEquation.normal.tangents(c1.t, c2.t);
            c1.setSpookParams(currentContactMaterial.getFrictionStiffness(),
                    currentContactMaterial.getFrictionRelaxation(), deltaTime);
            c2.setSpookParams(currentContactMaterial.getFrictionStiffness(),
                    currentContactMaterial.getFrictionRelaxation(), deltaTime);
            frictionEquations.add(c1);
            frictionEquations.add(c2);
        }
    }
}
