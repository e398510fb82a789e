/*
 * Each frame GunManagers.update calls update, which counts down a reload or, while shooting is
 * set, calls shoot. shoot starts the reload itself, so the reloading flag and elapsedTime are the
 * only state tying the two together, and a direct call to shoot while reloading does nothing. Only
 * the selected gun reports its progress to the HUD.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.weapon.RangedWeaponManager;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * The gun of one vehicle gun piece. While shooting it fires a cannon shot along the barrel each
 * time it has reloaded: the shot hits the first body within RANGE, explodes there (destroying the
 * pieces in EXPLOSION_RADIUS) and kicks the vehicle back. The HUD's reload view shows the
 * progress of the selected gun.
 */
public class VehicleGunManager implements RangedWeaponManager {
    /**
     * Seconds; progress on the reload view is elapsedTime / RELOAD_TIME, so 1.1 s into a reload
     * shows 0.5.
     */
    public static final float RELOAD_TIME = 2.2f;
    public static final float RANGE = 15000;
    public static final int EXPLOSION_RADIUS = 64;
    private static final float RECOIL_IMPULSE = 100000;

    public final PieceView gunPieceView;
    private final VehicleControlList vehicleControlList;
    /**
     * Reused for every shot and reset before each raycast, so a miss never keeps the previous
     * shot's point.
     */
    private final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private boolean shooting = false;
    private boolean reloading = false;
    private float elapsedTime = 0;

    public VehicleGunManager(VehicleControlList vehicleControlList, PieceView gunPieceView) {
        this.vehicleControlList = vehicleControlList;
        this.gunPieceView = gunPieceView;
    }

    @Override
    public void setShooting(boolean shooting) {
        this.shooting = shooting;
    }

    public boolean isShooting() {
        return shooting;
    }

    public boolean isReloading() {
        return reloading;
    }

    public void update(float deltaTime) {
        // A frame that ends the reload does not also shoot, so a held trigger fires on the frame
        // after the reload ends.
        if (reloading) {
            elapsedTime += deltaTime;
            if (elapsedTime >= RELOAD_TIME) {
                reloading = false;
            }
        } else if (shooting) {
            shoot();
        }

        // Only the selected gun writes to the shared reload view, so guns that are not selected
        // cannot overwrite it; a loaded gun shows 1.
        if (vehicleControlList.gunManagers.getSelected() == this) {
            ViewHolder viewHolder = vehicleControlList.manager.getViewHolder();
            if (viewHolder != null && viewHolder.reloadView != null) {
                viewHolder.reloadView.setCurrentValue(reloading ? elapsedTime / RELOAD_TIME : 1);
            }
        }
    }

    /**
     * Fires one shot from the muzzle: the piece's "Front" marker, or half its depth in front of
     * its centre.
     */
    public void shoot() {
        // Without a view mesh there is no muzzle or barrel to aim from, so no shot is fired and no
        // reload starts.
        if (reloading || gunPieceView.viewMesh == null) return;
        reloading = true;
        elapsedTime = 0;

        final Vector3 muzzle = new Vector3();
        final Vector3 direction = new Vector3();
        final Quaternion quaternion = new Quaternion();
        final Vector3 position = new Vector3();
        gunPieceView.viewMesh.getWorldPosition(position);
        gunPieceView.viewMesh.getWorldQuaternion(quaternion);
        // The barrel is the piece's local +z axis turned into world space.
        direction.set(0, 0, 1).applyQuaternion(quaternion);
        Marker front = gunPieceView.piece.getMarkerByName("Front");
        if (front != null) {
            front.getCenter(muzzle).transform(position, quaternion);
        } else {
            // With no marker, a piece 40 deep fires from 20 units ahead of its centre.
            muzzle.copy(direction).multiply(gunPieceView.piece.getDepth() / 2f).add(position);
        }

        VehicleControl owner = null;
        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (vehicleControl.group.containsPiece(gunPieceView)) {
                owner = vehicleControl;
                break;
            }
        }
        // Once destroyPiece has taken the gun out of its group, no control owns it, and no recoil
        // is applied.
        Body ownerBody = owner != null ? owner.vehicleBody : null;

        final CharacterControl characterControl = vehicleControlList.manager.characterControl;
        Vector3 target = direction.clone().multiply(RANGE).add(muzzle);
        raycastHit.reset();
        vehicleControlList.manager.physicsManager.world.raycast(muzzle, target, raycastHit, ownerBody);

        if (raycastHit.hasHit) {
            // Emitters are created and added to the scene before they are triggered at the hit
            // point.
            characterControl.particleSystems.createExplosionParticleEmitters();
            characterControl.particleSystems.addToScene();
            characterControl.particleSystems.triggerExplosionParticleEmitters(raycastHit.point);
            characterControl.destroyPiecesWithinExplosionRadius(raycastHit.point, EXPLOSION_RADIUS);
        }

        // The kick pushes the vehicle back along the barrel at the muzzle.
        if (ownerBody != null) {
            // The impulse acts at the muzzle's offset from the body's centre, so a gun off the
            // centre line also turns the vehicle.
            Vector3 relativePoint = muzzle.clone().sub(ownerBody.position);
            ownerBody.applyImpulse(direction.clone().multiply(-RECOIL_IMPULSE), relativePoint);
        }
    }
}
