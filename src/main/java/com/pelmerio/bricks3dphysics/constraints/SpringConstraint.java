package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Spring;

/**
 * A slider with a spring and damper along its axis that pulls the position back to 0, the pose
 * at creation.
 */
public class SpringConstraint extends SliderConstraint {
    private float stiffness = 100;
    private float damping = 0.5f;
    private final Vector3 force = new Vector3();
    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();
    private Object3D visualObject;

    public SpringConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, axisA, bodyB, pivotB);
    }

    /**
     * The stiffness that makes the bodies oscillate at frequency (Hz) on the spring.
     */
    public static float calculateStiffness(Body bodyA, Body bodyB, float frequency) {
        float omega = (float) (2 * Math.PI * frequency);
        return getReducedMass(bodyA, bodyB) * omega * omega;
    }

    /**
     * The mass that the spring moves: the product over the sum of the dynamic masses.
     */
    private static float getReducedMass(Body bodyA, Body bodyB) {
        float invMassA = bodyA.getType() == Body.Type.DYNAMIC && bodyA.getMass() > 0 ? 1 / bodyA.getMass() : 0;
        float invMassB = bodyB.getType() == Body.Type.DYNAMIC && bodyB.getMass() > 0 ? 1 / bodyB.getMass() : 0;
        return invMassA + invMassB > 0 ? 1 / (invMassA + invMassB) : 0;
    }

    public float getStiffness() {
        return stiffness;
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public float getDamping() {
        return damping;
    }

    /**
     * @param damping The damping ratio: 1 stops the oscillation without overshoot.
     */
    public void setDamping(float damping) {
        this.damping = damping;
    }

    @Override
    public synchronized void update(float timeStep) {
        super.update(timeStep);

        float dampingCoefficient = 2 * damping * (float) Math.sqrt(stiffness * getReducedMass(bodyA, bodyB));
        float magnitude = -stiffness * currentPosition - dampingCoefficient * getCurrentPositionRate();

        // Equal and opposite forces at B's pivot.
        force.copy(worldAxis).multiplyScalar(magnitude);
        bodyB.applyForce(force, rB);
        force.negate();
        bodyA.applyForce(force, arm);
    }

    /**
     * The spring drawn between the two pivots, made on the first call and moved on every call.
     */
    public Object3D createVisualObject(int color) {
        float restLength = Math.max(getInitialDistance(), 1e-3f);
        if (visualObject == null) {
            float radius = Math.min(bodyA.computeBoundingRadius(), bodyB.computeBoundingRadius()) * 0.5f;
            Geometry geometry = Spring.createVisualGeometry(radius, restLength);
            MeshLambertMaterial material = new MeshLambertMaterial(color);
            material.setFaceCulling(Material.FaceCulling.NONE);
            visualObject = new Object3D();
            visualObject.setName("SpringConstraint-" + bodyA.id + "_" + bodyB.id);
            visualObject.addChild(new Mesh(geometry, material));
        }

        start.copy(localPointA).applyQuaternion(bodyA.quaternion).add(bodyA.position);
        end.copy(localPointB).applyQuaternion(bodyB.quaternion).add(bodyB.position);
        visualObject.position.copy(start).add(end).multiply(0.5f);
        end.sub(start);
        float length = end.length();
        if (length > 0) {
            visualObject.quaternion.lookAt(end.normalize());
        }
        visualObject.getChildAt(0).scale.z = length / restLength;

        return visualObject;
    }
}
