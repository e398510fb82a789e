package com.pelmerio.drawbricks.piece;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

/**
 * The collider shapes of the placed pieces, shared by name (see PieceHelper.getColliderShape).
 * A missing shape is built for the piece view set last, by the piece itself when it is a
 * CreateColliderShapeListener.
 */
public class ColliderShapeCache extends LruCache<String, ColliderShape> {
    private PieceView pieceView;

    public ColliderShapeCache() {
        super(PieceHelper.MAX_CACHE_SIZE);
    }

    public void setPieceView(PieceView pieceView) {
        this.pieceView = pieceView;
    }

    @Override
    protected ColliderShape create(@NonNull String name) {
        if (pieceView.piece instanceof CreateColliderShapeListener) {
            return ((CreateColliderShapeListener) pieceView.piece).createColliderShape(pieceView);
        }
        return new ColliderShape(pieceView);
    }
}
