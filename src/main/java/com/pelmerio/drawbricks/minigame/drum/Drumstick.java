/*
 * One drumstick cut out of the piece mesh and swung by a three-state machine. State 0 rests tilted
 * MAX_ANGLE degrees about X, play() switches to state 1 and plays the sound, and update() lerps
 * the tilt down to 0. It then emits strike particles just above the batter head and switches to
 * state 2, which lerps the tilt back up and snaps to the rest pose. createMesh must run before
 * update, play or destroy, because all of them use mesh.
 */
package com.pelmerio.drawbricks.minigame.drum;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.drawbricks.piece.PieceView;

public class Drumstick {
    /**
     * Used as lerp factor deltaTime * 40. At 60 fps (deltaTime about 0.0167) each frame closes
     * about two thirds of the remaining angle.
     */
    private static final byte MOVE_SPEED = 40;
    private static final byte MAX_ANGLE = 45;
    private final DrumMinigame minigame;
    /**
     * Center of the stick head in the stick geometry's own coordinates, filled at the end of
     * createMesh.
     */
    private final Vector3 headCenter = new Vector3();
    protected Mesh mesh;
    /**
     * 0 = resting raised, 1 = swinging down, 2 = swinging back up; starts at 0.
     */
    private byte state;

    public Drumstick(DrumMinigame minigame) {
        this.minigame = minigame;
    }

    public void createMesh(boolean left) {
        PieceView pieceView = minigame.getPieceView();
        Geometry geometry = new Geometry();
        int[] materialIndex;
        if (left) {
            // The second index of each pair marks the head vertices used for headCenter below.
            materialIndex = new int[]{2, 3};
        } else {
            materialIndex = new int[]{4, 5};
        }
        // Moves the faces of these material groups into geometry and makes the remainder the piece
        // mesh's geometry.
        pieceView.viewMesh.setGeometry(pieceView.viewMesh.getGeometry().remove(geometry, materialIndex));
        Box3 boundingBox = geometry.computeBoundingBox();
        // Stick length along z; half of it is the pivot offset.
        float size = boundingBox.getSize().z;
        float offset = size * 0.5f;
        mesh = new Mesh(geometry, pieceView.viewMesh.getMaterial());
        int sign = left ? -1 : 1;
        // Shifting by half the length puts one end of the stick at the mesh origin so rotateX
        // pivots at that end. The stick is then yawed 30 degrees, left to -x and right to +x.
        // Example: size 20 gives offset 10, and the left stick is turned -30 degrees and shifted
        // -10 in x.
        geometry.center(mesh.position)
                .translateZ(-offset)
                .rotateY(Mathf.toRadians(sign * 30))
                .translateX(offset * sign);
        mesh.position.z = size;
        // Starts raised at the rest angle.
        mesh.rotateX(Mathf.toRadians(MAX_ANGLE));
        pieceView.viewMesh.addChild(mesh);
        // Compute the center of the drumstick head, considering the material index used to build the mesh.
        boundingBox.makeEmpty();
        Vector3 vertex = new Vector3();
        for (int i = 0; i < geometry.groups.count(); i++) {
            if (geometry.groups.get(i) == materialIndex[1]) {
                vertex.fromArrayBuffer(geometry.vertices, i);
                boundingBox.expand(vertex);
            }
        }
        boundingBox.getCenter(headCenter);
    }

    protected void play() {
        // Sets state 1 from any state, so a tap mid-swing restarts the downstroke from the current
        // angle.
        state = 1;
        minigame.soundHandler.play("drum");
    }

    public void update(float deltaTime) {
        if (state == 1) {
            Vector3 eulerAngles = mesh.quaternion.toEulerAngles();
            eulerAngles.x = Mathf.lerp(eulerAngles.x, 0, deltaTime * MOVE_SPEED);
            mesh.quaternion.setFromEulerAngles(eulerAngles);
            // The lerp never reaches 0 exactly, so within 0.01 rad counts as the hit.
            if (eulerAngles.x <= 0.01f) {
                state = 2;
                // The head center is taken through the stick transform into piece space, its
                // height is replaced by 2 above the skin, and the result is moved to world space
                // for the emitter.
                Vector3 vector = headCenter.clone().transform(mesh.position, mesh.quaternion);
                PieceView pieceView = minigame.getPieceView();
                vector.y = pieceView.piece.getMarkerByName("BatterHead").getCenter().y + 2;
                vector.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                minigame.particleSystem.triggerEmitter("drum_strike", vector);
            }
        } else if (state == 2) {
            Vector3 eulerAngles = mesh.quaternion.toEulerAngles();
            eulerAngles.x = Mathf.lerp(eulerAngles.x, Mathf.toRadians(MAX_ANGLE), deltaTime * MOVE_SPEED);
            mesh.quaternion.setFromEulerAngles(eulerAngles);
            // The lerp only approaches the rest angle, so the swing counts as raised within 0.01 rad.
            if (eulerAngles.x >= Mathf.toRadians(MAX_ANGLE) - 0.01f) {
                // Rebuilding from identity gives the exact rest pose, dropping lerp and Euler
                // round-trip residue before the next swing.
                mesh.quaternion.identity();
                mesh.rotateX(Mathf.toRadians(MAX_ANGLE));
                state = 0;
            }
        }
    }

    public void destroy() {
        mesh.onDestroy();
        mesh.remove();
    }
}
