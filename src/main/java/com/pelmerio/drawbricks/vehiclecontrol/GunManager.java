package com.pelmerio.drawbricks.vehiclecontrol;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.EraserTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fires from every registered gun piece at once, then blocks further shots until RELOAD_TIME
 * seconds of update time have passed.
 */
public class GunManager {
    private final short BULLET_SPEED = 4000;
    private final float RELOAD_TIME = 2.2f;
    private final float EXPLOSION_RADIUS = 64;
    private ArrayList<PieceView> gunPieces = new ArrayList<>();
    private VehicleControl vehicleControl;
    private BulletPool bulletPool;
    /**
     * Bullets are added in shoot and removed in update, explode and destroy; each of those holds
     * this list's lock for the whole sequence.
     */
    private final List<Body> activeBullets = Collections.synchronizedList(new ArrayList<>());
    private ParticleSystem particleSystem1;
    private ParticleSystem particleSystem2;
    private boolean initialized = false;
    private final Sphere sphere = new Sphere();
    private float elapsedTime = 0;
    private boolean reloading = false;

    public GunManager(@NonNull final VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    /**
     * Adds a piece which acts as a gun.
     *
     * @param pieceView The gun piece to add.
     */
    public void addGunPiece(@NonNull final PieceView pieceView) {
        this.gunPieces.add(pieceView);
    }

    /**
     * Initializes the gun manager by setting up particle systems and object pools.
     */
    public void init() {
        final MainActivity activity = this.vehicleControl.getActivity();
        final Scene scene = activity.getScene();

        final Texture smokeTexture = new Texture(activity, R.drawable.shoot_particle_smoke);
        smokeTexture.setFilter(Texture.Filter.NEAREST);

        this.particleSystem1 = new ParticleSystem();
        this.particleSystem1.setTexture(smokeTexture);
        this.particleSystem1.setBlending(Material.Blending.DEFAULT);

        this.particleSystem2 = new ParticleSystem();
        this.particleSystem2.setTexture(new Texture(activity, R.drawable.particle_system_smoke));

        // Explosion particles

        final ParticleEmitter fireballEmitter = new ParticleEmitter();
        fireballEmitter.setType(ParticleEmitter.Type.SPHERE);
        fireballEmitter.setRadius(16);
        fireballEmitter.positionSpread.set(16);
        fireballEmitter.velocity.set(64);
        fireballEmitter.acceleration.set(32);
        fireballEmitter.setParticleCount(80);
        fireballEmitter.setSize(20, 96, 78);
        fireballEmitter.setOpacity(0.8f, 0.6f, 0.0f);
        fireballEmitter.setMaxAge(1.4f);
        fireballEmitter.setDuration(0.014f);
        fireballEmitter.setColor(0xffe400, 0xff4600, 0x606060);
        // The names given here must match the ones passed to triggerEmitter, or no effect plays.
        this.particleSystem1.addPool("fireball", 5, fireballEmitter);

        // Shoot particles

        final ParticleEmitter smokeEmitter = new ParticleEmitter();
        smokeEmitter.setParticleCount(30);
        smokeEmitter.velocity.set(0, 64, 0);
        smokeEmitter.velocitySpread.set(32, 20, 32);
        smokeEmitter.setSize(10, 96);
        smokeEmitter.setOpacity(0.8f, 0.6f, 0.0f);
        smokeEmitter.setMaxAge(2.0f);
        smokeEmitter.setDuration(0.05f);
        smokeEmitter.setColor(0xd2d2d2, 0xa4a4a4, 0x484848);
        this.particleSystem1.addPool("smoke", 5, smokeEmitter);

        final ParticleEmitter sparkEmitter = new ParticleEmitter();
        sparkEmitter.setType(ParticleEmitter.Type.SPHERE);
        sparkEmitter.setParticleCount(50);
        sparkEmitter.setRadius(16);
        sparkEmitter.positionSpread.set(10);
        sparkEmitter.velocity.set(100);
        sparkEmitter.setSize(32, 0);
        sparkEmitter.setOpacity(1.0f, 0.0f);
        sparkEmitter.setMaxAge(0.6f);
        sparkEmitter.setDuration(0.05f);
        sparkEmitter.setColor(0xffff00, 0xff0000);
        this.particleSystem2.addPool("spark", 5, sparkEmitter);

        scene.addChild(this.particleSystem1.create());
        scene.addChild(this.particleSystem2.create());

        this.bulletPool = new BulletPool(activity);
        // The reload indicator starts full, so the first shot is shown as available.
        this.vehicleControl.getViewHolder().reloadView.setCurrentValue(1.0f);
        // Set last, so shoot and update stay no-ops until the pool and particle systems exist.
        this.initialized = true;
    }

    /**
     * Applies a recoil impulse to the chassis at the position the bullet is fired from.
     * Divides the recoil force by the number of gun pieces.
     *
     * @param position The position where the bullet is fired from.
     */
    private void applyRecoilEffect(@NonNull final Vector3 position) {
        final int yForce = 200000; // Upward force
        final int zForce = 100000; // Backward force
        final com.pelmerio.bricks3dengine.physics.Body chassisBody = this.vehicleControl.getChassisBody();
        final Vector3 relativePos = new Vector3().copy(position).sub(chassisBody.position);
        // Only called from inside the loop over gunPieces, so the size is at least 1. With 2 guns
        // each shot gives 100000 up and 50000 back, and the whole volley stays 200000 and 100000.
        final float adjustedY = (float) yForce / this.gunPieces.size();
        final float adjustedZ = (float) zForce / this.gunPieces.size();
        // The impulse is built in chassis space and rotated into world space; applying it at the
        // gun's offset from the chassis centre also adds torque.
        chassisBody.applyImpulse(new Vector3(0, adjustedY, -adjustedZ).applyQuaternion(chassisBody.quaternion), relativePos);
    }

    /**
     * Performs a shooting action by creating and launching projectiles from all registered gun pieces.
     * Also updates visual effects for the shooting action.
     */
    public void shoot() {
        // One call fires every gun, so reloading is set before the loop and not per gun.
        if (this.reloading || !this.initialized) return;

        final MainActivity activity = this.vehicleControl.getActivity();
        final PhysicsManager physicsManager = this.vehicleControl.getPhysicsManager();

        // Reloading
        this.elapsedTime = 0;
        this.reloading = true;

        final Vector3 gunPosition = new Vector3();
        final Vector3 offset = new Vector3();
        final Vector3 direction = new Vector3();
        final Quaternion quaternion = new Quaternion();

        final Scene scene = activity.getScene();

        for (final PieceView pieceView : this.gunPieces) {
            // Get the world position of the gun.
            pieceView.viewMesh.getWorldPosition(gunPosition);
            // Get the world quaternion of the gun to rotate the offset.
            pieceView.viewMesh.getWorldQuaternion(quaternion);
            // Get the world direction the gun is facing.
            pieceView.viewMesh.getWorldDirection(direction);
            // Calculate the offset to position the bullet appropriately.
            offset.set(0, 0, pieceView.piece.getDepth() / 2f).applyQuaternion(quaternion);
            // Adjust the gun position to spawn the bullet at the tip of the gun.
            gunPosition.add(offset);

            // Apply a recoil effect to the vehicle chassis.
            this.applyRecoilEffect(gunPosition);

            // Taking from the pool and registering the bullet happen under one lock, so update and
            // destroy never see a bullet that is only half added.
            synchronized (this.activeBullets) {
                final com.pelmerio.bricks3dengine.physics.Body bullet = this.bulletPool.get();
                bullet.position.copy(gunPosition);
                // Bullet speed comes from the gun's world direction scaled by BULLET_SPEED.
                bullet.velocity.copy(direction).multiplyScalar(BULLET_SPEED);
                final Object3D bulletMesh =
                        bullet.getAttachedObject();
                scene.addChild(bulletMesh);
                physicsManager.world.addBody(bullet);
                this.activeBullets.add(bullet);
                bulletMesh.setVisible(true);
            }

            // Trigger shoot effects
            this.particleSystem2.triggerEmitter("spark", gunPosition);
            this.particleSystem1.triggerEmitter("smoke", gunPosition);
        }
    }

    /**
     * Destroys the gun manager by removing bullets, clearing the gun pieces list,
     * and removing particle systems from the scene.
     */
    public void destroy() {
        synchronized (this.activeBullets) {
            // Cleared under the lock, so a shoot or update that starts afterwards returns early
            // instead of using the removed particle systems.
            this.initialized = false;

            final PhysicsManager physicsManager = this.vehicleControl.getPhysicsManager();
            final Scene scene = this.vehicleControl.getActivity().getScene();

            // Walks backwards because each iteration removes the current element from the list.
            for (int i = this.activeBullets.size() - 1; i >= 0; i--) {
                final com.pelmerio.bricks3dengine.physics.Body bullet = this.activeBullets.get(i);
                final Object3D bulletMesh = bullet.getAttachedObject();
                bulletMesh.setVisible(false);
                scene.removeChild(bulletMesh);
                physicsManager.world.removeBody(bullet);
                this.activeBullets.remove(bullet);
            }

            this.activeBullets.clear();
            this.gunPieces.clear();

            scene.removeChild(this.particleSystem1.getObject());
            scene.removeChild(this.particleSystem2.getObject());
        }
    }

    /**
     * Handles the explosion of a bullet when it hits an object. Applies the explosion effect, removes
     * bricks at the hit location, and releases the bullet back to the object pool.
     *
     * @param bullet The bullet that exploded.
     */
    private void explode(@NonNull final com.pelmerio.bricks3dengine.physics.Body bullet) {
        // Trigger fireball effect at the bullet's position.
        this.particleSystem1.triggerEmitter("fireball", bullet.position);

        final MainActivity activity = this.vehicleControl.getActivity();
        final PhysicsManager physicsManager = this.vehicleControl.getPhysicsManager();
        final Scene scene = activity.getScene();

        // Set the sphere center and radius to define the explosion area.
        this.sphere.center.copy(bullet.position);
        // Reuses the same sphere that update sets to the bullet radius; it is overwritten here
        // with the fixed blast radius of 64.
        this.sphere.radius = EXPLOSION_RADIUS;

        // Remove the bullet from the scene and physics world.
        scene.removeChild(bullet.getAttachedObject());
        physicsManager.world.removeBody(bullet);
        // Removed from the active list before being released, so a body is never both active and
        // pooled. Safe inside update's loop because that loop walks backwards.
        this.activeBullets.remove(bullet);

        // Check for bodies within the explosion area and erase any that intersect with the explosion sphere.
        for (int i = physicsManager.world.getBodyCount() - 1; i >= 0; i--) {
            final com.pelmerio.bricks3dengine.physics.Body other = physicsManager.world.getBodyAt(i);
            if (other != null && other.getTag() instanceof PieceView) {
                final PieceView pieceView = (PieceView) other.getTag();

                // Update the AABB of the body if it needs an update.
                if (other.isAABBNeedsUpdate()) {
                    other.computeAABB();
                }

                // If the bounding box of the body intersects with the explosion sphere, erase the piece.
                if (other.aabb.intersects(this.sphere)) {
                    ((EraserTool) activity.getTools().get("eraser")).erase(pieceView);
                }
            }
        }

        // Release the bullet back to the object pool for reuse.
        this.bulletPool.release(bullet);
    }

    /**
     * Updates the bullets in the world, checks for collisions and potentially triggers explosions,
     * and provides a visual reloading effect.
     *
     * @param delta The elapsed time since the last update.
     */
    public void update(final float delta) {
        if (!this.initialized) return;

        final PhysicsManager physicsManager = this.vehicleControl.getPhysicsManager();

        synchronized (this.activeBullets) {
            // Walks backwards because explode removes the current bullet from the list.
            for (int i = this.activeBullets.size() - 1; i >= 0; i--) {
                final com.pelmerio.bricks3dengine.physics.Body bullet = this.activeBullets.get(i);

                // Set the sphere center and radius to match the bullet's position and radius.
                this.sphere.center.copy(bullet.position);
                this.sphere.radius = bullet.getBoundingRadius();

                // Check if the bullet has fallen below the ground.
                if (bullet.position.y <= 0) {
                    this.explode(bullet);
                } else {
                    // Check for collision with objects in the world.
                    final int bodyCount = physicsManager.world.getBodyCount();
                    for (int j = 0; j < bodyCount; j++) {
                        final com.pelmerio.bricks3dengine.physics.Body other = physicsManager.world.getBodyAt(j);
                        if (other.getTag() instanceof PieceView) {
                            // Update the AABB of the other body if it needs an update.
                            if (other.isAABBNeedsUpdate()) {
                                other.computeAABB();
                            }
                            // If the bullet collides with the other body, explode the bullet.
                            if (other.aabb.intersects(this.sphere)) {
                                this.explode(bullet);
                                // Stops after the first hit so the same bullet is not exploded and
                                // released twice.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Step the particle systems to update their animations.
        this.particleSystem1.step(delta);
        this.particleSystem2.step(delta);

        // Update the reload view to show the current reloading progress.
        if (this.reloading) {
            // Drawn before adding delta, so the bar reads 0 right after a shot and fills toward 1.
            // With delta 0.016, a 2.2 s reload takes about 138 updates.
            this.vehicleControl.getViewHolder().reloadView.setCurrentValue(this.elapsedTime / this.RELOAD_TIME);
            this.elapsedTime += delta;
        }

        // If the elapsed time exceeds the reload time, reset the reloading state.
        if (this.elapsedTime >= this.RELOAD_TIME) {
            // elapsedTime keeps its last value until the next shot resets it, so this check stays
            // true while idle.
            this.reloading = false;
        }
    }
}
