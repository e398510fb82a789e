package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * The contacts found in one step between one shape of bodyA and one shape of bodyB. Handed to the
 * world's contact listeners; it is reused on the next step, so listeners must not keep it.
 */
public class ContactDetails {
    public Body bodyA;
    public Body bodyB;
    public ShapeChild shapeA;
    public ShapeChild shapeB;
    public final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();

    public ContactDetails set(Body bodyA, Body bodyB, ShapeChild shapeA, ShapeChild shapeB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.shapeA = shapeA;
        this.shapeB = shapeB;
        contactConstraints.clear();
        return this;
    }
}
