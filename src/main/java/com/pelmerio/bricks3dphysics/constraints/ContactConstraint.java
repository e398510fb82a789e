package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

/**
 * A contact point between two bodies: one row keeps them from moving into each other along the
 * normal, two rows add friction across it. localPointA and localPointB are world offsets of the
 * contact points from the body positions, and the normal points from A to B.
 */
public class ContactConstraint extends Constraint {
    /**
     * Penetration accepted without correction, as a share of the smaller shape's bounding radius
     * (or in world units for a contact without shapes).
     */
    private static final float SLOP = 0.005f;

    public final Vector3 normal = new Vector3();
    /**
     * The contact point on body B, in world space.
     */
    public final Vector3 contactPoint = new Vector3();
    /**
     * The shape children that touch, when the contact comes from the narrowphase.
     */
    public ShapeChild shapeA;
    public ShapeChild shapeB;

    private final ConstraintRow normalRow = new ConstraintRow();
    private final ConstraintRow frictionRow1 = new ConstraintRow();
    private final ConstraintRow frictionRow2 = new ConstraintRow();
    private final Vector3 tangent1 = new Vector3();
    private final Vector3 tangent2 = new Vector3();
    private final Vector3 temp = new Vector3();

    private float restitution;
    private float friction = 0.3f;
    private float penetrationDepth = Float.NaN;

    public ContactConstraint() {
        super(null, null);
    }

    /**
     * Clears the contact for reuse.
     */
    public ContactConstraint reset() {
        bodyA = bodyB = null;
        shapeA = shapeB = null;
        normal.setZero();
        localPointA.setZero();
        localPointB.setZero();
        contactPoint.setZero();
        restitution = 0;
        friction = 0.3f;
        erp = 0.2f;
        penetrationDepth = Float.NaN;
        setEnabled(true);
        normalRow.lastMultiplier = frictionRow1.lastMultiplier = frictionRow2.lastMultiplier = 0;
        normalRow.multiplier = frictionRow1.multiplier = frictionRow2.multiplier = 0;
        return this;
    }

    public float getRestitution() {
        return restitution;
    }

    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }

    public float getFriction() {
        return friction;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    /**
     * Overrides the depth measured from the contact points. Negative values mean penetration.
     */
    public void setPenetrationDepth(float penetrationDepth) {
        this.penetrationDepth = penetrationDepth;
    }

    /**
     * The signed distance between the contact points along the normal; negative when the bodies
     * overlap.
     */
    public float getPenetrationDepth() {
        if (!Float.isNaN(penetrationDepth)) {
            return penetrationDepth;
        }
        temp.copy(bodyB.position).add(localPointB).sub(bodyA.position).sub(localPointA);
        return temp.dot(normal);
    }

    /**
     * Takes the solved forces of the same contact in the previous step, to start the solver from.
     */
    public void copyForces(ContactConstraint previous) {
        normalRow.lastMultiplier = previous.normalRow.lastMultiplier;
        frictionRow1.lastMultiplier = previous.frictionRow1.lastMultiplier;
        frictionRow2.lastMultiplier = previous.frictionRow2.lastMultiplier;
    }

    /**
     * The force the solver applied along the normal in the last step.
     */
    public float getNormalForce() {
        return normalRow.lastMultiplier;
    }

    @Override
    public void update(float timeStep) {
        rows.clear();
        contactPoint.copy(bodyB.position).add(localPointB);

        normalRow.setLinear(localPointA, localPointB, normal).setBounds(0, Float.MAX_VALUE);
        float approachVelocity = normalRow.computeVelocity(bodyA, bodyB);
        float depth = getPenetrationDepth();
        float slop = shapeA != null && shapeB != null ? SLOP * Math.min(shapeA.shape.boundingRadius, shapeB.shape.boundingRadius) : SLOP;
        float bias = depth < -slop ? -erp * (depth + slop) / timeStep : 0;
        // Contacts slower than two steps of free fall do not bounce, so resting bodies stay put.
        if (approachVelocity < -2 * getGravityLength() * timeStep) {
            bias = Math.max(bias, -restitution * approachVelocity);
        }
        normalRow.bias = bias;
        rows.add(normalRow);

        if (friction > 0) {
            // Coulomb friction: mu times the normal force this contact took in the last step; a
            // new contact, which has none yet, takes the weight share of the pair, mu * g * reduced mass.
            float invMassSum = bodyA.solveProperties.invMass + bodyB.solveProperties.invMass;
            float limit = normalRow.lastMultiplier > 0 ? friction * normalRow.lastMultiplier
                    : invMassSum > 0 ? friction * getGravityLength() / invMassSum : 0;

            tangents(normal, tangent1, tangent2);
            frictionRow1.setLinear(localPointA, localPointB, tangent1).setBounds(-limit, limit);
            frictionRow2.setLinear(localPointA, localPointB, tangent2).setBounds(-limit, limit);
            frictionRow1.bias = frictionRow2.bias = 0;
            rows.add(frictionRow1);
            rows.add(frictionRow2);
        }
    }

    private float getGravityLength() {
        World world = bodyA.world != null ? bodyA.world : bodyB.world;
        return world != null ? world.getGravityLength() : 10;
    }

    @Override
    public Vector3 getCenter(Vector3 result) {
        return result.copy(contactPoint);
    }
}
