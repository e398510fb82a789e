/*
 * Builds an extruded flat-shape piece. The outline of one Type is loaded from an SVG asset, scaled
 * to the piece width, optionally replaced by an inset ring of a given line width, and extruded to
 * the piece depth. Settings live in values under "type", "scl" (width and depth in units of 32)
 * and "line_width". getGeometry looks up built geometry in an LRU cache keyed by hashValue. The
 * dialog edits a copy of the values with a live 3D preview and copies it back only on confirm;
 * after that, onConfigChanged passes the view and values to the pencil tool's replace.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ShapePiece extends ConfigurablePiece {

    /**
     * Holds up to 100 built geometries. create ignores its key and builds from the current values
     * field, so an entry is right only when its key was computed from that same field, as
     * getGeometry does.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values);
        }
    };

    public ShapePiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
        colliderType = ColliderType.TRIMESH;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfigEnded) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.shape_piece_dialog);
        GLTextureView textureView = contentDialog.findViewById(R.id.GLTextureView);
        GLRenderer renderer = textureView.getRenderer();

        SelectableButtonGroup typeButtonGroup = contentDialog.findViewById(R.id.SBGType);
        Type[] shapes = Type.values();
        String[] typeNames = new String[shapes.length];
        // Adds one 44dp button per Type, each showing a 64-pixel thumbnail, in Type.values()
        // order.
        for (int i = 0; i < shapes.length; i++) {
            ImageView ivShape = new AppCompatImageView(new ContextThemeWrapper(activity, R.style.SelectableButton));
            ivShape.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) UnitUtils.dpToPx(44),
                    (int) UnitUtils.dpToPx(44)));
            ivShape.setImageBitmap(createBitmapByType(shapes[i]));
            typeButtonGroup.addView(ivShape);
            typeNames[i] = shapes[i].name();
        }
        // The name array follows the same order as the buttons, so button i corresponds to
        // Type.values()[i].
        typeButtonGroup.setTag(R.id.selectable_button_group_items_tag, typeNames);

        // The dialog edits this copy and values changes only in the confirm handler, so cancelling
        // keeps the old settings.
        ContentValues contentValues = new ContentValues(values);
        Geometry geometry = new Geometry();
        // The preview mesh keeps this geometry object, and the change callback copies freshly
        // built geometry into it, so the mesh updates in place without being re-added to the
        // scene.
        Mesh previewMesh = new Mesh(geometry, super.createMaterial(0xB7B7B7));
        renderer.getScene().addChild(previewMesh);

        ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(textureView) {
            @Override
            public void update() {
                fitCameraToObject(previewMesh);
            }
        };

        int[] excludedIds = new int[]{R.id.LLConfigurableFields, R.id.SBGType};
        setupConfigurableFields(contentDialog, excludedIds, contentValues, () -> {
            // Builds from the edited copy rather than from values, so the preview shows settings
            // that are not yet confirmed.
            geometry.copy(createGeometry(contentValues));
            display.update();
        });

        contentDialog.setOnConfirmListener(o -> {
            values.putAll(contentValues);

            if (onConfigEnded != null)
                onConfigEnded.run();
            return true;
        });

        display.update();
        return contentDialog;
    }

    private Shape createShape(ShapePiece.Type type, int size, int targetSize, int strokeWidth) {
        // Drops the stroke when less than 32 units would remain inside it. With size 128, a stroke
        // of 32 leaves 64 and is kept, while a stroke of 64 leaves 0 and is dropped.
        if (size - strokeWidth * 2 < 32) {
            strokeWidth = 0;
        }
        ArrayAssoc<Shape> shapes = SVGShapeLoader.load(helper.context, "shapes/" + type.name().toLowerCase(Locale.ENGLISH) + ".svg");
        // Only the first shape in the file is built, but every shape in the file widens the
        // bounding box used for scaling.
        Shape shapePath = shapes.valueAt(0);

        Box2 boundingBox = new Box2();
        for (String id : shapes) {
            Shape shape = shapes.get(id);
            boundingBox.union(shape.computeBoundingBox());
        }
        Vector2 boundingBoxSize = boundingBox.getSize();

        float xScale;
        float yScale;
        // Both branches give equal x and y scales, so the aspect ratio is kept. A taller outline
        // is fitted to targetSize in height, and any other to size in width. For example, a 20 by
        // 40 box with targetSize 128 gets scale 3.2 and becomes 64 by 128.
        if (boundingBoxSize.y > boundingBoxSize.x) {
            yScale = (float) targetSize / boundingBoxSize.y;
            xScale = (yScale * boundingBoxSize.x) / boundingBoxSize.x;
        } else {
            xScale = (float) size / boundingBoxSize.x;
            yScale = (xScale * boundingBoxSize.y) / boundingBoxSize.y;
        }

        shapePath.closePath();
        shapePath.scale(xScale, yScale);

        if (strokeWidth > 0) {
            // The sampled outline is put into one winding order so that the INSIDE stroke
            // alignment always falls on the same side of it.
            ArrayList<Vector2> strokePoints = shapePath.getPoints(6);
            if (ShapeUtils.isClockwise(strokePoints)) {
                Collections.reverse(strokePoints);
            }
            PathStroke pathStroke = PathStroke.create(
                    strokePoints, strokeWidth,
                    PathStroke.JoinStyle.MITER,
                    PathStroke.CapStyle.BUTT,
                    6, PathStroke.AlignStroke.INSIDE);
            // With a stroke, the result is a ring of that width instead of the filled outline.
            return pathStroke.toShape();
        }
        return shapePath;
    }

    private Bitmap createBitmapByType(ShapePiece.Type type) {
        int size = 64;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A stroke width of 0 means the thumbnail shows the plain SVG outline fitted to 64 pixels.
        Shape shape = createShape(type, size, size, 0);

        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(240);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // Draw striped background.
        DataTexture gridTexture = DataTexture.createStripeTexture(12,
                size, 0xFF777777, 0xFF838383);
        Bitmap gridTextureBitmap = ImageUtils.createBitmap(gridTexture);
        canvas.drawBitmap(gridTextureBitmap, 0, 0, null);

        // When the outline has holes, only the holes are filled, in the stripe's lighter colour;
        // otherwise the whole outline is filled in light grey.
        ArrayList<ArrayList<Vector2>> holes = shape.getHolesPoints(16);
        if (!holes.isEmpty()) {
            for (ArrayList<Vector2> points : holes) {
                if (ShapeUtils.isClockwise(points)) {
                    Collections.reverse(points);
                }
                Path path = new Path();
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                paint.setColor(0xFF838383);
                canvas.drawPath(path, paint);
            }
        } else {
            ArrayList<Vector2> points = shape.getPoints(16);
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            paint.setColor(0xFFD7D7D7);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    private Geometry createGeometry(ContentValues values) {
        // A missing type falls back to STAR. With the reset defaults scl {4, 1} and line_width 0,
        // the width is 128, the depth is 32 and there is no stroke.
        Type type = Type.valueOf(values.getString("type", Type.STAR.name()));
        float[] scale = values.getFloatArray("scl");
        short width = (short) (scale[0] * 32);
        short depth = (short) (scale[1] * 32);

        int strokeWidth = values.getInt("line_width") * 32;
        // Width is passed as both size and targetSize, so the outline is fitted to the width
        // whichever of its sides is longer.
        Shape shape = createShape(type, width, width, strokeWidth);

        // The extrusion uses half the helper's curve segment count.
        ShapeGeometry shapeGeometry = new ShapeGeometry(shape, depth, helper.curveSegments / 2);
        shapeGeometry.uvs.clear();

        Geometry geometry = shapeGeometry.center()
                .rotateX((float) Math.PI);
        return geometry;
    }

    @Override
    public Geometry createGeometry() {
        return createGeometry(values);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
    }

    @Override
    public void reset() {
        super.reset();
        values.put("scl", new float[]{4, 1});
        values.put("type", Type.STAR.name());
        values.put("line_width", 0);
    }

    @Override
    public short getWidth() {
        float[] scale = values.getFloatArray("scl");
        return (short) (scale[0] * 32);
    }

    @Override
    public short getHeight() {
        // Height also comes from scl[0], so the footprint is square: width and height are both
        // scl[0] times 32.
        float[] scale = values.getFloatArray("scl");
        return (short) (scale[0] * 32);
    }

    @Override
    public short getDepth() {
        float[] scale = values.getFloatArray("scl");
        return (short) (scale[1] * 32);
    }

    @Override
    public Geometry getGeometry() {
        return geometryCache.get(hashValue(values));
    }

    @Override
    public String hashValue(ContentValues values) {
        float[] scale = values.getFloatArray("scl");
        // Gives keys such as "STAR--4.0-1.0-0"; settings that produce the same key share one
        // cached geometry.
        return values.getString("type") + "--" + scale[0] + "-" + scale[1] + "-" + values.getInt("line_width");
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Expects the activity's tool map to hold a PencilTool under "pencil".
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, null);
    }

    /**
     * Each constant's lowercased name picks its asset, so STAR loads shapes/star.svg; the
     * declaration order is also the button order in the dialog.
     */
    public enum Type {
        STAR, HEART, HEXAGON, CROSS
    }
}
