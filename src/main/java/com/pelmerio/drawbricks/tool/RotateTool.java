/*
 * Rotates pieces in the scene in two ways: fixed-step turns with collision checks and grid
 * snapping, and drag-driven hinge turns for chain-linked pieces. A tap goes through
 * onActionSelection, which squares up misaligned pieces, picks the hinge or basic button set, and
 * rotates a tapped active object about the up axis. Button clicks and drags then act on the first
 * active object. Every attempt saves the pose, applies the turn and asks the activity's collision
 * detector, putting the saved pose back if it collides. Successful single-piece turns record the
 * piece and quaternion that onClear resets.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.ChainLinkPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SingleAxisRotationPiece;

import java.util.ArrayList;
import java.util.List;

public class RotateTool extends TransformControlsTool {
    /**
     * Set only by the single-object rotate when an attempt succeeds, and cleared by onClear.
     */
    private Piece lastRotatedPiece;
    /**
     * Holds a copy of the quaternion of the last successfully rotated object. The field is final,
     * so only its value changes; onClear resets it to identity.
     */
    public final Quaternion currentQuaternion = new Quaternion();
    /**
     * Bounds in whole degrees for the relative hinge angle computed in hingeRotate. A drag that
     * would leave the range -30 to 90 is undone.
     */
    private final static byte HINGE_MIN_ANGLE = -30;
    private final static byte HINGE_MAX_ANGLE = 90;

    /**
     * In onButtonClick, left and right turn about Vector3.up, and up and down turn about
     * Vector3.forward.
     */
    private final Button[] basicRotationButtons = new Button[]{
            new Button(Side.LEFT, R.drawable.transform_controls_rotate_y),
            new Button(Side.RIGHT, R.drawable.transform_controls_rotate_y),
            new Button(Side.UP, R.drawable.transform_controls_rotate_z),
            new Button(Side.DOWN, R.drawable.transform_controls_rotate_z)
    };
    /**
     * Shown only for hinge pieces. onButtonClick ignores them, and they act through the touch move
     * and touch up handlers.
     */
    private final Button[] hingeRotationButtons = new Button[]{
            new Button(Side.UP, R.drawable.transform_controls_hinge_rotate, new Vector2(1.5f, 0.75f)),
            new Button(Side.DOWN, R.drawable.transform_controls_hinge_rotate, new Vector2(1.5f, 0.75f))
    };

    public RotateTool(MainActivity activity) {
        super(activity, null);
        // onActionSelection swaps between the two button sets depending on the tapped piece.
        setButtons(basicRotationButtons);
    }

    /**
     * Turns the object by angle degrees about the pivot and direction of its first linked
     * neighbour, using the previous side when it has one. The turn is undone if the resulting
     * hinge angle leaves the allowed range or anything collides. Does nothing when there are no
     * linked pieces.
     */
    private void hingeRotate(ArrayList<ChainLinkPiece.LinkedPiece> previousLinkedPieces,
                             ArrayList<ChainLinkPiece.LinkedPiece> nextLinkedPieces, Object3D object, float angle) {
        if (previousLinkedPieces.isEmpty() && nextLinkedPieces.isEmpty()) {
            return;
        }
        // Saved copies serve both for rollback and as the old frame in which the following pieces
        // are re-expressed.
        Vector3 currentPosition = object.position.clone();
        Quaternion currentQuaternion = object.quaternion.clone();
        boolean isReversed = !previousLinkedPieces.isEmpty();
        ChainLinkPiece.LinkedPiece linkedPiece = isReversed ? previousLinkedPieces.get(0) : nextLinkedPieces.get(0);

        Transform.rotateAround(object, linkedPiece.pivot, linkedPiece.direction, Mathf.toRadians(angle));
        float linkedPieceRotation = linkedPiece.object.quaternion.getAngle(linkedPiece.direction);
        float objectRotation = object.quaternion.getAngle(linkedPiece.direction);
        // The difference is taken in opposite order depending on which side the pivot comes from.
        // Example: reversed, object angle 1.0 rad, neighbour 0.5 rad, giving 0.5 rad, about 28.6,
        // rounded to 29 degrees, which is inside the range.
        int rotation = (int) Math.round(Math.toDegrees(Mathf.normalizeAngle(isReversed ? objectRotation - linkedPieceRotation : linkedPieceRotation - objectRotation)));

        // Move the following pieces along with the rotated one, keeping their original transforms for undo
        ArrayList<Transform> nextPieceTransforms = new ArrayList<>();
        // Following pieces are carried along only when neighbours exist on both sides. Otherwise
        // nextPieceTransforms stays empty, and the rollback below skips them.
        if (!previousLinkedPieces.isEmpty() && !nextLinkedPieces.isEmpty()) {
            PieceView pieceView = (PieceView) object.getTag();
            for (ChainLinkPiece.LinkedPiece linkedPiece1 : nextLinkedPieces) {
                nextPieceTransforms.add(new Transform(linkedPiece1.object.position, linkedPiece1.object.quaternion));
                // The piece is converted into the object's old local frame and then placed with
                // its new transform, so it keeps its pose relative to the object.
                Transform.worldPointToLocal(currentPosition, currentQuaternion, linkedPiece1.object.position);
                Transform.worldQuaternionToLocal(currentQuaternion, linkedPiece1.object.quaternion);
                linkedPiece1.object.position.transform(object.position, object.quaternion);
                linkedPiece1.object.quaternion.multiply(object.quaternion).normalize();

                PieceView linkedPieceView1 = (PieceView) linkedPiece1.object.getTag();
                // Each moved piece is then shifted so that its Connector marker meets the Back
                // marker of the piece before it. pieceView advances so the next iteration attaches
                // to this one.
                Marker linkedPieceConnectorMarker = linkedPieceView1.piece.getMarkerByName("Connector");
                Marker pieceBackMarker = pieceView.piece.getMarkerByName("Back");
                Vector3 linkedPieceConnectorMarkerWorldPoint = linkedPieceConnectorMarker.getCenter().transform(linkedPiece1.object.position, linkedPiece1.object.quaternion);
                Vector3 pieceBackMarkerWorldPoint = pieceBackMarker.getCenter().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                Transform.translateTo(linkedPiece1.object, linkedPieceConnectorMarkerWorldPoint, pieceBackMarkerWorldPoint);
                pieceView = linkedPieceView1;
            }
        }

        // Cancels when the angle is out of range or the object collides. Only when neither holds
        // are the following pieces tested, stopping at the first collision.
        boolean cancelRotation = rotation < HINGE_MIN_ANGLE || rotation > HINGE_MAX_ANGLE || activity.simpleCollisionDetector.detectCollision(object, true);
        if (!cancelRotation) {
            for (ChainLinkPiece.LinkedPiece linkedPiece1 : nextLinkedPieces) {
                if (activity.simpleCollisionDetector.detectCollision(linkedPiece1.object, true)) {
                    cancelRotation = true;
                    break;
                }
            }
        }
        if (cancelRotation) {
            object.position.copy(currentPosition);
            object.quaternion.copy(currentQuaternion);
        }
        for (int i = 0; i < nextLinkedPieces.size(); i++) {
            ChainLinkPiece.LinkedPiece linkedPiece1 = nextLinkedPieces.get(i);
            // Saved transforms exist only when the loop above moved the pieces, so the size check
            // skips the case where they never moved.
            if (cancelRotation && nextPieceTransforms.size() == nextLinkedPieces.size()) {
                Transform nextPieceTransform = nextPieceTransforms.get(i);
                linkedPiece1.object.position.copy(nextPieceTransform.position);
                linkedPiece1.object.quaternion.copy(nextPieceTransform.quaternion);
            }
            // View meshes are refreshed whether or not the turn was cancelled, so visuals match
            // the collider state.
            PieceView linkedPieceView1 = (PieceView) linkedPiece1.object.getTag();
            linkedPieceView1.updateViewMeshTransform();
        }
        ((PieceView) object.getTag()).updateViewMeshTransform();
    }

    /**
     * Tries up to four cumulative turns of rotationStep from the original pose and keeps the first
     * that does not collide. With a quarter-turn step it tries 90, 180, 270 and 360 degrees. If
     * all four collide, the object ends at its saved pose and no history is saved.
     */
    private void rotate(Vector3 axis, Object3D object) {
        final Box3 bBox = new Box3();
        final PieceView pieceView = (PieceView) object.getTag();
        final Vector3 currentPosition = object.position.clone();
        final Quaternion currentQuaternion = object.quaternion.clone();
        float rotationStep = pieceView.piece.getRotationStep(axis, pieceView);
        Vector3 rotationPivot = pieceView.piece.getRotationPivot(axis, pieceView);
        // Grid snapping applies only when the step is exactly a quarter turn as a float and the
        // piece has no pivot of its own.
        boolean snapToGrid = rotationStep == 1.5707964f;
        boolean canRotate = false;
        float angle = rotationStep;
        for (int i = 0; i < 4; i++) {
            if (rotationPivot != null) {
                Transform.rotateAround(object, rotationPivot, axis, angle);
            } else {
                object.rotateOnWorldAxis(axis, angle);
            }
            if (snapToGrid && rotationPivot == null) {
                pieceView.computeBoundingBox(bBox);
                Vector3 size = bBox.getSize().round();
                GridHelper.snapToGrid(object.position, PieceHelper.getGridSize(bBox), size);
            }
            if (!activity.simpleCollisionDetector.detectCollision(object, true)) {
                canRotate = true;
                RotateTool.this.currentQuaternion.copy(object.quaternion);
                lastRotatedPiece = pieceView.piece;
                break;
            }
            // Restores the pose before the next, larger angle is tried, so each attempt starts
            // from the original orientation.
            object.position.copy(currentPosition);
            object.quaternion.copy(currentQuaternion);
            angle += rotationStep;
        }
        // The grid is expanded and the view mesh updated even when every attempt failed.
        activity.getVisualGrid().expand();
        pieceView.updateViewMeshTransform();
        if (canRotate) {
            // onTransform and the history entry happen only after a successful turn.
            pieceView.piece.onTransform(pieceView);
            activity.historyManager.save(R.string.rotate_tool);
        }
    }

    /**
     * Turns the whole group one quarter turn as a rigid body about the centre of the union of
     * their bounding boxes. Collider meshes are reparented under a temporary pivot, the pivot is
     * turned and snapped, then world transforms are read back and the meshes return to the scene.
     * Unlike the single-object rotate, this saves no history.
     */
    public void rotate(Vector3 axis, List<Object3D> objects) {
        Object3D pivot = new Object3D();
        Box3 boundingBox = new Box3();
        Box3 bBox = new Box3();
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.computeBoundingBox(bBox);
            boundingBox.union(bBox);
        }
        boundingBox.getCenter(pivot.position);
        Transform[] transforms = new Transform[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            Object3D object = objects.get(i);
            PieceView pieceView = (PieceView) object.getTag();
            // World transforms are kept so that a collision can restore every mesh.
            transforms[i] = new Transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
            Transform.worldPointToLocal(pivot.position, pivot.quaternion, pieceView.colliderMesh.position);
            pieceView.colliderMesh.setVisible(false);
            pieceView.colliderMesh.setParent(pivot);
        }
        pivot.rotateOnWorldAxis(axis, 1.5707964f);
        Vector3 size = boundingBox.getSize().round();
        GridHelper.snapToGrid(pivot.position.round(), PieceHelper.getGridSize(boundingBox), size);
        pivot.updateMatrix();
        Scene scene = activity.getScene();
        boolean cancelRotation = false;
        // Every mesh is returned to world space and to the scene even after a collision is found,
        // and collision testing stops at the first hit.
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
            pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
            pieceView.colliderMesh.setParent(scene);
            if (cancelRotation) {
                continue;
            }
            // The object is made visible only for the collision test and hidden again, until the
            // loop below shows the collider meshes.
            object.setVisible(true);
            if (activity.simpleCollisionDetector.detectCollision(object, true)) {
                cancelRotation = true;
            }
            object.setVisible(false);
        }
        for (int i = 0; i < objects.size(); i++) {
            Object3D object = objects.get(i);
            PieceView pieceView = (PieceView) object.getTag();
            if (cancelRotation) {
                pieceView.colliderMesh.position.copy(transforms[i].position);
                pieceView.colliderMesh.quaternion.copy(transforms[i].quaternion);
            }
            pieceView.colliderMesh.setVisible(true);
            pieceView.updateViewMeshTransform();
        }
        activity.render();
    }

    /**
     * Returns true with no change for hinge pieces. If alignRotationTo90Degrees returns a
     * correction, the object is squared to it, snapped to the grid and false is returned, so that
     * tap only realigns and does not rotate.
     */
    private boolean isCanRotate(Object3D object) {
        PieceView pieceView = (PieceView) object.getTag();
        if (isUseHingeRotation(pieceView)) {
            return true;
        }
        Vector3 correctRotation = PieceHelper.alignRotationTo90Degrees(object.quaternion);
        if (correctRotation != null) {
            object.quaternion.setFromEulerAngles(correctRotation);
            Box3 boundingBox = pieceView.computeBoundingBox();
            Vector3 size = boundingBox.getSize().round();
            GridHelper.snapToGrid(object.position, PieceHelper.getGridSize(boundingBox), size);
            pieceView.updateViewMeshTransform();
            return false;
        }
        return true;
    }

    /**
     * Single-axis pieces turn at once about their own axis and skip the base handling. A tapped
     * inactive piece gets the matching button set, and a tapped active non-chain-link object turns
     * about the up axis before the base class runs.
     */
    @Override
    public void onActionSelection(RaycastHit<Object3D> intersection) {
        if (PieceHelper.isPiece(intersection.object)) {
            if (!isCanRotate(intersection.object)) {
                return;
            }
            final PieceView pieceView = (PieceView) intersection.object.getTag();
            if (pieceView.piece instanceof SingleAxisRotationPiece) {
                rotate(((SingleAxisRotationPiece) pieceView.piece).getRotationAxis(), intersection.object);
                return;
            }
            if (!isActiveObject(intersection.object)) {
                setButtons(isUseHingeRotation(pieceView) ? hingeRotationButtons : basicRotationButtons);
            }
        }
        if (isActiveObject(intersection.object)) {
            PieceView pieceView = (PieceView) intersection.object.getTag();
            if (!(pieceView.piece instanceof ChainLinkPiece)) {
                rotate(Vector3.up, intersection.object);
            }
        }
        super.onActionSelection(intersection);
    }

    @Override
    public void onButtonClick(Button button) {
        // Acts on the first active object, so at least one must be active.
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        if (isUseHingeRotation(pieceView)) {
            return;
        }
        if (button.side == Side.LEFT || button.side == Side.RIGHT) {
            rotate(Vector3.up, object);
        } else if (button.side == Side.UP || button.side == Side.DOWN) {
            rotate(Vector3.forward, object);
        }
        activity.getVisualGrid().expand();
        pieceView.updateViewMeshTransform();
    }

    @Override
    protected boolean onButtonTouchDown(TransformControlsTool.Button button) {
        // Returns true only for a chain-link piece that reports linked pieces.
        return isUseHingeRotation((PieceView) activeObjects.get(0).getTag());
    }

    @Override
    protected void onButtonTouchMove(TransformControlsTool.Button button, float x, float y) {
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        if (pieceView.piece instanceof ChainLinkPiece) {
            ArrayList<ChainLinkPiece.LinkedPiece> previousLinkedPieces = new ArrayList<>();
            ArrayList<ChainLinkPiece.LinkedPiece> nextLinkedPieces = new ArrayList<>();
            ((ChainLinkPiece) pieceView.piece).findLinkedPieces(pieceView, previousLinkedPieces, nextLinkedPieces);
            // The drag value is negated before rounding and is passed to hingeRotate as degrees.
            // For example, x = 4 leads to a turn of about -4 degrees.
            x = Mathf.roundTo(-1 * x, 2);
            hingeRotate(previousLinkedPieces, nextLinkedPieces, object, x);
        }
    }

    @Override
    protected void onButtonTouchUp(TransformControlsTool.Button button, float x, float y) {
        Object3D object = activeObjects.get(0);
        PieceView pieceView = (PieceView) object.getTag();
        if (pieceView.piece instanceof ChainLinkPiece) {
            ArrayList<ChainLinkPiece.LinkedPiece> previousLinkedPieces = new ArrayList<>();
            ArrayList<ChainLinkPiece.LinkedPiece> nextLinkedPieces = new ArrayList<>();
            ((ChainLinkPiece) pieceView.piece).findLinkedPieces(pieceView, previousLinkedPieces, nextLinkedPieces);
            // Release adds one 5-degree step opposite in sign to x. For example, x = 12 gives -5
            // degrees, still subject to the range and collision checks.
            hingeRotate(previousLinkedPieces, nextLinkedPieces, object, Mathf.sign(x) * -5);
        }
    }

    private boolean isUseHingeRotation(PieceView pieceView) {
        // Hinge mode needs both a chain-link piece and a true result from its hasLinkedPieces
        // check.
        return pieceView.piece instanceof ChainLinkPiece && ((ChainLinkPiece) pieceView.piece).hasLinkedPieces(pieceView);
    }

    public Piece getLastRotatedPiece() {
        // Null until the first successful single-object rotate, and again after onClear.
        return lastRotatedPiece;
    }

    @Override
    public void onClear() {
        // Resets both pieces of state written by the single-object rotate.
        currentQuaternion.identity();
        lastRotatedPiece = null;
    }
}
