package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Interface for pieces that only rotate in a specific direction.
 */
public interface SingleAxisRotationPiece {

    /**
     * Gets the only axis the piece can be rotated around.
     *
     * @return The rotation axis.
     */
    default Vector3 getRotationAxis() {
        // A clone is returned, so callers can change it without altering the shared Vector3.up.
        return Vector3.up.clone();
    }
}
