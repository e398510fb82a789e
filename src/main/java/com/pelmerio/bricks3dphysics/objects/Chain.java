package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;

/**
 * A chain between a point of body A and a point of body B. Its constraint keeps the points at
 * most the chain's length apart (the distance when the chain was made) and lets them come closer;
 * the links hang between them, sagging under gravity while the chain is slack.
 */
public class Chain {

    /**
     * Places the link meshes: index is the link, origin its centre and direction the way it runs
     * (from A to B), both in world space and free to be changed by the listener.
     */
    public interface OnUpdateVisualObject {
        void onUpdateVisualObject(int index, Vector3 origin, Vector3 direction);
    }

    private final ChainConstraint constraint;
    private final float length;
    private int linkCount = 1;
    private OnUpdateVisualObject onUpdateVisualObject;
    /**
     * Whether the links must be placed again even if the ends did not move.
     */
    private boolean invalid = true;

    private final Vector3 pointA = new Vector3();
    private final Vector3 pointB = new Vector3();
    private final Vector3 lastPointA = new Vector3();
    private final Vector3 lastPointB = new Vector3();
    private final Vector3 down = new Vector3();
    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();
    private final Vector3 origin = new Vector3();
    private final Vector3 direction = new Vector3();

    /**
     * @param bodyA  The first body.
     * @param pivotA The point where the chain is fixed to body A, in its local frame.
     * @param bodyB  The second body.
     * @param pivotB The point where the chain is fixed to body B, in its local frame.
     */
    public Chain(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        constraint = new ChainConstraint(bodyA, pivotA, bodyB, pivotB);
        constraint.setTag(this);
        length = constraint.computeEnds(pointA, pointB);
    }

    /**
     * The constraint to add to the world; its tag is this chain.
     */
    public Constraint getConstraint() {
        return constraint;
    }

    public float getLength() {
        return length;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = Math.max(1, linkCount);
        invalid = true;
    }

    public void setOnUpdateVisualObject(OnUpdateVisualObject onUpdateVisualObject) {
        this.onUpdateVisualObject = onUpdateVisualObject;
        invalid = true;
    }

    /**
     * Has the links placed again at the next step, as after the pivots were moved.
     */
    public void invalidate() {
        invalid = true;
    }

    /**
     * Lays the links out along the chain: evenly between the ends, hanging in a parabola whose
     * arc is about the chain's length, and calls the listener for each one.
     */
    private void updateLinks() {
        if (onUpdateVisualObject == null) {
            return;
        }
        if (!invalid && pointA.equals(lastPointA) && pointB.equals(lastPointB)) {
            return;
        }
        invalid = false;
        lastPointA.copy(pointA);
        lastPointB.copy(pointB);

        World world = constraint.bodyA.world != null ? constraint.bodyA.world : constraint.bodyB.world;
        if (world != null && world.getGravityLength() > 0) {
            down.copy(world.gravity).normalize();
        } else {
            down.set(0, -1, 0);
        }

        // A shallow parabola with sag s over the span d is about d + 8s²/(3d) long.
        float span = pointA.distanceTo(pointB);
        float sag = span > 0 && length > span ? (float) Math.sqrt(3 * span * (length - span) / 8) : 0;

        for (int i = 0; i < linkCount; i++) {
            pointAt((float) i / linkCount, span, sag, start);
            pointAt((float) (i + 1) / linkCount, span, sag, end);
            origin.copy(start).add(end).multiplyScalar(0.5f);
            direction.subVectors(end, start).normalize();
            onUpdateVisualObject.onUpdateVisualObject(i, origin, direction);
        }
    }

    /**
     * The point of the hanging chain at the fraction t of the way from A to B.
     */
    private void pointAt(float t, float span, float sag, Vector3 out) {
        out.copy(pointA).lerp(pointB, t);
        if (span > 0) {
            out.addScaledVector(sag * 4 * t * (1 - t), down);
        }
    }

    /**
     * One row that pulls the ends together when they would move further apart than the length.
     */
    private class ChainConstraint extends Constraint {
        private final ConstraintRow row = new ConstraintRow();
        private final Vector3 separation = new Vector3();

        ChainConstraint(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
            super(bodyA, bodyB);
            localPointA.copy(pivotA);
            localPointB.copy(pivotB);
        }

        /**
         * Writes the world positions of the ends and returns their distance.
         */
        float computeEnds(Vector3 a, Vector3 b) {
            updatePivots();
            a.copy(bodyA.position).add(rA);
            b.copy(bodyB.position).add(rB);
            return a.distanceTo(b);
        }

        @Override
        public void update(float timeStep) {
            rows.clear();
            float distance = computeEnds(pointA, pointB);
            updateLinks();
            if (distance < 1e-6f) {
                return;
            }
            separation.subVectors(pointB, pointA).divideScalar(distance);
            row.setLinear(rA, rB, separation).setBounds(-Float.MAX_VALUE, 0);
            // While slack the ends may close in on the length within the step; past it they are
            // pulled back by a share of the stretch.
            float stretch = distance - length;
            row.bias = stretch > 0 ? -erp * stretch / timeStep : -stretch / timeStep;
            rows.add(row);
        }
    }
}
