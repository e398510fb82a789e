/*
 * Drives a hand-held gun for one character. Each update poses the right arm, fires when the
 * trigger, ammo, fire-rate cooldown and aim pose all allow it, runs the reload timer and moves the
 * bullets in flight. A shot starts at the weapon's Front marker and spawns either one pooled
 * Bullet or an eight-pellet spread, then plays a sound and starts a recoil animation. Bullets
 * report back through onImpact, which returns them to the shared pool and applies damage, sparks,
 * an impulse or an explosion. Subclasses tune the protected fields and call setTotalAmmo in their
 * constructors, and update does nothing until init has run.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ExplosivePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.AmmoView;

import java.util.ArrayList;

public class GunManager extends WeaponManager implements RangedWeaponManager, Bullet.OnImpactListener {
  private final Bone upperArmR, armR;
  /**
   * elapsedTime has two roles: seconds since the last shot for the fire-rate check, and seconds
   * into the current reload. Starting it at 1 lets the first shot pass the cooldown at any rate of
   * one or more per second. aimTime counts chase-view seconds since the trigger was last active.
   */
  private float elapsedTime = 1, aimTime;
  private ValueAnimation<Float> animation;
  private ParticleSystem particleSystem;
  private boolean shooting = false, reloading = false;
  /**
   * Bullets fired by this gun that are still in flight; onImpact and onDestroy take them out.
   */
  private final ArrayList<Bullet> activeBullets = new ArrayList<>();

  protected SpriteMaterial material;
  protected float reloadTime = 0;
  protected short bulletSpeed = 0;
  /**
   * Both the cooldown and the recoil animation last 1 / bulletsPerSecond seconds, e.g. 0.25 s at
   * the default of 4.
   */
  protected byte bulletsPerSecond = 4;
  protected short maxBulletTravelDistance = 15000;
  protected boolean randomizeBullet = true;
  /**
   * Recoil in degrees. The animation folds at its midpoint, so the arm kicks to at most half of
   * this value, e.g. 5 degrees for 10.
   */
  protected byte recoilAngle = 10;
  protected boolean spreadShot = false;
  /**
   * Cone parameter passed to randomDirectionVector3OnCone for each of the eight pellets of a
   * spread shot.
   */
  protected byte spreadShotRadius = 6;
  protected int[] sparkColor = {0xFFFFFF00, 0xFFFF0000, 0xFFFF0000};

  /**
   * Rounds left and magazine size. Both are bytes, so they cannot exceed 127.
   */
  private byte ammo = 0, totalAmmo = 0;
  /**
   * Latches a trigger press so that a quick tap still fires once at the next update, even if
   * shooting is already false again. It is cleared by shoot, by emptying the magazine and by a
   * view mode change.
   */
  private boolean requestShoot = false;
  /**
   * Smoothed arm angle in radians. In first person it follows the camera pitch; in chase view it
   * heads toward 45 degrees or 0.
   */
  private float targetAngle = 0;

  protected GunManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);

    // The owner's view mesh is cast to SkinnedMesh so its right-arm bones can be found by name for
    // aiming and recoil.
    final SkinnedMesh viewMesh = (SkinnedMesh) ownerView.viewMesh;
    this.upperArmR = viewMesh.getBoneByName("UpperArmR");
    this.armR = viewMesh.getBoneByName("ArmR");
  }

  @Override
  public void init() {
    if (initialized) return;
    this.particleSystem = new ParticleSystem(weaponManagers.characterControl.activity);
    ParticleEmitter emitter = new ParticleEmitter();
    emitter.setSprite(ParticleSystem.Sprite.SMOKE);
    emitter.setParticleCount(50);
    emitter.positionSpread.set(1);
    emitter.setSize(6, 12, 8, 4);
    emitter.setOpacity(0.8f, 0.8f, 0.6f, 0);
    emitter.velocity.set(0, 0, 150);
    emitter.setMaxAge(0.15f);
    emitter.setColor(sparkColor);
    Marker frontMarker = weaponR.getMarkerByName("Front");
    // The emitter sits at the Front marker's center in weapon space. The particle object is
    // parented to the weapon mesh, so sparks appear at the muzzle and follow the gun.
    frontMarker.getCenter(emitter.position);
    this.particleSystem.addPool("shoot_spark", 4, emitter);
    weaponMeshR.addChild(this.particleSystem.getObject());
    // Creates the shared impact spark emitter that onImpact triggers.
    this.weaponManagers.characterControl.particleSystems.createImpactSparkEmitter();
    final String shootSoundId = this.weaponR.getShootSoundId();
    final SoundHandler soundHandler = this.weaponManagers.characterControl.getSoundHandler();
    soundHandler.addSound(shootSoundId, "sounds/" + shootSoundId + ".ogg", false);
    soundHandler.addSound("gun_reload", "sounds/gun_reload.ogg", false);
    super.init();
  }

  @Override
  public void setShooting(boolean shooting) {
    this.shooting = shooting;
    // A press during a reload is not latched, but the held flag is still stored, so firing resumes
    // after the reload if the trigger stays down.
    if (shooting && !reloading) {
      requestShoot = true;
    }
  }

  private void shoot() {
    // One round per shot, even when a spread shot spawns eight bullets.
    ammo--;
    // Refreshes the matrices so the world position and direction below reflect the arm rotations
    // applied in update this frame.
    pieceView.viewMesh.updateMatrix();
    final Vector3 localPosition = Vector3Pool.get();
    final Vector3 worldPosition = Vector3Pool.get();
    final Vector3 worldDirection = Vector3Pool.get();
    final Quaternion worldQuaternion = QuaternionPool.get();
    weaponMeshR.getWorldPosition(worldPosition);
    weaponMeshR.getWorldQuaternion(worldQuaternion);
    weaponMeshR.getWorldDirection(worldDirection);
    Marker frontMarker = weaponR.getMarkerByName("Front");
    frontMarker.getCenter(localPosition);
    // The marker center is local to the weapon, so it is rotated by the weapon's world rotation
    // and added to its world position to get the muzzle point.
    worldPosition.add(localPosition.applyQuaternion(worldQuaternion));
    particleSystem.triggerEmitter("shoot_spark");
    if (this.randomizeBullet) {
      // Moves the start point to a random spot on a disc of the marker's radius around the barrel
      // direction.
      ParticleUtils.randomVector3OnDisc(worldPosition, worldDirection, frontMarker.getRadius(), 0, worldPosition);
    }
    if (this.spreadShot) {
      // Each pellet gets its own direction from a cone around the barrel. localPosition is reused
      // as scratch space for that direction, since the muzzle offset is no longer needed.
      for (byte i = 0; i < 8; i++) {
        ParticleUtils.randomDirectionVector3OnCone(0, spreadShotRadius, 100, worldDirection, localPosition);
        spawnBullet(worldPosition, localPosition);
      }
    } else {
      spawnBullet(worldPosition, worldDirection);
    }
    Vector3Pool.free(localPosition).free(worldPosition).free(worldDirection);
    QuaternionPool.free(worldQuaternion);
    // Volume falls off with distance to the active camera over a range of 6000.
    final float volume = SoundUtils.calculateVolume(weaponMeshR, weaponManagers.characterControl.activity.getActiveCamera(), 6000);
    final SoundHandler soundHandler = this.weaponManagers.characterControl.getSoundHandler();
    soundHandler.play(weaponR.getShootSoundId(), volume);
    // reloading is already true when spawnBullet has just emptied the magazine, so the reload
    // sound follows the last shot.
    if (this.reloading) soundHandler.playDelayed("gun_reload", volume, 1, 250);
    // Only one recoil animation runs at a time; a shot fired during a running recoil does not
    // restart it.
    if (this.animation == null) {
      this.animation = new ValueAnimation<>();
      this.animation.setStartValue(0f);
      this.animation.setEndValue(1f);
      this.animation.setDuration(1f / bulletsPerSecond);
      this.animation.setEasing(Easing.expoEaseOut);
      this.animation.play();
    }
    // Restarts the fire-rate cooldown.
    elapsedTime = 0;
    requestShoot = false;
  }

  @Override
  public void onImpact(Bullet bullet, Body targetBody) {
    // The bullet always goes back to the pool first. With a null targetBody nothing else happens.
    this.activeBullets.remove(bullet);
    this.weaponManagers.bulletPool.free(bullet);
    if (targetBody != null) {
      // A body whose tag is not a PieceView is treated as scenery, with no damage and no
      // explosion.
      final PieceView targetView = targetBody.getTag() instanceof PieceView ? (PieceView) targetBody.getTag() : null;
      if (targetView != null && targetView.piece instanceof CharacterPiece) {
        // A hit character only takes damage; it gets no sparks and no impulse.
        weaponManagers.characterControl.onTakeDamage((PieceView) targetBody.getTag(), pieceView, weaponR.damage);
      } else {
        weaponManagers.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.sprite.position, 0.5f, sparkColor);
        if (targetBody.getType() == Body.Type.DYNAMIC) {
          final Vector3 localPosition = Vector3Pool.get();
          final Vector3 bodyPosition = Vector3Pool.get();
          // The impulse points along the bullet's flight with a fixed magnitude of 10000. It is
          // applied at the hit point relative to the body center, so off-center hits also spin the
          // body.
          localPosition.copy(bullet.velocity).setLength(10000);
          bodyPosition.copy(bullet.sprite.position).sub(targetBody.position);
          targetBody.applyImpulse(localPosition, bodyPosition);
          Vector3Pool.free(localPosition).free(bodyPosition);
        }
        // An explosive piece gets the sparks and the impulse first, then explodes.
        if (targetView != null && targetView.piece instanceof ExplosivePiece) {
          ((ExplosivePiece) targetView.piece).onExplode(this.weaponManagers.characterControl, targetView);
        }
      }
    }
  }

  private boolean isCanShoot() {
    // Aiming is always true in first person. In chase view the forearm's X angle must be within 1
    // degree of -90, e.g. -89.5 passes and -88 does not.
    final boolean isAiming = this.viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW
      || Mathf.isAlmostEquals(Mathf.toDegrees(armR.quaternion.getEulerAngleAt(0)), -90, 1);
    return !reloading && ammo > 0 && (shooting || requestShoot) && elapsedTime >= 1f / bulletsPerSecond && isAiming;
  }

  @Override
  public void update(float deltaTime) {
    if (!initialized) return;
    // A hidden weapon is not posed, does not fire and makes no reload progress. Bullets in flight
    // and particles still update.
    if (weaponMeshR.isVisible()) {
      if (this.viewMode == TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
        final float xRotation = weaponManagers.characterControl.characterCamera.quaternion.getEulerAngleAt(0);
        // A lerp factor of 10 * deltaTime closes about 16% of the gap per frame at 60 fps.
        targetAngle = Mathf.lerp(targetAngle, xRotation, 10 * deltaTime);
        // Tilts the upper arm by a quarter turn plus the smoothed camera pitch and bends the
        // forearm by 45 degrees, so the gun points where the camera looks.
        upperArmR.quaternion.rotateX(upperArmR.quaternion.getEulerAngleAt(0) - ((float) Math.PI / 2) - targetAngle);
        armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) + Mathf.toRadians(45));
      } else if (this.viewMode == TargetCamera.ViewMode.CHASE_VIEW) {
        // While the trigger is active, aimTime stays at 0 and the arm rises toward 45 degrees.
        // After release it stays raised for 2 seconds, then the target drops to 0.
        if (requestShoot || shooting || aimTime > 0) {
          if (requestShoot || shooting) aimTime = 0;
          targetAngle = Mathf.lerp(targetAngle, aimTime < 2 ? Mathf.toRadians(45) : 0, 10 * deltaTime);
          armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - targetAngle);
          aimTime += deltaTime;
        }
      }
      if (animation != null) {
        animation.update(deltaTime);
        float value = animation.getCurrentValue();
        // Folds the eased 0..1 value into a rise and fall, e.g. 0.8 becomes 0.2, so the kick peaks
        // at the animation's midpoint.
        if (value >= 0.5f) {
          value = 1 - value;
        }
        final float angle = Mathf.toRadians(value * recoilAngle);
        armR.quaternion.rotateX(armR.quaternion.getEulerAngleAt(0) - angle);
        if (!animation.isPlaying()) {
          // Dropping the finished animation lets the next shot create a new one.
          animation = null;
        }
      }
      if (reloading) {
        updateAmmoView();
        elapsedTime += deltaTime;
        if (elapsedTime >= reloadTime) {
          // Refills the magazine. Setting elapsedTime to 1 means the cooldown does not delay the
          // first shot after the reload.
          setTotalAmmo(totalAmmo);
          elapsedTime = 1;
          reloading = false;
        }
      } else {
        if (isCanShoot()) {
          shoot();
        } else {
          // While not firing, only the cooldown advances; shoot resets it to 0.
          elapsedTime += deltaTime;
        }
      }
    }
    if (!this.activeBullets.isEmpty()) {
      // Layer 27 is set on the owner's body only while the ray tests run, and cleared right after.
      pieceView.body.layers.set(27);
      final PhysicsManager physicsManager = this.weaponManagers.characterControl.getPhysicsManager();
      // Walking backward keeps the indices valid if a bullet removes itself through onImpact
      // during its update or ray test.
      for (int i = this.activeBullets.size() - 1; i >= 0 && !this.activeBullets.isEmpty(); i--) {
        Bullet bullet = this.activeBullets.get(i);
        bullet.update(deltaTime);
        bullet.performRayTest(physicsManager.world, weaponManagers.characterControl.raycastHit);
      }
      pieceView.body.layers.unset(27);
    }
    this.particleSystem.update(deltaTime);
  }

  private void spawnBullet(Vector3 position, Vector3 direction) {
    // Runs after shoot has decremented ammo, e.g. the submachine gun shows 29/30 after its first
    // round.
    updateAmmoView();
    final Scene scene = this.weaponManagers.characterControl.activity.getScene();
    final Bullet bullet = this.weaponManagers.bulletPool.get();
    // A pooled bullet keeps its sprite once created, so each sprite is built only once.
    if (!bullet.created) {
      bullet.sprite = createBulletSprite();
      bullet.created = true;
    }
    bullet.maxTravelDistance = this.maxBulletTravelDistance;
    bullet.activate(bulletSpeed, position, direction, this);
    scene.addChild(bullet.sprite);
    this.activeBullets.add(bullet);
    // An empty magazine starts the reload at once and drops any pending request. For a spread shot
    // this check runs once per pellet.
    if (ammo <= 0) {
      elapsedTime = 0;
      requestShoot = false;
      reloading = true;
    }
  }

  private void updateAmmoView() {
    final AmmoView ammoView = weaponManagers.characterControl.getViewHolder().ammoView;
    if (reloading) {
      // Shows reload progress, e.g. 0.75 s into a 1.5 s reload displays 0.5.
      ammoView.setCurrentValue(elapsedTime / reloadTime);
    } else {
      ammoView.setCurrentValue(ammo / (float) totalAmmo);
    }
  }

  @Override
  public short getAIVisionDistance() {
    return 4000;
  }

  protected Sprite createBulletSprite() {
    // One material is created per manager, shared by every sprite it makes, and released in
    // onDestroy.
    if (this.material == null) {
      final Texture map = new Texture(this.weaponManagers.characterControl.activity, R.drawable.bullet_sprite_2);
      map.setFilter(Filter.NEAREST);
      this.material = new SpriteMaterial(map);
      this.material.setDepthWrite(false);
      this.material.setTexture(map);
    }
    final Sprite sprite = new Sprite();
    sprite.setWidth(32);
    sprite.setHeight(8);
    sprite.setDirection(new Vector3(0, 0, 1));
    sprite.setRenderOrder(1);
    // The sprite starts hidden.
    sprite.setVisible(false);
    sprite.setMaterial(this.material);
    return sprite;
  }

  protected void setTotalAmmo(int totalAmmo) {
    // Refills to a full magazine. The byte cast makes values above 127 wrap around.
    this.ammo = this.totalAmmo = (byte) totalAmmo;
  }

  @Override
  public void onDestroy() {
    // Deactivates the bullets still in flight and clears the list. The material and particle
    // system are null if they were never created.
    for (int i = this.activeBullets.size() - 1; i >= 0; i--) {
      this.activeBullets.remove(i).deactivate();
    }
    if (this.material != null) {
      this.material.onDestroy();
    }
    if (this.particleSystem != null) {
      this.particleSystem.onDestroy();
    }
  }

  @Override
  public void setViewMode(TargetCamera.ViewMode viewMode) {
    // Compared before super.setViewMode so the old mode is still visible.
    final boolean viewModeChanged = this.viewMode != viewMode;
    super.setViewMode(viewMode);
    if (viewModeChanged) {
      // Resets the aim state so an arm pose from the previous mode does not carry over.
      this.aimTime = 0;
      this.targetAngle = 0;
      this.requestShoot = false;
    }
  }
}
