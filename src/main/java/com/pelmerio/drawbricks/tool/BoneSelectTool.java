/*
 * Lets the user give pieces bone names from a fixed list and shows the result. Each tagged piece
 * gets an outline in its bone's color and a floating label. Tapped pieces get a yellow outline and
 * join the selection. The Confirm, Remove and hide-mode buttons act on that selection or on the
 * view, then call update. update always starts with reset, so outlines, labels and selection are
 * rebuilt from the pieces' bone attributes. The outline pass is attached to the renderer only
 * while this tool is current, and onRender hides labels that are far from the camera.
 */
package com.pelmerio.drawbricks.tool;

import android.view.View;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class BoneSelectTool extends Tool {
    /**
     * Draws both the per-bone outlines and the yellow selection outlines; the color passed with
     * each object is what tells them apart.
     */
    private final OutlinePass outlinePass;
    /**
     * Pieces toggled by taps since the last update; Confirm and Remove act on these, and every
     * update clears them through reset.
     */
    private final ArrayList<PieceView> selectedPieces = new ArrayList<>();
    /**
     * Label sprites now in the scene, one per piece whose bone name is found in the dropdown list;
     * reset removes them all.
     */
    private final ArrayList<Sprite> sprites = new ArrayList<>();
    /**
     * When true, update hides every piece that has a bone attribute, so only untagged pieces stay
     * visible.
     */
    private boolean hideMode = false;

    public BoneSelectTool(MainActivity activity) {
        super(activity);
        useToolOptions = true;

        outlinePass = new OutlinePass(true);
        outlinePass.setLineWidth(6);
    }

    @Override
    public void onChange(Tool previousTool, Tool currentTool) {
        final GLRenderer renderer = activity.getRenderer();

        // Buttons are wired and hide mode is reset each time the tool becomes current, so a toggle
        // left on earlier never carries over.
        if (currentTool == this) {
            renderer.getPostProcessManager().addPass(outlinePass);

            // Dropdown items
            final ComboBox comboBox = toolOptionsView.findViewById(R.id.ComboBox);
            comboBox.setDropdownHeight(250);
            comboBox.setItems(getDropdownItems());

            // Confirm
            toolOptionsView.findViewById(R.id.BTConfirm).setOnClickListener(view -> {
                final ComboBox.DropdownItem dropdownItem = comboBox.getSelectedItem();
                for (PieceView pieceView : selectedPieces) {
                    // Stores the item's text, not its color id, so later lookups through
                    // getDropdownItemByName resolve to the same item.
                    pieceView.setAttribute("bone", dropdownItem.text);
                }
                update();
            });

            // Hide mode
            hideMode = false;
            final View btHideMode = toolOptionsView.findViewById(R.id.BTHideMode);
            btHideMode.setSelected(false);
            btHideMode.setOnClickListener(view -> {
                // Flips the button state and stores it in hideMode in one step; update then
                // applies the new visibility.
                view.setSelected(hideMode = !view.isSelected());
                update();
            });

            // Remove
            toolOptionsView.findViewById(R.id.BTRemove).setOnClickListener(view -> {
                for (PieceView pieceView : selectedPieces) {
                    pieceView.removeAttribute("bone");
                }
                update();
            });

            update();
        } else if (previousTool == this) {
            // reset runs before the pass is removed, so pieces hidden by hide mode become visible
            // again and the labels leave the scene.
            reset();
            renderer.getPostProcessManager().removePass(outlinePass);
        }
    }

    /**
     * Builds a translucent badge: a 128 by 64 canvas filled with a rounded rectangle in the given
     * color. The text is black when the color's lightness is above 0.6 and white otherwise, so it
     * stays readable on either kind of background.
     */
    public static Sprite createLabelSprite(String text, int color, Vector3 position) {
        // Create an offscreen canvas for this sprite
        GLCanvas offscreenCanvas = new GLCanvas(128, 64);
        offscreenCanvas.clear(0);

        offscreenCanvas.setColor(color);
        offscreenCanvas.drawRoundRect(0, 0, 128, 64, 16);

        offscreenCanvas.setColor(ColorUtils.getLightness(color) > 0.6F ? 0x000000 : 0xFFFFFF);
        offscreenCanvas.drawText(text, 10);

        // Create the sprite
        SpriteMaterial spriteMaterial = new SpriteMaterial(offscreenCanvas.getRenderTarget());
        // Depth testing and depth writing are off so the label draws over the bricks instead of
        // being hidden inside them.
        spriteMaterial.setDepthTest(false);
        spriteMaterial.setDepthWrite(false);
        spriteMaterial.setOpacity(0.4F);

        Sprite sprite = new Sprite(spriteMaterial);
        sprite.position.copy(position);
        // A size of 20 by 10 keeps the canvas's 2:1 aspect.
        sprite.setWidth(20);
        sprite.setHeight(10);
        sprite.setFixedSize(true);

        return sprite;
    }

    /**
     * Undoes everything update builds: outlines of both kinds, hidden tagged pieces, label sprites
     * and the selection list, then redraws.
     */
    private synchronized void reset() {
        outlinePass.removeAllSelectedObjects();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = ((PieceView) object.getTag());
            if (pieceView.hasAttribute("bone")) {
                pieceView.setVisible(true);
            }
        }
        for (Sprite sprite : sprites) {
            activity.getScene().removeChild(sprite);
        }
        sprites.clear();
        selectedPieces.clear();
        activity.render();
    }

    /**
     * Rebuilds the whole display, so calling it after any attribute change is enough. Each tagged
     * piece is outlined in its bone color, through viewMesh when it has one and otherwise through
     * its sub mesh in the instanced mesh. Each also gets a label at its collider position.
     */
    private synchronized void update() {
        reset();

        ComboBox.DropdownItem dropdownItem;
        Sprite sprite;
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (pieceView.hasAttribute("bone")) {
                pieceView.setVisible(!hideMode);

                dropdownItem = getDropdownItemByName(pieceView.getAttribute("bone").toString());
                // A bone name that is not in the list still follows hide mode, but the piece gets
                // no outline or label.
                if (dropdownItem == null) continue;
                if (pieceView.viewMesh != null) {
                    outlinePass.addSelectedObject(pieceView.viewMesh, dropdownItem.id);
                } else {
                    outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, dropdownItem.id);
                }

                sprite = createLabelSprite(dropdownItem.text, dropdownItem.id, pieceView.colliderMesh.position);
                sprites.add(sprite);
                activity.getScene().addChild(sprite);
            }
        }

        activity.render();
    }

    /**
     * Linear search by exact, case-sensitive text over a freshly built array; returns null when
     * nothing matches.
     */
    private static ComboBox.DropdownItem getDropdownItemByName(String name) {
        for (ComboBox.DropdownItem dropdownItem : getDropdownItems()) {
            if (dropdownItem.text.equals(name)) {
                return dropdownItem;
            }
        }
        return null;
    }

    /**
     * Maps a bone name to the color stored as the item's id, or to 0 for an unknown name; pairs
     * such as LegR and LegR1 share one color.
     */
    public static int getBoneColor(String name) {
        ComboBox.DropdownItem dropdownItem = getDropdownItemByName(name);
        return dropdownItem != null ? dropdownItem.id : 0;
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Taps on anything that is not a piece, and on pieces whose collider mesh is hidden, are
        // ignored.
        if (!PieceHelper.isPiece(hit.object)) return;
        PieceView pieceView = (PieceView) hit.object.getTag();
        if (!pieceView.colliderMesh.isVisible()) return;

        // Adding the yellow outline doubles as a membership test: a false result is taken to mean
        // the piece is already selected, so the tap deselects it instead.
        final boolean selected = pieceView.viewMesh != null ?
                outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00) : outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);

        if (!selected) {
            selectedPieces.remove(pieceView);
            if (pieceView.viewMesh != null) {
                outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
            } else {
                outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
            }
        } else {
            selectedPieces.add(pieceView);
        }
    }

    @Override
    public synchronized void onRender() {
        Camera camera = activity.getCamera();
        for (Sprite sprite : sprites) {
            // Labels more than 1000 units from the camera are hidden each frame. This is
            // synchronized with update and reset, so the sprite list is never walked while it is
            // being rebuilt.
            sprite.setVisible(sprite.position.distanceTo(camera.position) <= 1000);
        }
    }

    /**
     * Builds a new array on each call. Each item's id is an ARGB color with full alpha, used for
     * outlines, label backgrounds and getBoneColor.
     */
    private static ComboBox.DropdownItem[] getDropdownItems() {
        return new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem("Head", 0xFF1E90FF),
                new ComboBox.DropdownItem("Body", 0xFFDC143C),
                new ComboBox.DropdownItem("UpperBody", 0xFFBC8F8F),
                new ComboBox.DropdownItem("Tail", 0xFF228B22),
                new ComboBox.DropdownItem("ShoulderL", 0xFF8A2BE2),
                new ComboBox.DropdownItem("ShoulderR", 0xFF9400D3),
                new ComboBox.DropdownItem("HandL", 0xFFFF6347),
                new ComboBox.DropdownItem("HandR", 0xFF4682B4),
                new ComboBox.DropdownItem("ArmL", 0xFFA0522D),
                new ComboBox.DropdownItem("ArmR", 0xFFFF8C00),
                new ComboBox.DropdownItem("LegR1", 0xFF9370DB),
                new ComboBox.DropdownItem("LegR", 0xFF9370DB),
                new ComboBox.DropdownItem("LegL1", 0xFFFF1493),
                new ComboBox.DropdownItem("LegL", 0xFFFF1493),
                new ComboBox.DropdownItem("LegR2", 0xFF00CED1),
                new ComboBox.DropdownItem("LegL2", 0xFF6495ED),
                new ComboBox.DropdownItem("UpperLegR", 0xFFDAA520),
                new ComboBox.DropdownItem("UpperLegR1", 0xFFDAA520),
                new ComboBox.DropdownItem("UpperLegL", 0xFF00BFFF),
                new ComboBox.DropdownItem("UpperLegL1", 0xFF00BFFF),
                new ComboBox.DropdownItem("UpperLegR2", 0xFF008B8B),
                new ComboBox.DropdownItem("UpperLegL2", 0xFF2E8B57),
                new ComboBox.DropdownItem("UpperArmL", 0xFF9ACD32),
                new ComboBox.DropdownItem("UpperArmR", 0xFFB0C4DE),
                new ComboBox.DropdownItem("WingL", 0xFF89CFF0),
                new ComboBox.DropdownItem("WingR", 0xFFA2A2D0)
        };
    }
}
