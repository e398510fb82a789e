package com.pelmerio.drawbricks.terrain;

/**
 * A kind of scenery the terrain generator scatters over a terrain, with the settings the user
 * gives it: how many (amount, 0 to 1), how high up the terrain (elevation, a part of the terrain's
 * highest height) and its two colours.
 */
public class ScatterElement {
    public static final int DEFAULT_PRIMARY_COLOR = 0xFF5E8C31;
    public static final int DEFAULT_SECONDARY_COLOR = 0xFF6D4C41;

    /**
     * The model, "models/model/<name>.obj".
     */
    public final String name;
    /**
     * The id of the piece with the same model, whose image ("piece_image/<id>.png") shows it.
     */
    public final int id;
    /**
     * Whether each copy is turned at random about the vertical axis.
     */
    public final boolean randomRotation;
    /**
     * Whether each copy gets a random size, from three quarters to five quarters.
     */
    public final boolean randomScale;
    public float amount = 0.25f;
    public float elevation = 0.6f;
    public int primaryColor;
    public int secondaryColor = DEFAULT_SECONDARY_COLOR;

    public ScatterElement(String name, int id, boolean randomRotation, boolean randomScale) {
        this(name, id, randomRotation, randomScale, DEFAULT_PRIMARY_COLOR);
    }

    public ScatterElement(String name, int id, boolean randomRotation, boolean randomScale, int primaryColor) {
        this.name = name;
        this.id = id;
        this.randomRotation = randomRotation;
        this.randomScale = randomScale;
        this.primaryColor = primaryColor;
    }
}
