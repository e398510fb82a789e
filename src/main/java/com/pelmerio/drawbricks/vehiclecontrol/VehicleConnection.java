/*
 * Describes one joint of a vehicle: the connector piece and the pieces found at its front and
 * back. For upward rotators it also holds the plane ControllableVehicle assigns. It turns the
 * connector's markers into world-space pivot and axis values, and it decides whether a piece group
 * is reached through this joint.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SocketPiece;

public class VehicleConnection {

    /**
     * Taken from the tag of the connector's Connector marker when ControllableVehicle builds the
     * connection.
     */
    protected final String type;

    protected final PieceView connectorPiece;

    protected final PieceView frontPiece;

    /**
     * May be null when the connector's back piece is optional.
     */
    protected final PieceView backPiece;

    /**
     * Null unless the connector is an upward rotator whose up axis is almost world up.
     */
    protected Plane plane;

    protected Constraint constraint;

    public VehicleConnection(String type, PieceView connectorPiece, PieceView frontPiece, PieceView backPiece) {
        this.type = type;
        this.connectorPiece = connectorPiece;
        this.frontPiece = frontPiece;
        this.backPiece = backPiece;
    }

    /**
     * Upward rotators pivot at the Back marker; other connectors use the Pivot marker when present
     * and fall back to Connector. The marker centre is moved into world space with the connector's
     * position and rotation.
     */
    public Vector3 getLocalPivot() {
        ConnectorPiece piece = (ConnectorPiece) connectorPiece.piece;
        if (piece.isUpwardRotator()) {
            return connectorPiece.piece.getMarkerByName("Back").getCenter().transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion);
        }

        Marker marker;
        if ((marker = connectorPiece.piece.getMarkerByName("Pivot")) == null)
            marker = connectorPiece.piece.getMarkerByName("Connector");

        return marker.getCenter().transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion);
    }

    public Vector3 getAxis() {
        return connectorPiece.piece.getMarkerByName("Connector").getDirection().applyQuaternion(connectorPiece.colliderMesh.quaternion);
    }

    /**
     * Socket connectors count as connected when the group holds a matching connection; other
     * connectors check for the back piece on upward rotators and the front piece otherwise.
     */
    public boolean isConnectedWith(VehiclePieceGroup pieceGroup) {
        if (connectorPiece.piece instanceof SocketPiece) {
            VehicleConnection vehicleConnection = findVehicleConnectionMatch(pieceGroup);
            return vehicleConnection != null;
        } else {
            return pieceGroup.containsPiece(((ConnectorPiece) connectorPiece.piece).isUpwardRotator() ? backPiece : frontPiece);
        }
    }

    /**
     * Looks for a different connection whose front piece is this connector and whose connector is
     * this front piece, so two connectors match only when each sits at the other's front; null if
     * none.
     */
    public VehicleConnection findVehicleConnectionMatch(VehiclePieceGroup pieceGroup) {
        for (VehicleConnection vehicleConnection : pieceGroup.vehicleConnections) {
            if (vehicleConnection == this)
                continue;

            if (connectorPiece == vehicleConnection.frontPiece && vehicleConnection.connectorPiece == frontPiece) {
                return vehicleConnection;
            }
        }
        return null;
    }

}
