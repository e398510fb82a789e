package com.pelmerio.bricks3dengine.material;

/**
 * A textured surface that shows only near the camera: fully drawn at the camera and fading out to
 * nothing at maxDistance, e.g. walls that appear when approached.
 */
public class CameraFadeMaterial extends MeshMaterial {

    private float maxDistance = 1000f;

    public CameraFadeMaterial() {
        setTransparent(true);
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public CameraFadeMaterial setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
        return this;
    }
}
