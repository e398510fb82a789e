/*
 * Runs a CPU-side particle simulation whose per-particle arrays feed a Points object drawn with a
 * ParticleMaterial and a sprite texture painted in code. Emitters are added directly or cloned
 * into named pools. create() lays the particles of every emitter out side by side in shared
 * arrays, and each emitter remembers its starting offset. update() rebuilds those arrays when the
 * emitter list has changed, then calls step(), which ages live particles, spawns new ones at each
 * emitter's rate and hands finished pooled emitters back to their queue. Triggering takes an
 * emitter from a pool, places it and marks it alive; the emitter list and the pool map each have
 * their own lock.
 */
package com.pelmerio.bricks3dengine.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Points;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ParticleSystem {

    /**
     * The picture each particle of an emitter is drawn with: a cell of the system's sprite
     * texture, one cell per constant in this order.
     */
    public enum Sprite {
        SMOKE,
        CLOUD,
        LINE,
        DEBRIS
    }

    /**
     * Sets up a pooled emitter as it is triggered; returning false puts it back unused.
     */
    public interface OnTriggerListener {
        boolean onTrigger(ParticleEmitter emitter);
    }

    /**
     * Side in pixels of each square sprite cell; the texture is this many pixels high and this
     * many times the Sprite count wide (32 × 4 = 128).
     */
    private static final int SPRITE_SIZE = 32;

    /**
     * Set when emitters were added or removed since the arrays were built; update() rebuilds them.
     */
    private boolean dirty;
    /**
     * Read only by rebuild(), which turns depth testing off on each new material when this is set.
     */
    private boolean overlay;
    /**
     * The Points object handed out; after the first rebuild() it stays the same instance and only
     * its material is swapped.
     */
    private Object3D object;
    /**
     * Holds the per-particle attribute arrays; it is replaced by each create() and is null until
     * the first one.
     */
    private ParticleMaterial particleMaterial;
    /**
     * Used by the next create(); setting it does not change a material already built.
     */
    private Texture texture;
    /**
     * Locked while emitters are added or removed and while update() builds and steps them, as
     * another thread may add them (the AI loads its characters' weapons on its own thread).
     */
    private final ArrayList<ParticleEmitter> emitters;
    /**
     * Maps a pool name to its queue of idle emitters. The map is synchronized, and blocks that
     * lock on it share the map's own lock, so a poll or iteration inside them is atomic with other
     * map calls.
     */
    private final Map<String, Queue<ParticleEmitter>> pool;
    /**
     * One geometry reused across rebuilds; each create() hands it a new vertex array through
     * setVertices.
     */
    private final Geometry geometry;
    /**
     * Blending applied to each new material; rebuild() first copies it back from the current
     * material.
     */
    private Material.Blending blending;

    /**
     * Leaves texture, material and object null, so step() cannot run until create() or rebuild()
     * has built a material.
     */
    public ParticleSystem() {
        this.emitters = new ArrayList<>();
        this.pool = Collections.synchronizedMap(new HashMap<>());
        this.geometry = new Geometry();
        this.blending = Material.Blending.ADDITIVE;
    }

    /**
     * Non-overlay system, so its particles are depth tested.
     */
    public ParticleSystem(Context context) {
        this(context, false);
    }

    /**
     * A system whose object exists at once (so it can join the scene before it has emitters) and
     * whose emitters can be added, pooled and removed at any time. With overlay the particles are
     * drawn without depth testing, over what they sit on.
     */
    public ParticleSystem(Context context, boolean overlay) {
        this();
        this.overlay = overlay;
        this.texture = new Texture(createSpriteBitmap());
        rebuild();
    }

    /**
     * Respawns one particle: i is its offset in the three-float arrays (particle index × 3), and a
     * new position, velocity and acceleration are written there according to the emitter's shape.
     * Most helpers used here return one shared vector, so each result is copied with toArray
     * before the next call.
     */
    private void resetParticle(ParticleEmitter emitter, int i) {
        ParticleEmitter.Type emitterType = emitter.getType();

        float vx, vy, vz;
        final float[] vertices = this.geometry.vertices.array;
        final float[] velocity = this.particleMaterial.velocity.array;
        final float[] acceleration = this.particleMaterial.acceleration.array;

        // CUBE: each component is the base value plus a uniform jitter of ± spread/2 on each axis.
        if (emitterType == ParticleEmitter.Type.CUBE) {

            ParticleUtils.randomVector3(emitter.position, emitter.positionSpread).toArray(vertices, i);
            ParticleUtils.randomVector3(emitter.velocity, emitter.velocitySpread).toArray(velocity, i);
            ParticleUtils.randomVector3(emitter.acceleration, emitter.accelerationSpread).toArray(acceleration, i);

        } else if (emitterType == ParticleEmitter.Type.SPHERE) {

            // SPHERE: a point on a sphere of the emitter's radius around its position, with the
            // radius jittered by positionSpread.x.
            ParticleUtils.randomVector3OnSphere(emitter.position, emitter.getRadius(), emitter.positionSpread.x).toArray(vertices, i);

            // The position is read back from the array because the next helper overwrites the
            // shared vector it came in.
            vx = vertices[i];
            vy = vertices[i + 1];
            vz = vertices[i + 2];

            // Velocity and acceleration point from the emitter's position out through the
            // particle, with magnitudes taken from the x components of the base and spread.
            ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.velocity.x, emitter.velocitySpread.x).toArray(velocity, i);
            ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.acceleration.x, emitter.accelerationSpread.x).toArray(acceleration, i);

        }

        // DISC: a point on a disc in the plane perpendicular to Vector3.up around the emitter's
        // position; it is written to its own output vector rather than the shared one.
        if (emitterType == ParticleEmitter.Type.DISC) {
            ParticleUtils.randomVector3OnDisc(emitter.position, Vector3.up, emitter.getRadius(), emitter.positionSpread.x, new Vector3()).toArray(vertices, i);
            vx = vertices[i];
            vy = vertices[i + 1];
            vz = vertices[i + 2];
            ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.velocity.x, emitter.velocitySpread.x).toArray(velocity, i);
            ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.acceleration.x, emitter.accelerationSpread.x).toArray(acceleration, i);
        }

        // A BOX acceleration distribution overrides whatever acceleration the shape gave with the
        // per-axis box jitter.
        if (emitter.getAccelerationDistribution() == ParticleEmitter.Distribution.BOX) {
            ParticleUtils.randomVector3(emitter.acceleration, emitter.accelerationSpread).toArray(acceleration, i);
        }
    }

    // Each particle stores three parameters: alive flag, age and max age.
    private void checkParticleAges(int startIndex, int endIndex, float[] params, boolean flipDirection, float delta) {
        // Ages the live particles in [startIndex, endIndex) by delta and skips dead slots (alive
        // 0). Going forward, a particle dies once age reaches maxAge and its age returns to 0:
        // with maxAge 2, age 1.95 and delta 0.1 the age becomes 2.05, so alive and age both become
        // 0. Flipped, age counts down and a particle dies at 0 with its age reset to maxAge.
        // maxAge itself is never written.
        float alive, age, maxAge, stop;

        for (int i = endIndex - 1; i >= startIndex; i--) {
            final int j = i * 3;
            alive = params[j];
            if (alive != 0) {
                age = params[j + 1];
                maxAge = params[j + 2];
                stop = 0;

                if (!flipDirection) {
                    age += delta;
                    if (age >= maxAge) {
                        alive = stop;
                        age = stop;
                    }

                } else {
                    age -= delta;
                    if (age <= 0) {
                        alive = stop;
                        age = maxAge;
                    }
                }

                params[j] = alive;
                params[j + 1] = age;
            }
        }
    }

    /**
     * Advances every emitter by delta seconds. For each one it ages the live particles, retires
     * pooled emitters that have run long enough, then activates up to pps dead slots from the
     * emitter's fractional activation index, wrapping back to its first slot. update() calls it
     * inside the emitter lock, and particleMaterial must exist.
     */
    public void step(float delta) {
        int startIndex;
        int endIndex;
        int engageCount;
        int index;
        float pps;
        float particleDelta;
        float age;
        float[] params = this.particleMaterial.parameters.array;
        final int length = this.emitters.size();
        boolean needsUpdate = false;

        for (int i = 0; i < length; i++) {
            ParticleEmitter emitter = this.emitters.get(i);

            // Particles to spawn this frame, usually fractional: 100 per second × multiplier 1 ×
            // 0.016 s = 1.6.
            pps = emitter.getParticlesPerSecond() * emitter.getActiveMultiplier() * delta;
            engageCount = emitter.getParticleCount();
            startIndex = emitter.getAttributeOffset();
            endIndex = startIndex + engageCount;

            // Runs before the pool and alive checks, so particles of a retired or stopped emitter
            // still age out and vanish.
            checkParticleAges(startIndex, endIndex, params, emitter.isFlipDirection(), delta);

            if (emitter.isUsePool()) {
                // A pooled emitter counts its time since triggering and goes back to its queue
                // once that reaches the larger of maxAge and duration.
                float elapsed = emitter.getElapsedTime() + delta;
                emitter.setElapsedTime(elapsed);

                if (elapsed >= Math.max(emitter.getMaxAge(), emitter.getDuration())) {
                    releaseIntoPool(emitter);
                    continue;
                }
            }

            // A stopped emitter keeps its age at 0, so it starts fresh when it is made alive
            // again.
            if (!emitter.isAlive()) {
                emitter.setAge(0);
                continue;
            }

            // A duration of 0 or less means no limit; past the limit the emitter is reset and
            // spawns nothing this frame.
            if (emitter.getDuration() > 0 && emitter.getAge() > emitter.getDuration()) {
                emitter.reset(false);
                continue;
            }

            // The fractional part of the activation index carries over: index 10.0 with pps 2.5
            // activates slots 10 and 11 now, and the new index 12.5 starts the next frame at slot
            // 12. The range is cut off at the emitter's last slot.
            int activationStart = (int) emitter.getActivationIndex();
            int activationEnd = (int) Math.min(activationStart + pps, endIndex);
            float activationCount = activationEnd - activationStart;
            // Staggers the birth ages of this frame's particles over delta so they do not move as
            // one clump; two births get ages 0 and delta/2.
            particleDelta = activationCount > 0 ? delta / activationCount : 0;

            for (index = activationStart; index < activationEnd; index++) {
                int j = index * 3;
                // Only dead slots are reused, except that a single-particle emitter restarts its
                // one particle on every activation.
                if (params[j] == 0 || engageCount == 1) {
                    params[j] = 1;
                    age = (index - activationStart) * particleDelta;
                    int ageIndex = j + 1;

                    // Flipped particles count down, so their birth age is measured back from
                    // maxAge.
                    if (emitter.isFlipDirection()) {
                        age = params[j + 2] - age;
                    }

                    params[ageIndex] = age;
                    // j is the particle's offset in the three-float arrays, where resetParticle
                    // writes its position, velocity and acceleration.
                    resetParticle(emitter, j);

                    needsUpdate = true;
                }
            }

            // Advanced by the full fractional pps rather than by the whole slots activated, so the
            // remainder adds up across frames.
            emitter.setActivationIndex(emitter.getActivationIndex() + pps);

            // Once the index passes the emitter's last slot it restarts at its first slot,
            // dropping the fractional remainder.
            if (emitter.getActivationIndex() > endIndex) {
                emitter.setActivationIndex(startIndex);
            }

            emitter.setAge(emitter.getAge() + delta);
        }

        // Ages change every frame, so the parameters are always uploaded; the other three arrays
        // are uploaded only when a particle was respawned.
        this.particleMaterial.parameters.setNeedsUpdate(true);

        if (needsUpdate) {
            this.geometry.vertices.setNeedsUpdate(true);
            this.particleMaterial.velocity.setNeedsUpdate(true);
            this.particleMaterial.acceleration.setNeedsUpdate(true);
        }
    }

    /**
     * The new emitter takes effect at the next update(), which rebuilds the arrays.
     */
    public void addEmitter(ParticleEmitter emitter) {
        synchronized (this.emitters) {
            this.emitters.add(emitter);
            this.dirty = true;
        }
    }

    /**
     * Also takes the emitter out of its pool.
     */
    public void removeEmitter(ParticleEmitter emitter) {
        // The two locks are taken one after the other and never nested.
        synchronized (this.emitters) {
            this.emitters.remove(emitter);
        }
        synchronized (this.pool) {
            for (Queue<ParticleEmitter> emitterPool : this.pool.values()) {
                emitterPool.remove(emitter);
            }
        }
        this.dirty = true;
    }

    public int getEmitterCount() {
        return this.emitters.size();
    }

    public ParticleEmitter getEmitterAt(int index) {
        return this.emitters.get(index);
    }

    /**
     * Builds the per-particle arrays for all current emitters and a new Points object around the
     * shared geometry. Each attribute gets three floats per particle: xyz for position, velocity
     * and acceleration, three lifetime values for size, colour, angle and opacity, and alive, age
     * and maxAge for the parameters. Sprites get one float per particle. Emitters are laid out in
     * list order.
     */
    public Object3D create() {
        int particleCount = 0;

        for (ParticleEmitter emitter : this.emitters) {
            emitter.calculateParticlesPerSecond();

            particleCount += emitter.getParticleCount();
        }

        int i = 0;
        int j = 0;
        int arrayIndex = 0;
        int particlesTotal = particleCount * 3;
        float[] acceleration, velocity, color, opacity, size, angle, parameters, vertices;
        vertices = new float[particlesTotal];
        acceleration = new float[particlesTotal];
        velocity = new float[particlesTotal];
        color = new float[particlesTotal];
        opacity = new float[particlesTotal];
        size = new float[particlesTotal];
        angle = new float[particlesTotal];
        parameters = new float[particlesTotal];
        float[] sprites = new float[particleCount];

        float vx, vy, vz;

        for (ParticleEmitter emitter : this.emitters) {
            final int length = emitter.getParticleCount();
            emitter.setParticleSystem(this);
            // The offset is a particle index, not a float index; step() multiplies it by three.
            emitter.setAttributeOffset(i);

            for (j = 0; j < length; j++) {
                // Other emitter types get no initial position or motion here; resetParticle gives
                // them those when step() first spawns them.
                if (emitter.getType() == ParticleEmitter.Type.SPHERE) {
                    ParticleUtils.randomVector3OnSphere(emitter.position, emitter.getRadius(), emitter.positionSpread.x).toArray(vertices, arrayIndex);

                    vx = vertices[arrayIndex];
                    vy = vertices[arrayIndex + 1];
                    vz = vertices[arrayIndex + 2];

                    ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.velocity.x, emitter.velocitySpread.x).toArray(velocity, arrayIndex);
                    ParticleUtils.randomDirectionVector3OnSphere(vx, vy, vz, emitter.position, emitter.acceleration.x, emitter.accelerationSpread.x).toArray(acceleration, arrayIndex);

                } else if (emitter.getType() == ParticleEmitter.Type.CUBE) {
                    ParticleUtils.randomVector3(emitter.position, emitter.positionSpread).toArray(vertices, arrayIndex);
                    ParticleUtils.randomVector3(emitter.velocity, emitter.velocitySpread).toArray(velocity, arrayIndex);
                    ParticleUtils.randomVector3(emitter.acceleration, emitter.accelerationSpread).toArray(acceleration, arrayIndex);
                }

                // Size and opacity are stored as absolute values so jitter cannot make them
                // negative; angle can still be negative.
                ParticleUtils.assignAbsLifetimeValue(emitter.getSize(), emitter.getSizeSpread(), size, arrayIndex);
                ParticleUtils.assignLifetimeColor(emitter.getColor(), emitter.getColorSpread(), color, arrayIndex);
                ParticleUtils.assignLifetimeValue(emitter.getAngle(), emitter.getAngleSpread(), angle, arrayIndex);
                ParticleUtils.assignAbsLifetimeValue(emitter.getOpacity(), emitter.getOpacitySpread(), opacity, arrayIndex);

                // Every particle starts dead with age 0, so nothing shows until step() activates
                // it.
                parameters[arrayIndex] = 0;
                parameters[arrayIndex + 1] = 0;
                parameters[arrayIndex + 2] = emitter.getMaxAge();
                sprites[i] = emitter.getSprite().ordinal();

                i++;
                arrayIndex += 3;
            }
        }

        // Transparent, with depth writes turned off below, and given the arrays built above.
        this.particleMaterial = new ParticleMaterial();
        this.particleMaterial.setTexture(this.texture);
        this.particleMaterial.setBlending(this.blending);
        this.particleMaterial.setTransparent(true);
        this.particleMaterial.setDepthMask(false);
        this.particleMaterial.setAcceleration(acceleration);
        this.particleMaterial.setVelocity(velocity);
        this.particleMaterial.setCustomColor(color);
        this.particleMaterial.setCustomOpacity(opacity);
        this.particleMaterial.setSizeArray(size);
        this.particleMaterial.setAngle(angle);
        this.particleMaterial.setParameters(parameters);
        this.particleMaterial.setSprites(sprites);
        // Marks as dynamic the arrays that step() rewrites.
        this.particleMaterial.parameters.setDynamic(true);
        this.geometry.vertices.setDynamic(true);
        this.particleMaterial.velocity.setDynamic(true);
        this.particleMaterial.acceleration.setDynamic(true);
        this.geometry.setVertices(vertices);
        this.object = new Points(this.geometry, this.particleMaterial);
        this.object.setFrustumCulled(false);
        this.object.setRenderOrder(1);

        return this.object;
    }

    public Object3D getObject() {
        return object;
    }

    public ParticleMaterial getParticleMaterial() {
        return particleMaterial;
    }

    /**
     * Same as getParticleMaterial().
     */
    public ParticleMaterial getMaterial() {
        return particleMaterial;
    }

    /**
     * Normal (alpha) blending instead of the default additive blending.
     */
    public void setNormalBlending(boolean normalBlending) {
        // Also updates the current material directly, since rebuild() would otherwise copy the
        // material's old blending back over the field.
        setBlending(normalBlending ? Material.Blending.NORMAL : Material.Blending.ADDITIVE);
        if (this.particleMaterial != null) {
            this.particleMaterial.setBlending(this.blending);
        }
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Used only when create() next builds a material.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public Material.Blending getBlending() {
        return this.blending;
    }

    /**
     * Only stores the field; once a material exists, the next rebuild() replaces it with the
     * material's blending.
     */
    public void setBlending(Material.Blending blending) {
        this.blending = blending;
    }

    /**
     * Makes maxEmitters clones of the template, adds each one to the system and parks it idle in a
     * new queue under type, replacing any queue of that name. The template itself is not added; it
     * only gets the pool name before it is cloned.
     */
    public void addPool(String type, int maxEmitters, ParticleEmitter emitter) {
        Queue<ParticleEmitter> emitterPool = new LinkedList<>();
        this.pool.put(type, emitterPool);
        emitter.setPoolName(type);

        for (int i = 0; i < maxEmitters; ++i) {
            ParticleEmitter e = emitter.clone();
            this.addEmitter(e);
            this.releaseIntoPool(e);
        }

    }

    /**
     * Uses the pool name that the triggerEmitter overloads without a name draw from.
     */
    public void addPool(int maxParticles, ParticleEmitter emitter) {
        this.addPool("defaultPool", maxParticles, emitter);
    }

    /**
     * Stops the emitter and queues it for reuse; setting usePool to false keeps step() from
     * releasing it again. The emitter's pool name must have a queue, and the contains check keeps
     * the emitter from being queued twice.
     */
    private ParticleSystem releaseIntoPool(ParticleEmitter emitter) {
        emitter.setUsePool(false);
        emitter.setAlive(false);
        emitter.setElapsedTime(0);
        synchronized (this.pool) {
            Queue<ParticleEmitter> emitterPool = this.pool.get(emitter.getPoolName());
            if (!emitterPool.contains(emitter)) {
                emitterPool.add(emitter);
            }

            return this;
        }
    }

    public boolean triggerEmitter(float x, float y, float z) {
        return this.triggerEmitter("defaultPool", x, y, z);
    }

    /**
     * Takes the longest-idle emitter of the named pool, since the queue is first in, first out,
     * then places it and starts it. Returns false when every emitter of that pool is busy. The
     * pool must exist.
     */
    public boolean triggerEmitter(String pool, float x, float y, float z) {
        synchronized (this.pool) {
            ParticleEmitter emitter = this.pool.get(pool).poll();
            if (emitter == null) {
                return false;
            } else {
                emitter.position.set(x, y, z);
                emitter.setElapsedTime(0);
                // With usePool set, step() counts elapsed time and releases the emitter when it is
                // done.
                emitter.setUsePool(true);
                emitter.setAlive(true);
                return true;
            }
        }
    }

    public boolean triggerEmitter(Vector3 position) {
        return this.triggerEmitter("defaultPool", position.x, position.y, position.z);
    }

    public boolean triggerEmitter(String pool, Vector3 position) {
        return this.triggerEmitter(pool, position.x, position.y, position.z);
    }

    /**
     * Triggers a pooled emitter where it already is, e.g. at a position set before the pool was
     * made.
     */
    public boolean triggerEmitter(String pool) {
        return trigger(pool, null, null);
    }

    /**
     * As triggerEmitter(pool, position), letting the listener set up the emitter first.
     */
    public boolean triggerEmitter(String pool, Vector3 position, OnTriggerListener listener) {
        return trigger(pool, position, listener);
    }

    /**
     * Shared body of the last two overloads; the whole take, set-up and start runs inside the pool
     * lock, including the listener.
     */
    private boolean trigger(String pool, Vector3 position, OnTriggerListener listener) {
        synchronized (this.pool) {
            Queue<ParticleEmitter> emitterPool = this.pool.get(pool);
            ParticleEmitter emitter = emitterPool.poll();
            if (emitter == null) {
                return false;
            }
            if (position != null) {
                // The position is set before the listener runs, so the listener sees it.
                emitter.position.copy(position);
            }
            if (listener != null && !listener.onTrigger(emitter)) {
                // A declined emitter goes to the back of the queue and keeps any position or other
                // changes already made.
                emitterPool.add(emitter);
                return false;
            }
            emitter.setElapsedTime(0);
            emitter.setUsePool(true);
            emitter.setAlive(true);
            return true;
        }
    }

    /**
     * Rebuilds the arrays when emitters changed, then steps the particles by delta seconds.
     */
    public void update(float delta) {
        // Rebuilding and stepping under the emitter lock keeps an emitter added from another
        // thread from changing the list in the middle of a step.
        synchronized (this.emitters) {
            if (this.dirty) {
                rebuild();
            }
            if (!this.emitters.isEmpty()) {
                step(delta);
            }
        }
    }

    /**
     * Builds the arrays for the current emitters through create(), keeping the object made
     * first (it may be in the scene already) and the blending set on the material.
     */
    private void rebuild() {
        // create() replaces this.object, so the first object is kept here to be restored.
        Object3D current = this.object;
        if (this.particleMaterial != null) {
            this.blending = this.particleMaterial.getBlending();
        }
        create();
        // The depth test is set here rather than in create(), so it applies only to materials
        // built through rebuild().
        this.particleMaterial.setDepthTest(!this.overlay);
        if (current != null) {
            // The object already in the scene gets the new material with its fresh arrays; the
            // geometry is the same instance, so its new vertices come along.
            current.setMaterial(this.particleMaterial);
            this.object = current;
        }
        this.dirty = false;
    }

    /**
     * Frees the geometry, the material and its texture, and takes the object out of the scene.
     */
    public void onDestroy() {
        if (this.object != null) {
            this.object.remove();
        }
        this.geometry.onDestroy();
        if (this.particleMaterial != null) {
            this.particleMaterial.onDestroy();
        }
        this.emitters.clear();
        this.pool.clear();
    }

    /**
     * The sprite texture: one SPRITE_SIZE square cell per Sprite, side by side, white on
     * transparent so the particle colours tint it.
     */
    private static Bitmap createSpriteBitmap() {
        int size = SPRITE_SIZE;
        float half = size / 2f;
        Bitmap bitmap = Bitmap.createBitmap(size * Sprite.values().length, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Sprite sprite : Sprite.values()) {
            float left = sprite.ordinal() * size;
            switch (sprite) {
                case SMOKE:
                    // Soft round puff: white at the centre, fading to transparent at the cell's
                    // edge.
                    paint.setShader(new RadialGradient(left + half, half, half, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                    canvas.drawCircle(left + half, half, half, paint);
                    break;
                case CLOUD:
                    // Three overlapping puffs.
                    float[][] puffs = {{0.35f, 0.55f, 0.3f}, {0.6f, 0.4f, 0.35f}, {0.62f, 0.68f, 0.28f}};
                    // Each puff is x, y and radius given as fractions of the cell and scaled by
                    // size; the first sits at (11.2, 17.6) with a radius of 9.6 pixels.
                    for (float[] puff : puffs) {
                        float x = left + puff[0] * size;
                        float y = puff[1] * size;
                        float radius = puff[2] * size;
                        paint.setShader(new RadialGradient(x, y, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                        canvas.drawCircle(x, y, radius, paint);
                    }
                    break;
                case LINE:
                    // The paint is reused, so the gradient left by earlier cells must be cleared
                    // for a solid fill.
                    paint.setShader(null);
                    paint.setColor(Color.WHITE);
                    // A vertical bar size/8 wide and centred, running from 14 to 18 pixels across
                    // a 32-pixel cell.
                    canvas.drawRect(left + half - size / 16f, 0, left + half + size / 16f, size, paint);
                    break;
                case DEBRIS:
                    paint.setShader(null);
                    paint.setColor(Color.WHITE);
                    // A solid square with half the cell's side, centred, running from 8 to 24
                    // pixels.
                    canvas.drawRect(left + size / 4f, size / 4f, left + size * 3 / 4f, size * 3 / 4f, paint);
                    break;
            }
        }
        return bitmap;
    }
}
