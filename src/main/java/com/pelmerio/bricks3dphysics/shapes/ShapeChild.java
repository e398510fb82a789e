package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;

/**
 * A shape placed in a body: position and quaternion are relative to the body. One shape can be
 * shared by many children; the id is unique per child and keys the contact bookkeeping.
 */
public class ShapeChild {
    private static int instanceCount = 0;

    public final int id;
    public final Shape shape;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    /**
     * When set, it replaces the body's contact material for contacts of this child.
     */
    private ContactMaterial contactMaterial;
    private Object tag;

    /**
     * @param shape      The shape.
     * @param position   The position relative to the body, or null for the body origin.
     * @param quaternion The orientation relative to the body, or null for none.
     */
    public ShapeChild(Shape shape, Vector3 position, Quaternion quaternion) {
        synchronized (ShapeChild.class) {
            id = instanceCount++;
        }
        this.shape = shape;
        if (position != null) {
            this.position.copy(position);
        }
        if (quaternion != null) {
            this.quaternion.copy(quaternion);
        }
    }

    public ShapeChild(Shape shape) {
        this(shape, null, null);
    }

    public ContactMaterial getContactMaterial() {
        return contactMaterial;
    }

    public void setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * World position of this child for a body at bodyPosition with bodyQuaternion.
     */
    public Vector3 getWorldPosition(Vector3 bodyPosition, Quaternion bodyQuaternion, Vector3 result) {
        return result.copy(position).applyQuaternion(bodyQuaternion).add(bodyPosition);
    }

    /**
     * World orientation of this child for a body with bodyQuaternion.
     */
    public Quaternion getWorldQuaternion(Quaternion bodyQuaternion, Quaternion result) {
        return bodyQuaternion.multiply(quaternion, result);
    }
}
