/*
 * Defines a configurable ball piece. Its size, texture tile and texture projection live in the
 * shared values map, which reset, load, scaling and the settings dialog all write. Geometry is a
 * sphere rebuilt from those values and cached under a key made only of the values that shape it.
 * The chosen tile is applied separately in createMaterial. The dialog edits a copy of the values
 * with a live 3D preview and writes them back only on confirm.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.TilemapAdapter;

public class BallPiece extends ConfigurablePiece {
    /**
     * Holds up to 100 built geometries keyed by hashValue. On a miss, create ignores the key and
     * builds from the current values, which getGeometry has just hashed, so key and content match.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {
        @NonNull
        @Override
        protected Geometry create(@NonNull String key) {
            return createGeometry(values, new Geometry());
        }
    };

    /**
     * reset() runs here so values holds its defaults before anything reads size; the uniform scale
     * is capped at 8.
     */
    public BallPiece(PieceHelper pieceHelper) {
        super(pieceHelper, false);
        scaleMode = ScaleMode.ALL_UNIFORM;
        maxScale = new Vector3(8);
        colliderType = ColliderType.SPHERE;
        reset();
        useSettingsTool = true;
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults: tex_id 0 selects the plain colour material, and size 2 gives 64-unit sides
        // through getWidth.
        values.put("tex_id", 0);
        values.put("size", 2);
        values.put("dynamic", true);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, final PieceView pieceView, final Runnable onConfirmListener) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.ball_piece_dialog);
        // All edits go to this copy; values changes only in the confirm listener, so cancelling
        // leaves the piece untouched.
        final ContentValues contentValues = new ContentValues(values);

        final GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);
        Scene scene = glTextureView.getRenderer().getScene();
        final Geometry geometry = new Geometry();
        // Grey material shown when tile 0 is picked; tilemapMaterial below is shown for any higher
        // position.
        Material material = super.createMaterial(0xB7B7B7);
        final MeshMaterial tilemapMaterial = (MeshMaterial) super.createMaterial();
        final Texture tilemapTexture = new Texture(activity, "textures/tilemap.png");
        tilemapTexture.setWrapMode(WrapMode.REPEAT);
        tilemapTexture.setFlipY(false);
        tilemapTexture.setFilter(Filter.NEAREST);
        // Scales the UVs down to one 16-pixel tile, e.g. a 256-pixel-wide tilemap gives 16/256 =
        // 0.0625.
        tilemapTexture.scale.set(16F / tilemapTexture.getWidth(), 16F / tilemapTexture.getHeight());
        tilemapMaterial.setTexture(tilemapTexture);
        tilemapMaterial.setTileRepeat(true);
        // The mesh starts with an empty geometry; the field callback below fills it.
        final Mesh mesh = new Mesh(geometry, material);
        scene.addChild(mesh);

        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                fitCameraToObject(mesh);
            }
        };
        final TilemapAdapter tilemapAdapter = new TilemapAdapter(activity);
        final GridView gridView = contentDialog.findViewById(R.id.GridView);
        // Position 0 means no texture. Any higher position moves the preview texture's offset to
        // that tile. In both cases the position is stored as tex_id in the copy.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            tilemapAdapter.setSelectedPosition(position);
            if (position > 0) {
                PieceHelper.getTileOffset(helper.tilemapTexture, position, tilemapTexture.offset);
                mesh.setMaterial(tilemapMaterial);
            } else {
                mesh.setMaterial(material);
            }
            glTextureView.requestRender();
            contentValues.put("tex_id", position);
        });
        // Fires the listener once with the stored tex_id, so the preview material and highlighted
        // cell match the current setting when the dialog opens. This only works because the
        // listener is already attached.
        gridView.performItemClick(null, contentValues.getInt("tex_id"), 0);
        gridView.setAdapter(tilemapAdapter);

        // Each field edit rebuilds the preview geometry in place from the copy and refits the
        // camera to it.
        setupConfigurableFields(contentDialog, new int[]{R.id.LLConfigurableFields, R.id.CBDynamic}, contentValues, () -> {
            createGeometry(contentValues, geometry);
            configurablePieceDisplay.update();
        });

        contentDialog.setOnConfirmListener(obj -> {
            values.putAll(contentValues);
            if (onConfirmListener != null) onConfirmListener.run();
            return true;
        });

        return contentDialog;
    }

    /**
     * Vertices and normals are reset from a fresh default sphere on every call, so repeated
     * rebuilds of the same target never compound the scale. The scale maps the largest dimension
     * to size * 32: for example, size 3 on a 64-unit sphere gives 96 / 64 = 1.5. A scale within
     * tolerance of 1 is skipped.
     */
    private Geometry createGeometry(ContentValues contentValues, Geometry geometry) {
        Geometry defaultGeometry = createGeometry();
        geometry.setVertices(defaultGeometry.vertices.array().clone());
        geometry.setNormals(defaultGeometry.normals.array().clone());
        float scale = contentValues.getFloat("size") * 32F / Mathf.max(width, height, depth);
        if (!Mathf.isAlmostEquals(scale, 1F)) {
            geometry.scale(scale, scale, scale);
        }
        // Centres the sphere, then generates UVs from the projection settings in contentValues,
        // since createGeometry() leaves the UVs empty.
        geometry.center();
        TransformablePiece.generateUVs(geometry, contentValues);
        return geometry;
    }

    @Override
    public Geometry createGeometry() {
        // Integer division rounds an odd largest dimension down, e.g. 63 gives a radius of 31. UVs
        // are cleared because the two-argument createGeometry regenerates them.
        int radius = Mathf.max(width, height, depth) / 2;
        Geometry geometry = new SphereGeometry(radius, 24, 12).toNonIndexed();
        geometry.uvs.clear();
        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometryCache.get(hashValue(values));
    }

    @NonNull
    @Override
    public String hashValue(ContentValues data) {
        // Only size, tex_proj and tex_scl reach the key, since they are the inputs that change the
        // geometry. tex_id is left out because the tile is applied in createMaterial. The defaults
        // give "2.0-0-2.0-2.0".
        float[] scale = data.getFloatArray("tex_scl", new float[]{2F, 2F});
        return data.getFloat("size") + "-" + data.getInt("tex_proj", 0) + "-" + scale[0] + "-" + scale[1];
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Rebuilds the placed piece through the pencil tool's replace, using the current values.
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, null);
    }

    @Override
    public Material createMaterial(int... colors) {
        // Only the first colour is used.
        MeshMaterial material = (MeshMaterial) super.createMaterial(colors[0]);
        int tectureId = values.getInt("tex_id");
        // A positive tex_id puts a clone of the shared tilemap texture on the material, offset to
        // that tile. It also turns on tile repeat and sets the colour to white.
        if (tectureId > 0) {
            Texture texture = helper.tilemapTexture.clone();
            PieceHelper.getTileOffset(helper.tilemapTexture, tectureId, texture.offset);
            material.setTexture(texture);
            material.setTileRepeat(true);
            material.setColor(0xFFFFFF);
        }
        return material;
    }

    @Override
    public short getWidth() {
        // Side length is size * 32 with a floor of 16, cast to short: size 2 gives 64, and size
        // 0.25 gives 16 instead of 8. Height and depth use the same formula.
        return (short) Math.max(16F, values.getFloat("size") * 32F);
    }

    @Override
    public short getHeight() {
        return (short) Math.max(16F, values.getFloat("size") * 32F);
    }

    @Override
    public short getDepth() {
        return (short) Math.max(16F, values.getFloat("size") * 32F);
    }

    @Override
    public ContentValues onScaleChange(ContentValues values, Vector3 increment) {
        // Scaling is uniform, so only the x component is applied, e.g. size 2 with increment.x 1.5
        // becomes 3.
        values.put("size", values.getFloat("size") * increment.x);
        return values;
    }

    @Override
    public void load(ContentValues data) {
        // Null data returns before super.load runs.
        if (data == null) return;
        // A tex_scl saved as a single number is widened to a two-element array, e.g. 3 becomes {3,
        // 3}, which is the form hashValue reads with getFloatArray.
        if (data.containsKey("tex_scl") && !ArrayUtils.isArray(data.get("tex_scl"))) {
            float scale = data.getFloat("tex_scl");
            data.put("tex_scl", new float[]{scale, scale});
        }
        super.load(data);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
    }

}
