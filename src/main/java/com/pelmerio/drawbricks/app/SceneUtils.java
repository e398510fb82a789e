package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * Lighting and viewpoint shared by the app's 3D views.
 */
public abstract class SceneUtils {
    /**
     * The editor camera's start position, looking at the origin. Other views scale it (the
     * terrain generator looks from 30 times as far).
     */
    public static final Vector3 cameraPosition = new Vector3(600, 700, 1000);
    /**
     * Where the main light shines from, seen from the origin.
     */
    public static final Vector3 lightPosition = new Vector3(0.5f, 1f, 0.75f);

    public static final int AMBIENT_LIGHT_COLOR = 0x606060;
    public static final float HEMISPHERE_LIGHT_INTENSITY = 0.8f;

    /**
     * Adds a soft ambient light and a white hemisphere light from lightPosition.
     */
    public static void createLights(Scene scene) {
        createLights(scene, 0xFFFFFF, lightPosition);
    }

    /**
     * Replaces the scene's lights by an ambient light and a hemisphere light of the given colour
     * shining from the given position.
     */
    public static void createLights(Scene scene, int lightColor, Vector3 position) {
        for (int i = scene.getChildCount() - 1; i >= 0; i--) {
            Object3D child = scene.getChildAt(i);
            if (child instanceof Light) {
                scene.removeChild(child);
            }
        }
        scene.addChild(new AmbientLight(AMBIENT_LIGHT_COLOR));
        HemisphereLight hemisphereLight = new HemisphereLight(lightColor, 0x000000, HEMISPHERE_LIGHT_INTENSITY);
        hemisphereLight.position.copy(position);
        scene.addChild(hemisphereLight);
    }
}
