/*
 * Drives a physics body as a walking character by turning clamped walk and turn inputs into
 * horizontal velocity each step, and by allowing a jump only when a contact normal points upward.
 * The constructor makes the body frictionless and non-bouncy and damps it heavily. addToWorld must
 * run before jump or checkIfCanJump, which read the world's narrowphase contacts. step rebuilds
 * the body orientation from turnAngle alone, overwriting any other rotation.
 */
package com.pelmerio.bricks3dengine.physics;

import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.physics.equations.ContactEquation;

import java.util.ArrayList;

/**
 * The character motion class.
 *
 */
public class CharacterMotion {

    /**
     * Static scratch vector shared by all instances, so checkIfCanJump locks on it.
     */
    private final static Vector3 contactNormal = new Vector3();

    private float jumpSpeed = 2000;
    private float walkSpeed = 2000;
    private float turnSpeed = 2.5f;
    private float backwardFactor = 0.75f;
    private float turnAngle;

    private final Vector3 velocity = new Vector3();
    private float walkInput = 0;
    private float turnInput = 0;

    private World world;
    private final Body characterBody;

    public CharacterMotion(Body characterBody) {
        this.characterBody = characterBody;

        ContactMaterial contactMaterial = new ContactMaterial();
        contactMaterial.setRestitution(0);
        contactMaterial.setFriction(0);

        characterBody.setContactMaterial(contactMaterial);

        characterBody.angularFactor.set(0, 1, 0);
        characterBody.setAngularDamping(0.999f);
        characterBody.setLinearDamping(0.999f);
    }

    public void addToWorld(World world) {
        this.world = world;

        world.addBody(characterBody);
    }

    public void jump() {
        if (checkIfCanJump()) {
            characterBody.velocity.y = jumpSpeed;
        }
    }

    public boolean checkIfCanJump() {
        synchronized (contactNormal) {
            boolean canJump = false;
            ArrayList<ContactEquation> contactEquations = world.narrowphase.getContactEquations();

            for (int i = contactEquations.size() - 1; i >= 0; i--) {
                try {
                    ContactEquation contactEquation = contactEquations.get(i);

                    if (contactEquation.b1 == characterBody || contactEquation.b2 == characterBody) {
                        contactNormal.copy(contactEquation.normal);
                        float upAxis = contactNormal.dot(Vector3.up);
                        // Flipping when the character is b1 makes upAxis measure the normal as
                        // seen from the character; either way, resting on flat ground gives 1.
                        if (contactEquation.b1 == characterBody) upAxis *= -1;
                        // The 0.5 threshold accepts surfaces up to 60 degrees from horizontal, so
                        // walls never enable a jump.
                        if (upAxis > 0.5f) {
                            canJump = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return canJump;
        }
    }

    public void step(float timeStep) {
        velocity.setZero();
        // Backward input is scaled down: with walkSpeed 2000 and timeStep 0.016, input 1 gives 32
        // and input -1 gives -24.
        velocity.z += (walkSpeed * (walkInput < 0 ? backwardFactor : 1f)) * walkInput * timeStep;

        turnAngle += turnSpeed * turnInput * timeStep;
        characterBody.quaternion.setFromAxisAngle(Vector3.up, turnAngle);
        // Rotates the local forward push into the body's facing direction.
        velocity.applyQuaternion(characterBody.quaternion);

        // Only x and z are added, so vertical velocity from jumps or gravity is kept.
        characterBody.velocity.x += velocity.x;
        characterBody.velocity.z += velocity.z;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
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

    public float getWalkInput() {
        return walkInput;
    }

    public void setWalkInput(float walkInput) {
        // Inputs are clamped to [-1, 1], which bounds speed to walkSpeed and turning to turnSpeed.
        this.walkInput = Mathf.clamp(walkInput, -1f, 1f);
    }

    public float getTurnInput() {
        return turnInput;
    }

    public void setTurnInput(float turnInput) {
        this.turnInput = Mathf.clamp(turnInput, -1f, 1f);
    }

    /**
     * Clears inputs only; turnAngle is kept so the heading persists.
     */
    public void reset() {
        this.walkInput = 0;
        this.turnInput = 0;
    }

}
