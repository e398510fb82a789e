package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

/**
 * Removes tapped pieces from the scene.
 */
public class EraserTool extends Tool {

    public EraserTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        if (!PieceHelper.isPiece(raycastHit.object)) {
            return;
        }
        erase((PieceView) raycastHit.object.getTag());
        activity.getVisualGrid().expand();
        activity.historyManager.save(R.string.eraser_tool);
    }

    /**
     * Takes the piece out of the scene, the physics world, its vehicle and the activity's objects,
     * and lets the piece free what it holds. No undo step is saved here: callers erase pieces in
     * bulk (building, play mode), and the tap above saves its own.
     */
    public void erase(PieceView pieceView) {
        if (pieceView.body != null) {
            pieceView.body.remove();
            pieceView.body = null;
        }
        // As in play mode, the vehicle creator keeps its vehicle whole while testing it.
        if (pieceView.isVehiclePiece() && !activity.isVehicleCreatorMode()) {
            ControllableVehicle controllableVehicle = activity.getControllableVehicleById(pieceView.getAttribute("buildingID").toString());
            if (controllableVehicle != null) {
                controllableVehicle.removePiece(pieceView);
            }
        }
        activity.objects.remove(pieceView.colliderMesh);
        activity.getPieceHelper().removeFromScene(pieceView);
        pieceView.piece.onDestroy(pieceView);
        activity.render();
    }
}
