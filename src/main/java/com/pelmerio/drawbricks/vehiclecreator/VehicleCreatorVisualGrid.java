/*
 * Adds vehicle-creator decorations to the visual grid: a title label, a striped front banner and a
 * grey outline. Each is built as a mesh and added as a child of the inherited mesh. The
 * constructor builds them only after the superclass constructor, because they read the inherited
 * activity, size and mesh. Coordinates assume the grid spans from -size to +size on x and z, and
 * every decoration is placed just outside that square. The overridden hooks supply a repeating,
 * nearest-filtered texture that is used as a mask and report a fixed size.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.VisualGrid;

public class VehicleCreatorVisualGrid extends VisualGrid {

    public VehicleCreatorVisualGrid(MainActivity activity) {
        super(activity);

        createVehicleCreatorText();
        createVehicleFrontText();
        createSideStrokes();
    }

    private void createVehicleCreatorText() {
        // Image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at target density 240 matches the canvas density set below, so the icon's pixel
        // size stays consistent with the text drawn beside it.
        options.inTargetDensity = 240;
        final Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_vehicle_creator, options);

        // Text
        final String text = activity.getString(R.string.vehicle_creator);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        // Long translations get half the size: a 30-character string is drawn at 24 instead of 48.
        textPaint.setTextSize(text.length() <= 24 ? 48 : 24);
        textPaint.setTypeface(FontUtils.getTypeface(activity, "BebasNeue"));
        textPaint.setColor(0xFFFFFFFF);

        // The 72 extra pixels are a 24 left margin, a 24 gap between icon and text, and a 24 right
        // margin, and the height adds 24 above and 24 below. For example, a 96 px icon and 200 px
        // of text give a 368 x 144 bitmap.
        int width = (int) Math.ceil(textPaint.measureText(text) + image.getWidth() + 72);
        int height = image.getHeight() + 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(240);
        canvas.drawColor(0xFF545454);

        // Image
        float imageTop = (height - image.getHeight()) / 2f;
        canvas.drawBitmap(image, 24, imageTop, null);

        // Text
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // exactCenterY is negative because the glyphs sit above the baseline, so subtracting it
        // moves the baseline down until the text's visual centre lands at mid-height.
        float fontY = (bitmap.getHeight() / 2f) - textBounds.exactCenterY();
        canvas.drawText(text, image.getWidth() + 48, fontY, textPaint);

        // Recycle image
        image.recycle();

        PlaneGeometry geometry = new PlaneGeometry(bitmap.getWidth(), bitmap.getHeight());
        // After the rotation about Y, the bitmap's width runs along z and its height along x,
        // which is why the placement below uses width for z and height for x.
        geometry.rotateX((float) (-Math.PI / 2)).rotateY((float) (Math.PI / 2));
        Texture texture = new Texture(bitmap);
        texture.setFilter(Filter.NEAREST);
        MeshMaterial material = new MeshMaterial(texture);

        Mesh vehicleCreator = new Mesh(geometry, material);
        // z = size - width / 2 makes the label's far end line up with z = size. On x the label
        // sits 36 units outside the grid edge at -size, offset by half its height: with size 200
        // and height 144, x = -(200 + 72 + 36) = -308.
        vehicleCreator.position.z = size - (width / 2f);
        vehicleCreator.position.x = -(size + (height / 2f) + 36);
        mesh.addChild(vehicleCreator);
    }

    private void createVehicleFrontText() {
        // Creating stripe background
        Bitmap backgroundBitmap = Bitmap.createBitmap(size * 2, 96, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(backgroundBitmap);
        backgroundCanvas.setDensity(240);
        backgroundCanvas.drawColor(0xFFFFFFFF);

        // Stripe tiles are drawn every height pixels, so ceil(width / height) tiles cover the
        // banner. With size 200 that is ceil(400 / 96) = 5 tiles, and the last one is clipped.
        int stripeTotal = (int) Math.ceil(backgroundBitmap.getWidth() / (float) backgroundBitmap.getHeight());
        Bitmap stripeTexture = ImageUtils.createBitmap(DataTexture.createStripeTexture(6,
                backgroundBitmap.getHeight(),
                0xFFFFFFFF, 0xFFE75351));
        for (int i = 0; i < stripeTotal; i++) {
            backgroundCanvas.drawBitmap(stripeTexture, backgroundBitmap.getHeight() * i, 0, null);
        }
        // The tile is recycled only after every copy has been drawn onto the banner.
        stripeTexture.recycle();

        // Creating text background
        final String text = activity.getString(R.string.vehicle_front);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontUtils.getTypeface(activity, "BebasNeue"));
        textPaint.setStyle(Paint.Style.FILL);
        // Long strings drop from 64 to 34 so that they still fit on the 96 px banner.
        textPaint.setTextSize(text.length() <= 24 ? 64 : 34);
        textPaint.setColor(0xFFE75351);

        // The 32 adds 16 px of padding on each side of the text.
        float textTotalLength = textPaint.measureText(text) + 32;
        // The red text paint first fills a centred box the full height of the banner, which covers
        // the stripes behind the label.
        backgroundCanvas.drawRect((backgroundBitmap.getWidth() - textTotalLength) / 2f, 0,
                (backgroundBitmap.getWidth() + textTotalLength) / 2f,
                backgroundBitmap.getHeight(), textPaint);

        // Creating text label
        textPaint.setColor(0xFFFFFFFF);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Subtracting the bounds' centre from the bitmap's centre centres the glyphs on both axes,
        // whatever offset the font places them at.
        float fontX = (backgroundBitmap.getWidth() / 2f) - textBounds.exactCenterX();
        float fontY = (backgroundBitmap.getHeight() / 2f) - textBounds.exactCenterY();
        backgroundCanvas.drawText(text, fontX, fontY, textPaint);

        PlaneGeometry geometry = new PlaneGeometry(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        geometry.rotateX((float) (-Math.PI / 2));
        Texture texture = new Texture(backgroundBitmap);
        texture.setFilter(Filter.NEAREST);
        MeshMaterial material = new MeshMaterial(texture);

        Mesh vehicleFront = new Mesh(geometry, material);
        // The integer half-height is 48, so the centre sits at size + 64 and the banner spans from
        // size + 16 to size + 112, leaving a 16-unit gap beyond the grid edge.
        vehicleFront.position.z = size + (backgroundBitmap.getHeight() / 2) + 16;
        mesh.addChild(vehicleFront);
    }

    private void createSideStrokes() {
        final int size2 = size * 2;
        final float strokeLength = size + 32;
        // Shifting the side strokes by 56 toward the front stretches the outline past the banner.
        final float strokeHey = 112 / 2f;

        Geometry geometry = new Geometry();
        // Each side stroke is 8 wide, centred at x = ±(size + 32), and spans z from -(size + 28)
        // to size + 140, so its ends meet the inner edges of the back and front strokes.
        geometry.merge(new PlaneGeometry(8, size2 + 168).rotateX((float) (-Math.PI / 2))
                .translate(strokeLength, 0, strokeHey));
        geometry.merge(new PlaneGeometry(8, size2 + 168).rotateX((float) (-Math.PI / 2))
                .translate(-strokeLength, 0, strokeHey));
        // The back stroke spans x = ±(size + 36), which reaches the outer edges of the side
        // strokes, and is centred at z = -(size + 32).
        geometry.merge(new PlaneGeometry(size2 + 72, 8).rotateX((float) (-Math.PI / 2)).translateZ(-strokeLength));
        // The front stroke is centred at size + 144. It clears the banner's far edge at size + 112
        // and closes the rectangle at the side strokes' end, size + 140.
        geometry.merge(new PlaneGeometry(size2 + 72, 8).rotateX((float) (-Math.PI / 2)).translateZ(strokeLength + 96 + 16));
        MeshMaterial material = new MeshMaterial(0x545454);
        mesh.addChild(new Mesh(geometry, material));
    }

    @Override
    protected Texture createTexture() {
        // The mask tile repeats across the whole grid and is sampled with nearest filtering, so
        // its edges stay sharp.
        Texture texture = new Texture(activity, R.drawable.visual_grid_mask);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    @Override
    public boolean isFixedSize() {
        return true;
    }

    @Override
    protected boolean useTextureAsMask() {
        return true;
    }
}
