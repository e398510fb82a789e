package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

/**
 * A part of a vehicle: its shapes, an optional visual object and an update callback, placed by
 * localPosition and quaternion relative to the vehicle.
 */
public class VehicleElement {

    /**
     * Holds whatever list setShapes received. It is null until set.
     */
    protected List<ShapeChild> shapes;
    protected Object3D visualObject;
    /**
     * Null until set through setOnUpdateVisualObject.
     */
    protected Runnable onUpdateVisualObject;
    /**
     * Opaque value for callers. This class never reads it.
     */
    private Object tag;

    /**
     * Local position in relation to the vehicle.
     */
    public final Vector3 localPosition = new Vector3();

    /**
     * Local quaternion in relation to the vehicle.
     */
    public final Quaternion quaternion = new Quaternion();

    /**
     * Get the shapes of the element.
     *
     * @return The shapes of the element.
     */
    public List<ShapeChild> getShapes() {
        return shapes;
    }

    /**
     * Set the shapes of the element.
     *
     * @param shapes The shapes of the element.
     */
    public void setShapes(List<ShapeChild> shapes) {
        // The list reference itself is stored, not copied, so later changes the caller makes to
        // that list are seen here.
        this.shapes = shapes;
    }

    /**
     * Get the object that represents the visual geometry of the element.
     *
     * @return The visual object that represents the element.
     */
    public Object3D getVisualObject() {
        return visualObject;
    }

    /**
     * Set the object that represents the visual geometry of the element.
     *
     * @param visualObject The visual object that represents the element.
     */
    public void setVisualObject(Object3D visualObject) {
        this.visualObject = visualObject;
    }

    /**
     * Get the tag stored in the element to identify it.
     *
     * @return The tag stored in the element to identify it.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Set the tag to be stored in the item to identify it.
     *
     * @param tag A tag to be stored in the item to identify it.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Get the runnable which is responsible for updating the element's shapes.
     *
     * @return The runnable which is responsible for updating the element's shapes.
     */
    public Runnable getOnUpdateVisualObject() {
        return onUpdateVisualObject;
    }

    /**
     * Set the runnable which is responsible for updating the element's shapes.
     *
     * @param onUpdateVisualObject The runnable which is responsible for updating the element's shapes.
     */
    public void setOnUpdateVisualObject(Runnable onUpdateVisualObject) {
        this.onUpdateVisualObject = onUpdateVisualObject;
    }

}
