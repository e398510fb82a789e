/*
 * Lets collision code look up a detector by an integer type index, and create and register contact
 * constraints.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dphysics.collision.detectors.CollisionDetector;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;

/**
 * @hidden
 */
public interface BaseNarrowphase {
    void addContactConstraint(ContactConstraint constraint);
    CollisionDetector getCollisionDetector(int indexType);
    ContactConstraint createContactConstraint();
}
