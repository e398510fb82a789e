/*
 * Opens a settings dialog for a piece, either when the piece is selected or when a floating target
 * sprite is tapped. While the tool is active, each configurable piece that opts in gets a sprite
 * above it and its arrows are shown; targetButtons tracks these sprites so they can be removed
 * when another tool takes over. showPieceSettings picks the piece's own config dialog, a scale
 * dialog whose confirm replaces the piece through the pencil tool, or a toast when neither
 * applies. currentDialog stops a second dialog from opening over one that is still visible.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.ScalablePieceDialog;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;

public class SettingsTool extends Tool {

    /**
     * Sprites placed above configurable pieces; the tag of each is its PieceView.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);
    /**
     * Loaded on the first createTargetButtons call and reused afterwards.
     */
    private Texture targetButtonTexture;
    /**
     * Last dialog opened; showPieceSettings returns early while it is still showing.
     */
    private ContentDialog currentDialog;

    public SettingsTool(MainActivity activity) {
        super(activity);
    }

    private void removeTargetButtons() {
        // Hides each piece's arrows before removing its sprite from the scene, then clears the
        // list and redraws.
        for (Object3D target : targetButtons) {
            ArrowHelper.setVisible((PieceView) target.getTag(), false);
            target.remove();
        }
        targetButtons.clear();
        activity.render();
    }

    private void createTargetButtons() {
        targetButtons.clear();

        if (targetButtonTexture == null) {
            targetButtonTexture = new Texture(activity, R.drawable.target_button_1);
        }

        // Every sprite from one call shares this material, with depth testing off so the sprites
        // are not hidden behind pieces.
        SpriteMaterial material = new SpriteMaterial(targetButtonTexture);
        material.setDepthTest(false);
        material.setPremultipliedAlpha(true);

        Scene scene = activity.getScene();

        Vector3 pieceSize = new Vector3();

        for (Object3D obj : activity.objects) {
            if (!PieceHelper.isPiece(obj)) continue;

            PieceView pieceView = (PieceView) obj.getTag();

            // TransformablePiece instances are skipped even when they are configurable.
            if (pieceView.piece instanceof BaseConfigurablePiece
                    && !(pieceView.piece instanceof TransformablePiece)) {

                BaseConfigurablePiece configurablePiece = (BaseConfigurablePiece) pieceView.piece;

                if (configurablePiece.isUseSettingsTool()) {
                    ArrowHelper.setVisible(pieceView, true);

                    Sprite sprite = new Sprite(material);
                    sprite.setTag(pieceView);
                    sprite.setWidth(32);
                    sprite.setHeight(32);
                    // The piece's up vector in world space, scaled per component by its size,
                    // gives its vertical extent: unrotated with height 96 it is (0,96,0), so the
                    // sprite sits 48 + 24 = 72 above the collider's center.
                    pieceSize.set(0, 1, 0).applyQuaternion(pieceView.colliderMesh.quaternion);
                    pieceSize.set(
                            pieceSize.x * pieceView.width,
                            pieceSize.y * pieceView.height,
                            pieceSize.z * pieceView.depth);
                    sprite.position.copy(pieceView.colliderMesh.position).y += pieceSize.length() * 0.5F + 24;

                    scene.addChild(sprite);
                    targetButtons.add(sprite);
                }
            }
        }

        activity.render();
    }

    @Override
    public void onChange(Tool previousTool, Tool newTool) {
        // Entering shows the help dialog and places sprites; leaving removes them and forgets the
        // dialog.
        if (newTool == this) {
            AppHelpDialog.show(activity, "settings_tool");
            createTargetButtons();

        } else if (previousTool == this) {
            removeTargetButtons();
            currentDialog = null;
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only the sprites are tested here; a hit opens settings for the sprite's PieceView and
        // raises cancelActionSelection.
        if (!targetButtons.isEmpty()) {
            RaycastHit hit = raycaster.intersectObjects(targetButtons);

            if (hit.hasHit) {
                showPieceSettings((PieceView) ((Object3D) hit.object).getTag());
                cancelActionSelection = true;
            }
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Any piece may be selected; showPieceSettings decides whether it has settings to show.
        if (!PieceHelper.isPiece(hit.object)) return;

        PieceView pieceView = (PieceView) hit.object.getTag();

        showPieceSettings(pieceView);
    }

    private void showPieceSettings(PieceView pieceView) {
        // Only one dialog at a time: a still-visible dialog blocks another from opening.
        if (currentDialog != null && currentDialog.isShowing()) return;

        if (pieceView.piece instanceof BaseConfigurablePiece) {
            BaseConfigurablePiece configurablePiece = (BaseConfigurablePiece) pieceView.piece;

            if (configurablePiece.isUseSettingsTool()) {
                // config is null when the piece view has none, and load receives that null
                // unchanged.
                ContentValues config = pieceView.hasAttribute("config")
                        ? (ContentValues) pieceView.getAttribute("config")
                        : null;

                configurablePiece.load(config);

                // The callback handed to the dialog runs onConfigChanged for this piece view.
                ContentDialog dialog = configurablePiece.createContentDialog(activity, pieceView,
                        () -> configurablePiece.onConfigChanged(pieceView));

                TextView tvHeader = (TextView) dialog.findViewById(R.id.TVHeader);
                if (tvHeader != null) {
                    // When the dialog has a header, the piece image is shown as a 38dp square icon
                    // on its left.
                    int compoundDrawablePx = (int) UnitUtils.dpToPx(38);
                    Drawable compoundDrawable = new BitmapDrawable(activity.getResources(), pieceView.piece.getImage());
                    compoundDrawable.setBounds(0, 0, compoundDrawablePx, compoundDrawablePx);
                    tvHeader.setCompoundDrawables(compoundDrawable, null, null, null);
                }

                dialog.show();
                currentDialog = dialog;
                // Returning here keeps pieces that opt into this tool from also reaching the scale
                // dialog.
                return;
            }
        }

        // Pieces with a scale mode that are not ModelPiece get the scale dialog, and its confirmed
        // value is used as the new scale.
        if (pieceView.piece.getScaleMode() != null && !(pieceView.piece instanceof ModelPiece)) {
            ScalablePieceDialog scalablePieceDialog = new ScalablePieceDialog(activity, pieceView);
            scalablePieceDialog.setOnConfirmListener(value -> {
                PencilTool pencil = (PencilTool) activity.tools.get("pencil");
                ContentValues config = pieceView.piece instanceof BaseConfigurablePiece
                        ? (ContentValues) pieceView.getAttribute("config")
                        : null;
                // config is read again at confirm time and is null for non-configurable pieces; no
                // end point is passed here.
                pencil.replace(pieceView, config, (Vector3) value);
                return true;
            });

            scalablePieceDialog.show();
            currentDialog = scalablePieceDialog;

        } else {
            // Clearing the reference means a later tap is not blocked by an old dialog.
            currentDialog = null;
            AppUtils.showToast(activity, R.string.this_piece_has_no_settings);
        }
    }

}
