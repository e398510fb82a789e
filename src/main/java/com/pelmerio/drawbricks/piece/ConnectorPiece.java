/*
 * Lets a piece test its connection with the pieces in front of it and behind it. The back test
 * turns the back marker on around a single isConnectedWith call, so implementations must let
 * setUseBackMarker change what that call checks.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

public interface ConnectorPiece {
    default boolean isUpwardRotator() {
        return false;
    }

    void setUseBackMarker(boolean value);

    default boolean isConnectedWithFrontPiece(PieceView pieceView, PieceView otherPieceView) {
        return pieceView.isConnectedWith(otherPieceView);
    }

    default boolean isConnectedWithBackPiece(PieceView pieceView, PieceView otherPieceView) {
        // The marker is switched off again so later front checks are not affected.
        setUseBackMarker(true);
        boolean isConnected = pieceView.isConnectedWith(otherPieceView);
        setUseBackMarker(false);
        return isConnected;
    }

    PolyhedronShape[] getConnectorShapes();

    default boolean isBackPieceOptional() {
        return false;
    }
}
