/*
 * Builds a seven-segment timer display piece and drives its digits through a shared palette
 * texture. createGeometry merges a body slab with a flipped front panel, and each background,
 * separator and segment shape on the panel carries its palette index as its group. createMaterial
 * hands one 32-pixel texture to a body material and to a segment material, split where the segment
 * groups begin. setTime and resetColors then recolor single pixels of that texture, so geometry
 * groups and pixel indices must stay in step. A delay of 0 to 10 seconds is kept in values and
 * edited through a dialog.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.Arrays;
import java.util.regex.Pattern;

public class TimerDisplayPiece extends ConfigurablePiece {

    /**
     * Each row lists the segment indices lit for the digit named in its trailing comment; setTime
     * adds them to a seven-pixel offset for each digit position.
     */
    private final static byte[][] charIndices = new byte[][]{
            new byte[]{0, 1, 2, 3, 4, 5}, // 0
            new byte[]{1, 2}, // 1
            new byte[]{0, 1, 3, 4, 6}, // 2
            new byte[]{0, 1, 2, 3, 6}, // 3
            new byte[]{1, 2, 5, 6}, // 4
            new byte[]{0, 2, 3, 5, 6}, // 5
            new byte[]{0, 2, 3, 4, 5, 6}, // 6
            new byte[]{0, 1, 2}, // 7
            new byte[]{0, 1, 2, 3, 4, 5, 6}, // 8
            new byte[]{0, 1, 2, 3, 5, 6} // 9
    };

    public TimerDisplayPiece(PieceHelper helper) {
        super(helper);
        // Selecting the piece does not open the dialog; its settings are reached through the
        // settings tool instead.
        this.showContentDialogOnPieceSelection = false;
        this.useSettingsTool = true;
    }

    @Override
    public Geometry createGeometry() {
        final ArrayAssoc<Shape> svgShapes = SVGShapeLoader.load(helper.context, "shapes/timer_display.svg");
        Geometry geometry;

        Geometry backgroundGeometry = null;
        Geometry digitGeometry = new Geometry();
        Geometry segGeometry = new Geometry();

        // Matches per-digit segment ids: a letter from A to D for the digit position, followed by
        // one digit for the segment.
        Pattern pattern = Pattern.compile("^[A-D][0-9]$");
        ShapeGeometry.Options options = new ShapeGeometry.Options(0, 1);
        options.useUVs = false;

        for (int i = 0, length = svgShapes.size(); i < length; i++) {
            final Shape shape = svgShapes.valueAt(i);
            // SVG keys may carry a numeric suffix, so "A3-2" is reduced to "A3" before it is
            // matched.
            final String id = svgShapes.keyAt(i).replaceAll("\\-[0-9]+$", "");

            if (id.equals("Background")) {
                backgroundGeometry = new ShapeGeometry(shape.toShapes(), options);
                // The background uses palette pixel 29, which createMaterial fills with a darker
                // grey than the segments.
                backgroundGeometry.setGroups(29f);
                UVMapping.mapToPaletteTexture(backgroundGeometry, 32, 29);
            } else if (id.equals("Seg0") || id.equals("Seg1")) {
                geometry = new ShapeGeometry(shape.toShapes(), options);
                geometry.setGroups(28f);
                UVMapping.mapToPaletteTexture(geometry, 32, 28);
                segGeometry.merge(geometry);
            } else if (pattern.matcher(id).matches()) {
                // Maps the position letter and segment number to a palette pixel: "C3" gives (2 *
                // 7) + 3 = 17, so the four positions use pixels 0 to 27.
                byte index = (byte) ((id.charAt(0) - 'A') * 7 + Byte.parseByte(id.substring(1)));
                geometry = new ShapeGeometry(shape.toShapes(), options);
                UVMapping.mapToPaletteTexture(geometry, 32, index);
                geometry.setGroups(index);
                digitGeometry.merge(geometry);
            }
        }

        // Side outline of the body with 16-unit chamfers on two corners; it is extruded by width
        // and turned a quarter turn about Y so that it spans the piece.
        Shape shape = new Shape();
        shape.moveTo(0, 16);
        shape.lineTo(16, 0);
        shape.lineTo(depth, 0);
        shape.lineTo(depth, height);
        shape.lineTo(16, height);
        shape.lineTo(0, height - 16);
        shape.lineTo(0, 16);
        geometry = new ShapeGeometry(shape, width, 1).rotateY(1.5707964f).center().toNonIndexed();

        FloatList vertices = new FloatList();
        Vector3 normal = new Vector3();

        // Drops every vertex whose normal is almost forward, which removes the front cap where the
        // panel will sit; normals are then recomputed from the triangles that remain.
        for (int i = 0; i < geometry.vertices.count(); i++) {
            normal.fromArrayBuffer(geometry.normals, i);
            if (!normal.isAlmostEquals(Vector3.forward)) {
                vertices.add(geometry.vertices.getX(i));
                vertices.add(geometry.vertices.getY(i));
                vertices.add(geometry.vertices.getZ(i));
            }
        }
        geometry.setVertices(vertices.toArray());
        geometry.computeVertexNormals();
        // The body uses pixel 30, the color that createMaterial takes from the palette and that
        // onPaint replaces.
        UVMapping.mapToPaletteTexture(geometry, 32, 30);
        geometry.setGroups(30);

        // The merge order is background, then separators, then digits, and createMaterial relies
        // on this so that all groups below 29 form one run after the body and background. The half
        // turn about X flips the panel, and the shift by half the depth places it at the body's
        // front.
        Geometry panelGeometry = backgroundGeometry.merge(segGeometry).merge(digitGeometry).rotateX(-3.1415927f);
        panelGeometry.center().translateZ(depth / 2);

        // The body comes first in the merged result, so its groups come before the panel's.
        return geometry.merge(panelGeometry);
    }

    /**
     * Lights the digits of time in red. Only digit characters count, so "12:05" fills positions 0
     * to 3 and the colon adds nothing; each lit digit sets the pixels listed in charIndices,
     * offset by position * 7.
     */
    public static void setTime(PieceView pieceView, String time) {
        MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
        MeshMaterial segMetarial = (MeshMaterial) multiMaterial.get(1);
        DataTexture texture = (DataTexture) segMetarial.getTexture();
        TimerDisplayPiece.resetColors(pieceView);
        byte digits = 0;
        boolean zeroToTens = true;
        for (byte i = 0, length = (byte) time.length(); i < length; i++) {
            char c = time.charAt(i);
            if (Character.isDigit(c)) {
                // For "00:05", the first three zeros stay unlit and only the 5 is drawn, at offset
                // 21; once a non-zero digit has appeared, later zeros are lit.
                int offset = digits++ * 7;
                // Leading zeros stay unlit until the first non-zero digit
                zeroToTens = zeroToTens && c <= '0';
                if (!zeroToTens) {
                    for (byte j = 0, size = (byte) TimerDisplayPiece.charIndices[c - '0'].length; j < size; j++) {
                        texture.setPixel(offset + TimerDisplayPiece.charIndices[c - '0'][j], 0, 0xff0000);
                    }
                }
            }
        }
        // The separator pixel is lit regardless of the digits, even when every digit is a leading
        // zero.
        texture.setPixel(28, 0, 0xff0000);
        // The texture is marked changed once, after all of the pixel writes.
        texture.invalidate();
    }

    /**
     * Returns pixels 0 to 28 (every digit segment and the separator) to the unlit grey used in
     * createMaterial; the body and background pixels are left unchanged.
     */
    public static void resetColors(PieceView pieceView) {
        MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
        MeshMaterial segMetarial = (MeshMaterial) multiMaterial.get(1);
        DataTexture texture = (DataTexture) segMetarial.getTexture();
        for (byte i = 0; i < 29; i++) {
            texture.setPixel(i, 0, 0x373737);
        }
        texture.invalidate();
    }

    @Override
    public void reset() {
        super.reset();
        // The delay defaults to 0 seconds, the first item in the dialog.
        this.values.put("delay", 0);
    }

    @Override
    public Material createMaterial(int... palette) {
        // The group scan below reads cachedGeometry, so the geometry is requested first.
        getGeometry();
        final int[] colors = new int[32];
        // Pixels 0 to 28 are unlit segments, 29 is the panel background and 30 is the body color
        // from palette[0]; pixel 31 stays 0.
        Arrays.fill(colors, 0, 29, 0x373737);
        colors[29] = 0x262626;
        colors[30] = palette[0];

        int first = -1;
        int length = 0;
        // first becomes the index of the first group entry below 29, and length counts all such
        // entries.
        for (int i = 0; i < cachedGeometry.groups.count(); i++) {
            if (cachedGeometry.groups.get(i) < 29) {
                length++;
                if (first == -1) first = i;
            }
        }

        final DataTexture texture = DataTexture.fromColors(colors);

        // Both materials share one texture object, so a pixel written through material 1 in
        // setTime or onPaint also recolors the body and background.
        MeshGouraudMaterial bodyMaterial = (MeshGouraudMaterial) super.createMaterial();
        bodyMaterial.setTexture(texture);

        MeshMaterial segMaterial = new MeshMaterial();
        // With face culling off, the segment shapes render from either side.
        segMaterial.setFaceCulling(Material.FaceCulling.NONE);
        segMaterial.setTexture(texture);

        MultiMaterial multiMaterial = new MultiMaterial();
        // Material 0 covers the entries before first and material 1 covers the segment run, which
        // is why setTime and onPaint fetch index 1.
        multiMaterial.add(bodyMaterial, 0, 0, first);
        multiMaterial.add(segMaterial, 1, first, length);

        return multiMaterial;
    }

    @Override
    public boolean onPaint(PieceView pieceView, float brushDiameter, int... colors) {
        MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
        MeshMaterial segMetarial = (MeshMaterial) multiMaterial.get(1);
        DataTexture texture = (DataTexture) segMetarial.getTexture();
        // Only the body color pixel changes; the method returns false after recoloring it.
        texture.setPixel(30, 0, colors[0]);
        texture.invalidate();
        return false;
    }


    @Override
    public void onDestroy(PieceView pieceView) {
        // Releases the view's material, including both submaterials and their shared texture.
        pieceView.viewMesh.getMaterial().onDestroy();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onUpdate) {
        final ContentDialog contentDialog = new ContentDialog(mainActivity, R.layout.timer_display_piece_dialog);
        final ComboBox comboBox = contentDialog.findViewById(R.id.CBDelay);

        // Eleven choices from 0 to 10 seconds, each using its second count as its id, so the
        // stored delay equals the item id.
        ComboBox.DropdownItem[] secondsItems = new ComboBox.DropdownItem[11];
        String secondsText = mainActivity.getString(R.string.seconds);
        for (int i = 0; i < 11; i++) {
            secondsItems[i] = new ComboBox.DropdownItem(i + " " + secondsText, i);
        }
        comboBox.setItems(secondsItems);
        comboBox.setSelectedItem(values.getInt("delay"));

        contentDialog.setOnConfirmListener(unused -> {
            // The delay is written back only on confirm, before the update callback runs.
            values.put("delay", comboBox.getSelectedItem().id);
            if (onUpdate != null) onUpdate.run();
            return true;
        });

        return contentDialog;
    }
}
