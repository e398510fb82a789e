/*
 * Seats the controllable character on a chair piece by making its mesh a child of the chair's
 * mesh, and stands it back at its saved transform when the interaction is cancelled. start saves
 * the origin and switches the camera, and cancel restores both. The seated flag lets a piece-state
 * restore undo only a seating that is still active.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

public class ChairInteraction extends Interaction {
    /**
     * Transform from before sitting; allocated on the first start and overwritten on each later
     * start.
     */
    private Vector3 originPosition;
    private Quaternion originQuaternion;
    private TargetCamera.ViewMode originViewMode;
    private boolean seated;

    public ChairInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        CharacterControl characterControl = manager.characterControl;
        characterControl.hideCharacter();
        if (originPosition == null) {
            originPosition = new Vector3();
        }
        if (originQuaternion == null) {
            originQuaternion = new Quaternion();
        }
        ControllableCharacter controllableCharacter = characterControl.controllableCharacter;
        originPosition.copy(controllableCharacter.mesh.position);
        originQuaternion.copy(controllableCharacter.mesh.quaternion);

        // Places the character at the centre of the chair marker closest to where it stood, so on
        // a piece with several markers the nearest seat is chosen.
        activePiece.piece.getClosestMarker(originPosition, activePiece.viewMesh).getCenter(controllableCharacter.mesh.position);
        for (Equipment.Section section : Equipment.Section.values()) {
            if (section != Equipment.Section.HEAD) {
                controllableCharacter.setEquipmentVisible(section, false);
            }
        }
        controllableCharacter.mesh.quaternion.identity();
        controllableCharacter.mesh.pose("sit_on_chair");

        // As a child of the chair mesh the character stays on the seat when the chair moves; its
        // world transform is then copied to the collider mesh so the collider matches the seated
        // pose.
        activePiece.viewMesh.addChild(controllableCharacter.mesh);
        controllableCharacter.mesh.setVisible(true);
        controllableCharacter.mesh.getWorldPosition(controllableCharacter.pieceView.colliderMesh.position);
        controllableCharacter.mesh.getWorldQuaternion(controllableCharacter.pieceView.colliderMesh.quaternion);

        characterControl.characterCamera.getCameraRayTest().setTargetBody(activePiece.body);
        // Saved before switching to chase view so that cancel can put the camera back in the
        // player's own mode.
        originViewMode = characterControl.characterCamera.getViewMode();
        characterControl.setCameraViewMode(TargetCamera.ViewMode.CHASE_VIEW);
        seated = true;
    }

    @Override
    protected void cancel() {
        CharacterControl characterControl = manager.characterControl;
        ControllableCharacter controllableCharacter = characterControl.controllableCharacter;

        characterControl.characterCamera.getCameraRayTest().setTargetBody(controllableCharacter.pieceView.body);

        controllableCharacter.pieceView.colliderMesh.position.copy(originPosition);
        controllableCharacter.pieceView.colliderMesh.quaternion.copy(originQuaternion);
        controllableCharacter.pieceView.updateViewMeshTransform();

        characterControl.showCharacter();
        characterControl.setCameraViewMode(originViewMode);
        seated = false;
    }

    @Override
    protected boolean isCanStart() {
        // Besides the base checks, the chair must be nearly upright: its first and third Euler
        // angles must each be within 0.1 of zero, while the second is unrestricted.
        return super.isCanStart() && Math.abs(activePiece.body.quaternion.getEulerAngleAt(0)) <= 0.1F &&
                Math.abs(activePiece.body.quaternion.getEulerAngleAt(2)) <= 0.1F;
    }

    @Override
    protected synchronized void requestStart(PieceView activePiece) {
        super.requestStart(activePiece);
        // Marking the manager as interacting makes the base update record this as the current
        // interaction on success, or clear the flag if the chair cannot be used, so the next click
        // cancels instead of starting again.
        manager.interacting = true;
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean fromCharacterControl) {
        // Undoes the seating only while an interaction is in progress and the character is seated.
        if (manager.interacting && seated) {
            cancel();
        }
    }
}
