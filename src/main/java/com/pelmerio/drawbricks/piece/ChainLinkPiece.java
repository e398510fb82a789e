/*
 * Detects chain links joined end to end and walks a chain from one link. Each link has a
 * "Connector" and a "Back" marker, taken into world space through the collider mesh's position and
 * rotation. One link's connector joins another's back when their centres are closer than
 * MAX_DISTANCE and their rotated marker directions are within MAX_ANGLE of each other.
 * findLinkedPieces scans every scene object, records each joined neighbour as a LinkedPiece, and
 * recurses in one direction only, building the forward or backward chain.
 */
package com.pelmerio.drawbricks.piece;

import android.util.Pair;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;

import java.util.ArrayList;

public class ChainLinkPiece extends ModelPiece implements ConnectorPiece {

    /**
     * Largest world distance between a connector centre and a back centre that still counts as
     * joined.
     */
    private static final float MAX_DISTANCE = 0.1f;
    /**
     * Largest angle between the two rotated marker directions that still counts as aligned, passed
     * to Mathf.isAlmostZero.
     */
    private static final float MAX_ANGLE = 0.01f;

    public ChainLinkPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        return null;
    }

    @Override
    public void setUseBackMarker(boolean value) {

    }

    public boolean hasLinkedPieces(PieceView pieceView) {
        // With both lists null nothing is recorded and no recursion happens, so this only tests
        // for a direct neighbour at either end.
        return findLinkedPieces(pieceView, null, null);
    }

    /**
     * Compares by object identity; a null list means "nothing collected yet" and never matches.
     */
    private static boolean containsLinkedPiece(Object3D object, ArrayList<LinkedPiece> linkedPieces) {
        if (linkedPieces == null) {
            return false;
        } else {
            for (LinkedPiece linkedPiece : linkedPieces) {
                if (linkedPiece.object == object)
                    return true;
            }
        }
        return false;
    }

    public boolean findLinkedPieces(PieceView pieceView, ArrayList<LinkedPiece> connectorLinkedPieces, ArrayList<LinkedPiece> backLinkedPieces) {
        boolean hasLinks = false;
        MainActivity activity = helper.getActivity();
        Marker connectorMarker = pieceView.piece.getMarkerByName("Connector");
        Marker backMarker = pieceView.piece.getMarkerByName("Back");
        // Marker centres are local to the piece, so both ends are moved into world space before
        // distances are measured.
        Vector3 connectorPosition = connectorMarker.getCenter().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Vector3 backPosition = backMarker.getCenter().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        for (Object3D object : activity.objects) {
            // Skips non-pieces, the link being examined, and links already collected, which stops
            // the recursion from revisiting a link.
            if (PieceHelper.isPiece(object) && object.getTag() != pieceView && !containsLinkedPiece(object, connectorLinkedPieces) && !containsLinkedPiece(object, backLinkedPieces)) {
                PieceView linkedPieceView = (PieceView) object.getTag();
                if (linkedPieceView.piece instanceof ChainLinkPiece) {
                    Marker linkedConnectorMarker = linkedPieceView.piece.getMarkerByName("Connector");
                    Marker linkedBackMarker = linkedPieceView.piece.getMarkerByName("Back");
                    Vector3 linkedConnectorPosition = linkedConnectorMarker.getCenter().transform(linkedPieceView.colliderMesh.position, linkedPieceView.colliderMesh.quaternion);
                    Vector3 linkedBackPosition = linkedBackMarker.getCenter().transform(linkedPieceView.colliderMesh.position, linkedPieceView.colliderMesh.quaternion);
                    // Connector-to-back is tested first; because of the else, a neighbour that
                    // matches here is not also tested at this link's back end.
                    if (connectorPosition.distanceTo(linkedBackPosition) < MAX_DISTANCE) {
                        Vector3 axis1 = connectorMarker.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion);
                        Vector3 axis2 = linkedBackMarker.getDirection().applyQuaternion(linkedPieceView.colliderMesh.quaternion);
                        if (Mathf.isAlmostZero(axis1.angleTo(axis2), MAX_ANGLE)) {
                            if (connectorLinkedPieces != null) {
                                // The stored object is the neighbour's mesh, while pivot and
                                // direction come from this link's connector marker, with the
                                // direction rotated into world space.
                                connectorLinkedPieces.add(new LinkedPiece(linkedPieceView.colliderMesh, connectorMarker.getCenter(), axis1));
                                // Recursing with a null back list keeps the walk going forward
                                // only: when the neighbour finds this link behind it, the match is
                                // counted but not recorded or followed.
                                findLinkedPieces(linkedPieceView, connectorLinkedPieces, null);
                            }
                            // Set even when the lists are null, which is how hasLinkedPieces gets
                            // its answer.
                            hasLinks = true;
                        }
                    } else if (backPosition.distanceTo(linkedConnectorPosition) < MAX_DISTANCE) {
                        Vector3 axis1 = backMarker.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion);
                        Vector3 axis2 = linkedConnectorMarker.getDirection().applyQuaternion(linkedPieceView.colliderMesh.quaternion);
                        if (Mathf.isAlmostZero(axis1.angleTo(axis2), MAX_ANGLE)) {
                            if (backLinkedPieces != null) {
                                backLinkedPieces.add(new LinkedPiece(linkedPieceView.colliderMesh, backMarker.getCenter(), axis1));
                                // Mirror of the forward case: only the back list is passed on, so
                                // this branch walks backward along the chain.
                                findLinkedPieces(linkedPieceView, null, backLinkedPieces);
                            }
                            hasLinks = true;
                        }
                    }
                }
            }
        }
        return hasLinks;
    }

    @Override
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView pieceView, ArrayList<Class> validTypes) {
        ArrayList<Pair<Vector3, Vector3>> points = new ArrayList<>();
        Marker frontMarker = pieceView.piece.getMarkerByName("Connector");
        Vector3 position = frontMarker.getCenter().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        // The snapping direction is the world-rotated local left axis, not the connector marker's
        // own direction.
        points.add(new Pair<>(position, Vector3.left.clone().applyQuaternion(pieceView.colliderMesh.quaternion)));
        if (validTypes != null) {
            // validTypes is an output list; GearPiece is appended to whatever the caller passed
            // in.
            validTypes.add(GearPiece.class);
        }
        return points;
    }

    @Override
    public boolean isConnectedWithFrontPiece(PieceView pieceView, PieceView frontPieceView) {
        // Only another chain link can be the front piece; its back marker must meet this link's
        // connector within the same distance and angle limits used by findLinkedPieces.
        if (!(frontPieceView.piece instanceof ChainLinkPiece))
            return false;
        Marker connectorMarker = pieceView.piece.getMarkerByName("Connector");
        Vector3 connectorPosition = connectorMarker.getCenter().transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        Marker frontBackMarker = frontPieceView.piece.getMarkerByName("Back");
        Vector3 frontBackPosition = frontBackMarker.getCenter().transform(frontPieceView.colliderMesh.position, frontPieceView.colliderMesh.quaternion);
        if (connectorPosition.distanceTo(frontBackPosition) < MAX_DISTANCE) {
            return Mathf.isAlmostZero(connectorMarker.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion).angleTo(frontBackMarker.getDirection().applyQuaternion(frontPieceView.colliderMesh.quaternion)), MAX_ANGLE);
        }
        return false;
    }

    @Override
    public boolean isConnectedWithBackPiece(PieceView pieceView, PieceView backPieceView) {
        // No back piece is ever reported, which agrees with isBackPieceOptional returning true.
        return false;
    }

    @Override
    public boolean isBackPieceOptional() {
        return true;
    }

    /**
     * One joined neighbour as found by findLinkedPieces: the neighbour's mesh plus the pivot and
     * world direction of the marker where it attaches.
     */
    public static class LinkedPiece {

        public final Object3D object;
        public final Vector3 pivot;
        public final Vector3 direction;

        public LinkedPiece(Object3D object, Vector3 pivot, Vector3 direction) {
            this.object = object;
            this.pivot = pivot;
            this.direction = direction;
        }
    }
}
