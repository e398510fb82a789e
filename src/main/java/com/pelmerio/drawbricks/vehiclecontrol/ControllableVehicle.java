/*
 * Splits a vehicle's pieces into groups that can move relative to each other, one per working
 * connector joint plus one per leftover cluster of linked pieces. separateIntoGroups first caches
 * each piece's direct neighbours in its "connectedPieces" attribute. It then seeds a group at
 * every connector that has the pieces it needs at front and back, and flood-fills each group
 * through those neighbour lists. Next it merges groups whose seed piece touches another group, and
 * finally groups any pieces still left over. The result lives in groups, which removePiece and
 * clear keep in step with the whole vehicle.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.app.DebugMode;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.Collections;

public class ControllableVehicle extends VehiclePieceGroup {

    public final String uniqueId;

    /**
     * Output of separateIntoGroups: emptied when it finds one group or none, otherwise sorted with
     * the vehicle's pieces spread across them.
     */
    public final ArrayList<VehiclePieceGroup> groups = new ArrayList<>();

    protected VehicleControlList vehicleControlList;

    /**
     * Null until setVehicleClass is given a non-null name.
     */
    protected VehicleClass vehicleClass = null;

    protected float buoyancyFactor = 1f;

    public ControllableVehicle(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setVehicleClass(String vehicleClassName) {
        // A null name clears the class instead of wrapping null, since every VehicleClass lookup
        // switches on or compares its name.
        vehicleClass = vehicleClassName != null ? new VehicleClass(vehicleClassName) : null;
    }

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    /**
     * Depth-first flood fill from piece: every not-yet-collected piece of the vehicle whose cached
     * neighbour list holds piece joins the group and is expanded in turn. When the group has a
     * connection, a neighbour is only taken if it lies on the positive side of the connection's
     * plane, or if isConnectedWithTargetPiece reports false for it against the connector and
     * target piece. It relies on separateIntoGroups having set "connectedPieces" on every piece
     * first.
     */
    private void collectConnectedPieces(PieceView piece, VehiclePieceGroup group, ArrayIntSet collectedPieceSet) {
        // Connector-seeded groups hold exactly one connection when they are filled, since merging
        // runs afterwards, and leftover groups hold none, so only this first one matters.
        VehicleConnection vehicleConnection = !group.vehicleConnections.isEmpty() ? group.vehicleConnections.get(0) : null;
        PieceView targetConnectorPiece = null;
        if (vehicleConnection != null) {
            boolean isUpwardsRotator = ((ConnectorPiece) vehicleConnection.connectorPiece.piece).isUpwardRotator();
            // The target is the piece opposite the one the fill starts from: back for upward
            // rotators, front otherwise.
            targetConnectorPiece = isUpwardsRotator ? vehicleConnection.backPiece : vehicleConnection.frontPiece;
        }

        for (PieceView connectedPiece : pieces) {
            // Checking the collected set first keeps each piece in one group and stops the
            // recursion from revisiting pieces.
            if (connectedPiece != piece && !collectedPieceSet.contains(connectedPiece.colliderMesh.id)) {
                ArrayList<PieceView> connectedPieces = (ArrayList<PieceView>) connectedPiece.getAttribute("connectedPieces");
                boolean connectedWithPiece = connectedPieces.contains(piece);
                if (vehicleConnection == null && connectedWithPiece
                        || (vehicleConnection != null && connectedWithPiece
                        && ((vehicleConnection.plane != null && vehicleConnection.plane.distanceToPoint(connectedPiece.colliderMesh.position) > 0)
                        || !isConnectedWithTargetPiece(connectedPiece, vehicleConnection.connectorPiece, targetConnectorPiece)))) {
                    collectedPieceSet.put(connectedPiece.colliderMesh.id);
                    group.addPiece(connectedPiece);
                    collectConnectedPieces(connectedPiece, group, collectedPieceSet);
                }
            }
        }
    }

    /**
     * Repeatedly merges pairs of groups while some group has a connection whose seed piece (front
     * for upward rotators, back otherwise) is connected with a non-connector piece of another
     * group. Each merge moves the other group's pieces and connections into the current one and
     * removes it, so the loop ends after at most size minus one merges.
     */
    private static void mergeGroups(ArrayList<VehiclePieceGroup> groups) {
        int i = groups.size();

        while (i-- > 0) {
            VehiclePieceGroup group = groups.get(i);

            for (int j = 0; j < groups.size(); j++) {
                if (i == j) {
                    continue;
                }
                VehiclePieceGroup comparisonGroup = groups.get(j);
                boolean connect = false;

                for (VehicleConnection vehicleConnection : group.vehicleConnections) {
                    ConnectorPiece connectorPiece = (ConnectorPiece) vehicleConnection.connectorPiece.piece;

                    for (PieceView piece : comparisonGroup.pieces) {
                        if ((piece.piece instanceof ConnectorPiece)) continue;

                        if (connectorPiece.isUpwardRotator()) {
                            if (vehicleConnection.frontPiece != null && vehicleConnection.frontPiece.isConnectedWith(piece)) {
                                connect = true;
                            }
                        } else {
                            if (vehicleConnection.backPiece != null && vehicleConnection.backPiece.isConnectedWith(piece)) {
                                connect = true;
                            }
                        }

                        if (connect) {
                            break;
                        }
                    }

                    if (connect) {
                        break;
                    }
                }

                if (connect) {
                    group.addAllPiecesFrom(comparisonGroup);
                    group.vehicleConnections.addAll(comparisonGroup.vehicleConnections);
                    // Removing j shifts later indices, so the scan cannot simply continue; the
                    // reset below makes the next while decrement land on the new last group.
                    groups.remove(j);
                    // restart from the last group after a merge
                    i = groups.size();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds groups from scratch and returns true only when the vehicle splits into two or more
     * groups; a single group is discarded, so a vehicle that does not split leaves an empty list.
     */
    public boolean separateIntoGroups() {
        groups.clear();

        ArrayList<PieceView> connectors = new ArrayList<>();
        ArrayIntSet collectedPieceSet = new ArrayIntSet();

        for (PieceView piece : pieces) {
            // When saveOriginTransform returns false the piece is restored to its origin transform
            // instead, before any positions are read below.
            if (!piece.saveOriginTransform()) {
                piece.restoreOriginTransform();
            }
            if (piece.piece instanceof ConnectorPiece) {
                connectors.add(piece);
            }
        }

        for (PieceView piece : pieces) {
            // Neighbour lists come from isConnectedWith(other, false) over every ordered pair, an
            // O(n²) pass, and are cached as the "connectedPieces" attribute that
            // collectConnectedPieces reads.
            ArrayList<PieceView> connectedPieces = new ArrayList<>();

            for (PieceView connectedPiece : pieces) {
                if (piece != connectedPiece && piece.isConnectedWith(connectedPiece, false)) {
                    connectedPieces.add(connectedPiece);
                }
            }

            piece.setAttribute("connectedPieces", connectedPieces);
        }

        if (!connectors.isEmpty()) {
            for (PieceView connectorPieceView : connectors) {
                ConnectorPiece connectorPiece = (ConnectorPiece) connectorPieceView.piece;
                PieceView frontPiece = null;
                PieceView backPiece = null;

                // Keeps the first piece found on each side and stops searching once both are
                // known.
                for (PieceView piece : pieces) {
                    if (piece == connectorPieceView)
                        continue;
                    if (frontPiece == null && connectorPiece.isConnectedWithFrontPiece(connectorPieceView, piece))
                        frontPiece = piece;
                    if (backPiece == null && connectorPiece.isConnectedWithBackPiece(connectorPieceView, piece))
                        backPiece = piece;
                    if (frontPiece != null && backPiece != null)
                        break;
                }

                // A joint is seeded only when its front and back are two distinct pieces, or when
                // its back is optional and a front exists; other connectors fall through to the
                // leftover pass below.
                if ((frontPiece != backPiece && frontPiece != null && backPiece != null) || (connectorPiece.isBackPieceOptional() && frontPiece != null)) {
                    Marker connectorMarker = connectorPieceView.piece.getMarkerByName("Connector");
                    VehiclePieceGroup group = new VehiclePieceGroup();
                    VehicleConnection vehicleConnection = new VehicleConnection(connectorMarker.tag, connectorPieceView, frontPiece, backPiece);
                    if (connectorPiece.isUpwardRotator()) {
                        Plane plane = null;

                        // Upward rotators get a plane through the Connector marker centre in world
                        // space, with the connector's local up as normal; it is kept only when
                        // that normal is almost world up, so a connector tipped on its side leaves
                        // plane null.
                        Vector3 planePosition = connectorMarker.getCenter().transform(connectorPieceView.colliderMesh.position, connectorPieceView.colliderMesh.quaternion);
                        Vector3 planeNormal = new Vector3(0, 1, 0).applyQuaternion(connectorPieceView.colliderMesh.quaternion);

                        if (Mathf.isAlmostEquals(planeNormal.dot(Vector3.up), 1))
                            plane = new Plane(planeNormal, planePosition);

                        vehicleConnection.plane = plane;

                        // The seed piece is the front for upward rotators and the back for other
                        // connectors; a connector piece on that side is not added here.
                        if (!(frontPiece.piece instanceof ConnectorPiece)) {
                            collectedPieceSet.put(frontPiece.colliderMesh.id);
                            group.addPiece(frontPiece);
                        }
                    } else if (backPiece != null && !(backPiece.piece instanceof ConnectorPiece)) {
                        collectedPieceSet.put(backPiece.colliderMesh.id);
                        group.addPiece(backPiece);
                    }

                    // The connector piece itself always belongs to the group it seeds.
                    collectedPieceSet.put(connectorPieceView.colliderMesh.id);
                    group.addPiece(connectorPieceView);
                    group.vehicleConnections.add(vehicleConnection);
                    groups.add(group);
                }
            }

            // Every group here was just seeded with exactly one connection, so get(0) is its own
            // joint.
            for (VehiclePieceGroup group : groups) {
                VehicleConnection vehicleConnection = group.vehicleConnections.get(0);
                boolean isUpwardsRotator = ((ConnectorPiece) vehicleConnection.connectorPiece.piece).isUpwardRotator();
                collectConnectedPieces(isUpwardsRotator ? vehicleConnection.frontPiece : vehicleConnection.backPiece, group, collectedPieceSet);
            }

            mergeGroups(groups);
        }

        // Pieces still uncollected, including connectors that failed the seed test, start groups
        // of their own and pull in their neighbours with no joint rule.
        for (PieceView piece : pieces) {
            if (!collectedPieceSet.contains(piece.colliderMesh.id)) {
                VehiclePieceGroup group = new VehiclePieceGroup();
                group.addPiece(piece);
                groups.add(group);

                collectedPieceSet.put(piece.colliderMesh.id);
                collectConnectedPieces(piece, group, collectedPieceSet);
            }
        }

        // For example, a vehicle whose pieces all end up in one group has that group cleared here,
        // and the method returns false.
        if (groups.size() <= 1) {
            groups.clear();
        } else {
            // Sorting uses VehiclePieceGroup's natural ordering, and the debug index i follows
            // that sorted order.
            Collections.sort(groups);

            for (int i = 0; i < groups.size(); i++) {
                VehiclePieceGroup group = groups.get(i);
                group.removeUnconnectedPieces();
                if (DebugMode.isEnabled(DebugMode.VEHICLE_PIECE_GROUP)) {
                    PieceView piece = group.getPieceAt(0);
                    group.debugDraw(piece.piece.helper.getActivity().getScene(), i);
                }
            }
        }

        return groups.size() > 1;
    }

    @Override
    public void removePiece(PieceView piece) {
        // The piece must also leave any group holding it, or groups would keep pieces the vehicle
        // no longer has.
        super.removePiece(piece);

        for (VehiclePieceGroup group : groups) {
            group.removePiece(piece);
        }
    }

    @Override
    public void clear() {
        // Drops the control list and the derived groups before the base class clears the pieces.
        vehicleControlList = null;
        groups.clear();

        super.clear();
    }

    public VehicleControlList getVehicleControlList() {
        return vehicleControlList;
    }
}
