package com.pelmerio.drawbricks.piece;

/**
 * A piece that builds its own collider shape instead of the one its collider type gives.
 */
public interface CreateColliderShapeListener {

    ColliderShape createColliderShape(PieceView pieceView);
}
