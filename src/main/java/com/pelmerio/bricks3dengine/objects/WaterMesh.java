package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

/**
 * A square water surface of the given size, lying flat at its position's height. The surface is
 * the sum of two travelling sine waves whose crests together stay within plus or minus the wave
 * height; getWaterLevel and getWaterNormal give it at a point, so floating bodies follow the same
 * waves the surface shows. Foam objects are those the water meets (e.g. the terrain), where the
 * shoreline foam is drawn.
 */
public class WaterMesh extends Mesh {

    private static final float WAVE_LENGTH_1 = 1024f;
    private static final float WAVE_LENGTH_2 = 640f;
    // Directions of travel (unit vectors in x, z) and angular speeds in radians per second.
    private static final float DIR_1_X = 0.9578f, DIR_1_Z = 0.2873f;
    private static final float DIR_2_X = -0.3714f, DIR_2_Z = 0.9285f;
    private static final float SPEED_1 = 1.1f;
    private static final float SPEED_2 = 0.8f;

    private final ArrayList<Object3D> foamObjects = new ArrayList<>();
    private float waveHeight = 0;
    private float time = 0;

    /**
     * The renderer is where a drawing renderer would take the foam objects' depth; nothing is
     * kept from it here.
     */
    public WaterMesh(float size, WaterMaterial material, GLRenderer renderer) {
        super(new PlaneGeometry(size, size).rotateX((float) -Math.PI / 2f), material);
    }

    public void setWaveHeight(float waveHeight) {
        this.waveHeight = waveHeight;
    }

    public void addFoamObject(Object3D object) {
        foamObjects.add(object);
    }

    public ArrayList<Object3D> getFoamObjects() {
        return foamObjects;
    }

    /**
     * Advances the waves by delta seconds.
     */
    public void update(float delta) {
        time += delta;
    }

    /**
     * Height of the surface (world y) above the point's x and z.
     */
    public float getWaterLevel(Vector3 point) {
        float x = point.x - position.x;
        float z = point.z - position.z;
        float k1 = (float) (2 * Math.PI / WAVE_LENGTH_1);
        float k2 = (float) (2 * Math.PI / WAVE_LENGTH_2);
        float wave1 = (float) Math.sin(k1 * (DIR_1_X * x + DIR_1_Z * z) - SPEED_1 * time);
        float wave2 = (float) Math.sin(k2 * (DIR_2_X * x + DIR_2_Z * z) - SPEED_2 * time);
        return position.y + waveHeight * 0.5f * (wave1 + wave2);
    }

    /**
     * Unit normal of the surface above the point's x and z, written to target.
     */
    public Vector3 getWaterNormal(Vector3 point, Vector3 target) {
        float x = point.x - position.x;
        float z = point.z - position.z;
        float k1 = (float) (2 * Math.PI / WAVE_LENGTH_1);
        float k2 = (float) (2 * Math.PI / WAVE_LENGTH_2);
        float slope1 = waveHeight * 0.5f * k1 * (float) Math.cos(k1 * (DIR_1_X * x + DIR_1_Z * z) - SPEED_1 * time);
        float slope2 = waveHeight * 0.5f * k2 * (float) Math.cos(k2 * (DIR_2_X * x + DIR_2_Z * z) - SPEED_2 * time);
        // The surface is y = h(x, z); its normal is (-dh/dx, 1, -dh/dz).
        float dhdx = slope1 * DIR_1_X + slope2 * DIR_2_X;
        float dhdz = slope1 * DIR_1_Z + slope2 * DIR_2_Z;
        target.set(-dhdx, 1, -dhdz).normalize();
        return target;
    }
}
