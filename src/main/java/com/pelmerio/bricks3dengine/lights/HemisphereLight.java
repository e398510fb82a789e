package com.pelmerio.bricks3dengine.lights;

/**
 * Sky colour from above and ground colour from below, blended by how much a surface faces the
 * light's position (seen from the origin).
 */
public class HemisphereLight extends Light {

    private final int groundColor;

    public HemisphereLight(int skyColor, int groundColor, float intensity) {
        super(skyColor, intensity);
        this.groundColor = groundColor & 0xFFFFFF;
    }

    public int getGroundColor() {
        return groundColor;
    }
}
