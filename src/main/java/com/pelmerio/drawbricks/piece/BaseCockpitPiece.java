/*
 * Declares an empty marker interface that pieces implement without adding methods.
 */
package com.pelmerio.drawbricks.piece;

public interface BaseCockpitPiece {
}
