/*
 * Seats the controllable character on the active piece and stands it back up. startInteraction
 * saves the character's pose and camera mode and hides it. It then re-parents the skinned mesh
 * under the piece's view mesh at the marker closest to where the character stood, posed by
 * sit_down, with a third-person camera. cancelInteraction puts the collider back at the saved
 * pose, returns the mesh to the scene and restores the camera mode, so it expects startInteraction
 * to have run first.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class SeatInteraction extends Interaction {
    /**
     * Pose and camera mode saved by startInteraction and read back by cancelInteraction; the
     * vector and quaternion are made on first use and reused on later seatings.
     */
    private Vector3 originPosition;
    private Quaternion originQuaternion;
    private TargetCamera.CameraMode originCameraMode;

    public SeatInteraction(InteractionManager interactionManager) {
        super(interactionManager);
    }

    @Override
    public void startInteraction() {
        interactionManager.setInteracting(true);

        PieceView pieceView = interactionManager.getActivePiece();
        CharacterControl characterControl = interactionManager.getCharacterControl();
        ControllableCharacter controllableChar = characterControl.getControllableChar();
        characterControl.hideCharacter();

        if (originPosition == null) {
            originPosition = new Vector3();
        }

        if (originQuaternion == null) {
            originQuaternion = new Quaternion();
        }

        // Saves origin state
        originPosition.copy(controllableChar.skinnedMesh.position);
        originQuaternion.copy(controllableChar.skinnedMesh.quaternion);

        // The marker nearest the saved position picks the seat; the mesh moves to its centre with
        // an identity rotation relative to the view mesh it is parented to next.
        Marker marker = ((ModelPiece) pieceView.piece).getClosestMarker(originPosition);
        controllableChar.skinnedMesh.position.copy(marker.center);
        controllableChar.skinnedMesh.quaternion.identity();

        // Advancing the set by 1000 straight after play makes the mesh show an advanced sit_down
        // pose rather than the clip's first frame.
        AnimationSet animationSet = controllableChar.skinnedMesh.getAnimationSet();
        animationSet.get("sit_down").play();
        animationSet.update(1000);

        pieceView.viewMesh.addChild(controllableChar.skinnedMesh);
        controllableChar.skinnedMesh.setVisible(true);

        // After re-parenting, the collider takes the mesh's world pose, so it matches where the
        // mesh now appears on the piece.
        controllableChar.skinnedMesh.getWorldPosition(controllableChar.colliderObject.position);
        controllableChar.skinnedMesh.getWorldQuaternion(controllableChar.colliderObject.quaternion);

        TargetCamera characterCamera = characterControl.getCharacterCamera();
        // The current mode is kept for cancelInteraction, and the request flag tells the character
        // control to update for the new mode.
        originCameraMode = characterCamera.getCameraMode();
        characterCamera.setCameraMode(TargetCamera.CameraMode.THIRD_PERSON);
        characterControl.setRequestUpdateCameraMode(true);

        super.startInteraction();
    }

    @Override
    public void cancelInteraction() {
        CharacterControl characterControl = interactionManager.getCharacterControl();
        ControllableCharacter controllableChar = characterControl.getControllableChar();
        MainActivity mainActivity = characterControl.getActivity();

        // The collider gets the pose saved before seating, then the character's own piece view
        // mesh is updated.
        controllableChar.colliderObject.position.copy(originPosition);
        controllableChar.colliderObject.quaternion.copy(originQuaternion);
        controllableChar.pieceView.updateViewMesh();

        Scene scene = mainActivity.getScene();
        // Moves the skinned mesh back under the scene before the character is shown again.
        scene.addChild(controllableChar.skinnedMesh);
        characterControl.showCharacter();

        characterControl.getCharacterCamera().setCameraMode(originCameraMode);
        characterControl.setRequestUpdateCameraMode(true);

        super.cancelInteraction();
    }

    @Override
    public void onRestorePieceState(PieceView pieceView) {
        // Restoring the piece's state undoes only a seat that is running; otherwise nothing
        // happens.
        if (interactionManager.isInteracting()) {
            cancelInteraction();
        }
    }

    @Override
    public Mode getMode() {
        return Mode.SEAT;
    }
}
