/*
 * Builds a piece of extruded 3D text in one fixed font from stored text, size and depth values.
 * Size becomes a font size of size*64 and depth an extrusion of depth*32. These numbers drive both
 * the geometry and the width, height and depth the piece reports. The dialog edits a copy of
 * values, rebuilds a preview geometry on the render thread after every change, and copies the
 * edits back on confirm only when the text is not empty.
 */
package com.pelmerio.drawbricks.piece;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.TextStyler;

public class TextPiece extends ConfigurablePiece {

    private static final String DEFAULT_FONT_NAME = "RobotoMonoMedium";

    public TextPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onChange) {
        ContentDialog contentDialog = new ContentDialog(mainActivity, R.layout.text_piece_dialog);

        final GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);
        final GLRenderer renderer = glTextureView.getRenderer();

        final EditText editText = contentDialog.findViewById(R.id.EditText);
        final Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        // Edits go into this copy, so values stays untouched until confirm.
        final ContentValues editValues = new ContentValues(values);

        // The preview mesh starts without geometry until the first update supplies one, and it is
        // drawn in a fixed grey.
        final Mesh mesh = new Mesh(null, super.createMaterial(0xb7b7b7));

        renderer.getScene().addChild(mesh);

        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // Geometry (changes are done on the render thread)
                final short size = (short) (editValues.getInt("size") * 64);
                final float depth = editValues.getFloat("depth") * 32.0f;
                final String text = TextStyler.parseText(editText.getText().toString());
                // On the render thread the old geometry is destroyed first, then replaced by a new
                // centred extrusion with 4 curve segments.
                renderer.runOnEndDrawFrame(() -> {
                    Geometry oldGeometry = mesh.getGeometry();
                    if (oldGeometry != null) {
                        oldGeometry.onDestroy();
                    }
                    mesh.setGeometry(new ShapeGeometry(font.generateShapes(text, size), depth, 4).center());
                    fitCameraToObject(mesh);
                });
                glTextureView.requestRender();
            }
        };

        editText.setText(editValues.getString("text"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                configurablePieceDisplay.update();
            }
        });

        NumberPicker sizePicker = contentDialog.findViewById(R.id.NPSize);
        sizePicker.setValue(editValues.getInt("size"));
        sizePicker.setOnValueChangeListener((picker, newVal) -> {
            editValues.put("size", (int) newVal);
            configurablePieceDisplay.update();
        });

        NumberPicker depthPicker = contentDialog.findViewById(R.id.NPDepth);
        // Depth is kept as a float, so fractional steps such as the default 0.5 survive.
        depthPicker.setValue(editValues.getFloat("depth"));
        depthPicker.setOnValueChangeListener((picker, newVal) -> {
            editValues.put("depth", newVal);
            configurablePieceDisplay.update();
        });

        contentDialog.setOnConfirmListener(v -> {
            // Text that is empty after parsing makes confirm return false with values unchanged;
            // otherwise the edits overwrite values before onChange runs.
            String string = TextStyler.parseText(editText.getText().toString(), "");
            if (string.isEmpty()) return false;
            editValues.put("text", string);
            values.putAll(editValues);
            if (onChange != null) {
                onChange.run();
            }
            return true;
        });

        configurablePieceDisplay.update();

        return contentDialog;
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults are empty text, size 1 (a font size of 64) and depth 0.5 (an extrusion of 16).
        values.put("text", "");
        values.put("size", 1);
        values.put("depth", 0.5f);
    }

    @Override
    public Geometry getGeometry() {
        // A new geometry is built on every call; nothing is cached.
        final short size = (short) (values.getInt("size") * 64);
        final float depth = values.getFloat("depth") * 32.0f;
        Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        String text = TextStyler.parseText(values.getString("text"));
        return new ShapeGeometry(font.generateShapes(text, size), depth, 4).center();
    }

    @Override
    public short getWidth() {
        Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        String text = TextStyler.parseText(values.getString("text"));
        // The width is the measured text at the piece's font size, snapped by Mathf.roundTo to a
        // 16-unit step.
        return (short) Mathf.roundTo(font.measureText(text, values.getInt("size") * 64), 16.0f);
    }

    @Override
    public short getHeight() {
        Font font = FontUtils.getFont(helper.context, DEFAULT_FONT_NAME);
        String text = TextStyler.parseText(values.getString("text"));
        short size = (short) (values.getInt("size") * 64);
        // The height comes from the bounding box of the laid-out text, not from the font size
        // alone.
        Vector3 textBbSize = font.computeBoundingBox(text, size).getSize();
        return (short) Mathf.roundTo(textBbSize.y, 16.0f);
    }

    @Override
    public short getDepth() {
        // e.g. depth 0.5 gives 16; the cast to short truncates any fraction.
        return (short) (values.getFloat("depth") * 32.0f);
    }
}
