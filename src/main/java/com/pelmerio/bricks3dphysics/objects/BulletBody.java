/*
 * Adds continuous collision checking to a fast body. After the normal step, a ray is cast along
 * the path just travelled, and on a hit the body is moved back to the moment its surface would
 * touch the hit point.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.RaycastWorld;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class BulletBody extends Body {

    private final RaycastHit raycastHit = new RaycastHit();

    @Override
    public void integrate(float dt) {
        super.integrate(dt);

        // Sleeping bodies and bodies with a linear speed below 1 (squared length under 1) skip the
        // ray.
        if (this.sleeping || this.linearVelocity.lengthSq() < 1) {
            return;
        }

        // Temporarily mark this body with the ray-ignore layer while casting the swept ray
        this.layers.set(RaycastWorld.IGNORE_LAYER);
        this.world.rayTest(this.previousPosition, this.position, this.raycastHit);
        this.layers.unset(RaycastWorld.IGNORE_LAYER);

        if (!this.raycastHit.hasHit) {
            return;
        }

        Vector3 vector = Vector3Pool.get().subVectors(this.position, this.previousPosition);
        float scale = (computeBoundingRadius() - 0.0001f);
        float dot = vector.dot(this.raycastHit.normal.negate());
        // Fraction of this step at which the body's surface reaches the hit. For example, a hit 6
        // away, radius 1 and 10 of travel against the normal give (6 - 0.9999) / 10, about 0.5.
        float timeOfImpact = (this.raycastHit.distance - scale) / dot;
        if (timeOfImpact > 1 || timeOfImpact < 0) {
            Vector3Pool.free(vector);
            return;
        }

        // Position and orientation are both rewound to that fraction. The bounding box and world
        // inertia are then refreshed because the pose changed.
        this.position.copy(this.previousPosition).multiplyAdd(timeOfImpact, vector);
        this.quaternion.copy(this.previousQuaternion).integrate(timeOfImpact, this.angularVelocity).normalize();
        Vector3Pool.free(vector);
        this.aabbNeedsUpdate = true;
        updateWorldInertia(false);
    }
}
