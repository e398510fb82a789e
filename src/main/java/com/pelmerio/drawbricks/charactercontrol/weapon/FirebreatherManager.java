/*
 * Drives the fire breath of a character whose mesh has Head, WingL, WingR and Tail bones, as a
 * ranged weapon. A shoot input starts a timed wind-up, attack and recovery that bend those bones,
 * and the end of the attack spawns one pooled bullet from the head along the body's facing. update
 * advances that state machine, then moves and ray tests every live bullet. Impacts come back
 * through onImpact, which returns the bullet to the pool and applies damage, sparks or an
 * explosion. update does nothing until init has run.
 */
package com.pelmerio.drawbricks.charactercontrol.weapon;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ExplosivePiece;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class FirebreatherManager extends WeaponManager implements RangedWeaponManager, Bullet.OnImpactListener {
    /**
     * Range, speed and per-hit damage are fixed in the constructor at 6000, 1500 and 25.
     */
    private final short maxBulletTravelDistance;
    private final short bulletSpeed;
    private final byte weaponDamage;
    private final Bone head;
    private final Bone wingL;
    private final Bone wingR;
    private final Bone tail;
    /**
     * Bullets fired by this manager that have not yet ended; onImpact removes entries, even while
     * update is iterating over them.
     */
    private final ArrayList<Bullet> activeBullets;
    /**
     * A single animation reused for all three attack phases, replayed from 0 to 1 with a new
     * easing and duration each time; null while idle.
     */
    private ValueAnimation<Float> animation;
    private SpriteMaterial material;
    /**
     * Set by input and consumed on the next update, so a new attack only ever begins inside
     * update.
     */
    private boolean requestAttack;
    private State state;
    private boolean shooting; // Is shooting button being pressed down?

    public FirebreatherManager(WeaponManagers weaponManagers, PieceView pieceView, Equipment equipment, Object3D weaponMesh) {
        super(weaponManagers, pieceView, equipment, weaponMesh);
        requestAttack = false;
        state = State.IDLE;
        shooting = false;
        activeBullets = new ArrayList<>();

        maxBulletTravelDistance = 6000;
        bulletSpeed = 1500;
        weaponDamage = 25;

        SkinnedMesh skinnedMesh = (SkinnedMesh) pieceView.viewMesh;
        head = skinnedMesh.getBoneByName("Head");
        wingL = skinnedMesh.getBoneByName("WingL");
        wingR = skinnedMesh.getBoneByName("WingR");
        tail = skinnedMesh.getBoneByName("Tail");
    }

    @Override
    public void setShooting(boolean shooting) {
        this.shooting = shooting;
        // A press during an attack is not queued; holding the button instead chains attacks when
        // recovery ends.
        if (shooting && state == State.IDLE) {
            requestAttack = true;
        }
    }

    @Override
    public void init() {
        if (initialized) {
            return;
        }

        // Emitter and sound are registered once, guarded by initialized.
        weaponManagers.characterControl.particleSystems.createImpactSparkEmitter();
        weaponManagers.characterControl.getSoundHandler().addSound("fire_breath", "sounds/fire_breath.ogg", false);

        super.init();
    }

    @Override
    public void update(float delta) {
        if (!initialized) {
            return;
        }

        // Example: a press while idle builds a 0.3 cubicEaseOut animation here. With 0.2 for the
        // attack and 0.3 for recovery, one breath takes about 0.8 time units before the next can
        // start.
        if (requestAttack) {
            animation = new ValueAnimation<>();
            animation.setStartValue(0f);
            animation.setEndValue(1f);
            animation.setDuration(0.3f);
            animation.setEasing(Easing.cubicEaseOut);
            animation.play();
            state = State.PRE_ATTACK;
            requestAttack = false;
        }

        if (animation != null) {
            animation.update(delta);
        }

        if (state == State.PRE_ATTACK) {
            // Across the phases, each bone's last two numbers chain: the head's pairs run 15 after
            // 0, then 15 to -5, then -5 to 0, each starting where the last ended.
            animateBone(head, 0, 0, 15, animation);
            animateBone(wingL, 0, 0, -5, animation);
            animateBone(wingR, 0, 0, -5, animation);
            animateBone(tail, 0, 0, -15, animation);

            if (!animation.isPlaying()) {
                // Played as the wind-up finishes, with volume computed from the mesh, the active
                // camera and 2000.
                float volume = SoundUtils.calculateVolume(pieceView.viewMesh, weaponManagers.characterControl.activity.getActiveCamera(), 2000f);
                weaponManagers.characterControl.getSoundHandler().play("fire_breath", volume);
                animation.setEasing(Easing.cubicEaseInOut);
                animation.setDuration(0.2f);
                animation.play();
                state = State.ATTACK;
            }
        } else if (state == State.ATTACK) {
            animateBone(head, 0, 15, -5, animation);
            animateBone(wingL, 0, -5, 5, animation);
            animateBone(wingR, 0, -5, 5, animation);
            animateBone(tail, 0, -15, 3, animation);

            if (!animation.isPlaying()) {
                Vector3 firebreathPosition = Vector3Pool.get();
                Vector3 firebreathDirection = Vector3Pool.get();
                // The head bone's local position is carried into world space using the mesh's
                // position and rotation; the flame flies along the mesh's world direction.
                head.getLocalPosition(firebreathPosition).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                pieceView.viewMesh.getWorldDirection(firebreathDirection);
                fireBreath(firebreathPosition, firebreathDirection);
                // Both pooled vectors go back to the pool once activate has copied them into the
                // bullet.
                Vector3Pool.free(firebreathPosition).free(firebreathDirection);

                animation.setEasing(Easing.cubicEaseOut);
                animation.setDuration(0.3f);
                animation.play();
                state = State.POST_ATTACK;
            }
        } else if (state == State.POST_ATTACK) {
            animateBone(head, 0, -5, 0, animation);
            animateBone(wingL, 0, 5, 0, animation);
            animateBone(wingR, 0, 5, 0, animation);
            animateBone(tail, 0, 3, 0, animation);

            if (!animation.isPlaying()) {
                animation = null;
                state = State.IDLE;
                // A still-held button queues the next attack, so holding fire repeats it.
                if (shooting) {
                    requestAttack = true;
                }
            }
        }

        if (!activeBullets.isEmpty()) {
            // Layer 27 is set on this character's body only while the bullet ray tests run, and
            // unset right after.
            pieceView.body.layers.set(27);
            PhysicsManager physicsManager = weaponManagers.characterControl.getPhysicsManager();
            // Backwards iteration, because onImpact removes the current bullet from the list
            // during update or performRayTest; the isEmpty check stops the loop once none are
            // left.
            for (int i = activeBullets.size() - 1; i >= 0; i--) {
                if (activeBullets.isEmpty()) {
                    break;
                } else {
                    Bullet bullet = activeBullets.get(i);
                    bullet.update(delta);
                    bullet.performRayTest(physicsManager.world, weaponManagers.characterControl.raycastHit);
                }
            }
            pieceView.body.layers.unset(27);
        }
    }

    private void fireBreath(Vector3 startPosition, Vector3 velocityDirection) {
        Scene scene = weaponManagers.characterControl.activity.getScene();
        Bullet bullet = weaponManagers.bulletPool.get();

        // The sprite is built only the first time a given pooled Bullet is used and is kept with
        // it afterwards.
        if (!bullet.created) {
            bullet.sprite = createBulletSprite();
            bullet.created = true;
        }
        bullet.maxTravelDistance = maxBulletTravelDistance;
        bullet.activate(bulletSpeed, startPosition, velocityDirection, this);
        scene.addChild(bullet.sprite);
        activeBullets.add(bullet);
    }

    @Override
    public void onImpact(Bullet bullet, Body body) {
        // The bullet is untracked and pooled before any effects run; its sprite position still
        // holds the impact point used for sparks.
        activeBullets.remove(bullet);
        weaponManagers.bulletPool.free(bullet);

        // Null means the bullet reached its travel limit without a hit, so nothing more happens.
        if (body != null) {
            PieceView target = null;
            if (body.getTag() instanceof PieceView) {
                target = (PieceView) body.getTag();
            }

            if (target != null && target.piece instanceof CharacterPiece) { // Is the burst firing at a agent?
                // A character hit deals 25 damage, credited to this manager's piece.
                weaponManagers.characterControl.onTakeDamage((PieceView) body.getTag(), pieceView, weaponDamage);
            } else { // Didn't hit a character, but maybe a explosive piece happened to be hit.
                weaponManagers.characterControl.particleSystems.triggerImpactSparkEmitter(bullet.sprite.position, 0.5f);
                if (target != null && target.piece instanceof ExplosivePiece) {
                    ((ExplosivePiece) target.piece).onExplode(weaponManagers.characterControl, target);
                }
            }
        }
    }

    protected Sprite createBulletSprite() {
        if (material == null) {
            // The texture depends on the piece's file name; the material is built once and shared
            // by every sprite this manager creates.
            int sprite = pieceView.piece.getFilenameWithoutExtension().equals("ice_dragon") ? R.drawable.bullet_sprite_5 : R.drawable.bullet_sprite_4;
            Texture texture = new Texture(weaponManagers.characterControl.activity, sprite);
            texture.setFilter(Filter.NEAREST);

            material = new SpriteMaterial(texture);
            material.setDepthWrite(false);
            material.setTexture(texture);
        }

        Sprite bulletSprite = new Sprite();
        bulletSprite.setWidth(80f);
        bulletSprite.setHeight(40f);
        // Starts facing +Z; Bullet.update re-aims it along the velocity each frame.
        bulletSprite.setDirection(new Vector3(0, 0, 1));
        bulletSprite.setRenderOrder(1);
        // Hidden until activate makes it visible.
        bulletSprite.setVisible(false);
        bulletSprite.setMaterial(material);
        return bulletSprite;
    }

    @Override
    public void onDestroy() {
        // Ends every bullet still in flight; the material is destroyed only if a sprite was ever
        // created.
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            activeBullets.remove(i).deactivate();
        }

        if (material != null) {
            material.onDestroy();
        }
    }

    @Override
    public short getAIVisionDistance() {
        // Shorter than the 6000-unit bullet range.
        return 4000;
    }

    private enum State {IDLE, PRE_ATTACK, ATTACK, POST_ATTACK}
}
