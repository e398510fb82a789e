package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * One animation shared by every placed piece of a kind. Pieces name it in pieces.json
 * ("animationName": "Foo" loads animation.FooPieceAnimation by reflection, so subclasses need a
 * public no-argument constructor). Its owner sets the activity, adds the pieces and calls init
 * once before the first update.
 */
public abstract class PieceListAnimation extends PieceAnimation {
    protected MainActivity activity;

    public PieceListAnimation() {
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Prepares what the pieces share. Does nothing unless overridden.
     *
     * @return this animation.
     */
    public PieceListAnimation init() {
        return this;
    }

    /**
     * Starts animating the piece; returns what was made for it (its own animation, emitter...).
     */
    public abstract Object add(PieceView pieceView);

    public abstract void remove(PieceView pieceView);

    /**
     * Whether no piece is animated any more; subclasses that keep their pieces answer it, the
     * others are never empty.
     */
    public boolean isEmpty() {
        return false;
    }
}
