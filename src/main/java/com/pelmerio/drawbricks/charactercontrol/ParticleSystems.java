/*
 * Lazily builds two particle systems, one set to normal blending and one left with its default
 * material, and registers pooled emitters in them for explosions and impact sparks. Each create
 * method first makes sure the systems exist through init, registers its pools once behind its own
 * flag, then adds any system that holds emitters to the scene. The trigger methods do nothing
 * until the matching create method has run, and update, addToScene and onDestroy do nothing before
 * init. Explosions also play a sound whose volume depends on the distance to the character
 * control's camera position.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;

/**
 * Handles creating and maintaining the particle systems for effects such as explosions.
 */
public class ParticleSystems implements EventListeners.OnDestroyListener {
    /**
     * Default spark colours, start then end, used when a trigger call passes no colours.
     */
    private static final int[] IMPACT_SPARK_COLORS = {0xFFFFFF00, 0xFFFF0000};
    private final CharacterControl characterControl;
    private ParticleSystem opaqueParticleSystem;
    private ParticleSystem transparentParticleSystem;
    /**
     * Set only by init; it guards update, addToScene and onDestroy so they skip systems that were
     * never created.
     */
    private boolean initialized = false;
    private boolean hasExplosionParticleEmitters = false;
    private boolean hasImpactSparkEmitter = false;

    public ParticleSystems(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    /**
     * Calling either getter creates both systems on first use, even if no emitter has been added
     * yet.
     */
    public ParticleSystem getOpaqueParticleSystem() {
        this.init();
        return this.opaqueParticleSystem;
    }

    public ParticleSystem getTransparentParticleSystem() {
        this.init();
        return this.transparentParticleSystem;
    }

    public void update(float deltaTime) {
        // Before init both systems are null, so returning here avoids a null dereference.
        if (!initialized) return;

        this.opaqueParticleSystem.update(deltaTime);
        this.transparentParticleSystem.update(deltaTime);
    }

    private void init() {
        if (this.initialized) return;

        this.opaqueParticleSystem = new ParticleSystem(characterControl.activity);
        // Only the opaque system's material is switched to normal blending; the transparent system
        // keeps its starting material.
        this.opaqueParticleSystem.getMaterial().setBlending(Material.Blending.NORMAL);
        this.transparentParticleSystem = new ParticleSystem(characterControl.activity);

        this.initialized = true;
    }

    public void addToScene() {
        if (!this.initialized) return;

        Scene scene = this.characterControl.activity.getScene();

        // A system with no emitters is not added to the scene.
        if (this.opaqueParticleSystem.getEmitterCount() > 0) {
            scene.addChild(this.opaqueParticleSystem.getObject());
        }

        if (this.transparentParticleSystem.getEmitterCount() > 0) {
            scene.addChild(this.transparentParticleSystem.getObject());
        }
    }

    @Override
    public void onDestroy() {
        // Nothing was created before init, so there is nothing to release.
        if (!this.initialized) return;

        this.opaqueParticleSystem.onDestroy();
        this.transparentParticleSystem.onDestroy();
    }

    public void createExplosionParticleEmitters() {
        // Repeated calls return here, before the sound is registered or the pools are added again.
        if (hasExplosionParticleEmitters) return;
        // Registers the sound under the key "explosion", which triggerExplosionParticleEmitters
        // later plays.
        this.characterControl.getSoundHandler().addSound("explosion", "sounds/explosion.ogg", false);

        this.init();

        final ParticleEmitter parent = new ParticleEmitter();
        parent.setDistribution(ParticleEmitter.Distribution.SPHERE);
        parent.setSprite(ParticleSystem.Sprite.CLOUD);
        parent.setRadius(16);
        parent.positionSpread.set(16);
        parent.velocity.set(64);
        parent.acceleration.set(32);
        parent.setParticleCount(80);
        parent.setSize(24, 96, 78);
        parent.setOpacity(0.8f, 0.6f, 0);
        parent.setMaxAge(1.4f);
        parent.setDuration(0.014f);
        parent.setColor(0xFFE400, 0xFF4600, 0x606060);
        // The fireball goes into the transparent system; its pool name is the key later passed to
        // triggerEmitter.
        this.transparentParticleSystem.addPool("explosion_fireball", 4, parent);

        final ParticleEmitter debris = new ParticleEmitter();
        debris.setDistribution(ParticleEmitter.Distribution.SPHERE);
        debris.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        debris.setSprite(ParticleSystem.Sprite.DEBRIS);
        debris.setMaxAge(2);
        debris.setRadius(16);
        debris.setActiveMultiplier(40);
        debris.velocity.set(250);
        debris.acceleration.set(0, -100, 0);
        debris.setSize(12);
        debris.setAngle((float) Math.PI);
        debris.setAngleSpread((float) Math.PI);
        debris.setOpacity(0.6f, 0);
        debris.setColor(0xFFFFFF00, 0x800000, 0x800000);
        debris.setParticleCount(100);
        // Debris and smoke both go into the opaque system, so a trigger must use the matching
        // system for each name.
        this.opaqueParticleSystem.addPool("explosion_debris", 4, debris);

        final ParticleEmitter smoke = new ParticleEmitter();
        smoke.setDistribution(ParticleEmitter.Distribution.SPHERE);
        smoke.setSprite(ParticleSystem.Sprite.CLOUD);
        smoke.setParticleCount(40);
        smoke.positionSpread.set(10);
        smoke.setMaxAge(2);
        smoke.setActiveMultiplier(100);
        smoke.velocity.set(80, 30, 100);
        smoke.setSize(12 * 24);
        smoke.setColor(0x606060);
        smoke.setOpacity(0, 0, 0.2f, 0);
        this.opaqueParticleSystem.addPool("explosion_smoke", 4, smoke);

        this.hasExplosionParticleEmitters = true;
        // Runs after the pools are added, so the emitter counts are non-zero and the systems are
        // added to the scene.
        this.addToScene();
    }

    /**
     * The sparks where a bullet, a blade or a flame hits something. Repeated calls do nothing.
     */
    public void createImpactSparkEmitter() {
        // Repeated calls return here, before a second spark pool is added.
        if (hasImpactSparkEmitter) return;

        this.init();

        final ParticleEmitter spark = new ParticleEmitter();
        spark.setDistribution(ParticleEmitter.Distribution.SPHERE);
        spark.setSprite(ParticleSystem.Sprite.LINE);
        spark.setRadius(2);
        spark.velocity.set(120);
        spark.acceleration.set(0, -200, 0);
        spark.setParticleCount(12);
        spark.setSize(8, 2);
        spark.setOpacity(1, 0);
        spark.setMaxAge(0.3f);
        spark.setDuration(0.02f);
        spark.setColor(IMPACT_SPARK_COLORS);
        this.transparentParticleSystem.addPool("impact_spark", 8, spark);

        this.hasImpactSparkEmitter = true;
        this.addToScene();
    }

    /**
     * Sparks at position, their size scaled by scale, in the given colours (start to end) or
     * yellow to red.
     */
    public void triggerImpactSparkEmitter(Vector3 position, float scale, int... colors) {
        // Without createImpactSparkEmitter the "impact_spark" pool does not exist, so the call is
        // ignored.
        if (!this.hasImpactSparkEmitter) return;
        // A call with only position and scale gives an empty array and falls back to yellow then
        // red; any colours passed are used as given.
        final int[] sparkColors = colors.length > 0 ? colors : IMPACT_SPARK_COLORS;
        this.transparentParticleSystem.triggerEmitter("impact_spark", position, emitter -> {
            // Scale multiplies the base sizes of 8 and 2; for example, a scale of 0.5 gives 4 and
            // 1.
            emitter.setSize(8 * scale, 2 * scale);
            emitter.setColor(sparkColors);
            return true;
        });
    }

    public void triggerExplosionParticleEmitters(Vector3 position) {
        // Without createExplosionParticleEmitters neither the pools nor the sound exist, so
        // nothing is triggered or played.
        if (!this.hasExplosionParticleEmitters) return;
        this.transparentParticleSystem.triggerEmitter("explosion_fireball", position);
        this.opaqueParticleSystem.triggerEmitter("explosion_debris", position);
        this.opaqueParticleSystem.triggerEmitter("explosion_smoke", position);

        // The distance stays squared, so the 200-unit range is also passed squared, as 40000,
        // which avoids a square root.
        float distanceSq = position.distanceToSq(this.characterControl.cameraWorldPosition);
        float volume = SoundUtils.calculateVolume(distanceSq, 200 * 200, 0.3f);
        this.characterControl.getSoundHandler().play("explosion", volume);
    }
}
