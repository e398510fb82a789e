/*
 * Moves pieces in steps with directional buttons, or drags a single active piece across other
 * objects with grid snapping and collision checks. Tool options choose what moves: one piece, a
 * chain of connected pieces, or a whole building. A building is either all pieces sharing a
 * buildingID, or every piece in vehicle-creator mode. The chain button and building checkbox clear
 * each other. A drag starts in onActionDown when the single active piece is hit, follows the
 * pointer in onActionMove, and ends in onActionUp with a snap and a history save.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;
import android.widget.ImageButton;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class MoveTool extends TransformControlsTool implements NumberPicker.OnValueChangeListener {

    /**
     * Shared scratch vector. For button moves it holds the move vector, and during a drag it holds
     * the grab point relative to the piece position.
     */
    private final Vector3 offset = new Vector3();
    /**
     * Rounded bounding-box size of the dragged piece, captured on action down and used when
     * snapping it to the grid.
     */
    private final Vector3 size = new Vector3();

    /**
     * Grid step in units of 32, used both by button moves and by drag snapping.
     */
    private float step = 1.0f;
    private boolean isDragObject = false;

    public MoveTool(MainActivity activity) {
        // The four horizontal sides share the XZ move icon, and up and down use the Y icon.
        super(activity, new Button[]{
                new Button(Side.FORWARD, R.drawable.transform_controls_move_xz),
                new Button(Side.BACK, R.drawable.transform_controls_move_xz),
                new Button(Side.LEFT, R.drawable.transform_controls_move_xz),
                new Button(Side.RIGHT, R.drawable.transform_controls_move_xz),
                new Button(Side.UP, R.drawable.transform_controls_move_y),
                new Button(Side.DOWN, R.drawable.transform_controls_move_y),
        });
        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        super.onChange(oldTool, newTool);

        if (toolOptionsView == null) return;

        if (newTool == this) {
            // The step resets to 1 on every activation, and the picker is synced to it.
            step = 1.0f;

            NumberPicker NPStep = toolOptionsView.findViewById(R.id.NPStep);
            NPStep.setValue(step);
            NPStep.setOnValueChangeListener(this);

            CheckBox CBMoveBuilding = toolOptionsView.findViewById(R.id.CBMoveBuilding);
            ImageButton BTMoveChain = toolOptionsView.findViewById(R.id.BTMoveChain);
            BTMoveChain.setSelected(false);
            BTMoveChain.setOnClickListener((v) -> {
                CBMoveBuilding.setChecked(false);

                v.setSelected(!v.isSelected());
                if (!v.isSelected()) {
                    destroy();
                }
            });

            ImageButton BTCenterBuilding = toolOptionsView.findViewById(R.id.BTCenterBuilding);

            CBMoveBuilding.setChecked(false);
            CBMoveBuilding.setOnCheckedChangeListener((v, isChecked) -> {
                BTMoveChain.setSelected(false);

                // In vehicle-creator mode, checking the box activates every piece at once. Outside
                // that mode, the building is chosen per tap in onActionSelection. The center
                // button is enabled only while a whole building is active.
                if (isChecked && activity.isVehicleCreatorMode()) {
                    ArrayList<Object3D> objects = new ArrayList<>();

                    for (Object3D object3D : activity.objects) {
                        if (PieceHelper.isPiece(object3D)) objects.add(object3D);
                    }

                    if (objects.isEmpty()) {
                        AppUtils.setButtonEnabled(BTCenterBuilding, false);
                        destroy();
                        return;
                    }

                    setActiveObjects(objects);

                    AppUtils.setButtonEnabled(BTCenterBuilding, true);
                } else if (!isChecked) {
                    AppUtils.setButtonEnabled(BTCenterBuilding, false);
                    destroy();
                }
                activity.render();
            });

            AppUtils.setButtonEnabled(BTCenterBuilding, false);
            BTCenterBuilding.setOnClickListener((v) -> centerBuilding());
        }
    }

    @Override
    protected void onButtonClick(Button button) {
        // Step size grows with camera distance. For example, a midpoint 50000 away gives
        // ceil(1.5625) = 2, so with step 1 the offset is 32 × 2 = 64 times the button's direction.
        // A midpoint at the camera gives 0 and no movement.
        int distanceInMil = Mathf.ceil(midpoint().distanceTo(activity.getCamera().position) / 32000);
        float stepDistance = step * 32.0f;
        offset.copy(button.side.getDirection()).multiply(stepDistance * distanceInMil);

        // All active objects are hidden, then each is made visible only while its own shifted
        // position is tested, and is then put back.
        for (Object3D activeObject : activeObjects) {
            activeObject.setVisible(false);
        }

        boolean hasCollision = false;
        Vector3 cursor = new Vector3();

        for (Object3D activeObject : activeObjects) {
            cursor.copy(activeObject.position);
            activeObject.position.add(offset);
            activeObject.setVisible(true);

            if (activity.simpleCollisionDetector.detectCollision(activeObject, true)) {
                hasCollision = true;
            }

            activeObject.setVisible(false);
            activeObject.position.copy(cursor);

            // The first collision stops testing, and none of the group moves.
            if (hasCollision) break;
        }

        for (Object3D activeObject : activeObjects) {
            activeObject.setVisible(true);
        }

        // The move is all or nothing, and each moved piece gets its onTransform callback.
        if (!hasCollision) {
            for (Object3D activeObject : activeObjects) {
                activeObject.position.add(offset);
                PieceView pieceView = (PieceView) activeObject.getTag();
                pieceView.piece.onTransform(pieceView);
            }
        }

        // A lone piece is also snapped to its closest object, whether or not it moved.
        if (activeObjects.size() == 1) {
            PieceHelper.snapToClosestObject(activity, (PieceView) activeObjects.get(0).getTag());
        }

        activity.historyManager.save(R.string.move_tool);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!isCanTransformObject(hit.object)) return;

        // Tapping an already active object keeps the current selection.
        if (isActiveObject(hit.object)) {
            return;
        }

        CheckBox CBMoveBuilding = toolOptionsView.findViewById(R.id.CBMoveBuilding);
        // Building mode outside vehicle-creator collects every piece whose buildingID matches the
        // hit piece's. A piece without one moves alone.
        if (CBMoveBuilding.isChecked() && !activity.isVehicleCreatorMode()) {
            activity.removeObjectHighlight();

            PieceView pieceView = (PieceView) hit.object.getTag();
            if (pieceView.hasAttribute("buildingID")) {
                String buildingID = pieceView.getAttribute("buildingID").toString();
                ArrayList<Object3D> objects = new ArrayList<>();
                PieceView tmpPieceView;
                for (Object3D object3D : activity.objects) {
                    if (!PieceHelper.isPiece(object3D)) continue;
                    tmpPieceView = (PieceView) object3D.getTag();
                    if (tmpPieceView.hasAttribute("buildingID") &&
                            tmpPieceView.getAttribute("buildingID").equals(buildingID)) {
                        objects.add(object3D);
                    }
                }

                setActiveObjects(objects);
            } else {
                setActiveObject(hit.object);
            }
        } else if (toolOptionsView.findViewById(R.id.BTMoveChain).isSelected()) {
            activity.removeObjectHighlight();
            //noinspection ConstantConditions
            ArrayList<Object3D> objects = PieceHelper.collectConnectedPieces((PieceView) hit.object.getTag(), 0);
            // The chain always includes the tapped piece itself.
            if (!objects.contains(hit.object)) {
                objects.add(hit.object);
            }
            setActiveObjects(objects);
        } else {
            setActiveObject(hit.object);
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        super.onActionDown(raycaster);

        // Dragging is only possible with exactly one active object.
        @SuppressWarnings("ConstantConditions") Object3D object3D = (activeObjects != null && activeObjects.size() == 1) ?
                activeObjects.get(0) : null;

        if (object3D != null && raycaster.intersectObject(object3D).hasHit) {
            if (!isCanTransformObject(object3D)) return;

            Box3 bbox = ((PieceView) object3D.getTag()).computeBoundingBox();
            bbox.getSize(size).round();

            // Horizontal plane through the bottom of the piece's bounding box. The offset from the
            // piece position to where the ray meets it keeps the grab point under the pointer. If
            // the ray misses the plane, no drag starts and orbit controls stay on.
            Plane plane = new Plane(Vector3.up, new Vector3(0, bbox.min.y, 0));

            offset.setZero();
            Vector3 intersection = new Vector3();
            if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, intersection) != null) {
                offset.copy(intersection).sub(object3D.position);
                enableOrbitControls = false;
                isDragObject = true;
            }
        }
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        @SuppressWarnings("ConstantConditions") Object3D object3D = (activeObjects != null && activeObjects.size() == 1) ?
                activeObjects.get(0) : null;

        if (isDragObject && object3D != null) {
            // hide the dragged object from the raycast while picking the drop point
            object3D.layers.set(27);
            RaycastHit<Object3D> hit = raycaster.intersectObjects(activity.objects);
            object3D.layers.unset(27);

            if (hit.hasHit) {
                PieceView pieceView = (PieceView) object3D.getTag();

                // New position is the hit point minus the grab offset, lifted by one unit up
                // before snapping.
                object3D.position.subVectors(hit.point, this.offset).add(Vector3.up);

                // Snaps on a grid of step × 32, for example 32 at step 1, taking the piece size
                // into account.
                GridHelper.snapToGrid(object3D.position, step * 32.0f, size);
                activity.simpleCollisionDetector.detectCollision(object3D);
                pieceView.piece.onTransform(pieceView);
                activity.getVisualGrid().expand();
                pieceView.updateViewMeshTransform();
                hide();
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        super.onActionUp(raycaster);

        @SuppressWarnings("ConstantConditions") Object3D object3D = (activeObjects != null && activeObjects.size() == 1) ?
                activeObjects.get(0) : null;

        if (isDragObject && object3D != null) {
            PieceView pieceView = (PieceView) object3D.getTag();
            // Snapping and saving happen once per drag, at release, and the drag flag is cleared
            // on every release.
            PieceHelper.snapToClosestObject(activity, pieceView);

            activity.historyManager.save(R.string.move_tool);
        }

        isDragObject = false;
    }

    /**
     * Centers the union bounding box of the active pieces. Every piece in the scene is temporarily
     * parented to a group object at that center with its position made local. The group is then
     * moved to x = 0, z = 0 and half the building height, and snapped to the grid. Finally each
     * piece is re-parented to the scene with its world transform baked in. For example, a box 64
     * tall puts the group at y = 32 before snapping.
     */
    private void centerBuilding() {
        if (activeObjects.isEmpty()) return;

        Box3 groupBbox = new Box3();
        Box3 bbox = new Box3();
        for (Object3D object3D : activeObjects) {
            if (!PieceHelper.isPiece(object3D)) continue;
            PieceView pieceView = (PieceView) object3D.getTag();

            groupBbox.union(pieceView.computeBoundingBox(bbox));
        }

        Object3D groupObject3D = new Object3D();
        groupBbox.getCenter(groupObject3D.position);

        Vector3 buildingSize = groupBbox.getSize().round();
        SparseArray<Vector3> positions = new SparseArray<>();

        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D)) continue;

            positions.put(object3D.id, object3D.position.clone());

            // Converts the piece's position into the group's local space so parenting does not
            // shift it.
            Transform.worldPointToLocal(groupObject3D.position, groupObject3D.quaternion, object3D.position);

            object3D.setParent(groupObject3D);
        }

        groupObject3D.position.set(0, buildingSize.y / 2, 0);
        GridHelper.snapToGrid(groupObject3D.position, PieceHelper.getGridSize(groupBbox), buildingSize);
        groupObject3D.updateMatrix();

        Scene scene = activity.getScene();

        for (Object3D object3D : activity.objects) {
            if (!PieceHelper.isPiece(object3D)) continue;

            // World position and rotation are read while still parented, then kept once the piece
            // returns to the scene.
            object3D.getWorldPosition(object3D.position);
            object3D.getWorldQuaternion(object3D.quaternion);

            object3D.setParent(scene);
            ((PieceView) object3D.getTag()).updateViewMeshTransform();
        }

        activity.getVisualGrid().expand();
        // Refreshes the transform controls for the moved pieces.
        update();
        activity.render();

        activity.historyManager.save(R.string.move_tool);
    }

    public float getStep() {
        return step;
    }

    public void setStep(float step) {
        this.step = step;
    }

    // Event Listeners

    @Override
    public void onValueChange(NumberPicker numberPickerView, float value) {
        // A new step only affects later moves and drags, and pieces already placed keep their
        // positions.
        step = value;
    }
}
