package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;

/**
 * The settings of a configurable piece, under the name the older piece classes (BaseplatePiece,
 * StickerBrickPiece) give them.
 */
public class ConfigValues extends ContentValues {

    public ConfigValues() {
        super();
    }

    public ConfigValues(ContentValues values) {
        super(values);
    }
}
