/*
 * Animates a mallet carved out of the piece's own mesh with a state machine run in update: 0 idle,
 * 1 sliding along local X to a bar, 2 swinging down, 3 swinging back up. createMesh must run
 * before update, play or destroy, because they all use the mesh it builds. play sets the target
 * bar and sounds the note at once. update, run every frame, then slides the mallet, strikes, emits
 * particles at the bottom of the swing and returns to idle.
 */
package com.pelmerio.drawbricks.minigame.xylophone;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.concurrent.atomic.AtomicInteger;

public class MalletStick {
    private static final byte MOVE_SPEED = 40;
    private static final byte MAX_ANGLE = 30;

    private final XylophoneMinigame minigame;
    private Mesh mesh;
    private byte state;

    private float targetOffsetX = 0.0f;
    /**
     * -1 means no strike is pending, so a slide that ends with this value goes idle instead of
     * swinging.
     */
    private byte currentBarIndex = -1;

    public MalletStick(XylophoneMinigame minigame) {
        this.minigame = minigame;
    }

    public void createMesh() {
        var pieceView = minigame.getPieceView();
        var geometry = new Geometry();
        /* Split group 2 off the piece geometry into the mallet geometry */
        pieceView.viewMesh.setGeometry(pieceView.viewMesh.getGeometry().remove(geometry, 2));
        /* Set mesh position */
        float height = geometry.computeBoundingBox().getSize().x;
        // Centers the geometry, turns it a quarter turn about Y and shifts it by half its length,
        // so one end sits at the mesh origin, which becomes the pivot for the swing about X.
        geometry.center((mesh = new Mesh(geometry, pieceView.viewMesh.getMaterial())).position)
                .rotateY(1.5707964f)
                .translateZ(-0.5f * height);
        mesh.position.z = height;
        // Starts tilted by MAX_ANGLE degrees; a strike swings this angle down to 0 and back.
        mesh.rotateX(Mathf.toRadians(MAX_ANGLE));
        pieceView.viewMesh.addChild(mesh);
        /* Move to first bar */
        moveTo(0);
    }

    private void moveTo(int barIndex) {
        var pieceView = minigame.getPieceView();
        var object = minigame.objects.get(barIndex);
        var position = new Vector3();
        // The mallet is a child of viewMesh, so the bar's world position is brought into viewMesh
        // space and only its x is used as the slide target.
        Transform.worldPointToLocal(pieceView.viewMesh.position, pieceView.viewMesh.quaternion,
                object.position, position);
        targetOffsetX = position.x;
        state = 1;
    }

    public void update(float delta) {
        switch (state) {
            case 1: {
                // Each frame closes the fraction delta*40 of the remaining gap, e.g. half the gap
                // at delta 0.0125.
                mesh.position.x = Mathf.lerp(mesh.position.x, targetOffsetX,
                        delta * MOVE_SPEED);
                if (Mathf.isAlmostEquals(mesh.position.x, targetOffsetX, 0.1f))
                    state = (byte) (currentBarIndex >= 0 ? 2 : 0);
            }
            break;
            case 2: {
                Vector3 rotation = mesh.quaternion.toEulerAngles();
                rotation.x = Mathf.lerp(rotation.x, 0.0f, delta * (MOVE_SPEED));
                mesh.quaternion.setFromEulerAngles(rotation);
                if (rotation.x <= 0.01f) {
                    state = 3;

                    /* Emit particles */
                    var object = minigame.objects.get(currentBarIndex);
                    Vector3 position = object.position.clone();
                    position.y += 2;
                    minigame.particleSystem.triggerEmitter("bar_strike", position);
                }
            }
            break;
            case 3: {
                Vector3 rotation = mesh.quaternion.toEulerAngles();
                rotation.x = Mathf.lerp(rotation.x, Mathf.toRadians(MAX_ANGLE),
                        delta * MOVE_SPEED);
                mesh.quaternion.setFromEulerAngles(rotation);
                if (rotation.x >= Mathf.toRadians(MAX_ANGLE) - 0.01f) {
                    // Rebuilds the exact starting tilt rather than keeping the Euler round-trip
                    // result, so small errors do not pile up over repeated strikes.
                    mesh.quaternion.identity();
                    mesh.rotateX(Mathf.toRadians(MAX_ANGLE));
                    state = 0;
                    currentBarIndex = -1;
                }
            }
            break;
        }
    }

    protected void play(int barIndex) {
        // moveTo resets state to 1, so a tap during a swing restarts the sequence from the current
        // angle.
        moveTo(barIndex);
        currentBarIndex = (byte) barIndex;

        /* Play sound */
        String[] notes = new String[]{
                "C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"};
        AtomicInteger octave = new AtomicInteger();
        // Expects barIndex 0..7, the tags XylophoneMinigame gives its bars. The call fills octave,
        // which picks a sample key such as xylophone-A4 registered in onLoad, and the returned
        // rate shifts that sample to the note.
        float soundRate = SoundUtils.getSoundRateForNote(notes[currentBarIndex], octave);
        minigame.soundHandler.play("xylophone-A" + octave, 1, soundRate);
    }

    public void destroy() {
        mesh.onDestroy();
        mesh.remove();
    }
}
