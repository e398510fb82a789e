/*
 * Copies a selection of pieces and places the copies. Taps toggle pieces into the selection, Clone
 * swaps each selected piece for its clone, and the next tap places the whole group at the hit
 * point. Placement groups the copies under a temporary pivot box, snaps it to the grid and runs
 * collision detection on it. It then returns each copy to the scene in its new world pose and
 * hands the copies to MoveTool for fine adjustment. While MoveTool is held, taps are not handled
 * here and press events go to it; Confirm, or leaving the tool, releases it and saves a history
 * entry.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class CloneTool extends Tool implements NumberPicker.OnValueChangeListener, View.OnClickListener {
    /**
     * Set only between placement and confirmation; while it is non-null the tool is in transform
     * mode.
     */
    private MoveTool moveTool;
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>(0);
    /**
     * True while picking pieces, false from Clone until confirmation; it decides whether a tap
     * selects or places.
     */
    private boolean selectionMode = true;
    private final OutlinePass outlinePass;

    public CloneTool(MainActivity activity) {
        super(activity);

        outlinePass = new OutlinePass(true);
        outlinePass.setLineWidth(6);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool previousTool, Tool currentTool) {
        final GLRenderer renderer = activity.getRenderer();

        if (currentTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            selectionMode = true;
            update();

            final NumberPicker numberPicker = toolOptionsView.findViewById(R.id.NPStep);
            // The step picker starts at 1 on each activation, matching the step that clonePieces
            // gives MoveTool.
            numberPicker.setValue(1);
            numberPicker.setOnValueChangeListener(this);

            final ImageButton btMultiSelect = toolOptionsView.findViewById(R.id.BTMultiSelect);
            btMultiSelect.setSelected(false);
            btMultiSelect.setOnClickListener(view -> {
                view.setSelected(!view.isSelected());
                // Turning multi-select off drops the whole current selection.
                if (!view.isSelected()) deselectAllPieces();
            });

            toolOptionsView.findViewById(R.id.BTRotateX).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTRotateY).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTClone).setOnClickListener(this);
            toolOptionsView.findViewById(R.id.BTConfirm).setOnClickListener(this);
        } else if (previousTool == this) {
            // Leaving the tool commits any placed clones first, so they are not left held by
            // MoveTool.
            onConfirmButtonClick();
            deselectAllPieces();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    private void deselectAllPieces() {
        selectedPieces.clear();
        outlinePass.removeAllSelectedObjects();
        activity.render();
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        // Press events reach MoveTool only while a placement is being adjusted.
        if (moveTool != null) moveTool.onActionDown(raycaster);
    }

    private void togglePieceSelection(PieceView pieceView) {
        // Adding the outline doubles as a membership test: a false result is taken to mean the
        // piece was already selected, so it is removed from both the list and the pass.
        final int color = ContextCompat.getColor(activity, R.color.colorHighlight);
        final boolean selected = pieceView.viewMesh != null ?
                outlinePass.addSelectedObject(pieceView.viewMesh, color) : outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, color);

        if (!selected) {
            selectedPieces.remove(pieceView);
            if (pieceView.viewMesh != null) {
                outlinePass.removeSelectedObject(pieceView.viewMesh, color);
            } else {
                outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, color);
            }
        } else {
            selectedPieces.add(pieceView);
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Taps are ignored while MoveTool holds the clones.
        if (moveTool != null) return;

        // With selectionMode off, the hit need not be a piece: its point is where the clones go.
        if (selectionMode) {
            if (!PieceHelper.isPiece(hit.object)) return;
            PieceView pieceView = (PieceView) hit.object.getTag();
            boolean multiSelect = toolOptionsView.findViewById(R.id.BTMultiSelect).isSelected();

            if (multiSelect) {
                // In multi-select mode, every piece that collectConnectedPieces returns for
                // argument 3 is toggled, then the tapped piece.
                for (Object3D object : PieceHelper.collectConnectedPieces(pieceView, 3)) {
                    togglePieceSelection((PieceView) object.getTag());
                }
            }

            togglePieceSelection(pieceView);
        } else {
            // Clone the selected pieces
            clonePieces(hit.point);
        }

        update();
    }

    private void update() {
        final TextView textView = toolOptionsView.findViewById(R.id.TVSelectedPieces);
        textView.setText(selectedPieces.size() + " " + activity.getString(selectionMode ? R.string.pieces_selected : R.string.pieces_cloned));
        // Clone is enabled only in selection mode with at least one piece selected, so clonePieces
        // never runs on an empty selection.
        toolOptionsView.findViewById(R.id.BTClone).setEnabled(selectionMode && !selectedPieces.isEmpty());
        // In placement mode, outlines still marking the originals are cleared.
        if (!selectionMode) outlinePass.removeAllSelectedObjects();
        activity.render();
    }

    private void onConfirmButtonClick() {
        if (moveTool == null) return;

        selectionMode = true;
        // Calls MoveTool's onChange with MoveTool as the previous tool, so it runs its own
        // switch-away handling for the placed clones.
        moveTool.onChange(moveTool, this);
        moveTool = null;

        toolOptionsView.findViewById(R.id.LLSelectionOptions).setVisibility(View.VISIBLE);
        toolOptionsView.findViewById(R.id.LLTransformOptions).setVisibility(View.GONE);

        update();

        // A history entry is saved only when a placement was actually confirmed, since the early
        // return skips it otherwise.
        activity.historyManager.save(R.string.clone_tool);
    }

    private void clonePieces(Vector3 position) {
        final Mesh pivotMesh = new Mesh();
        final Box3 groupBoundingBox = new Box3();
        final Box3 boundingBox = new Box3();
        final ArrayList<Object3D> clonedColliderMeshes = new ArrayList<>();

        // Compute group bounding box
        for (PieceView pieceView : selectedPieces) {
            // computeBoundingBox fills the shared scratch box, and each result is merged into the
            // group box.
            groupBoundingBox.union(pieceView.computeBoundingBox(boundingBox));
        }

        // Setup the pivot mesh
        groupBoundingBox.getCenter(pivotMesh.position);
        // The size is rounded before building the pivot box and is reused for grid snapping.
        Vector3 groupSize = groupBoundingBox.getSize().round();
        pivotMesh.setGeometry(new BoxGeometry(groupSize.x, groupSize.y, groupSize.z));

        // Add the cloned collider meshes to pivot mesh
        for (PieceView pieceView : selectedPieces) {
            // Positions are turned into pivot-local coordinates before reparenting, so each clone
            // keeps its offset from the group centre.
            Transform.worldPointToLocal(pivotMesh.position, pivotMesh.quaternion, pieceView.colliderMesh.position);
            pieceView.colliderMesh.setParent(pivotMesh);
            clonedColliderMeshes.add(pieceView.colliderMesh);
        }

        // Reposition the pivot mesh
        pivotMesh.position.copy(position);
        // Moving the pivot moves all its children. It is snapped with a grid size derived from the
        // group box, then handed to the collision detector along with the clones.
        GridHelper.snapToGrid(pivotMesh.position, PieceHelper.getGridSize(groupBoundingBox), groupSize);
        activity.simpleCollisionDetector.detectCollision(pivotMesh, clonedColliderMeshes);
        // updateMatrix makes the world poses read below include the pivot's new transform.
        pivotMesh.updateMatrix();

        final Scene scene = activity.getScene();

        // Add the cloned pieces to scene and update their view mesh transform
        for (PieceView pieceView : selectedPieces) {
            // The world pose is copied into the local fields before reparenting, so that as a
            // direct child of the scene each clone stays where the pivot put it.
            pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
            pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
            pieceView.colliderMesh.setParent(scene);
            // Each clone becomes a regular scene object: tracked in activity.objects, with its
            // view added and synced to the collider.
            activity.objects.add(pieceView.colliderMesh);
            activity.getPieceHelper().addToScene(pieceView);
            pieceView.updateViewMeshTransform();
        }

        // Expand the visual grid
        activity.getVisualGrid().expand();

        // Placement happens once: the selection is emptied and the tool stays in MoveTool-driven
        // adjustment until Confirm.
        selectionMode = false;
        selectedPieces.clear();
        outlinePass.removeAllSelectedObjects();
        activity.render();

        // Setup MoveTool
        moveTool = (MoveTool) activity.tools.get("move");
        moveTool.setStep(1);
        moveTool.setActiveObjects(clonedColliderMeshes);

        toolOptionsView.findViewById(R.id.LLSelectionOptions).setVisibility(View.GONE);
        toolOptionsView.findViewById(R.id.LLTransformOptions).setVisibility(View.VISIBLE);
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, float newValue) {
        // The picker only affects an active MoveTool.
        if (moveTool != null) moveTool.setStep(newValue);
    }

    @Override
    public void onClick(View view) {
        final int resId = view.getId();
        switch (resId) {
            case R.id.BTClone:
                selectionMode = false;
                for (int i = 0; i < selectedPieces.size(); i++) {
                    // Each selected piece is replaced in the list by its clone, so the originals
                    // stay where they are and later steps move only the copies.
                    selectedPieces.set(i, selectedPieces.get(i).clone());
                }
                update();
                break;
            case R.id.BTConfirm:
                onConfirmButtonClick();
                break;
            case R.id.BTRotateX:
            case R.id.BTRotateY:
                RotateTool rotateTool = (RotateTool) activity.tools.get("rotate");
                // The X button rotates about Vector3.up and the Y button about Vector3.forward,
                // acting on the clones that MoveTool holds.
                rotateTool.rotate(resId == R.id.BTRotateX ? Vector3.up : Vector3.forward, moveTool.activeObjects);
                break;
        }
    }
}
