package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;

import java.util.ArrayList;

/**
 * A character steered by move and turn input. angularFactor (0,1,0) lets it rotate only about Y.
 */
public class CharacterBody extends Body {

    private float jumpSpeed = 1600.0f;
    private float moveSpeed = 2000.0f;
    private float turnSpeed = 2.5f;
    private float backwardFactor = 0.75f;
    private float verticalDamping = 0.98f;
    private boolean requestJump = false;
    private float turnAngle;
    private final Vector3 forward = new Vector3();
    private float moveInput = 0;
    private float turnInput = 0;
    /**
     * The lowest vertical velocity: falling stops speeding up at this speed.
     */
    private float fallSpeed = -Float.MAX_VALUE;
    /**
     * Whether the body stood on something at the end of the last step.
     */
    private boolean onGround = false;

    public CharacterBody() {
        super();
        // Zero friction and restitution let it slide along surfaces without bouncing.
        ContactMaterial mat = new ContactMaterial();
        mat.setRestitution(0);
        mat.setFriction(0);
        setContactMaterial(mat);
        angularFactor.set(0, 1, 0);
        setAngularDamping(0.999f);
        setLinearDamping(0.999f);
    }

    public void addToWorld(World world) {
        this.world = world;
        world.addBody(this);
    }

    @Override
    public void preStep(float dt, Vector3 gravity) {
        // Moves along local +Z scaled by input; backward uses backwardFactor. For example,
        // moveSpeed 2000, input -1 and dt 0.016 give -24 per step.
        forward.set(0, 0, moveSpeed * (moveInput < 0 ? backwardFactor : 1) * moveInput * dt);
        // Starts from the current heading, which may have been set from outside since the last
        // step.
        turnAngle = quaternion.getAngle(Vector3.up) + turnSpeed * turnInput * dt;
        // Orientation is rebuilt from the accumulated angle each step, replacing any integrated
        // rotation.
        quaternion.setFromAxisAngle(Vector3.up, turnAngle);
        forward.applyQuaternion(quaternion);
        // Keeps the added velocity horizontal.
        forward.y = 0;
        linearVelocity.add(forward);
        if (requestJump) {
            // Sets vertical speed outright rather than adding to it.
            linearVelocity.y = jumpSpeed;
            requestJump = false;
        }
        super.preStep(dt, gravity);
    }

    @Override
    public void postStep(float dt) {
        // The contacts of this step are still in the narrowphase here.
        onGround = world != null && isOnGround();
        // Rising motion decays at its own rate, separate from horizontal damping; falling speeds
        // up to fallSpeed.
        float linearDamping = getLinearDamping();
        if (linearVelocity.y > 0) {
            linearVelocity.y *= (float) Math.pow(1 - verticalDamping, dt);
        }
        linearVelocity.y = Math.max(linearVelocity.y, fallSpeed);
        linearVelocity.x *= (float) Math.pow(1 - linearDamping, dt);
        linearVelocity.z *= (float) Math.pow(1 - linearDamping, dt);
        angularVelocity.multiplyScalar((float) Math.pow(1 - getAngularDamping(), dt));
        integrate(dt);
        force.setZero();
        torque.setZero();
    }

    /**
     * Takes effect on the next preStep, and only if grounded at the end of the last step.
     */
    public void jump() {
        if (onGround) {
            requestJump = true;
        }
    }

    private static final Vector3 contactNormal = new Vector3();

    /**
     * Grounded means a contact whose normal, negated when this body is bodyA, has a dot product
     * with up greater than 0.5. Requires the body in a world, and reads the contacts of the step
     * in progress: between steps the narrowphase holds none.
     */
    public boolean isOnGround() {
        synchronized (contactNormal) {
            ArrayList<ContactConstraint> equations = world.narrowphase.getContactConstraints();
            for (int i = equations.size() - 1; i >= 0; i--) {
                try {
                    ContactConstraint equation = equations.get(i);
                    if (equation.bodyA == this || equation.bodyB == this) {
                        contactNormal.copy(equation.normal);
                        float dot = contactNormal.dot(Vector3.up);
                        if (equation.bodyA == this) {
                            dot *= -1;
                        }
                        if (dot > 0.5f) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public float getFallSpeed() {
        return fallSpeed;
    }

    /**
     * Sets the lowest vertical velocity (a negative number): the speed at which falling stops
     * speeding up.
     */
    public void setFallSpeed(float fallSpeed) {
        this.fallSpeed = fallSpeed;
    }

    public float getMoveSpeed() {
        return moveSpeed;
    }

    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public float getJumpSpeed() {
        return jumpSpeed;
    }

    public void setJumpSpeed(float jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
    }

    public float getTurnAngle() {
        return turnAngle;
    }

    public void setTurnAngle(float turnAngle) {
        this.turnAngle = turnAngle;
        quaternion.setFromAxisAngle(Vector3.up, turnAngle);
    }

    public float getMoveInput() {
        return moveInput;
    }

    public void setMoveInput(float moveDirection) {
        // Clamped to [-1, 1]; negative values move backward.
        this.moveInput = Mathf.clamp(moveDirection, -1, 1);
    }

    public float getTurnInput() {
        return turnInput;
    }

    public void setTurnInput(float turnInput) {
        this.turnInput = Mathf.clamp(turnInput, -1, 1);
    }

    public void reset() {
        moveInput = 0;
        turnInput = 0;
    }

    public void stop() {
        linearVelocity.setZero();
        angularVelocity.setZero();
    }
}
