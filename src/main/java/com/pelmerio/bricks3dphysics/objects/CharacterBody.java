package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.physics.equations.ContactEquation;

import java.util.ArrayList;

/**
 * A character steered by move and turn input. angularFactor (0,1,0) lets it rotate only about Y.
 */
public class CharacterBody extends Body {

    private World world;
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
    protected void preStep(float dt, Vector3 gravity) {
        // Moves along local +Z scaled by input; backward uses backwardFactor. For example,
        // moveSpeed 2000, input -1 and dt 0.016 give -24 per step.
        forward.set(0, 0, moveSpeed * (moveInput < 0 ? backwardFactor : 1) * moveInput * dt);
        turnAngle += turnSpeed * turnInput * dt;
        // Orientation is rebuilt from the accumulated angle each step, replacing any integrated
        // rotation.
        quaternion.setFromAxisAngle(Vector3.up, turnAngle);
        forward.applyQuaternion(quaternion);
        // Keeps the added velocity horizontal.
        forward.y = 0;
        velocity.add(forward);
        if (requestJump) {
            // Sets vertical speed outright rather than adding to it.
            velocity.y = jumpSpeed;
            requestJump = false;
        }
        super.preStep(dt, gravity);
    }

    @Override
    protected void postStep(float dt) {
        // Vertical motion decays at its own rate, separate from horizontal damping.
        float linearDamping = getLinearDamping();
        velocity.y *= (float) Math.pow(1 - verticalDamping, dt);
        velocity.x *= (float) Math.pow(1 - linearDamping, dt);
        velocity.z *= (float) Math.pow(1 - linearDamping, dt);
        angularVelocity.multiplyScalar((float) Math.pow(1 - getAngularDamping(), dt));
        integrate(dt);
        force.setZero();
        torque.setZero();
    }

    /**
     * Takes effect on the next preStep, and only if grounded now.
     */
    public void jump() {
        if (isOnGround()) {
            requestJump = true;
        }
    }

    private static final Vector3 contactNormal = new Vector3();

    /**
     * Grounded means a contact whose normal, negated when this body is b1, has a dot product with
     * up greater than 0.5. Requires addToWorld first, since world is read here.
     */
    public boolean isOnGround() {
        synchronized (contactNormal) {
            ArrayList<ContactEquation> equations = world.narrowphase.getContactEquations();
            for (int i = equations.size() - 1; i >= 0; i--) {
                try {
                    ContactEquation equation = equations.get(i);
                    if (equation.b1 == this || equation.b2 == this) {
                        contactNormal.copy(equation.normal);
                        float dot = contactNormal.dot(Vector3.up);
                        if (equation.b1 == this) {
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
        velocity.setZero();
        angularVelocity.setZero();
    }
}
