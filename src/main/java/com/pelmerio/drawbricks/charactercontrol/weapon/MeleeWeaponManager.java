/*
 * Runs melee attacks for one character, holding either a right-hand weapon or one weapon in each
 * hand. A press is latched as a request only while the state is IDLE. The next update moves the
 * state to PRE_ATTACK and starts a bone animation; with two weapons, each attack switches to the
 * other arm. onCollision counts at most one hit per swing, only while the state is ATTACK and
 * attackState is 2. It damages characters, and gives other bodies sparks and an impulse.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.animation.MeleeWeaponAnimation;
import com.pelmerio.drawbricks.animation.PunchWeaponAnimation;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class MeleeWeaponManager extends WeaponManager {
  private final Bone upperArmR, armR;
  private final Bone upperArmL, armL, handL, handR;
  private boolean requestAttack = false;

  public MeleeWeaponAnimation animation;
  /**
   * The public state fields are read and written from outside this class. Here, state only moves
   * from IDLE to PRE_ATTACK, and attackState is set to 1 at the start of an attack.
   */
  public State state = State.IDLE;
  public boolean attacking = false;
  public byte attackState = 0;
  /**
   * With two weapons, selects the left arm for the next punch. It flips after every attack.
   */
  public boolean flipArm = false;

  public MeleeWeaponManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR);
    final SkinnedMesh viewMesh = (SkinnedMesh) ownerView.viewMesh;
    this.upperArmR = viewMesh.getBoneByName("UpperArmR");
    this.armR = viewMesh.getBoneByName("ArmR");
    // Only the two-weapon constructor looks up these bones; here they stay null.
    this.upperArmL = this.armL = this.handL = this.handR = null;
  }

  public MeleeWeaponManager(WeaponManagers weaponManagers, PieceView ownerView, Equipment weaponR, Object3D weaponMeshR, Equipment weaponL, Object3D weaponMeshL) {
    super(weaponManagers, ownerView, weaponR, weaponMeshR, weaponL, weaponMeshL);
    final SkinnedMesh viewMesh = (SkinnedMesh) ownerView.viewMesh;
    this.upperArmR = viewMesh.getBoneByName("UpperArmR");
    this.armR = viewMesh.getBoneByName("ArmR");
    this.upperArmL = viewMesh.getBoneByName("UpperArmL");
    this.armL = viewMesh.getBoneByName("ArmL");
    this.handL = viewMesh.getBoneByName("HandL");
    this.handR = viewMesh.getBoneByName("HandR");
  }

  @Override
  public void init() {
    if (initialized) return;
    this.weaponManagers.characterControl.particleSystems.createImpactSparkEmitter();
    final SoundHandler soundHandler = this.weaponManagers.characterControl.getSoundHandler();
    soundHandler.addSound("melee_weapon_attack", "sounds/melee_weapon_attack.ogg", false);
    soundHandler.addSound("melee_weapon_impact", "sounds/melee_weapon_impact.ogg", false);
    super.init();
  }

  public void setAttacking(boolean attacking) {
    this.attacking = attacking;
    // Holding keeps attacking true, but an attack is queued only when idle, so a press during a
    // swing is dropped.
    if (attacking && state == State.IDLE) {
      this.requestAttack = true;
    }
  }

  /**
   * Queues a single attack and clears the held flag.
   */
  public void attack() {
    this.attacking = false;
    if (state == State.IDLE) {
      this.requestAttack = true;
    }
  }

  @Override
  public void update(float deltaTime) {
    if (!initialized) {
      return;
    }
    if (requestAttack && state == State.IDLE) {
      state = State.PRE_ATTACK;
      attackState = 1;
      requestAttack = false;
      // With two weapons, a punch animation alternates arms. With one, the right arm plays the
      // melee swing.
      if (weaponR != null && weaponL != null) {
        final Bone bone1 = flipArm ? upperArmL : upperArmR;
        final Bone bone2 = flipArm ? armL : armR;
        final Bone bone3 = flipArm ? handL : handR;
        animation = new PunchWeaponAnimation(this, bone1, bone2, bone3);
        flipArm = !flipArm;
      } else {
        animation = new MeleeWeaponAnimation(this, upperArmR, armR, handR);
      }
    }
    if (animation != null) {
      animation.update(deltaTime);
    }
  }

  @Override
  public void onCollision(Body targetBody, ContactConstraint contactConstraint, boolean isCharacterCollision) {
    // Resetting attackState to 0 makes later contacts in the same swing do nothing.
    if (state == State.ATTACK && attackState == 2) {
      attackState = 0;
      playSound("melee_weapon_impact");
      if (isCharacterCollision) {
        final byte damage;
        if (weaponR != null && weaponL != null) {
          // With two weapons the larger damage applies, e.g. 12 and 8 give 12.
          damage = (byte) Math.max(weaponR.damage, weaponL.damage);
        } else {
          damage = weaponR.damage;
        }
        weaponManagers.characterControl.onTakeDamage((PieceView) targetBody.getTag(), pieceView, damage);
      } else {
        weaponManagers.characterControl.particleSystems.triggerImpactSparkEmitter(contactConstraint.contactPoint, 0.5f);
        if (targetBody.getType() == Body.Type.DYNAMIC) {
          final Vector3 localPosition = Vector3Pool.get();
          final Vector3 bodyPosition = Vector3Pool.get();
          // The impulse points along the contact normal, scaled by 10000, and is applied at the
          // contact point relative to the body center.
          localPosition.copy(contactConstraint.normal).multiply(10000);
          bodyPosition.copy(contactConstraint.contactPoint).sub(targetBody.position);
          targetBody.applyImpulse(localPosition, bodyPosition);
          Vector3Pool.free(localPosition).free(bodyPosition);
        }
      }
    }
  }

  public void playSound(String id) {
    final Camera camera = this.weaponManagers.characterControl.activity.getActiveCamera();
    // The audible range equals the AI vision distance of 1000. With two weapons, the two volumes
    // are averaged, e.g. 0.8 and 0.4 give 0.6.
    final float ownerVolume = SoundUtils.calculateVolume(weaponMeshR, camera, getAIVisionDistance());
    final float volume = weaponMeshL == null ? ownerVolume
      : (ownerVolume + SoundUtils.calculateVolume(weaponMeshL, camera, getAIVisionDistance())) * 0.5f;
    this.weaponManagers.characterControl.getSoundHandler().play(id, volume);
  }

  @Override
  public short getAIVisionDistance() {
    return 1000;
  }

  /**
   * The phases of a swing, in order.
   */
  public enum State {IDLE, PRE_ATTACK, ATTACK, POST_ATTACK}
}
