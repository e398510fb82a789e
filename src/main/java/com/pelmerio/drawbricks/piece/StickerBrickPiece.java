/*
 * Configures a brick that carries a sticker image. The chosen sticker name lives in values under
 * "id", and a dialog grid lets the user change it. getMaterial paints that sticker onto a texture
 * in the brick's color. reset sets the name to "default", and init applies it on creation.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.widget.StickerAdapter;

public class StickerBrickPiece extends ConfigurablePiece {
    /**
     * Sticker names; getMaterial turns a name into the asset path stickers/<name>.png.
     */
    public static final String[] STICKERS = {
            "eye-1", "eye-2",
            "flower-1", "flower-2",
            "heart-1",
            "mouth-1", "mouth-2",
            "star-1", "star-2", "star-3",
            "fire-1",
            "skull-1",
            "pattern-1", "pattern-2",
            "headlight-1",
            "sign-1", "sign-2",
            "wing-1"
    };

    public StickerBrickPiece(PieceBuilder builder) {
        super(builder);
    }

    @Override
    protected void init() {
        reset();
    }

    @Override
    protected ContentDialog createContentDialog(final BaseActivity activity) {
        final ContentDialog contentDialog = new ContentDialog(activity, R.layout.sticker_brick_dialog);

        final StickerAdapter adapter = new StickerAdapter(builder.getContext());

        GridView stickersGridView = contentDialog.findViewById(R.id.GVStickers);
        stickersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                // The clicked item's string form becomes the stored name that getMaterial turns
                // into an asset path.
                values.put("id", adapter.getItem(position).toString());
                contentDialog.dismiss();
            }
        });

        // Highlights the current sticker before the adapter is attached.
        adapter.setSelectedPosition(adapter.getItemPosition(values.getString("id")));
        stickersGridView.setAdapter(adapter);

        return contentDialog;
    }

    @Override
    public Material getMaterial(int color) {
        Context context = builder.getContext();

        // Creating base material.
        MeshLambertMaterial baseMaterial = (MeshLambertMaterial) super.getMaterial(color);
        // Creating the texture bitmap.
        Bitmap textureBitmap = Bitmap.createBitmap(64 * 3, 64, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(textureBitmap);
        canvas.drawColor(color); // Drawing the canvas bg color.

        // With the reset value "default" this loads stickers/default.png.
        Bitmap stickerBitmap = ImageUtils.getBitmapFromAsset(context, "stickers/" + values.getString("id") + ".png");

        Bitmap stickerBitmapFlipX = ImageUtils.flipX(stickerBitmap);
        canvas.drawBitmap(stickerBitmapFlipX, 0, 0, null);
        canvas.drawBitmap(stickerBitmap, 64, 0, null);

        Texture texture = new Texture(textureBitmap);
        texture.setFilter(Texture.Filter.NEAREST);

        // Its pixels are already drawn onto textureBitmap, so the source sticker bitmap is no
        // longer needed.
        stickerBitmap.recycle();

        baseMaterial.setTexture(texture);
        // Tags the material with the color it was built for.
        baseMaterial.setTag(color);

        return baseMaterial;
    }

    @Override
    public void reset() {
        // Creates values when init runs before any exist.
        if (values == null) values = new ConfigValues();
        values.put("id", "default");
    }
}
