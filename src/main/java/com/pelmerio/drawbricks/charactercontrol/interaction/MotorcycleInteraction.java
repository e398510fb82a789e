/*
 * Puts the controllable character on a motorcycle piece by attaching its mesh at the origin of the
 * motorcycle's mesh, and returns it to its saved transform on cancel. start records the
 * character's transform and the camera mode and hides the non-head equipment, while cancel puts
 * the collider and the camera back. Requesting a start marks the manager as interacting, so the
 * next click on the interaction button ends the ride. The riding flag keeps a piece-state restore
 * from cancelling a ride that has already ended.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Interaction to sit on a motorcycle.
 */
public class MotorcycleInteraction extends Interaction {
    /**
     * Character transform from before mounting; allocated on the first start and reused by later
     * starts.
     */
    private Vector3 originPosition;
    private Quaternion originQuaternion;
    private TargetCamera.ViewMode originViewMode;
    private boolean riding;

    public MotorcycleInteraction(InteractionManager manager) {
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

        for (Equipment.Section section : Equipment.Section.values()) {
            if (section != Equipment.Section.HEAD) {
                controllableCharacter.setEquipmentVisible(section, false);
            }
        }
        // Zero position and identity rotation put the character at the motorcycle mesh's own
        // origin once it becomes its child, rather than at a marker as with a chair.
        controllableCharacter.mesh.position.setZero();
        controllableCharacter.mesh.quaternion.identity();
        controllableCharacter.mesh.pose("sit_on_motorcycle");

        activePiece.viewMesh.addChild(controllableCharacter.mesh);
        controllableCharacter.mesh.setVisible(true);
        // The collider mesh takes the character's world transform so it follows the seat instead
        // of staying where the character stood.
        controllableCharacter.mesh.getWorldPosition(controllableCharacter.pieceView.colliderMesh.position);
        controllableCharacter.mesh.getWorldQuaternion(controllableCharacter.pieceView.colliderMesh.quaternion);

        // The camera's ray test now targets the motorcycle's body; cancel points it back at the
        // character's body.
        characterControl.characterCamera.getCameraRayTest().setTargetBody(activePiece.body);
        originViewMode = characterControl.characterCamera.getViewMode();
        characterControl.setCameraViewMode(TargetCamera.ViewMode.CHASE_VIEW);
        riding = true;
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
        riding = false;
    }

    @Override
    protected synchronized void requestStart(PieceView activePiece) {
        super.requestStart(activePiece);
        // Setting interacting makes the base update record this interaction as current when it
        // starts, or clear the flag when it cannot start.
        manager.interacting = true;
    }

    @Override
    public void onRestorePieceState(PieceView pieceView, boolean fromCharacterControl) {
        // Undoes the ride only while an interaction is in progress and the character is riding.
        if (manager.interacting && riding) {
            cancel();
        }
    }
}
