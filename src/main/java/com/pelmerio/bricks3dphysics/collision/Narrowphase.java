package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CapsuleTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.CollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlaneCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlanePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PlaneTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronPolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.PolyhedronTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereCapsuleCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereHeightfieldCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePlaneCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SpherePolyhedronCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereSphereCollisionDetector;
import com.pelmerio.bricks3dphysics.collision.detectors.SphereTrimeshCollisionDetector;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.OverlapKeeper;
import com.pelmerio.bricks3dphysics.core.OverlapKeeperRecord;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.GearShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Turns the body pairs of the broadphase into contact constraints, grouped per pair of shape
 * children in ContactDetails. Contacts live until the world clears them after the step, so
 * contacts added between steps (such as a wheel's) are solved in the next one.
 */
public class Narrowphase implements BaseNarrowphase {
    /**
     * Two contacts of one shape pair closer than this are one contact.
     */
    private static final float CONTACT_MERGE_DISTANCE = 1e-3f;

    /**
     * Keyed by the bitwise OR of the two shape types; detectors take the lower type first.
     */
    public final HashMap<Integer, CollisionDetector> collisionDetectors = new HashMap<>();

    private final World world;
    private final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();
    private final ArrayList<ContactConstraint> contactConstraintPool = new ArrayList<>();
    private final ArrayList<ContactDetails> contactDetails = new ArrayList<>();
    private final ArrayList<ContactDetails> contactDetailsPool = new ArrayList<>();
    private final OverlapKeeper overlapKeeper = new OverlapKeeper();
    /**
     * The solved contacts of the last step by shape pair; a new contact near one of them starts
     * from its forces.
     */
    private final HashMap<Long, ArrayList<ContactConstraint>> previousContacts = new HashMap<>();
    private final ArrayList<ArrayList<ContactConstraint>> freeContactLists = new ArrayList<>();
    private HashSet<Long> newContacts = new HashSet<>();
    private HashSet<Long> oldContacts = new HashSet<>();

    private final Vector3 positionA = new Vector3();
    private final Vector3 positionB = new Vector3();
    private final Quaternion quaternionA = new Quaternion();
    private final Quaternion quaternionB = new Quaternion();
    private final Vector3 temp = new Vector3();
    private final Vector3 capsulePositionA = new Vector3();
    private final Vector3 capsulePositionB = new Vector3();
    private final Quaternion capsuleQuaternionA = new Quaternion();
    private final Quaternion capsuleQuaternionB = new Quaternion();

    /**
     * The pair being tested; the detectors' contacts are filed under it.
     */
    private ContactMaterial currentContactMaterial;
    private Body currentBodyA;
    private Body currentBodyB;
    private ShapeChild currentShapeA;
    private ShapeChild currentShapeB;
    private ContactDetails currentDetails;

    public Narrowphase(World world) {
        this.world = world;

        collisionDetectors.put(Shape.SPHERE, new SphereSphereCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.PLANE, new SpherePlaneCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.POLYHEDRON, new SpherePolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.CAPSULE, new SphereCapsuleCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.HEIGHTFIELD, new SphereHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.SPHERE | Shape.TRIMESH, new SphereTrimeshCollisionDetector(this));
        collisionDetectors.put(Shape.PLANE | Shape.POLYHEDRON, new PlanePolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.PLANE | Shape.CAPSULE, new PlaneCapsuleCollisionDetector(this));
        collisionDetectors.put(Shape.PLANE | Shape.TRIMESH, new PlaneTrimeshCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON, new PolyhedronPolyhedronCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON | Shape.CAPSULE, new PolyhedronCapsuleCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON | Shape.HEIGHTFIELD, new PolyhedronHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.POLYHEDRON | Shape.TRIMESH, new PolyhedronTrimeshCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE, new CapsuleCapsuleCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.HEIGHTFIELD, new CapsuleHeightfieldCollisionDetector(this));
        collisionDetectors.put(Shape.CAPSULE | Shape.TRIMESH, new CapsuleTrimeshCollisionDetector(this));
    }

    @Override
    public CollisionDetector getCollisionDetector(int indexType) {
        return collisionDetectors.get(indexType);
    }

    /**
     * A blank contact from the pool, for contacts made outside the narrowphase.
     */
    @Override
    public synchronized ContactConstraint createContactConstraint() {
        int size = contactConstraintPool.size();
        ContactConstraint constraint = size > 0 ? contactConstraintPool.remove(size - 1) : new ContactConstraint();
        return constraint.reset();
    }

    /**
     * Queues a contact for the next solve.
     */
    @Override
    public synchronized void addContactConstraint(ContactConstraint constraint) {
        contactConstraints.add(constraint);
    }

    /**
     * A contact between two bodies of the pair being tested, with the pair's friction and
     * restitution. Used by the detectors.
     */
    public ContactConstraint createContactEquation(Body bodyA, Body bodyB) {
        ContactConstraint constraint = createContactConstraint();
        constraint.bodyA = bodyA;
        constraint.bodyB = bodyB;
        constraint.setEnabled(bodyA.isCollisionResponse() && bodyB.isCollisionResponse());

        ContactMaterial materialA = getMaterial(bodyA == currentBodyA ? currentShapeA : currentShapeB, bodyA);
        ContactMaterial materialB = getMaterial(bodyB == currentBodyB ? currentShapeB : currentShapeA, bodyB);
        constraint.setFriction(combine(materialA, materialB, true));
        constraint.setRestitution(combine(materialA, materialB, false));
        return constraint;
    }

    /**
     * Files a detector's contact under the shape pair being tested. Contacts that repeat one
     * already found for the pair, such as on an edge shared by two triangles, are dropped.
     */
    public void addContactEquation(ContactConstraint constraint) {
        // The details keep the body order of the pair; a contact found the other way round is
        // turned over.
        if (constraint.bodyA != currentDetails.bodyA) {
            Body body = constraint.bodyA;
            constraint.bodyA = constraint.bodyB;
            constraint.bodyB = body;
            temp.copy(constraint.localPointA);
            constraint.localPointA.copy(constraint.localPointB);
            constraint.localPointB.copy(temp);
            constraint.normal.negate();
        }
        constraint.shapeA = currentDetails.shapeA;
        constraint.shapeB = currentDetails.shapeB;

        OverlapKeeperRecord record = overlapKeeper.get(currentDetails.shapeA, currentDetails.shapeB);
        if (record == null) {
            overlapKeeper.set(currentDetails.bodyA, currentDetails.bodyB, currentDetails.shapeA, currentDetails.shapeB);
            record = overlapKeeper.get(currentDetails.shapeA, currentDetails.shapeB);
            record.contactPointList.clear();
        }

        Vector3 point = temp.copy(constraint.bodyB.position).add(constraint.localPointB);
        if (record.contactPointList.closestDistanceTo(point) < CONTACT_MERGE_DISTANCE) {
            synchronized (this) {
                contactConstraintPool.add(constraint);
            }
            return;
        }
        record.contactPointList.add(point.clone());
        warmStartFromPrevious(constraint, point);

        if (currentDetails.contactConstraints.isEmpty()) {
            contactDetails.add(currentDetails);
        }
        currentDetails.contactConstraints.add(constraint);
        if (constraint.isEnabled()) {
            addContactConstraint(constraint);
        }
    }

    /**
     * Copies the forces of the last step's contact of the same shapes nearest to point, if it is
     * close enough to be the same contact.
     */
    private void warmStartFromPrevious(ContactConstraint constraint, Vector3 point) {
        ArrayList<ContactConstraint> candidates = previousContacts.get(pairKey(constraint.shapeA.id, constraint.shapeB.id));
        if (candidates == null) {
            return;
        }
        float limit = Math.min(constraint.shapeA.shape.boundingRadius, constraint.shapeB.shape.boundingRadius) * 0.1f;
        float limitSq = limit * limit;
        ContactConstraint nearest = null;
        for (int i = 0, n = candidates.size(); i < n; i++) {
            ContactConstraint candidate = candidates.get(i);
            float distanceSq = candidate.contactPoint.distanceToSq(point);
            if (distanceSq < limitSq && candidate.normal.dot(constraint.normal) > 0.9f) {
                limitSq = distanceSq;
                nearest = candidate;
            }
        }
        if (nearest != null) {
            constraint.copyForces(nearest);
        }
    }

    /**
     * Tests every pair: bodies1 and bodies2 are parallel lists, index i is one pair.
     */
    public void run(ArrayList<Body> bodies1, ArrayList<Body> bodies2) {
        overlapKeeper.update();
        HashSet<Long> swap = oldContacts;
        oldContacts = newContacts;
        newContacts = swap;
        newContacts.clear();

        for (int i = 0, n = bodies1.size(); i < n; i++) {
            Body body1 = bodies1.get(i);
            Body body2 = bodies2.get(i);

            if (world.isConnected(body1, body2)) {
                continue;
            }

            currentContactMaterial = world.getContactMaterial(body1, body2);
            currentBodyA = body1;
            currentBodyB = body2;
            int contacts = 0;

            for (int j = 0, n1 = body1.children.size(); j < n1; j++) {
                ShapeChild child1 = body1.children.get(j);
                child1.getWorldPosition(body1.position, body1.quaternion, positionA);
                child1.getWorldQuaternion(body1.quaternion, quaternionA);

                for (int k = 0, n2 = body2.children.size(); k < n2; k++) {
                    ShapeChild child2 = body2.children.get(k);
                    child2.getWorldPosition(body2.position, body2.quaternion, positionB);

                    // Bounding-sphere early out.
                    if (positionA.distanceTo(positionB) > child1.shape.boundingRadius + child2.shape.boundingRadius) {
                        continue;
                    }
                    child2.getWorldQuaternion(body2.quaternion, quaternionB);

                    currentShapeA = child1;
                    currentShapeB = child2;
                    currentDetails = obtainDetails().set(body1, body2, child1, child2);
                    contacts += detect(child1.shape, child2.shape, positionA, positionB, quaternionA, quaternionB, body1, body2);
                    if (currentDetails.contactConstraints.isEmpty()) {
                        contactDetailsPool.add(currentDetails);
                    }
                    currentDetails = null;
                }
            }

            if (contacts > 0) {
                newContacts.add(pairKey(body1, body2));
                flagWakeUp(body1, body2);
                flagWakeUp(body2, body1);
            }
        }
    }

    /**
     * Runs the detector of the two shapes, taking gears apart and placing capsules first.
     */
    private int detect(Shape shapeA, Shape shapeB, Vector3 positionA, Vector3 positionB,
                       Quaternion quaternionA, Quaternion quaternionB, Body bodyA, Body bodyB) {
        if (shapeA instanceof GearShape) {
            int contacts = 0;
            for (PolyhedronShape part : ((GearShape) shapeA).parts) {
                contacts += detect(part, shapeB, positionA, positionB, quaternionA, quaternionB, bodyA, bodyB);
            }
            return contacts;
        }
        if (shapeB instanceof GearShape) {
            int contacts = 0;
            for (PolyhedronShape part : ((GearShape) shapeB).parts) {
                contacts += detect(shapeA, part, positionA, positionB, quaternionA, quaternionB, bodyA, bodyB);
            }
            return contacts;
        }
        if (shapeA instanceof CapsuleShape) {
            ((CapsuleShape) shapeA).getCapsuleTransform(positionA, quaternionA, capsulePositionA, capsuleQuaternionA);
            positionA = capsulePositionA;
            quaternionA = capsuleQuaternionA;
        }
        if (shapeB instanceof CapsuleShape) {
            ((CapsuleShape) shapeB).getCapsuleTransform(positionB, quaternionB, capsulePositionB, capsuleQuaternionB);
            positionB = capsulePositionB;
            quaternionB = capsuleQuaternionB;
        }

        CollisionDetector detector = collisionDetectors.get(shapeA.type | shapeB.type);
        if (detector == null) {
            return 0;
        }
        if (shapeA.type <= shapeB.type) {
            return detector.detectCollision(shapeA, shapeB, positionA, positionB, quaternionA, quaternionB, bodyA, bodyB);
        } else {
            return detector.detectCollision(shapeB, shapeA, positionB, positionA, quaternionB, quaternionA, bodyB, bodyA);
        }
    }

    /**
     * A sleeping body is flagged to wake when a moving body hits it hard enough.
     */
    private void flagWakeUp(Body sleeper, Body other) {
        if (sleeper.getType() == Body.Type.DYNAMIC && sleeper.isSleeping() && !other.isSleeping()
                && other.getType() != Body.Type.STATIC) {
            float speedSquared = other.linearVelocity.lengthSq() + other.angularVelocity.lengthSq();
            float speedLimit = sleeper.getSleepSpeedLimit();
            if (speedSquared >= speedLimit * speedLimit * 2) {
                sleeper.setWakeUpAfterNarrowphase(true);
            }
        }
    }

    private ContactDetails obtainDetails() {
        int size = contactDetailsPool.size();
        return size > 0 ? contactDetailsPool.remove(size - 1) : new ContactDetails();
    }

    /**
     * The material of one side: the shape child's, else the body's, else null.
     */
    private static ContactMaterial getMaterial(ShapeChild shapeChild, Body body) {
        if (shapeChild != null && shapeChild.getContactMaterial() != null) {
            return shapeChild.getContactMaterial();
        }
        return body.getContactMaterial();
    }

    /**
     * A material set for the pair in the world wins. Otherwise the sides' materials are multiplied,
     * the global material standing in for a side without one, and clamped to [-10, 10].
     */
    private float combine(ContactMaterial materialA, ContactMaterial materialB, boolean friction) {
        ContactMaterial pairMaterial = currentContactMaterial;
        if (pairMaterial != world.globalContactMaterial || (materialA == null && materialB == null)) {
            return friction ? pairMaterial.getFriction() : pairMaterial.getRestitution();
        }
        float a = materialA == null ? value(pairMaterial, friction) : value(materialA, friction);
        float b = materialB == null ? value(pairMaterial, friction) : value(materialB, friction);
        return Mathf.clamp(a * b, -10, 10);
    }

    private static float value(ContactMaterial material, boolean friction) {
        return friction ? material.getFriction() : material.getRestitution();
    }

    private static long pairKey(Body bodyA, Body bodyB) {
        return pairKey(bodyA.id, bodyB.id);
    }

    private static long pairKey(int idA, int idB) {
        int a = Math.min(idA, idB);
        int b = Math.max(idA, idB);
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    /**
     * Whether the two bodies touched in the last step.
     */
    public boolean hasNewContact(Body bodyA, Body bodyB) {
        return newContacts.contains(pairKey(bodyA, bodyB));
    }

    /**
     * Whether the two bodies touched in the step before the last one.
     */
    public boolean hasOldContact(Body bodyA, Body bodyB) {
        return oldContacts.contains(pairKey(bodyA, bodyB));
    }

    /**
     * Whether the two shapes started touching in the last step.
     */
    public boolean isNewOverlap(ShapeChild shapeA, ShapeChild shapeB) {
        return overlapKeeper.isNewOverlap(shapeA, shapeB);
    }

    /**
     * The contacts to solve this step.
     */
    public ArrayList<ContactConstraint> getContactConstraints() {
        return contactConstraints;
    }

    /**
     * The contacts found by the last run, one entry per pair of touching shapes.
     */
    public ArrayList<ContactDetails> getContactDetails() {
        return contactDetails;
    }

    /**
     * Keeps the solved contacts of the finished step for warm starting and returns the older ones
     * to the pool.
     */
    public synchronized void clear() {
        for (ArrayList<ContactConstraint> list : previousContacts.values()) {
            contactConstraintPool.addAll(list);
            list.clear();
            freeContactLists.add(list);
        }
        previousContacts.clear();

        for (ContactConstraint constraint : contactConstraints) {
            if (constraint.shapeA == null || constraint.shapeB == null) {
                contactConstraintPool.add(constraint);
                continue;
            }
            long key = pairKey(constraint.shapeA.id, constraint.shapeB.id);
            ArrayList<ContactConstraint> list = previousContacts.get(key);
            if (list == null) {
                int free = freeContactLists.size();
                list = free > 0 ? freeContactLists.remove(free - 1) : new ArrayList<>();
                previousContacts.put(key, list);
            }
            list.add(constraint);
        }
        contactConstraints.clear();

        for (ContactDetails details : contactDetails) {
            for (ContactConstraint constraint : details.contactConstraints) {
                if (!constraint.isEnabled()) {
                    contactConstraintPool.add(constraint);
                }
            }
            details.contactConstraints.clear();
            contactDetailsPool.add(details);
        }
        contactDetails.clear();
    }
}
