package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * One wish of a SteeringAgent, given as a force. The force pulls the velocity towards a desired
 * velocity; the agent adds up the forces of its enabled behaviours.
 */
public abstract class SteeringBehavior {

    /**
     * How fast, per second, the velocity is pulled towards the desired one.
     */
    static final float RESPONSE = 4.0f;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes the steering force for agent into force and returns it.
     */
    public abstract Vector3 calculate(SteeringAgent agent, Vector3 force, float deltaTime);

    /**
     * force = (desired - velocity) * RESPONSE.
     */
    static Vector3 steerTowards(SteeringAgent agent, Vector3 desired, Vector3 force) {
        return force.copy(desired).sub(agent.velocity).multiplyScalar(RESPONSE);
    }

    /**
     * Heads for the target at full speed.
     */
    public static class SeekBehavior extends SteeringBehavior {
        public final Vector3 target = new Vector3();
        private final Vector3 desired = new Vector3();

        public void setTarget(Vector3 target) {
            this.target.copy(target);
        }

        @Override
        public Vector3 calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            agent.flatten(desired.copy(target).sub(agent.position));
            if (desired.lengthSq() < 1e-10f) {
                return force.setZero();
            }
            desired.normalize().multiplyScalar(agent.getMaxSpeed());
            return steerTowards(agent, desired, force);
        }
    }

    /**
     * Heads for the target and slows down within the slowing distance, to stop within the
     * tolerance of it.
     */
    public static class ArriveBehavior extends SteeringBehavior {
        public final Vector3 target = new Vector3();
        private float slowingDistance = 100.0f;
        private float tolerance = 0.0f;
        private final Vector3 desired = new Vector3();

        public void setTarget(Vector3 target) {
            this.target.copy(target);
        }

        public void setSlowingDistance(float slowingDistance) {
            this.slowingDistance = slowingDistance;
        }

        public void setTolerance(float tolerance) {
            this.tolerance = tolerance;
        }

        public float getTolerance() {
            return tolerance;
        }

        @Override
        public Vector3 calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            agent.flatten(desired.copy(target).sub(agent.position));
            float distance = desired.length();
            if (distance <= tolerance || distance < 1e-5f) {
                desired.setZero();
            } else {
                float speed = agent.getMaxSpeed() * Math.min(1.0f, distance / slowingDistance);
                desired.multiplyScalar(speed / distance);
            }
            return steerTowards(agent, desired, force);
        }
    }

    /**
     * Runs away from the target while it is nearer than the panic distance.
     */
    public static class FleeBehavior extends SteeringBehavior {
        public final Vector3 target = new Vector3();
        private float panicDistance = 100.0f;
        private final Vector3 desired = new Vector3();

        public void setTarget(Vector3 target) {
            this.target.copy(target);
        }

        public void setPanicDistance(float panicDistance) {
            this.panicDistance = panicDistance;
        }

        @Override
        public Vector3 calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            agent.flatten(desired.copy(agent.position).sub(target));
            float distance = desired.length();
            if (distance > panicDistance) {
                return force.setZero();
            }
            if (distance < 1e-5f) {
                // On top of the target: any way out will do.
                agent.getDirection(desired);
                agent.flatten(desired);
                distance = desired.length();
                if (distance < 1e-5f) {
                    return force.setZero();
                }
            }
            desired.multiplyScalar(agent.getMaxSpeed() / distance);
            return steerTowards(agent, desired, force);
        }
    }

    /**
     * Walks a path of waypoints: seeks each one until it is within the next-waypoint distance,
     * then arrives at the last. An empty path gives no force and counts as finished.
     */
    public static class FollowPathBehavior extends SteeringBehavior {
        public final SeekBehavior seekBehavior = new SeekBehavior();
        public final ArriveBehavior arriveBehavior = new ArriveBehavior();
        private final ArrayList<Vector3> path = new ArrayList<>();
        private int index;
        private float nextWaypointDistance = 1.0f;
        private boolean finished = true;
        private final Vector3 offset = new Vector3();

        /**
         * Copies the points; the path starts at its first point.
         */
        public void setPath(List<Vector3> points) {
            synchronized (path) {
                path.clear();
                for (Vector3 point : points) {
                    path.add(point.clone());
                }
                index = 0;
                finished = path.isEmpty();
            }
        }

        public void setNextWaypointDistance(float nextWaypointDistance) {
            this.nextWaypointDistance = nextWaypointDistance;
        }

        /**
         * True when the path is empty or the agent has arrived at its last point.
         */
        public boolean isFinished() {
            return finished;
        }

        @Override
        public Vector3 calculate(SteeringAgent agent, Vector3 force, float deltaTime) {
            synchronized (path) {
                if (path.isEmpty()) {
                    finished = true;
                    return force.setZero();
                }
                int last = path.size() - 1;
                while (index < last && agent.flatten(offset.copy(path.get(index)).sub(agent.position)).length() < nextWaypointDistance) {
                    index++;
                }
                if (index < last) {
                    seekBehavior.target.copy(path.get(index));
                    return seekBehavior.calculate(agent, force, deltaTime);
                }
                arriveBehavior.target.copy(path.get(last));
                float distance = agent.flatten(offset.copy(arriveBehavior.target).sub(agent.position)).length();
                finished = distance <= Math.max(arriveBehavior.getTolerance(), 1e-3f);
                return arriveBehavior.calculate(agent, force, deltaTime);
            }
        }
    }
}
