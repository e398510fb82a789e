/*
 * Holds one playable string. play turns a finger distance below the fretboard top into a fret
 * count and shifted note, triggers the pitched sample and starts a vibration. update then swings
 * the mesh's bones sideways each frame until the minigame's duration elapses. Both methods are
 * synchronized, so a pluck cannot interleave with a vibration pass.
 */
package com.pelmerio.drawbricks.minigame.guitar;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class GuitarString {
    private final GuitarMinigame minigame;
    protected float elapsedTime;
    public final SkinnedMesh mesh;
    protected final String basenote;
    public final byte index;
    private boolean animating = false;
    protected SoundHandler soundHandler;
    /**
     * Bones tagged below this height vibrate; play sets it, and it resets to Float.MAX_VALUE when
     * a vibration finishes.
     */
    private float stringMotionY = Float.MAX_VALUE;

    public GuitarString(GuitarMinigame minigame, SkinnedMesh mesh, String basenote, int index) {
        this.minigame = minigame;
        this.mesh = mesh;
        this.basenote = basenote;
        this.index = (byte) index;
        this.soundHandler = minigame.soundHandler.clone();
    }

    public synchronized void update(float deltaSeconds) {
        if (!animating) return;

        // Amplitude decays from 1 to 0 over the duration while cos(elapsed·150π) oscillates it.
        float progress = 1.0f - Easing.quintEaseOut.calculate(elapsedTime, 0.0f, 1.0f, minigame.animationDuration);
        float power = (float) (Math.cos(elapsedTime * 150 * 3.1415927f) * progress);
        Bone[] bones = mesh.getBones();
        // Triangular profile that keeps the ends fixed: with 17 bones, center is 9, so bone 0 gets
        // 0, bone 8 gets 8/9, bone 9 gets 7/9 and bone 16 gets 0.
        int center = Mathf.ceil(bones.length * 0.5f);

        for (int i = 0; i < bones.length; i++) {
            float y = (float) bones[i].getTag();
            if (y < stringMotionY) {
                float x;
                if (i >= center) {
                    x = (bones.length - (i + 1));
                } else {
                    x = i;
                }
                x /= center;
                bones[i].position.x = x * power * 0.5f;
            }
        }

        elapsedTime += deltaSeconds;
        if (elapsedTime >= minigame.animationDuration) {
            for (Bone bone : mesh.getBones()) {
                bone.position.x = 0;
            }
            stringMotionY = Float.MAX_VALUE;
            animating = false;
        }
    }

    public synchronized String play(float dragHeight, float y) {
        stringMotionY = y;
        elapsedTime = 0;
        animating = true;

        int frets = 0;
        if (dragHeight > 0) {
            // For example, dragHeight 4.7 with fret size 2 gives floor(2.35) + 1 = 3 steps above
            // the base note.
            frets = Mathf.floor(dragHeight / minigame.getFretSize()) + 1;
        }
        String note = SoundUtils.getNoteFromIndex(SoundUtils.getIndexFromNote(basenote) + frets);
        AtomicInteger octave = new AtomicInteger();
        // The rate bends an A sample whose octave is returned through the AtomicInteger.
        float rate = SoundUtils.getSoundRateForNote(note, octave);
        soundHandler.play("guitar-string-A" + octave, 1.0f, rate);
        return note;
    }
}
