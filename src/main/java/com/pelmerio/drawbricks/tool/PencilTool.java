/*
 * Places the selected piece where the user taps and rebuilds existing pieces. onActionSelection
 * gets a position and rotation from transform and creates a PieceView with the current colors and
 * a cloned config. It registers the collider, drops the placement if it collides while out of the
 * camera's view, and otherwise adds the piece to the scene, snaps it and saves history. replace
 * builds a new view from an old one with a new config or position, erases the old one through the
 * eraser tool, and can rescale around a pivot.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

public class PencilTool extends Tool {
    public PencilTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        Piece currentPiece = activity.getCurrentPiece();

        // If the intersection is a character piece, it cannot be placed on top of it.
        boolean isCharacterPiece =
                PieceHelper.isPiece(raycastHit.object) &&
                        ((PieceView) raycastHit.object.getTag()).piece instanceof CharacterPiece;
        if (isCharacterPiece) return;

        // Get the piece helper to add the piece to the scene.
        PieceHelper pieceHelper = activity.getPieceHelper();
        Vector3 position = new Vector3();
        Quaternion quaternion = new Quaternion();

        // Get the transformed position and rotation.
        transform(raycastHit, position, quaternion);

        // The config is cloned so the placed piece doesn't share mutable values with the palette
        // piece.
        ContentValues config = currentPiece instanceof ConfigurablePiece ?
                ((ConfigurablePiece) currentPiece).getValues().clone() : null;

        // Create a piece view with the selected piece and selected colors.
        PieceView pieceView = new PieceView(
                currentPiece,
                activity.getColors(),
                position,
                quaternion,
                config
        );

        activity.objects.add(pieceView.colliderMesh);

        // If there is a collision with another piece and the piece is out of view, cancel the placement.
        boolean collision = activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh);
        // A collision alone doesn't stop placement. The piece is dropped, and its collider removed
        // again, only when it also lies outside the camera frustum.
        if (collision) {
            if (!inFrustum(pieceView)) {
                activity.objects.remove(pieceView.colliderMesh);
                return;
            }
        }

        // Expand the visual grid to cover the piece placement location
        activity.getVisualGrid().expand();

        // The piece is added to the scene.
        pieceHelper.addToScene(pieceView);
        pieceView.updateViewMeshTransform();
        pieceView.piece.onCreate(pieceView);
        PieceHelper.snapToClosestObject(activity, pieceView);

        // One undo step, labelled with the pencil tool's name, covers the whole placement.
        activity.historyManager.save(R.string.pencil_tool);
    }


    private void transform(RaycastHit<Object3D> raycastHit, Vector3 position, Quaternion quaternion) {
        Piece currentPiece = activity.getCurrentPiece();

        Vector3 pieceSize = new Vector3(currentPiece.getWidth(), currentPiece.getHeight(), currentPiece.getDepth());
        // The target point is pushed off the hit surface along the normal before snapping.
        Vector3 desiredPosition = raycastHit.point.clone().add(raycastHit.normal);

        // On heightfield ground, x and z snap to the piece's own size and y rises by half the
        // height, e.g. 16 for a piece 32 high.
        if (raycastHit.object.getGeometry() instanceof HeightfieldGeometry) {
            desiredPosition.x = GridHelper.snapToGrid(desiredPosition.x, pieceSize.x);
            desiredPosition.z = GridHelper.snapToGrid(desiredPosition.z, pieceSize.z);
            desiredPosition.y += pieceSize.y / 2F;
            position.copy(desiredPosition);
        } else {
            Box3 box3 = new Box3();

            // Verifies if the piece has been rotated.
            RotateTool rotateTool = (RotateTool) activity.tools.get("rotate");
            // If the current piece was last turned with the rotate tool, that rotation is used.
            // Its size is re-measured from the rotated box, e.g. 32×16×64 turned 90° about y
            // becomes 64×16×32.
            boolean fromRotateTool = rotateTool.getLastRotatedPiece() == currentPiece;
            if (fromRotateTool) {
                quaternion.copy(rotateTool.currentQuaternion);

                box3.setFromSize(pieceSize);
                box3.transform(Vector3.zero, quaternion);
                box3.getSize(pieceSize).round();
            }

            // Hits on anything that isn't a piece just snap the pushed-off point to the grid.
            if (!PieceHelper.isPiece(raycastHit.object)) {
                GridHelper.snapToGrid(position.copy(desiredPosition), pieceSize);
                return;
            }

            PieceView placedPieceView = (PieceView) raycastHit.object.getTag();
            // box3 now holds the placed piece's bounds. Its min corner is reused below as the
            // snapping origin.
            Vector3 placedPieceSize = placedPieceView.computeBoundingBox(box3).getSize().round();

            // Finds the closest axis to the intersection normal (n) by comparing dot products.
            raycastHit.normal.applyQuaternion(raycastHit.object.quaternion);
            Quaternion alignQuaternion = new Quaternion();
            Quaternion inverseAlignQuaternion = new Quaternion();

            Vector3[] axes = {
                    Vector3.up,
                    Vector3.down,
                    Vector3.right,
                    Vector3.left,
                    Vector3.forward,
                    Vector3.back
            };
            Vector3 closestAxis = new Vector3();
            float maxDot = -Float.MAX_VALUE;

            // The axis with the largest dot product wins. A normal of (0.1, 0.9, 0) picks up, and
            // ties keep the earlier axis in the list.
            for (Vector3 axis : axes) {
                float dot = raycastHit.normal.dot(axis);

                if (dot > maxDot) {
                    maxDot = dot;
                    closestAxis = axis;
                }
            }

            // Align the piece to the closest axis.
            alignQuaternion.lookAt(closestAxis);
            inverseAlignQuaternion.copy(alignQuaternion).inverse();
            // The piece size is expressed in the frame of that axis, so its x and y are the
            // extents across the hit face.
            Vector3 alignedPieceSize = pieceSize.clone().applyQuaternion(inverseAlignQuaternion).round();

            // Get the final placement quaternion.
            alignQuaternion.lookAt(raycastHit.normal);
            inverseAlignQuaternion.copy(alignQuaternion).inverse();

            // Offset the position from the hit point by half the piece size along the normal.
            raycastHit.point.add(
                    raycastHit.normal.clone().multiply(pieceSize.clone().multiply(0.5F)),
                    position
            );

            // Sizes that match within 1 unit stack the new piece centered on the placed one, with
            // its in-plane offset zeroed. Other sizes snap in-plane to multiples of the aligned
            // size, measured from the placed box's rounded min corner.
            boolean alignedToCenter = pieceSize.isAlmostEquals(placedPieceSize, 1);
            Vector3 zeroPoint = (alignedToCenter ? placedPieceView.colliderMesh.position : box3.min.round()).clone();

            // In the normal-aligned frame only x and y are snapped. z, the distance along the
            // normal, is kept.
            position.sub(zeroPoint)
                    .applyQuaternion(inverseAlignQuaternion);

            position.x = !alignedToCenter ? GridHelper.snapToGrid(position.x, alignedPieceSize.x) : 0F;
            position.y = !alignedToCenter ? GridHelper.snapToGrid(position.y, alignedPieceSize.y) : 0F;

            position.applyQuaternion(alignQuaternion)
                    .round()
                    .add(zeroPoint);

            box3.setFromPointAndSize(
                    position,
                    pieceSize.x,
                    pieceSize.y,
                    pieceSize.z
            );
            // A final snap uses the grid size of a box of the piece's size at the new position.
            GridHelper.snapToGrid(position, PieceHelper.getGridSize(box3), pieceSize);
        }
    }

    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 position) {
        return replace(pieceView, config, position, null);
    }

    /**
     * The camera matrix is refreshed first so the frustum matches the current view. The piece is
     * tested as a sphere of its radius around the collider position.
     */
    private boolean inFrustum(PieceView pieceView) {
        Camera camera = activity.getCamera();
        camera.updateMatrix();

        Frustum frustum = new Frustum();
        frustum.setFromCamera(camera);

        Sphere sphere = new Sphere();
        sphere.center.copy(pieceView.colliderMesh.position);
        sphere.radius = pieceView.getRadius();

        return frustum.intersects(sphere);
    }

    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 position, Vector3 pivotPoint) {
        // The new view keeps the piece, colors and rotation. Position and config are cloned, and a
        // "bone" attribute is carried over.
        PieceView newPieceView = new PieceView(pieceView.piece, pieceView.colors, position != null ? position.clone() : null, config != null ? config.clone() : null);
        newPieceView.colliderMesh.quaternion.copy(pieceView.colliderMesh.quaternion);

        if (pieceView.hasAttribute("bone"))
            newPieceView.setAttribute("bone", pieceView.getAttribute("bone"));

        Vector3 oldPosition = pieceView.colliderMesh.position.clone();
        Vector3 size = null;

        Box3 box3 = new Box3();
        if (pivotPoint != null) size = pieceView.computeBoundingBox(box3).getSize().round();

        Vector3 newSize = newPieceView.computeBoundingBox(box3).getSize().round();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        // The old piece is erased before the new collider is tested or added.
        eraserTool.erase(pieceView);

        // Without a pivot the flag stays true, so the new piece always ends at the old position
        // snapped to the new size, not at the given position.
        boolean detectCollision = true;
        if (pivotPoint != null) {
            Vector3 newPosition = new Vector3();
            // This overwrites the caller's position vector with the new size / 32, so it must be
            // non-null when a pivot is given. With an old size of 64 and a new one of 96, the
            // scale is 2 to 3 around the pivot. If that spot collides, the snapped old position is
            // used instead.
            position.copy(newSize).multiply(1 / 32F);
            Transform.scaleAround(oldPosition, pivotPoint, size.multiply(1 / 32F), position, newPosition);
            newPieceView.colliderMesh.position.copy(newPosition);

            detectCollision = activity.simpleCollisionDetector.detectCollision(newPieceView.colliderMesh, true);
        }

        if (detectCollision) {
            GridHelper.snapToGrid(oldPosition, PieceHelper.getGridSize(box3), newSize);
            newPieceView.colliderMesh.position.copy(oldPosition);
        }

        activity.objects.add(newPieceView.colliderMesh);
        activity.simpleCollisionDetector.detectCollision(newPieceView.colliderMesh);

        activity.getVisualGrid().expand();

        activity.getPieceHelper().addToScene(newPieceView);
        newPieceView.updateViewMeshTransform();
        newPieceView.piece.onCreate(newPieceView);

        activity.render();
        return newPieceView;
    }
}
