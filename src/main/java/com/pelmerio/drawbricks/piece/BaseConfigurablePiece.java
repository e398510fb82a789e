package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

/**
 * A piece whose placed copies carry their own settings: the "config" attribute of each
 * PieceView, edited in the piece's dialog (through the settings tool) and loaded into the piece
 * before its mesh is built.
 */
public interface BaseConfigurablePiece {

    /**
     * Takes the settings of one placed copy; null means the defaults.
     */
    void load(ContentValues values);

    /**
     * Called when the dialog confirmed new settings for the given copy.
     */
    void onConfigChanged(PieceView pieceView);

    /**
     * The dialog that edits the loaded settings; onConfirm runs after the settings are confirmed.
     */
    ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm);

    /**
     * Whether the settings tool opens this piece's dialog.
     */
    default boolean isUseSettingsTool() {
        return true;
    }

    /**
     * A key that differs for settings that give a different shape, or null when the settings do
     * not change the shape (copies of the same size then share one collider).
     */
    default String hashValue(ContentValues values) {
        return null;
    }

    /**
     * Whether a copy with these settings may be scaled by the scale tool.
     */
    default boolean canScale(ContentValues values) {
        return true;
    }

    /**
     * The width a copy with these settings has; 0 when the settings do not set it, so the piece's
     * own width applies. The same holds for getHeight and getDepth.
     */
    default short getWidth(ContentValues values) {
        return 0;
    }

    default short getHeight(ContentValues values) {
        return 0;
    }

    default short getDepth(ContentValues values) {
        return 0;
    }
}
