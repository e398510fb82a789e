/*
 * Holds one piano key's triangles, bounding box and press state, and plays its sound and shows its
 * note name through the owning minigame.
 */
package com.pelmerio.drawbricks.minigame.digitalpiano;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Locale;

public class PianoKey implements Comparable<PianoKey> {
    private final DigitalPianoMinigame minigame;
    protected boolean sharp = false;
    protected int index = -1;
    /**
     * press() sets pressed and update() sets transformed; reset() clears both.
     */
    protected boolean pressed = false;
    protected boolean transformed = false;
    protected float elapsedTime = 0.0f;

    protected final ArrayIntSet faces = new ArrayIntSet();
    protected final Box3 aabb = new Box3();

    public PianoKey(DigitalPianoMinigame minigame) {
        this.minigame = minigame;
    }

    /**
     * Presses while the key is already down are ignored. Index 0 plays "piano-key-01" and index 11
     * plays "piano-key-12", so onLoad() must assign the index before any press.
     */
    public void press() {
        if (this.pressed) return;
        this.elapsedTime = 0.0f;
        this.pressed = true;
        this.minigame.soundHandler.play("piano-key-" + String.format(Locale.ENGLISH,
                "%02d", this.index + 1));
        this.minigame.canvas.clear(0);
        this.minigame.canvas.drawText(this.getLabel());
        this.minigame.displayMesh.setVisible(true);
    }

    public void reset() {
        if (transformed) {
            this.minigame.transformVertices(this, (float) Math.toRadians(-5.25));
            this.transformed = false;
        }
        this.elapsedTime = 0.0f;
        this.pressed = false;
    }

    @Override
    public int compareTo(PianoKey key) {
        return Float.compare(this.aabb.min.x, key.aabb.min.x);
    }

    /**
     * The pivot lies at the box's top y and min z, centred in x. The box never rotates, so the
     * same pivot is used for the press and the reset.
     */
    public void getPivot(Vector3 target) {
        target.set((this.aabb.min.x + this.aabb.max.x) * 0.5f, this.aabb.max.y,
                this.aabb.min.z);
    }

    /**
     * Names repeat every 12 keys starting from C: index 13 gives 13 % 12 = 1, which is "C#/Db".
     * The unset index -1 gives -1 % 12 = -1, which returns null.
     */
    public String getLabel() {
        switch (this.index % 12) {
            case 0:
                return "C";
            case 1:
                return "C#/Db";
            case 2:
                return "D";
            case 3:
                return "D#/Eb";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "F#/Gb";
            case 7:
                return "G";
            case 8:
                return "G#/Ab";
            case 9:
                return "A";
            case 10:
                return "A#/Bb";
            case 11:
                return "B";
            default:
                return null;
        }
    }
}
