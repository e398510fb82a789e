/*
 * Moves a pooled projectile sprite in a straight line and decides when it hits something. activate
 * sets it up, and update moves it each frame and ends it once it passes its travel range.
 * performRayTest, called after update, sweeps the path covered since the last test against the
 * physics world. Every ending goes through the impact listener with the hit body or null, then
 * hides the sprite and detaches it.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class Bullet {
    public Sprite sprite;
    protected boolean created = false;
    protected final Vector3 velocity = new Vector3();
    /**
     * Set by the owning manager before activate; measured as straight-line distance from the start
     * position.
     */
    protected short maxTravelDistance;
    private final Vector3 startPosition = new Vector3();
    private final Vector3 previousPosition = new Vector3();
    private boolean active = false;
    /**
     * Time since the last ray test; only performRayTest resets it to zero, apart from activate.
     */
    private float raycastTime;
    private OnImpactListener onImpactListener;

    public void activate(int velocityScalar, Vector3 startPosition, Vector3 velocityDirection, OnImpactListener onImpactListener) {
        velocity.copy(velocityDirection).multiply(velocityScalar);
        this.startPosition.copy(startPosition);
        previousPosition.copy(startPosition);
        this.onImpactListener = onImpactListener;
        sprite.position.copy(startPosition);
        sprite.setVisible(true);
        raycastTime = 0;
        active = true;
    }

    public void update(float delta) {
        if (!active) {
            return;
        }

        sprite.position.multiplyAdd(delta, velocity);
        if (sprite.getDirection() != null) {
            sprite.getDirection().copy(velocity).normalize();
        }
        if (sprite.position.distanceTo(startPosition) >= maxTravelDistance) {
            reportImpact(null);
            return;
        }

        raycastTime += delta;
    }

    protected void performRayTest(World world, RaycastHit<Body> raycastHit) {
        // Tests run at most every 0.1 time units and cover the whole segment since the last test.
        // Example: speed 1500 at 0.016 per frame tests after 7 frames (0.112), about 168 units of
        // path.
        if (raycastTime >= 0.1f) {
            world.raycast(previousPosition, sprite.position, raycastHit);
            if (raycastHit.hasHit) {
                // For characters, the physics hit is confirmed against the view mesh geometry at
                // the body's pose. If the ray misses the mesh, the bullet keeps flying.
                if (raycastHit.object.getTag() instanceof PieceView && ((PieceView) raycastHit.object.getTag()).piece instanceof CharacterPiece) {
                    Geometry geometry = ((PieceView) raycastHit.object.getTag()).viewMesh.getGeometry();
                    Raycaster raycaster = new Raycaster().set(previousPosition, sprite.position);
                    Vector3 hitPoint = raycaster.intersectGeometry(geometry, raycastHit.object.position, raycastHit.object.quaternion);
                    if (hitPoint != null) {
                        sprite.position.copy(hitPoint);
                        reportImpact(raycastHit.object);
                        return;
                    }
                } else {
                    sprite.position.copy(raycastHit.point);
                    reportImpact(raycastHit.object);
                    return;
                }
            }
            previousPosition.copy(sprite.position);
            raycastTime = 0.0f;
        }
    }

    private void reportImpact(Body body) {
        // The listener runs before deactivate, while the sprite still sits at the impact point.
        onImpactListener.onImpact(this, body);
        deactivate();
    }

    public void deactivate() {
        sprite.setVisible(false);
        sprite.remove();
        active = false;
    }

    public interface OnImpactListener {
        void onImpact(Bullet bullet, Body body);
    }
}
