package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.DynamicTreeBroadphase;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.solver.IslandSolver;
import com.pelmerio.bricks3dphysics.solver.Solver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the bodies, constraints, broadphase and solver, and advances them in step. The loops over
 * the bodies and constraints lock the list, as do the methods that change it.
 */
public class World {

    public final Vector3 gravity = new Vector3(0, -10, 0);
    public final ContactMaterial globalContactMaterial = new ContactMaterial();
    public final Narrowphase narrowphase = new Narrowphase(this);

    private final ArrayList<Body> bodies = new ArrayList<>();
    private final ArrayList<Constraint> constraints = new ArrayList<>();
    /**
     * The constraints handed to the solver in a step.
     */
    private final ArrayList<Constraint> activeConstraints = new ArrayList<>();
    /**
     * Pairs of body ids joined by an enabled constraint; such bodies do not collide.
     */
    private final HashSet<Long> connectedBodies = new HashSet<>();

    public final DynamicTreeBroadphase broadphase = new DynamicTreeBroadphase();
    private final TupleDictionary<ContactMaterial> contactMaterials = new TupleDictionary<>();
    private Solver solver = new IslandSolver(this);

    private float elapsedTime = 0;
    private float sleepSpeedLimit = 0.1f;

    private final ArrayList<Object> eventListeners = new ArrayList<>();
    private final RaycastWorld raycastWorld = new RaycastWorld(this);

    public World() {
        broadphase.setWorld(this);
    }

    /**
     * Each step runs in this order: apply gravity (preStep), find candidate pairs, build contacts,
     * wake bodies flagged during narrowphase, solve the contacts and constraints, integrate the
     * bodies (postStep) and tick their sleep, report the contacts, then call the post-step
     * listeners.
     */
    public void step(float dt) {
        synchronized(bodies) {
            // Pre-step all bodies with gravity.
            for (int i = 0, bodiesLength = bodies.size(); i < bodiesLength; i++) {
                bodies.get(i).preStep(dt, gravity);
            }
        }

        updateConnectedBodies();
        broadphase.updatePairs();
        narrowphase.run(broadphase.getPairs1(), broadphase.getPairs2());

        synchronized(bodies) {
            for (int i = 0, bodiesLength = bodies.size(); i < bodiesLength; i++) {
                final Body body = bodies.get(i);

                // The flag is reset after waking, so a body wakes once per flag.
                if (body.isWakeUpAfterNarrowphase()) {
                    body.wakeUp();
                    body.setTimeLastSleepy(elapsedTime);
                    body.setWakeUpAfterNarrowphase(false);
                }

                body.updateSolveMassProperties();
                // Island ids start at 1; the island solver merges those of joined bodies.
                body.islandId = i + 1;
            }

            // Contacts queued between steps may name a body removed since.
            ArrayList<ContactConstraint> contacts = narrowphase.getContactConstraints();
            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (contacts.get(i).bodyA.world != this || contacts.get(i).bodyB.world != this) {
                    contacts.remove(i);
                }
            }

            // Solve the contacts and constraints.
            solver.addAllConstraints(contacts);
            solver.addAllConstraints(activeConstraints);
            solver.preSolve(dt);
            solver.solve(dt);
            solver.postSolve(dt);
        }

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

        dispatchContactEvents();
        narrowphase.clear();

        for (int i = 0; i < eventListeners.size(); i++) {
            Object listener = eventListeners.get(i);
            if (listener instanceof EventListeners.OnPostStepListener) {
                ((EventListeners.OnPostStepListener) listener).onPostStep(dt);
            }
        }
    }

    /**
     * Tells the contact listeners which shapes started touching, then the force each contact took.
     */
    private void dispatchContactEvents() {
        ArrayList<ContactDetails> contactDetails = narrowphase.getContactDetails();
        for (int i = 0; i < eventListeners.size(); i++) {
            if (!(eventListeners.get(i) instanceof EventListeners.OnContactListener)) {
                continue;
            }
            EventListeners.OnContactListener listener = (EventListeners.OnContactListener) eventListeners.get(i);
            for (int j = 0; j < contactDetails.size(); j++) {
                ContactDetails details = contactDetails.get(j);
                if (narrowphase.isNewOverlap(details.shapeA, details.shapeB)) {
                    listener.onBeginContact(details);
                }
            }
            for (int j = 0; j < contactDetails.size(); j++) {
                ContactDetails details = contactDetails.get(j);
                for (int k = 0; k < details.contactConstraints.size(); k++) {
                    ContactConstraint contactConstraint = details.contactConstraints.get(k);
                    listener.onSolveContact(details, contactConstraint, contactConstraint.getNormalForce());
                }
            }
        }
    }

    /**
     * Lists the enabled constraints for the solver and the body pairs they join.
     */
    private void updateConnectedBodies() {
        activeConstraints.clear();
        connectedBodies.clear();
        synchronized (constraints) {
            for (int i = 0, n = constraints.size(); i < n; i++) {
                Constraint constraint = constraints.get(i);
                // Constraints on a body outside this world, or between bodies that do not move,
                // are left out.
                if (!constraint.isEnabled() || constraint.bodyA.world != this || constraint.bodyB.world != this
                        || (constraint.bodyA.getType() != Body.Type.DYNAMIC && constraint.bodyB.getType() != Body.Type.DYNAMIC)) {
                    continue;
                }
                activeConstraints.add(constraint);
                connectedBodies.add(pairKey(constraint.bodyA, constraint.bodyB));
            }
        }
    }

    private static long pairKey(Body bodyA, Body bodyB) {
        int a = Math.min(bodyA.id, bodyB.id);
        int b = Math.max(bodyA.id, bodyB.id);
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    /**
     * Whether an enabled constraint joins the two bodies; such bodies do not collide.
     */
    public boolean isConnected(Body bodyA, Body bodyB) {
        return connectedBodies.contains(pairKey(bodyA, bodyB));
    }

    public ArrayList<Object> getEventListeners() {
        return eventListeners;
    }

    /**
     * Adds a listener: an EventListeners.OnContactListener, an EventListeners.OnPostStepListener,
     * or an object that is both.
     */
    public void addEventListener(Object eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeEventListener(Object eventListener) {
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
            body.world = this;
            body.setSleepSpeedLimit(sleepSpeedLimit);

            broadphase.onAddBody(body);
        }
    }

    public void removeBody(Body body) {
        synchronized (bodies) {
            if (body != null && bodies.remove(body)) {
                broadphase.onRemoveBody(body);
                body.world = null;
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

    public ArrayList<Body> getBodies() {
        return bodies;
    }

    public int getBodyCount() {
        return bodies.size();
    }

    public Body getBodyAt(int index) {
        return bodies.get(index);
    }

    public void addConstraint(Constraint constraint) {
        synchronized (constraints) {
            constraints.add(constraint);
        }
    }

    public void removeConstraint(Constraint constraint) {
        synchronized (constraints) {
            constraints.remove(constraint);
        }
    }

    public void removeAllConstraints() {
        synchronized (constraints) {
            constraints.clear();
        }
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public DynamicTreeBroadphase getBroadphase() {
        return broadphase;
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
        raycastWorld.run(from, to, raycastHit, null);
    }

    /**
     * Finds the body surface nearest to from on the segment to `to`. Bodies with layer 27 set are
     * not hit.
     */
    public synchronized void raycast(Vector3 from, Vector3 to, RaycastHit<Body> raycastHit) {
        raycastWorld.run(from, to, raycastHit, null);
    }

    /**
     * Like raycast, for a ray cast by a body: the caster and the bodies sharing no layer with it
     * are not hit.
     */
    public synchronized void raycast(Vector3 from, Vector3 to, RaycastHit<Body> raycastHit, Body caster) {
        raycastWorld.run(from, to, raycastHit, caster);
    }

    public RaycastWorld getRaycastWorld() {
        return raycastWorld;
    }

    public void addContactMaterial(Body bodyA, Body bodyB, ContactMaterial contactMaterial) {
        contactMaterials.put(bodyA.id, bodyB.id, contactMaterial);
    }

    public ContactMaterial getContactMaterial(Body bodyA, Body bodyB) {
        final ContactMaterial contactMaterial = contactMaterials.get(bodyA.id, bodyB.id);

        // Pairs without a registered material use globalContactMaterial.
        return contactMaterial == null ? globalContactMaterial : contactMaterial;
    }

    public void setGravity(float x, float y, float z) {
        gravity.set(x, y, z);
    }

    public float getGravityLength() {
        return gravity.length();
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Sets the speed under which the bodies, present and future, become sleepy.
     */
    public void setSleepSpeedLimit(float sleepSpeedLimit) {
        this.sleepSpeedLimit = sleepSpeedLimit;
        synchronized (bodies) {
            for (int i = 0, n = bodies.size(); i < n; i++) {
                bodies.get(i).setSleepSpeedLimit(sleepSpeedLimit);
            }
        }
    }
}
