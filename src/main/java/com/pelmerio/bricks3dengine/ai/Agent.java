package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Something that senses and acts in the world: a position and an orientation (forward is +Z),
 * shared with the object it drives, and tags holding the caller's state. Tags may be read and
 * written from several threads; a null value removes the tag.
 */
public class Agent {

    private static int instanceCount = 0;

    public final int id = ++instanceCount;
    public final Vector3 position;
    public final Quaternion quaternion;

    private final Object syncObject;
    private final ConcurrentHashMap<String, Object> tags = new ConcurrentHashMap<>();
    private Vector3 rotationAxis;
    /**
     * Radians per second.
     */
    private final float maxTurnRate = (float) Math.PI;

    private final Vector3 direction = new Vector3();
    private final Vector3 forward = new Vector3();
    private final Quaternion rotation = new Quaternion();

    /**
     * An agent moving the given position and orientation, which usually belong to syncObject.
     */
    public Agent(Object syncObject, Vector3 position, Quaternion quaternion) {
        this.syncObject = syncObject;
        this.position = position;
        this.quaternion = quaternion;
    }

    public Agent() {
        this(null, new Vector3(), new Quaternion());
    }

    /**
     * The object whose position and orientation this agent moves.
     */
    public Object getSyncObject() {
        return syncObject;
    }

    public void setTag(String key, Object value) {
        if (value == null) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public Object getTag(String key, Object defaultValue) {
        Object value = tags.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Turns are made about this axis only, and movement stays across it: a walker set to
     * Vector3.up turns like a person and never climbs by itself. Null turns freely.
     */
    public void setRotationAxis(Vector3 axis) {
        this.rotationAxis = axis == null ? null : axis.clone().normalize();
    }

    /**
     * The facing, +Z turned by the orientation.
     */
    public Vector3 getDirection(Vector3 out) {
        return out.set(0, 0, 1).applyQuaternion(quaternion);
    }

    /**
     * Removes the part of v along the rotation axis, if there is one.
     */
    protected Vector3 flatten(Vector3 v) {
        if (rotationAxis != null) {
            v.addScaledVector(-v.dot(rotationAxis), rotationAxis);
        }
        return v;
    }

    /**
     * Turns towards target by at most the turn rate times deltaTime. Returns true once the agent
     * faces it within tolerance (radians), false while it still has to turn.
     */
    public boolean rotateTo(Vector3 target, float deltaTime, float tolerance) {
        flatten(direction.copy(target).sub(position));
        if (direction.lengthSq() < 1e-10f) {
            return true;
        }
        direction.normalize();
        flatten(getDirection(forward));
        if (forward.lengthSq() < 1e-10f) {
            return false;
        }
        forward.normalize();

        float maxStep = maxTurnRate * deltaTime;
        if (rotationAxis != null) {
            float angle = (float) Math.atan2(forward.clone().cross(direction).dot(rotationAxis), forward.dot(direction));
            float step = Math.max(-maxStep, Math.min(maxStep, angle));
            quaternion.premultiply(rotation.setFromAxisAngle(rotationAxis, step)).normalize();
            return Math.abs(angle - step) <= tolerance;
        }
        float angle = forward.angleTo(direction);
        rotation.setFromUnitVectors(forward, direction);
        if (angle > maxStep) {
            rotation.copy(Quaternion.identity).slerp(new Quaternion().setFromUnitVectors(forward, direction), maxStep / angle);
        }
        quaternion.premultiply(rotation).normalize();
        return angle - Math.min(angle, maxStep) <= tolerance;
    }
}
