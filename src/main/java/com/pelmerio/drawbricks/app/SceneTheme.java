package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONObject;

/**
 * One look of the scene: what is drawn behind it and the colour of its light. The id names the
 * theme in preferences and save files, and for TEXTURE and CUBEMAP themes also its images under
 * "textures/scene_theme/".
 */
public class SceneTheme {
    public final String id;
    public final Type type;
    /**
     * The background colour of a COLOR theme, the cloud colour of a SKY theme; the fog takes it
     * for COLOR, TEXTURE and CUBEMAP themes.
     */
    public final int color;
    /**
     * The gradient of a SKY or STARFIELD theme, from below the horizon to straight up.
     */
    public final int[] colors;
    public final int lightColor;
    public final Vector3 lightPosition;
    /**
     * Extra settings of the theme's material, e.g. "nebulaVisible" and "nebulaColors" of a
     * starfield; null when there are none.
     */
    public final JSONObject materialProperties;

    public SceneTheme(String id, Type type, int color, int[] colors, int lightColor, Vector3 lightPosition,
                      JSONObject materialProperties) {
        this.id = id;
        this.type = type;
        this.color = color;
        this.colors = colors;
        this.lightColor = lightColor;
        this.lightPosition = lightPosition;
        this.materialProperties = materialProperties;
    }

    public SceneTheme(String id, Type type, int color) {
        this(id, type, color, new int[]{color}, 0xFFFFFF, SceneUtils.lightPosition, null);
    }

    public String getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    /**
     * The colour where the sky meets the ground: the middle of the gradient, or the theme colour.
     */
    public int getHorizonColor() {
        if (type == Type.SKY || type == Type.STARFIELD) {
            return colors[colors.length / 2];
        }
        return color;
    }

    public enum Type {
        COLOR,
        TEXTURE,
        CUBEMAP,
        SKY,
        STARFIELD
    }
}
