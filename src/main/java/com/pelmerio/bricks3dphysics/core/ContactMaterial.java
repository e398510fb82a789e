/*
 * Mutable holder of contact tuning values, read and written only through plain getters and
 * setters. A Body keeps a reference to one, set with setContactMaterial, so one instance may be
 * shared by several bodies, and a change to it then affects all of them.
 */
package com.pelmerio.bricks3dphysics.core;

/**
 * Per-body contact parameters: stiffness and relaxation for the contact and friction equations,
 * the friction coefficient, and restitution.
 */
public class ContactMaterial {

    /**
     * Defaults are stiffness 1e7 with relaxation 4 for both equations, friction 0.3, and
     * restitution 0, which means no bounce.
     */
    private float stiffness = 1e7f;
    private float relaxation = 4;
    private float frictionStiffness = 1e7f;
    private float frictionRelaxation = 4;
    private float friction = 0.3f;
    private float restitution = 0;

    public ContactMaterial() {
    }

    /**
     * Only friction and restitution are taken here; the stiffness and relaxation fields keep the
     * values given in their declarations.
     */
    public ContactMaterial(float friction, float restitution) {
        this.friction = friction;
        this.restitution = restitution;
    }

    public float getStiffness() {
        return stiffness;
    }

    /**
     * Setters store the value as given with no range check, so zero or negative numbers are
     * accepted unchanged.
     */
    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public float getRelaxation() {
        return relaxation;
    }

    public void setRelaxation(float relaxation) {
        this.relaxation = relaxation;
    }

    public float getFrictionStiffness() {
        return frictionStiffness;
    }

    public void setFrictionStiffness(float frictionStiffness) {
        this.frictionStiffness = frictionStiffness;
    }

    public float getFrictionRelaxation() {
        return frictionRelaxation;
    }

    public void setFrictionRelaxation(float frictionRelaxation) {
        this.frictionRelaxation = frictionRelaxation;
    }

    public float getFriction() {
        return friction;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getRestitution() {
        return restitution;
    }

    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }
}
