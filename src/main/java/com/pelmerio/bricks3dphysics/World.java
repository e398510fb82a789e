package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.physics.RaycastWorld;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.physics.collision.Broadphase;
import com.pelmerio.bricks3dengine.physics.collision.DynamicTreeBroadphase;
import com.pelmerio.bricks3dengine.physics.collision.Narrowphase;
import com.pelmerio.bricks3dengine.physics.constraints.Constraint;
import com.pelmerio.bricks3dengine.physics.solver.GSSolver;
import com.pelmerio.bricks3dengine.physics.solver.Solver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the bodies, constraints, broadphase and solver, and advances them in step. The bodies and
 * constraints lists are synchronized wrappers, and the loops over them lock the list explicitly
 * because iteration is not covered by the wrapper.
 */
public class World {

    public final Vector3 gravity = new Vector3(0, -10, 0);
    public final ContactMaterial defaultContactMaterial = new ContactMaterial();
    public final Narrowphase narrowphase = new Narrowphase(this);

    private final List<Body> bodies = Collections.synchronizedList(new ArrayList<>());
    private final List<Constraint> constraints = Collections.synchronizedList(new ArrayList<>());

    private Broadphase broadphase = new DynamicTreeBroadphase();
    private final TupleDictionary<ContactMaterial> contactMaterials = new TupleDictionary<>();
    private Solver solver = new GSSolver();

    private float elapsedTime = 0;

    private final ArrayList<EventListener> eventListeners = new ArrayList<>();
    private final RaycastWorld raycastWorld = new RaycastWorld(this);

    public World() {
        broadphase.setWorld(this);
    }

    /**
     * Each step runs in this order: apply gravity (preStep), find candidate pairs, build contacts,
     * wake bodies flagged during narrowphase, feed friction, contact and constraint equations to
     * the solver, solve, clear the equations, then postStep and sleep ticks.
     */
    public void step(float dt) {
        synchronized(bodies) {
            // Pre-step all bodies with gravity.
            for (int i = 0, bodiesLength = bodies.size(); i < bodiesLength; i++) {
                bodies.get(i).preStep(dt, gravity);
            }
        }

        broadphase.updatePairs();
        final ArrayList<Body> pairs1 = broadphase.getPairs1();
        final ArrayList<Body> pairs2 = broadphase.getPairs2();

        // Narrowphase.
        narrowphase.setDeltaTime(dt);
        narrowphase.run(pairs1, pairs2);

        synchronized(bodies) {
            for (int i = 0, bodiesLength = bodies.size(); i < bodiesLength; i++) {
                final Body body = bodies.get(i);

                // The flag is reset after waking, so a body wakes once per flag.
                if (body.isWakeUpAfterNarrowphase()) {
                    body.wakeUp();
                    body.setWakeUpAfterNarrowphase(false);
                }
            }
        }

        // Collect all contact equations and friction equations.
        solver.addEquations(narrowphase.getFrictionEquations());
        solver.addEquations(narrowphase.getContactEquations());

        // The constraints.
        final List<Constraint> constraints = this.constraints;
        if (!constraints.isEmpty()) {
            synchronized(constraints) {
                for (int i = 0, constraintsLength = constraints.size(); i < constraintsLength; i++) {
                    final Constraint constraint = constraints.get(i);

                    // Each constraint refreshes its equations for this dt before they are handed
                    // to the solver.
                    constraint.update(dt);

                    for (int j = 0, equationsLength = constraint.equations.size(); j < equationsLength; j++) {
                        solver.addEquation(constraint.equations.get(j));
                    }
                }
            }
        }

        // Solve the constrained system.
        synchronized(bodies) {
            solver.preSolve(bodies);
            solver.solve(dt);
            solver.postSolve(bodies);
        }

        // Reset the equations.
        solver.removeAllEquations();

        // Advanced before postStep so that sleepTick sees the time at the end of this step.
        elapsedTime += dt;

        // Post-step all bodies and update their sleep state.
        synchronized(bodies) {
            for (int i = 0, length = bodies.size(); i < length; i++) {
                final Body body = bodies.get(i);
                body.postStep(dt);

                if (body.isAllowSleep())
                    body.sleepTick(elapsedTime);
            }
        }
    }

    public ArrayList<EventListener> getEventListeners() {
        return eventListeners;
    }

    public void addEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public void addBody(Body body) {
        synchronized (bodies) {
            // Adding a body that is already present does nothing; sleep timing counts from the
            // moment of adding.
            if (bodies.contains(body))
                return;

            bodies.add(body);
            body.setTimeLastSleepy(elapsedTime);

            EventListener.callOnAddBody(eventListeners, body);
        }
    }

    public void removeBody(Body body) {
        synchronized (bodies) {
            if (body != null) {
                // Listeners run before the body leaves the list.
                EventListener.callOnRemoveBody(eventListeners, body);

                bodies.remove(body);
            }
        }
    }

    public void removeAllBodies() {
        synchronized (bodies) {
            // Walks backwards because removeBody shrinks the list; taking the same lock again
            // inside removeBody is allowed because Java monitors are reentrant.
            for (int i = bodies.size() - 1; i >= 0; i--)
                removeBody(bodies.get(i));
        }
    }

    public List<Body> getBodies() {
        return bodies;
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public void removeConstraint(Constraint constraint) {
        constraints.remove(constraint);
    }

    public void removeAllConstraints() {
        constraints.clear();
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public Broadphase getBroadphase() {
        return broadphase;
    }

    public void setBroadphase(Broadphase broadphase) {
        this.broadphase = broadphase;
        // The broadphase keeps a reference back to this world.
        this.broadphase.setWorld(this);
    }

    public Solver getSolver() {
        return solver;
    }

    public void setSolver(Solver solver) {
        this.solver = solver;
    }

    /**
     * Locks this World, so two casts never share the RaycastWorld scratch state; the bodies list
     * is not locked.
     */
    public synchronized void rayTest(Vector3 from, Vector3 to, RaycastHit raycastHit) {
        raycastWorld.run(from, to, raycastHit);
    }

    public RaycastWorld getRaycastWorld() {
        return raycastWorld;
    }

    public void addContactMaterial(Body bodyA, Body bodyB, ContactMaterial contactMaterial) {
        contactMaterials.put(bodyA.id, bodyB.id, contactMaterial);
    }

    public ContactMaterial getContactMaterial(Body bodyA, Body bodyB) {
        final ContactMaterial contactMaterial = contactMaterials.get(bodyA.id, bodyB.id);

        // Pairs without a registered material use defaultContactMaterial.
        return contactMaterial == null ? defaultContactMaterial : contactMaterial;
    }
}
