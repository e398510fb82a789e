/*
 * Contract for pieces with an onExplode callback, given character control and the piece view, plus
 * a default radius.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

public interface ExplosivePiece {

    void onExplode(CharacterControl characterControl, PieceView pieceView);

    default int getExplosionRadius() {
        return 128;
    }
}
