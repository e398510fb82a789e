package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * Particles moved on the GPU: each one starts at its position with a velocity and an
 * acceleration, and its colour, opacity, size and angle change over its life through three
 * values (start, middle, end). parameters holds per particle whether it is alive, its age and its
 * maximum age. Three floats per particle in every buffer.
 */
public class ParticleMaterial extends PointsMaterial {

    public final FloatArrayBuffer acceleration = new FloatArrayBuffer(3);
    public final FloatArrayBuffer velocity = new FloatArrayBuffer(3);
    /**
     * Packed RGB colours at the three stages of life.
     */
    public final FloatArrayBuffer colors = new FloatArrayBuffer(3);
    public final FloatArrayBuffer opacities = new FloatArrayBuffer(3);
    public final FloatArrayBuffer angles = new FloatArrayBuffer(3);
    public final FloatArrayBuffer parameters = new FloatArrayBuffer(3);
    /**
     * Per particle, the cell of the sprite texture it is drawn with (ParticleSystem.Sprite order).
     */
    public final FloatArrayBuffer sprites = new FloatArrayBuffer(1);

    public ParticleMaterial() {
        super(null, 3);
    }

    public ParticleMaterial setAcceleration(float[] acceleration) {
        return set(this.acceleration, acceleration);
    }

    public ParticleMaterial setVelocity(float[] velocity) {
        return set(this.velocity, velocity);
    }

    public ParticleMaterial setCustomColor(float[] colors) {
        return set(this.colors, colors);
    }

    public ParticleMaterial setCustomOpacity(float[] opacities) {
        return set(this.opacities, opacities);
    }

    public ParticleMaterial setSizeArray(float[] sizes) {
        return set(this.sizes, sizes);
    }

    public ParticleMaterial setAngle(float[] angles) {
        return set(this.angles, angles);
    }

    public ParticleMaterial setParameters(float[] parameters) {
        return set(this.parameters, parameters);
    }

    public ParticleMaterial setSprites(float[] sprites) {
        return set(this.sprites, sprites);
    }

    private ParticleMaterial set(FloatArrayBuffer buffer, float[] values) {
        buffer.put(values);
        buffer.setNeedsUpdate(true);
        return this;
    }
}
