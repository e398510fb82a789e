/*
 * Builds a vase by spinning an SVG profile around an axis, and lets the user choose the profile,
 * size and segment count. values holds shape, size and segs; hashValue turns them into a key, and
 * getGeometry looks that key up in an LRU cache whose create builds from the current values on a
 * miss. The dialog edits a copy of values, rebuilds a preview mesh on each change and copies the
 * result back only on confirm. Width, height and depth all equal size * 32.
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
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.geometries.LatheGeometry;
import com.pelmerio.bricks3dengine.material.Material;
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

public class VasePiece extends ConfigurablePiece {

    /**
     * Holds up to 100 built geometries. On a miss it builds from this.values rather than from the
     * key, so a lookup is only right when the key was computed from this.values, as getGeometry
     * does.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(VasePiece.this.values);
        }
    };
    private final String[] shapeIds = new String[]{"1", "2", "3"};

    public VasePiece(PieceHelper helper) {
        super(helper);
        this.useSettingsTool = true;
        this.colliderType = Piece.ColliderType.POLYHEDRON;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onUpdate) {
        final ContentDialog contentDialog = new ContentDialog(mainActivity, R.layout.vase_piece_dialog);
        final GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);
        final GLRenderer renderer = glTextureView.getRenderer();

        SelectableButtonGroup sbg = contentDialog.findViewById(R.id.SBGShape);
        // The button group receives the shape ids, so that each selection maps to a shape id.
        sbg.setTag(R.id.selectable_button_group_items_tag, shapeIds);
        for (String id : shapeIds) {
            ImageView sbShapeView = new AppCompatImageView(new ContextThemeWrapper(mainActivity, R.style.SelectableButton));
            sbShapeView.setLayoutParams(new ViewGroup.LayoutParams((int) UnitUtils.dpToPx(44f), (int) UnitUtils.dpToPx(44f)));
            // Each 44dp button shows a preview drawn from the matching profile file.
            sbShapeView.setImageBitmap(createBitmapByShapeId(id));
            sbg.addView(sbShapeView);
        }

        // The dialog edits this copy, so closing without confirming leaves the piece's values
        // unchanged.
        final ContentValues values = new ContentValues(this.values);
        final Geometry geometry = new IndexedGeometry();
        final Material material = super.createMaterial(0xb7b7b7);
        final Mesh mesh = new Mesh(geometry, material);
        renderer.getScene().addChild(mesh);

        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                this.fitCameraToObject(mesh);
            }
        };

        // On every field change the preview geometry is replaced in place, so the mesh already in
        // the scene shows the latest settings.
        setupConfigurableFields(contentDialog, new int[]{R.id.LLConfigurableFields, R.id.SBGShape}, values, () -> {
            geometry.copy(createGeometry(values));
            configurablePieceDisplay.update();
        });

        contentDialog.setOnConfirmListener(v -> {
            // Confirm copies all edited values back before the update callback runs.
            this.values.putAll(values);
            if (onUpdate != null) onUpdate.run();
            return true;
        });

        configurablePieceDisplay.update();

        return contentDialog;
    }

    /**
     * Draws a 64 by 64 icon: a striped background, then the profile and its mirror image, filled
     * light grey and outlined in a darker grey.
     */
    private Bitmap createBitmapByShapeId(String shapeId) {
        final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        final SVGPathParser svgPathParser = new SVGPathParser();
        final String svg = FileUtils.readString(helper.context, "shapes/vase-" + shapeId + ".svg");
        final Shape shape = svgPathParser.parse(svg);

        final Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(240);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(ImageUtils.createBitmap(DataTexture.createStripeTexture(12, 64, 0xff777777, 0xff838383)), 0, 0, null);

        // Flattens the profile into points and joins them with straight segments.
        final ArrayList<Vector2> points = shape.getPoints(6);
        final Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }

        // Shape mirror
        final ArrayList<Vector2> points2 = ShapeUtils.mirrorPoints(points, 32);
        // The mirror image is a second subpath of the same Path, so one fill and one stroke cover
        // both halves.
        path.moveTo(points2.get(0).x, points2.get(0).y);
        for (int i = 1; i < points2.size(); i++) {
            path.lineTo(points2.get(i).x, points2.get(i).y);
        }

        paint.setColor(0xffd7d7d7);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff676767);
        paint.setStrokeWidth(2f);
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Reads shape, size and segs, then spins the profile from vase-<shape>.svg a full turn with
     * segs segments before centering and scaling it.
     */
    private Geometry createGeometry(ContentValues contentValues) {
        final String shapeFile = "vase-" + contentValues.getInt("shape") + ".svg";
        final float size = contentValues.getFloat("size");
        final int segs = contentValues.getInt("segs");
        final SVGPathParser svgPathParser = new SVGPathParser();
        final String svg = FileUtils.readString(helper.context, "shapes/" + shapeFile);
        final Shape shape = svgPathParser.parse(svg);
        // The profile lives in a 64-unit space, so scale is size / 2: size 2 gives scale 1 and a
        // 64-unit vase, which matches getWidth's 2 * 32.
        final float scale = (size * 32) / 64;
        final ArrayList<Vector2> points = shape.getPoints(4);
        final IndexedGeometry latheGeometry = new LatheGeometry(points, segs, 0, 6.2831855f, 32);

        // UVs are dropped and vertices are merged using PieceHelper.MERGE_ANGLE before centering.
        latheGeometry.uvs.clear();
        latheGeometry.mergeVertices(PieceHelper.MERGE_ANGLE);
        latheGeometry.center();
        // Centering first keeps the scaling and the half turn about X around the middle of the
        // vase.
        latheGeometry.scale(scale, scale, scale).rotateX(3.1415927f);

        return latheGeometry;
    }

    @Override
    public Geometry createGeometry() {
        return this.createGeometry(this.values);
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults are size 2 (64 units), profile "1" and 12 segments.
        this.values.put("size", 2f);
        this.values.put("shape", "1");
        this.values.put("segs", 12);
    }

    @Override
    public short getWidth() {
        return (short) (this.values.getFloat("size") * 32);
    }

    @Override
    public short getHeight() {
        return (short) (this.values.getFloat("size") * 32);
    }

    @Override
    public short getDepth() {
        return (short) (this.values.getFloat("size") * 32);
    }

    @Override
    public Geometry getGeometry() {
        // The same settings produce the same key, so repeated calls reuse one geometry.
        return this.geometryCache.get(this.hashValue(this.values));
    }

    @Override
    public String hashValue(ContentValues values) {
        // Example: shape "1", size 2 and 12 segments give the key "1-2.0-12".
        return values.getString("shape") + "-" + values.getFloat("size") + "-" + values.getInt("segs");
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // A new config is applied through the pencil tool, which replaces the view using the
        // current values.
        final PencilTool pencilTool = (PencilTool) this.helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, null);
    }

    @Override
    public void onDestroy(PieceView pieceView) {

    }
}
