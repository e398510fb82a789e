/*
 * Builds the vehicle creator floor: a grid with twice the usual divisions, a nearest-filtered
 * repeating floor image, and three flat child meshes. A label with an icon and a title sits beside
 * the negative X edge. A red and white striped band with a vehicle front caption lies past the
 * positive Z edge. A gray rectangular frame encloses the floor and the band. Labels are rendered
 * into Android bitmaps at run time, so their size follows the localized text. update recolors only
 * the grid lines.
 */
package com.pelmerio.drawbricks.floor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.drawbricks.R;

public class VehicleCreatorFloor extends Floor {
    public VehicleCreatorFloor(Context context, String id) {
        super(context, id);

        // Grid.
        lines = new GridHelper(size, divisions * 2).setCenterLineWidth(2).create();

        // Vehicle Creator area text.
        createVehicleCreatorText(context);

        // Vehicle Front.
        createVehicleFrontText(context);

        // Side strokes.
        createSideStrokes();

        // Floor image.
        Texture texture = new Texture(context, "textures/floor/vehiclecreator.png");
        texture.setTileMode(Texture.TileMode.REPEAT);
        texture.setFilter(Texture.Filter.NEAREST);
        texture.repeat.set(divisions, divisions);

        MeshMaterial meshMaterial = (MeshMaterial) mesh.getMaterial();
        meshMaterial.setTransparent(true);
        meshMaterial.setTexture(texture);
    }

    private void createVehicleCreatorText(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the icon at a fixed 240 dpi target, the same density the canvas is given below,
        // so the icon's pixel size stays the same on every screen density.
        options.inTargetDensity = 240;
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_vehicle_creator, options);
        String text = context.getString(R.string.vehicle_creator);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        // Titles over 24 characters drop from 48 to 24 px.
        textPaint.setTextSize(text.length() <= 24 ? 48 : 24);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(0xFFFFFFFF);

        // The 72 is three 24 px margins: left of the icon, between icon and text (text starts at
        // 48 + icon width), and right of the text.
        int width = (int) Math.ceil(textPaint.measureText(text) + iconBitmap.getWidth() + 72);
        // Leaves 24 px above and below the icon.
        int height = 48 + iconBitmap.getHeight();

        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas textCanvas = new Canvas(textBitmap);
        textCanvas.setDensity(240);
        textCanvas.drawColor(0xFF545454);
        textCanvas.drawBitmap(iconBitmap, 24, (textBitmap.getHeight() - iconBitmap.getHeight()) / 2f, null);

        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        // Text bounds are measured from the baseline, so subtracting their center from half the
        // height centers the glyphs vertically.
        float textY = textBitmap.getHeight() / 2f - textRect.exactCenterY();
        textCanvas.drawText(text, 48 + iconBitmap.getWidth(), textY, textPaint);

        PlaneGeometry geometry = new PlaneGeometry(textBitmap.getWidth(), textBitmap.getHeight());
        // Laid flat like the floor, then given a quarter turn about Y so the label's width runs
        // along Z.
        geometry.rotateX(-1.5707964f).rotateY(1.5707964f);

        Texture texture = new Texture(textBitmap);
        texture.setFilter(Texture.Filter.NEAREST);

        Mesh textMesh = new Mesh(geometry, new MeshMaterial(texture));
        // Positions are relative to the floor mesh. The label's far end lines up with z = size.
        // Its center sits half its height plus 36 beyond the x = -size edge, just outside the side
        // stroke at -(size + 32).
        textMesh.position.z = size - width / 2f;
        textMesh.position.x = -(size + textBitmap.getHeight() / 2f + 36);
        mesh.addChild(textMesh);
    }

    private void createVehicleFrontText(Context context) {
        int height = 96;
        Bitmap bitmap = Bitmap.createBitmap(size * 2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);

        // Tiles are 96 by 96. For size 1024 the 2048 px strip needs ceil(21.33) = 22 tiles, the
        // last one partly past the edge.
        int count = (int) Math.ceil((float) bitmap.getWidth() / bitmap.getHeight());
        for (int i = 0; i < count; i++) {
            Bitmap stripeBitmap = createStripeBitmap(8, bitmap.getHeight(), 0xFFE75351, 0xFFFFFFFF);
            canvas.drawBitmap(stripeBitmap, i * bitmap.getHeight(), 0, null);
        }

        String text = context.getString(R.string.vehicle_front);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(text.length() <= 24 ? 64 : 34);

        float textWidth = textPaint.measureText(text) + 32;

        textPaint.setColor(0xFFE75351);
        // The red backing box is 16 px wider than the text on each side and spans the full strip
        // height.
        canvas.drawRect((bitmap.getWidth() - textWidth) / 2, 0, (bitmap.getWidth() + textWidth) / 2, bitmap.getHeight(), textPaint);

        textPaint.setColor(0xFFFFFFFF);

        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        // Subtracting the bounds center from the bitmap center centers the text both ways.
        canvas.drawText(text, bitmap.getWidth() / 2f - textRect.exactCenterX(), bitmap.getHeight() / 2f - textRect.exactCenterY(), textPaint);

        PlaneGeometry geometry = new PlaneGeometry(bitmap.getWidth(), bitmap.getHeight());
        geometry.rotateX(-1.5707964f);

        Texture texture = new Texture(bitmap);
        texture.setFilter(Texture.Filter.NEAREST);

        Mesh frontMesh = new Mesh(geometry, new MeshMaterial(texture));
        // Integer half height 48 plus 16 puts the strip's near edge 16 units past z = size, so it
        // spans size + 16 to size + 112.
        frontMesh.position.z = size + bitmap.getHeight() / 2 + 16;
        this.mesh.addChild(frontMesh);
    }

    private void createSideStrokes() {
        float width = size;
        float height = 8;
        // Depth is the floor (2 × size) plus 168. Centered at pz = 56, each side stroke spans z
        // from -size - 28 to size + 140, exactly between the inner edges of the two cross strokes
        // below.
        float depth = size * 2 + 96 + 64 + height;
        // Side strokes are centered 32 beyond each x edge, so each one's outer edge is at ±(size +
        // 36).
        float px = width + 32;
        float pz = 112 / 2f;

        Geometry strokesGeometry = new Geometry();
        strokesGeometry.merge(new PlaneGeometry(height, depth).rotateX(-1.5707964f).translate(px, 0, pz));
        strokesGeometry.merge(new PlaneGeometry(height, depth).rotateX(-1.5707964f).translate(-px, 0, pz));
        height = 8;
        // Cross strokes span 2 × size + 72, from -(size + 36) to size + 36, so they cover the
        // outer edges of both side strokes and close the frame.
        width = size * 2 + 64 + height;
        px = -(size + 32);
        pz = px;
        strokesGeometry.merge(new PlaneGeometry(width, height).rotateX(-1.5707964f).translateZ(pz));
        // -px + 112 = size + 144, which puts the front stroke just past the striped band that ends
        // at size + 112.
        strokesGeometry.merge(new PlaneGeometry(width, height).rotateX(-1.5707964f).translateZ(-px + 96 + 16));
        mesh.addChild(new Mesh(strokesGeometry, new MeshMaterial(0x545454)));
    }

    /**
     * Draws count pairs of slanted stripes into a size by size RGB_565 tile; the size parameter
     * shadows the floor's field.
     */
    private Bitmap createStripeBitmap(int count, int size, int color1, int color2) {
        Bitmap stripeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas stripeCanvas = new Canvas(stripeBitmap);

        // Preparing paint.
        Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripePaint.setStyle(Paint.Style.STROKE);

        // Preparing stripe path.
        Path triangle1Path = new Path();

        // Stripe width.
        float stripeWidth = size / (float) count;
        stripePaint.setStrokeWidth(stripeWidth);

        // Drawing stripes.
        for (int i = 0; i < count * 2; i++) {
            triangle1Path.reset();

            // Odd strokes use color1 and even strokes use color2.
            stripePaint.setColor(i % 2 > 0 ? color1 : color2);

            // Each stroke runs from (startX - size, -w) to (startX, size + w). Starting a full
            // size to the left and looping 2 × count times lets the slanted strokes cover the
            // whole tile. The extra w past top and bottom keeps the wide stroke ends off the
            // canvas.
            float startX = i * (stripeWidth) + stripeWidth / 2;
            float startY = -stripeWidth;
            float endY = size + stripeWidth;

            triangle1Path.moveTo(startX - size, startY);
            triangle1Path.lineTo(startX, endY);

            stripeCanvas.drawPath(triangle1Path, stripePaint);
        }

        return stripeBitmap;
    }

    @Override
    public void update(boolean isDarkTheme, int color1, int color2) {
        // Only the grid colors follow the theme; the floor texture, labels and frame stay as
        // built.
        lines[0].getMaterial().setColor(color1);
        lines[1].getMaterial().setColor(color2);
    }
}
