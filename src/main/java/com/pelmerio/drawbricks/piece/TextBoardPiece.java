/*
 * Builds a flat board showing styled text, sized from a stored size value. The board model comes
 * from an OBJ file and is scaled to size*32 wide and half that high. The text is rendered into a
 * bitmap using a style looked up by id in a raw JSON resource, laid over the piece colour and used
 * as the texture. The dialog edits a copy of values and rebuilds a preview on the render thread
 * whenever the text, style or size changes; the edits are copied back only on confirm.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.TextStyler;
import com.pelmerio.drawbricks.widget.TextStyleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextBoardPiece extends ConfigurablePiece {
    public TextBoardPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
    }

    @Override
    public Geometry getGeometry() {
        if (cachedGeometry == null) {
            // The model is loaded once and cached, and super.getGeometry does the returning.
            cachedGeometry = OBJLoader.load(helper.context, "models/model/text_board.obj").getGeometry();
        }

        return super.getGeometry();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onChange) {
        ContentDialog contentDialog = new ContentDialog(mainActivity, R.layout.text_board_piece_dialog);

        // The preview uses its own copy of the model, whose bounding box is the base for scaling
        // to the chosen size.
        Geometry straightGeometry = OBJLoader.load(helper.context, "models/model/text_board.obj").getGeometry();
        Vector3 straightGeometrySize = straightGeometry.computeBoundingBox().getSize();

        Mesh mesh = new Mesh(straightGeometry, null);

        final GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);
        final GLRenderer renderer = glTextureView.getRenderer();

        renderer.getScene().addChild(mesh);

        JSONArray textStylesArray = null;
        // If the style JSON fails to parse, the adapter receives null.
        try {
            String json = FileUtils.readString(helper.context, R.raw.text_styles);
            textStylesArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextStyleAdapter adapter = new TextStyleAdapter(mainActivity, textStylesArray);
        final EditText editText = contentDialog.findViewById(R.id.EditText);
        // Size and text edits go into this copy, so values stays untouched until confirm.
        final ContentValues editValues = new ContentValues(values);

        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // e.g. size 6 gives 192 by 96, the same numbers createMesh, getWidth and getHeight
                // use.
                short width = (short) (editValues.getInt("size") * 32);
                short height = (short) (width * 0.5f);

                // Text (changes are done on the render thread)
                final String text = TextStyler.parseText(editText.getText().toString());
                // Text and style are read here on the UI thread and captured, because the lambda
                // runs later on the render thread.
                final int styleId = (int) adapter.getItemId(adapter.getSelectedPosition());
                renderer.runOnEndDrawFrame(() -> {
                    Material previousMaterial = mesh.getMaterial();
                    // The old texture is released through another end-of-frame callback rather
                    // than inline, and the null check covers the first update, when the mesh has
                    // no material yet.
                    if (previousMaterial != null) {
                        renderer.runOnEndDrawFrame(((MeshMaterial) previousMaterial).getTexture()::onDestroy);
                    }
                    // The preview always uses a fixed grey.
                    mesh.setMaterial(TextBoardPiece.this.getMaterial(text, styleId, new int[]{0xffb7b7b7}));
                    mesh.scale.set(width / straightGeometrySize.x, height / straightGeometrySize.y, 1);
                    fitCameraToObject(mesh);
                });
                glTextureView.requestRender();
            }
        };

        GridView gridView = contentDialog.findViewById(R.id.GridView);
        gridView.setOnItemClickListener((gridAdapter, view, position, id) -> {
            // Picking a style only moves the selection; its id reaches editValues on confirm.
            adapter.setSelectedPosition(position);
            configurablePieceDisplay.update();
        });
        // The stored style id is mapped to its grid position for the initial selection.
        adapter.setSelectedPosition(adapter.getItemPosition(values.getInt("id")));
        gridView.setAdapter(adapter);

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
                // Every edit to the text rebuilds the preview.
                configurablePieceDisplay.update();
            }
        });

        NumberPicker sizePicker = contentDialog.findViewById(R.id.NPSize);
        sizePicker.setValue(editValues.getInt("size"));
        sizePicker.setOnValueChangeListener((picker, newVal) -> {
            // The new size is stored in the copy before the preview is rebuilt.
            editValues.put("size", (int) newVal);
            configurablePieceDisplay.update();
        });

        contentDialog.setOnConfirmListener(v -> {
            // Text that is empty after parsing makes confirm return false with values unchanged;
            // otherwise the text and the selected style id join the edits, all of which overwrite
            // values before onChange runs.
            String string = TextStyler.parseText(editText.getText().toString());
            if (string.isEmpty()) return false;
            editValues.put("text", string);
            editValues.put("id", adapter.getItemId(adapter.getSelectedPosition()));

            values.putAll(editValues);
            if (onChange != null) {
                onChange.run();
            }
            return true;
        });

        // The preview is drawn once for the starting values.
        configurablePieceDisplay.update();

        return contentDialog;
    }

    private JSONObject getTextStyleById(int id) {
        // The style file is read and parsed on every call, and the first entry with a matching id
        // is returned, or null if none matches or parsing fails.
        try {
            String json = FileUtils.readString(helper.context, R.raw.text_styles);
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getInt("id") == id) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Material getMaterial(String text, int styleId, int[] colors) {
        MeshMaterial meshMaterial = (MeshMaterial) super.createMaterial();

        // Texture layout: the text fills the top 256x114, and the bottom 14 rows hold two 14x14
        // swatches at the left, the first in colors[0] like the background and the second in
        // colors[1], or opaque white when only one colour is given.
        Bitmap textBitmap = TextStyler.createBitmap(text, getTextStyleById(styleId), 256, 114, 4);
        Bitmap bitmap = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // Background rectangle.
        paint.setColor(colors[0]);
        canvas.drawRect(0, 0, 256, 114, paint);
        canvas.drawRect(0, 114, 14, 128, paint);

        paint.setColor((colors.length > 1) ? colors[1] : 0xffffffff);
        canvas.drawRect(14, 114, 28, 128, paint);
        // The text is drawn over the background, and then its bitmap is recycled.
        canvas.drawBitmap(textBitmap, 0, 0, null);
        textBitmap.recycle();

        Texture texture = new Texture(bitmap);
        texture.setFormat(Format.RGB8);
        texture.setFilter(Filter.NEAREST);
        meshMaterial.setTexture(texture);
        return meshMaterial;
    }

    @Override
    public Material createMaterial(int... colors) {
        // The stored text and style id are rendered with the given colours.
        return getMaterial(values.getString("text"), values.getInt("id"), colors);
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults are empty text, style 1 and size 6, which gives a 192 by 96 board.
        values.put("text", "");
        values.put("id", 1);
        values.put("size", 6);
    }

    @Override
    public Mesh createMesh(Material material) {
        Mesh mesh = (Mesh) super.createMesh(material);

        // The scale maps the model's bounding box to size*32 by half that; e.g. a model 64 units
        // wide at size 6 scales by 3 on x. z stays at 1.
        Vector3 bbSize = getGeometry().getBoundingBox().getSize();
        short width = (short) (values.getInt("size") * 32);
        short height = (short) (width * 0.5f);
        mesh.scale.set(width / bbSize.x, height / bbSize.y, 1);
        return mesh;
    }

    @Override
    public short getWidth() {
        return (short) (values.getInt("size") * 32);
    }

    @Override
    public short getHeight() {
        // The height is computed in float and then truncated, matching the height the preview
        // uses.
        return (short) (values.getInt("size") * 32 * 0.5f);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Releasing the mesh's material is queued on the GL thread; with no GL view nothing is
        // queued.
        GLView glView = helper.getGLView();
        if (glView == null) {
            return;
        }
        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }
}
