/*
 * Recolors the pieces the user taps. onActionSelection paints either the tapped piece or, when the
 * replace-color box is ticked, every piece whose first color is almost equal to the tapped piece's
 * first color. paint takes the activity's current colors and applies the opacity slider as alpha.
 * It lets the piece veto the change through onPaint, then updates either the shared instanced
 * sub-mesh or the mesh material. Entering the tool resets the slider to 100 and unticks the box,
 * and leaving it resets the color picker.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;

public class PaintBucketTool extends Tool {
    public PaintBucketTool(MainActivity activity) {
        super(activity);

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Entering the tool restores full opacity and single-piece mode, so settings from an
        // earlier use don't carry over.
        if (newTool == this) {
            ((SeekBar) toolOptionsView.findViewById(R.id.SBOpacity)).setValue(100);
            ((CheckBox) toolOptionsView.findViewById(R.id.CBReplaceColor)).setChecked(false);
        } else if (oldTool == this) {
            MainActivity activity = this.activity;
            activity.getColorPicker().reset();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        if (!PieceHelper.isPiece(raycastHit.object)) return;
        PieceView pieceView = (PieceView) raycastHit.object.getTag();

        CheckBox checkBox = toolOptionsView.findViewById(R.id.CBReplaceColor);
        if (checkBox.isChecked()) {
            // The target color is read once, before the loop. Painting the tapped piece changes
            // its colors[0], so reading it inside the loop would compare later pieces against the
            // new color.
            int color = pieceView.colors[0];
            for (Object3D object : activity.objects) {
                if (!(object.getTag() instanceof PieceView)) continue;

                PieceView otherPieceView = (PieceView) object.getTag();
                // Only the first color is compared, with the tolerance that
                // ColorUtils.isAlmostEquals allows.
                if (!ColorUtils.isAlmostEquals(otherPieceView.colors[0], color)) continue;

                paint(otherPieceView);
            }
        } else {
            paint(pieceView);
        }
    }

    public void paint(PieceView pieceView) {
        // Sprite views are left unpainted.
        if (pieceView.viewMesh instanceof Sprite) return;

        pieceView.colors = activity.getColors();

        float opacity;
        boolean transparent;

        SeekBar seekBar = toolOptionsView.findViewById(R.id.SBOpacity);
        // The 0–100 slider becomes 0–1. Only values from 0.45 to 0.95 count as transparent: 60
        // gives 0.6 and a transparent material, 30 gives 0.3 as alpha with an opaque material, and
        // 100 gives 1.0.
        opacity = seekBar.getValue() / 100F;
        transparent = opacity >= 0.45F && opacity <= 0.95F;

        // A piece that refuses transparency gets a toast, and the slider and this paint fall back
        // to fully opaque.
        if (transparent && !pieceView.acceptsTransparency()) {
            AppUtils.showToast(activity, R.string.this_piece_does_not_accept_transparency);

            seekBar.setValue(100);
            transparent = false;
            opacity = 1F;
        }
        pieceView.colors[0] = ColorUtils.setAlpha(pieceView.colors[0], opacity);

        Piece piece = pieceView.piece;
        // A false result from onPaint means the piece handled the paint itself, so no mesh or
        // material is touched.
        if (!piece.onPaint(pieceView, opacity, pieceView.colors)) return;

        // Instanced pieces share one mesh, so only this view's sub-mesh color is updated.
        if (pieceView.useInstancedMesh) {
            InstancedMesh instancedMesh = pieceView.instancedMesh;
            instancedMesh.updateSubMesh(pieceView.subMeshId, pieceView.colors[0]);
        } else if (piece instanceof ConfigurablePiece) {
            ContentValues values = (ContentValues) pieceView.getAttribute("config");

            // For raw geometry with color groups, only the group under the activity's current ray
            // is recolored. Field 2 of the comma-separated group is replaced with "#" plus the hex
            // color. If no group owns the hit face, nothing else changes.
            if (piece instanceof RawGeometryPiece && values.containsKey("groups")) {
                Raycaster raycaster = activity.raycaster;
                RaycastHit raycastHit = raycaster.intersectObject(pieceView.viewMesh);

                if (raycastHit.hasHit) {
                    String[] groups = values.getStringArray("groups");
                    int[] groupIndexHolder = new int[1];
                    String[] group = RawGeometryPiece.getGroupByFaceIndex(groups, raycastHit.faceIndex, groupIndexHolder);
                    if (group == null) return;

                    group[2] = "#" + ColorUtils.toHexString(pieceView.colors[0]);
                    groups[groupIndexHolder[0]] = String.join(",", group);

                    values.put("groups", groups);
                }
            }

            ConfigurablePiece configurablePiece = (ConfigurablePiece) piece;
            // The shared piece temporarily takes this view's config so createMaterial builds for
            // this instance. The material must be made before restoreState puts the piece's own
            // state back.
            configurablePiece.saveState().load(values);

            Material material = configurablePiece.createMaterial(pieceView.colors);
            if (transparent) {
                material.setOpacity(opacity);
                material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
            }
            ((Mesh) pieceView.viewMesh).setMaterial(material);

            configurablePiece.restoreState();
        } else {
            Material material = piece.createMaterial(pieceView.colors);
            if (transparent) {
                material.setOpacity(opacity);
                material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
            }
            ((Mesh) pieceView.viewMesh).setMaterial(material);
        }
    }
}
