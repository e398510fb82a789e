package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * An agent that moves a physics body by steering behaviours: each update adds up their forces,
 * changes the velocity (at most the max speed), moves the body's own position and turns it to
 * face where it goes.
 */
public class SteeringAgent extends Agent {

    public final Vector3 velocity = new Vector3();

    private final ArrayList<SteeringBehavior> behaviors = new ArrayList<>();
    private float maxSpeed = 1.0f;

    private final Vector3 force = new Vector3();
    private final Vector3 partial = new Vector3();
    private final Vector3 target = new Vector3();

    public SteeringAgent(Body body) {
        super(body, body.position, body.quaternion);
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void addBehavior(SteeringBehavior behavior) {
        behaviors.add(behavior);
    }

    public void removeBehavior(SteeringBehavior behavior) {
        behaviors.remove(behavior);
    }

    /**
     * The first behaviour of that class, or null.
     */
    public <T extends SteeringBehavior> T getBehaviorByClass(Class<T> type) {
        for (SteeringBehavior behavior : behaviors) {
            if (type.isInstance(behavior)) {
                return type.cast(behavior);
            }
        }
        return null;
    }

    public void update(float deltaTime) {
        force.setZero();
        for (SteeringBehavior behavior : behaviors) {
            if (behavior.isEnabled()) {
                behavior.calculate(this, partial.setZero(), deltaTime);
                force.add(partial);
            }
        }
        // A step of at most one response time, so a long frame cannot overshoot the desired speed.
        float step = Math.min(deltaTime, 1.0f / SteeringBehavior.RESPONSE);
        velocity.addScaledVector(step, force);
        flatten(velocity);
        if (velocity.length() > maxSpeed) {
            velocity.setLength(maxSpeed);
        }
        position.addScaledVector(deltaTime, velocity);

        if (velocity.lengthSq() > 1e-6f) {
            rotateTo(target.copy(position).add(velocity), deltaTime, 0.0f);
        }
        if (getSyncObject() instanceof Body) {
            ((Body) getSyncObject()).setAABBNeedsUpdate(true);
        }
    }
}
