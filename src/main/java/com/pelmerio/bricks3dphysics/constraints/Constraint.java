package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * Base of the constraints between two bodies. Each step the solver calls update, which fills rows
 * with the equations in force, then solves them.
 */
public abstract class Constraint {
    public Body bodyA;
    public Body bodyB;
    /**
     * The pivots: points in the bodies' local frames for joints, world offsets from the body
     * positions for contacts.
     */
    public final Vector3 localPointA = new Vector3();
    public final Vector3 localPointB = new Vector3();
    /**
     * The rows in force this step.
     */
    public final ArrayList<ConstraintRow> rows = new ArrayList<>();
    /**
     * The velocity change the constraint gave both bodies in the last step.
     */
    public final Vector3 lastImpulse = new Vector3();
    /**
     * Position in the solver's list, kept by the island solver.
     */
    public int index;
    public float invTotalMass;

    /**
     * Share of the position error corrected per step.
     */
    protected float erp = 0.2f;
    private boolean enabled = true;
    private float breakThreshold = 0;
    private Object tag;

    /**
     * World offsets of the pivots from the body positions, refreshed by updatePivots.
     */
    protected final Vector3 rA = new Vector3();
    protected final Vector3 rB = new Vector3();

    public Constraint(Body bodyA, Body bodyB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
    }

    /**
     * Fills rows for this step.
     *
     * @param timeStep The time step.
     */
    public abstract void update(float timeStep);

    public void warmStart(float factor) {
        for (int i = 0, n = rows.size(); i < n; i++) {
            rows.get(i).warmStart(bodyA, bodyB, factor);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A constraint whose impulse in a step reaches the threshold is disabled. 0 never breaks.
     */
    public float getBreakThreshold() {
        return breakThreshold;
    }

    public void setBreakThreshold(float breakThreshold) {
        this.breakThreshold = breakThreshold;
    }

    public float getERP() {
        return erp;
    }

    public void setERP(float erp) {
        this.erp = erp;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The middle of the two world pivots.
     */
    public Vector3 getCenter(Vector3 result) {
        updatePivots();
        return result.copy(bodyA.position).add(rA).add(bodyB.position).add(rB).multiplyScalar(0.5f);
    }

    /**
     * Turns the local pivots into world offsets rA and rB.
     */
    protected void updatePivots() {
        rA.copy(localPointA).applyQuaternion(bodyA.quaternion);
        rB.copy(localPointB).applyQuaternion(bodyB.quaternion);
    }

    /**
     * Two unit vectors perpendicular to the unit vector n and to each other.
     */
    protected static void tangents(Vector3 n, Vector3 t1, Vector3 t2) {
        if (Math.abs(n.x) > 0.7f) {
            t1.set(n.y, -n.x, 0);
        } else {
            t1.set(0, n.z, -n.y);
        }
        t1.normalize();
        t2.crossVectors(n, t1);
    }

    /**
     * The rotation vector (axis times angle, small angles) that turns `from` into `to`, both
     * world orientations.
     */
    protected static Vector3 rotationError(Quaternion from, Quaternion to, Quaternion temp, Vector3 result) {
        // temp = to * from⁻¹
        temp.copy(from).inverse();
        to.multiply(temp, temp);
        float sign = temp.w < 0 ? -2 : 2;
        return result.set(temp.x * sign, temp.y * sign, temp.z * sign);
    }
}
