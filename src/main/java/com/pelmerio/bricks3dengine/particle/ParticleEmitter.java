/*
 * Holds the settings and per-run state of one particle source in a particle system: the spawn
 * shape and spread vectors, start-middle-end ranges for size, angle, colour and opacity, and the
 * particle count and lifetime. Range setters accept one, two, three or more values and normalise
 * them into fixed three-slot arrays through toRange or toColorRange and then assignRangeArray. The
 * emitter owns a slice of the system's particle material parameters that starts at attributeOffset
 * and is particleCount particles long. reset clears that slice, and calculateParticlesPerSecond
 * derives a spawn rate from the count, lifetime and duration.
 */
package com.pelmerio.bricks3dengine.particle;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ParticleEmitter {

    /**
     * Shape of the spawn area; setDistribution maps Distribution values onto it.
     */
    public enum Type {
        CUBE,
        SPHERE,
        DISC
    }

    /**
     * Where particles start and which way they move: BOX spreads the position, velocity and
     * acceleration vectors by their spreads; SPHERE starts particles on a sphere of the radius and
     * moves them outwards, with the x components as speeds; DISC does the same on a horizontal
     * (local XZ) disc of the radius.
     */
    public enum Distribution {
        BOX,
        SPHERE,
        DISC
    }

    private int particleCount;
    private Type type;

    public final Vector3 position = new Vector3();
    public final Vector3 positionSpread = new Vector3();
    public final Vector3 acceleration = new Vector3();
    public final Vector3 accelerationSpread = new Vector3();
    public final Vector3 velocity = new Vector3();
    public final Vector3 velocitySpread = new Vector3();

    private float radius;

    private Float[] size; // start, middle, end
    /**
     * Per-slot spreads; setting two values leaves the middle slot unchanged.
     */
    private Float[] sizeSpread;

    private Float[] angle;
    private Float[] angleSpread;

    private Integer[] color;
    private Vector3[] colorSpread;

    private Float[] opacity; // start, middle, end
    private Float[] opacitySpread;

    private boolean alive;

    private ParticleSystem particleSystem;

    private boolean flipDirection;

    private float duration;

    private float activeMultiplier;
    private float particlesPerSecond;

    private float age;
    private float maxAge;

    /**
     * Index of this emitter's first particle in the system; reset treats particles attributeOffset
     * to attributeOffset + particleCount - 1 as its own.
     */
    private int attributeOffset;

    private float activationIndex;

    private String poolName;

    private float elapsedTime;

    private boolean usePool;

    private ParticleSystem.Sprite sprite = ParticleSystem.Sprite.SMOKE;

    /**
     * Null to move accelerations like the distribution does.
     */
    private Distribution accelerationDistribution;

    private Object tag;

    public ParticleEmitter() {
        radius = 10;
        type = Type.CUBE;
        particleCount = 100;

        size = new Float[]{10f, 10f, 0f};
        sizeSpread = new Float[]{0f, 0f, 0f};

        angle = new Float[]{0f, 0f, 0f};
        angleSpread = new Float[]{0f, 0f, 0f};

        color = new Integer[]{Color.WHITE, Color.WHITE, Color.BLUE};
        // The three spread slots stay null until setColorSpread fills them.
        colorSpread = new Vector3[3];

        opacity = new Float[]{1.0f, 0.6f, 0f};
        opacitySpread = new Float[]{0f, 0f, 0f};

        alive = true;

        particleSystem = null;

        flipDirection = false;

        duration = 0;

        activeMultiplier = 1f;
        particlesPerSecond = 0;

        age = 0;
        maxAge = 3f;

        attributeOffset = 0;

        activationIndex = 0;

        poolName = null;

        elapsedTime = 0;

        usePool = false;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public Float[] getOpacity() {
        return opacity;
    }

    /**
     * Needs at least one value. Two values get their mean as the middle, e.g. (1, 0) gives (1,
     * 0.5, 0); four or more are first reduced by toRange.
     */
    public void setOpacity(float... values) {
        Float[] opacity = toRange(values);
        assignRangeArray(opacity, this.opacity);
    }

    public Float[] getOpacitySpread() {
        return opacitySpread;
    }

    /**
     * Passes middle = false, so two values set only the start and end, e.g. (0.2, 0.4) keeps the
     * previous middle spread. Beyond three values, only the first three are used.
     */
    public void setOpacitySpread(Float... opacitySpread) {
        assignRangeArray(opacitySpread, this.opacitySpread, false);
    }

    /**
     * Two colours get an opaque channel-wise mean as the middle: white and blue give rgb(127, 127,
     * 255).
     */
    public void setColor(int... values) {
        Integer[] colors = toColorRange(values);
        assignRangeArray(colors, this.color);
    }

    public void setColorSpread(Vector3... colorSpread) {
        assignRangeArray(colorSpread, this.colorSpread, false);
    }

    public Integer[] getColor() {
        return this.color;
    }

    public Vector3[] getColorSpread() {
        return this.colorSpread;
    }

    public Float[] getAngle() {
        return angle;
    }

    /**
     * Unlike setSize, the values go straight to assignRangeArray, so only the first three of more
     * than three are used; two values get their mean as the middle.
     */
    public void setAngle(Float... angle) {
        assignRangeArray(angle, this.angle);
    }

    public Float[] getAngleSpread() {
        return angleSpread;
    }

    public void setAngleSpread(Float... angleSpread) {
        assignRangeArray(angleSpread, this.angleSpread, false);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public ParticleEmitter.Type getType() {
        return type;
    }

    public void setType(ParticleEmitter.Type type) {
        this.type = type;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public void setParticleCount(int particleCount) {
        this.particleCount = particleCount;
    }

    public Float[] getSize() {
        return size;
    }

    public void setSize(float... values) {
        Float[] size = toRange(values);
        assignRangeArray(size, this.size);
    }

    public Float[] getSizeSpread() {
        return sizeSpread;
    }

    public void setSizeSpread(Float... sizeSpread) {
        assignRangeArray(sizeSpread, this.sizeSpread, false);
    }

    public void setParticleSystem(ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;
    }

    public boolean isFlipDirection() {
        return flipDirection;
    }

    public void setFlipDirection(boolean flipDirection) {
        this.flipDirection = flipDirection;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    private static void assignRangeArray(Object[] items, Object[] dest) {
        assignRangeArray(items, dest, true);
    }

    /**
     * Fills the three slots of dest in place, so arrays shared with a clone change for both. One
     * item fills all three slots. Two items set the start and end, plus a mean for the middle when
     * middle is true and the items are Float or Integer (Integers are treated as colours). Three
     * or more copy the first three. items must hold at least one element.
     */
    private static void assignRangeArray(Object[] items, Object[] dest, boolean middle) {
        if (items.length == 1) {
            dest[0] = items[0];
            dest[1] = items[0];
            dest[2] = items[0];
        } else if (items.length == 2) {
            dest[0] = items[0];
            dest[2] = items[1];
            if (middle) {
                if (items instanceof Float[]) {
                    // The middle is the plain mean, e.g. (10, 0) gives 5.
                    dest[1] = ((Float) items[1] + (Float) items[0]) / 2;
                } else if (items instanceof Integer[]) {
                    // Each channel is averaged with integer division, e.g. red 255 and 0 give 127.
                    // Color.rgb makes the result opaque, so the alpha of the ends is not carried
                    // into the middle.
                    dest[1] = Color.rgb(Math.abs(Color.red((Integer) items[1]) + Color.red((Integer) items[0])) / 2,
                            Math.abs(Color.green((Integer) items[1]) + Color.green((Integer) items[0])) / 2,
                            Math.abs(Color.blue((Integer) items[1]) + Color.blue((Integer) items[0])) / 2);
                }
            }
        } else {
            dest[0] = items[0];
            dest[1] = items[1];
            dest[2] = items[2];
        }
    }

    /**
     * The range arrays and colorSpread are taken by reference, so a clone and its source share
     * them, while the vectors are copied into this emitter's own final instances. Age, attribute
     * offset, activation index, elapsed time, the pool flag, the system, the tag and the spawn
     * rate stay at their constructor values.
     */
    private ParticleEmitter copy(ParticleEmitter object) {
        type = object.getType();
        particleCount = object.getParticleCount();
        position.copy(object.position);
        positionSpread.copy(object.positionSpread);
        acceleration.copy(object.acceleration);
        accelerationSpread.copy(object.accelerationSpread);
        velocity.copy(object.velocity);
        velocitySpread.copy(object.velocitySpread);
        radius = object.getRadius();
        size = object.getSize();
        sizeSpread = object.getSizeSpread();
        angle = object.getAngle();
        angleSpread = object.getAngleSpread();
        color = object.getColor();
        colorSpread = object.getColorSpread();
        opacity = object.getOpacity();
        opacitySpread = object.getOpacitySpread();
        alive = object.isAlive();
        flipDirection = object.isFlipDirection();
        duration = object.getDuration();
        activeMultiplier = object.getActiveMultiplier();
        maxAge = object.getMaxAge();
        poolName = object.getPoolName();
        sprite = object.getSprite();
        accelerationDistribution = object.getAccelerationDistribution();
        return this;
    }

    @Override
    public ParticleEmitter clone() {
        return new ParticleEmitter().copy(this);
    }

    /**
     * Always marks the emitter dead with age 0. Only with forceDestroy and an attached system does
     * it also rewrite its particles' slots.
     */
    public void reset(boolean forceDestroy) {
        age = 0;
        alive = false;
        if (forceDestroy && particleSystem != null) {
            int start = attributeOffset;
            int end = start + particleCount;
            ParticleMaterial particleMaterial = particleSystem.getParticleMaterial();
            for (int particleIndex = start; particleIndex < end; particleIndex++) {
                // There are three floats per particle, e.g. offset 100 with 50 particles rewrites
                // entries 300 to 449. The first two are zeroed and the third is set to maxAge.
                int baseOffset = particleIndex * 3;
                particleMaterial.parameters.array[baseOffset] = 0;
                particleMaterial.parameters.array[baseOffset + 1] = 0;
                particleMaterial.parameters.array[baseOffset + 2] = maxAge;
            }
            // Marks the parameters as changed so that the rewritten values are picked up.
            particleMaterial.parameters.setNeedsUpdate(true);
        }
    }

    public float getActiveMultiplier() {
        return activeMultiplier;
    }

    /**
     * Spreads particleCount over the shorter of maxAge and a positive duration. 100 particles with
     * maxAge 3 and duration 2 gives 50 per second; with duration 0 it gives 100 / 3, about 33.3.
     * This is float division, so a zero divisor gives infinity rather than an exception.
     */
    public void calculateParticlesPerSecond() {
        if (duration > 0) {
            particlesPerSecond = particleCount / (maxAge < duration ? maxAge : duration);
        } else {
            particlesPerSecond = particleCount / maxAge;
        }
    }

    public float getParticlesPerSecond() {
        return particlesPerSecond;
    }

    public void setActiveMultiplier(float activeMultiplier) {
        this.activeMultiplier = activeMultiplier;
    }

    public float getAge() {
        return age;
    }

    public void setAge(float age) {
        this.age = age;
    }

    public int getAttributeOffset() {
        return attributeOffset;
    }

    public void setAttributeOffset(int attributeOffset) {
        this.attributeOffset = attributeOffset;
        // Setting the offset also rewinds the activation index, so a value passed earlier to
        // setActivationIndex is lost.
        activationIndex = attributeOffset;
    }

    public float getActivationIndex() {
        return activationIndex;
    }

    public void setActivationIndex(float activationIndex) {
        this.activationIndex = activationIndex;
    }

    public float getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(float maxAge) {
        this.maxAge = maxAge;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(float elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public boolean isUsePool() {
        return usePool;
    }

    public void setUsePool(boolean usePool) {
        this.usePool = usePool;
    }

    public void setDistribution(Distribution distribution) {
        // Only the type changes. DISC maps to Type.DISC, and so does null.
        type = distribution == Distribution.BOX ? Type.CUBE : distribution == Distribution.SPHERE ? Type.SPHERE : Type.DISC;
    }

    public Distribution getAccelerationDistribution() {
        return accelerationDistribution;
    }

    /**
     * BOX gives a SPHERE or DISC emitter plain acceleration vectors (e.g. gravity) instead of
     * outward ones.
     */
    public void setAccelerationDistribution(Distribution accelerationDistribution) {
        this.accelerationDistribution = accelerationDistribution;
    }

    public ParticleSystem.Sprite getSprite() {
        return sprite;
    }

    public void setSprite(ParticleSystem.Sprite sprite) {
        this.sprite = sprite;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Caller data, e.g. the piece the emitter belongs to. Not copied by clone().
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Values for a start-middle-end range. More than three keep the first and the last, with the
     * mean of the others as the middle; e.g. (6, 12, 8, 4) gives (6, 10, 4).
     */
    private static Float[] toRange(float[] values) {
        // Up to three values are boxed unchanged, so three values are never averaged. No values
        // gives an empty array, which assignRangeArray cannot accept.
        if (values.length <= 3) {
            Float[] range = new Float[values.length];
            for (int i = 0; i < values.length; i++) {
                range[i] = values[i];
            }
            return range;
        }
        // Sums the values at indices 1 to length - 2, which are everything between the first and
        // the last.
        float middle = 0;
        for (int i = 1; i < values.length - 1; i++) {
            middle += values[i];
        }
        return new Float[]{values[0], middle / (values.length - 2), values[values.length - 1]};
    }

    /**
     * As toRange, with each colour channel averaged for the middle.
     */
    private static Integer[] toColorRange(int[] values) {
        if (values.length <= 3) {
            Integer[] range = new Integer[values.length];
            for (int i = 0; i < values.length; i++) {
                range[i] = values[i];
            }
            return range;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        // count is the number of middle colours, at least 2 on this path. For example, middle
        // colours rgb(200, 0, 0) and rgb(100, 50, 0) give rgb(150, 25, 0), and the result is
        // opaque.
        int count = values.length - 2;
        for (int i = 1; i < values.length - 1; i++) {
            red += Color.red(values[i]);
            green += Color.green(values[i]);
            blue += Color.blue(values[i]);
        }
        return new Integer[]{values[0], Color.rgb(red / count, green / count, blue / count), values[values.length - 1]};
    }
}
