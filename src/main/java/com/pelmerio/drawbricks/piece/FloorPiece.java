/*
 * A configurable floor tile whose state lives in three values: a texture id, a three-int scale
 * "scl" and a shape code (1 rectangle, 2 octagon, 3 sixteen-sided circle). getGeometry turns these
 * into a cache key and createGeometry builds the mesh. createGeometry sizes the mesh from the
 * piece's base width and depth, scales it by scl in x and z, and makes it a solid or a flat plane
 * depending on scl[1]. createContentDialog edits a copy of the values with a live 3D preview and
 * copies it back only on confirm. onConfigChanged then has the pencil tool replace the placed
 * piece with the new values.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class FloorPiece extends ConfigurablePiece {

    /**
     * Texture names are resolved under this asset folder as "<id>.png" by the texture cache, the
     * dialog preview and the image grid.
     */
    public static final String IMAGE_DIR = "textures/floor/";

    /**
     * Keys look like "2-3-0-3" (shape, then scl x, y, z). create ignores the key and builds from
     * the current values; it matches only because getGeometry derives the key from those same
     * values just before calling get.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(100) {

        @Override
        protected Geometry create(String key) {
            // Get a new geometry when the key does not exist in the cache.
            return createGeometry(values.getInt("shape", 1), values.getIntArray("scl"));
        }
    };

    private final LruCache<String, Texture> textureCache = new LruCache<String, Texture>(100) {

        @Override
        protected Texture create(String name) {
            Texture texture = new Texture(helper.context, IMAGE_DIR + name + ".png");
            // Nearest filtering keeps the pixel textures sharp. REPEAT is needed because
            // createGeometry scales the UVs past one tile on the longer side.
            texture.setFilter(Filter.NEAREST);
            texture.setWrapMode(WrapMode.REPEAT);

            return texture;
        }
    };

    public FloorPiece(PieceHelper helper) {
        super(helper);

        // The y limits of 0 and 1 let the vertical scale pick between a flat plane (0) and a solid
        // of the base height (1). Width and depth range from 16 to 384.
        colliderType = ColliderType.POLYHEDRON;
        useSettingsTool = true;
        canBeUsedInVehicle = false;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(16, 0, 16);
        maxScale = new Vector3(384, 1, 384);
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final PieceView pieceView, final Runnable onConfirm) {
        // Stays null if the bundled JSON list fails to parse, and is passed on to the image
        // adapter as is.
        String[] textureLibrary = null;

        try {
            JSONArray jsonArray = new JSONArray(FileUtils.readString(activity, R.raw.floor_textures));
            textureLibrary = JSONUtils.jsonArrayToStringArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ContentDialog dialog = new ContentDialog(activity, R.layout.floor_piece_dialog);

        final GLTextureView glTextureView = dialog.findViewById(R.id.GLTextureView);
        final Scene scene = glTextureView.getRenderer().getScene();
        // Preview material: an unlit-side cube material on the up face, no culling, and a polygon
        // offset so the floor wins depth ties in the preview.
        CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setBaseColor(0x575757);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8);
        // Placeholder unit rectangle; the first update call below replaces its geometry with one
        // built from the edited values.
        final Mesh mesh = new Mesh(createGeometry(1, new int[]{1, 1, 1}), material);
        mesh.position.y = 16;
        scene.addChild(mesh);

        // All dialog edits go into this copy, so cancelling leaves the piece's values untouched
        // until the confirm listener copies them over.
        final ContentValues editValues = new ContentValues(values);
        final int[] numberPickerIds = new int[]{R.id.NPScaleX, R.id.NPScaleY, R.id.NPScaleZ};
        final ConfigurablePieceDisplay configurablePieceDisplay = new ConfigurablePieceDisplay(glTextureView, 2048) {

            @Override
            public void update() {
                // Rebuilds the whole preview from editValues: geometry, a freshly loaded texture
                // (not the shared cache), label text and visibility of the depth control, then
                // camera fit and redraw.
                int shape = editValues.getInt("shape");
                boolean rectangle = shape == 1;
                int[] scl = editValues.getIntArray("scl");
                if (!rectangle) {
                    // Round shapes use the width for the depth too, so an octagon or circle stays
                    // round in the preview even if the hidden depth picker holds another value.
                    scl[2] = scl[0];
                }
                mesh.setGeometry(createGeometry(shape, scl));
                CubeMaterial cubeMaterial = (CubeMaterial) mesh.getMaterial();
                cubeMaterial.setColor(0x979797);
                Texture texture = new Texture(helper.context, IMAGE_DIR + editValues.getString("id") + ".png");
                texture.setFilter(Filter.NEAREST);
                texture.setWrapMode(WrapMode.REPEAT);
                cubeMaterial.setTexture(texture);
                // Show or hide scale controls
                ((TextView) dialog.findViewById(R.id.TVScaleX)).setText(rectangle ? R.string.width : R.string.size);
                dialog.findViewById(R.id.TVScaleZ).setVisibility(rectangle ? View.VISIBLE : View.GONE);
                dialog.findViewById(R.id.NPScaleZ).setVisibility(rectangle ? View.VISIBLE : View.GONE);
                camera.fitToObject(mesh, 0.68f, 30f);
                glTextureView.requestRender();
            }
        };

        final ImageAdapter imageAdapter = new ImageAdapter(helper.context, textureLibrary, IMAGE_DIR);
        imageAdapter.setBackgroundColor(0xFF979797);

        final GridView gridView = dialog.findViewById(R.id.GridView);
        // Choosing a texture stores its name as the new id and refreshes the preview.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            imageAdapter.setSelectedPosition(position);
            editValues.put("id", imageAdapter.getItem(position));
            configurablePieceDisplay.update();
        });

        // Highlights the piece's current texture before the adapter is attached.
        imageAdapter.setSelectedPosition(imageAdapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(imageAdapter);

        dialog.setOnConfirmListener(view -> {
            // Only here do the edited values reach the piece; returning true closes the dialog.
            values.putAll(editValues);
            if (onConfirm != null) onConfirm.run();
            return true;
        });

        // Size.
        for (int i = 0; i < 3; i++) {
            final NumberPicker numberPicker = dialog.findViewById(numberPickerIds[i]);
            final int position = i;
            // Each picker writes its own index of scl (0 width, 1 height, 2 depth), stores the
            // array back and refreshes the preview.
            numberPicker.setOnValueChangeListener((picker, value) -> {
                int[] scl = editValues.getIntArray("scl");
                scl[position] = (int) value;
                editValues.put("scl", scl);
                configurablePieceDisplay.update();
            });
            // Pickers start from the current scale; the listener is attached first.
            numberPicker.setValue(editValues.getIntArray("scl")[i]);
        }

        // Shape.
        SelectableButtonGroup shapeGroup = dialog.findViewById(R.id.SBGShape);
        shapeGroup.selectViewWithTag(editValues.getString("shape"));
        shapeGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reset scale.
                int[] scl = editValues.getIntArray("scl");
                for (int i = 0; i < numberPickerIds.length; i++) {
                    NumberPicker numberPicker = dialog.findViewById(numberPickerIds[i]);
                    scl[i] = 1;
                    numberPicker.setValue(1);
                }
                // Shape change.
                editValues.put("shape", Integer.parseInt(view.getTag().toString()));
                configurablePieceDisplay.update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Initial render so the preview reflects the current values as soon as the dialog opens.
        configurablePieceDisplay.update();

        return dialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // colors[0] is required as the tint; colors[1], if given, replaces the default base color
        // 0x535353. The texture comes from the shared cache keyed by id, so each texture file
        // loads once while cached.
        final CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setTexture(this.textureCache.get(this.values.getString("id")));
        material.setBaseColor(colors.length > 1 ? colors[1] : 0x535353);
        material.setColor(colors[0]);
        // Flat floors get a polygon offset so they draw over coplanar surfaces.
        if (values.getIntArray("scl")[1] == 0) {
            material.setPolygonOffset(true);
            material.setPolygonOffsetUnits(-1);
            material.setPolygonOffsetFactor(-4);
        }

        return material;
    }

    /**
     * Builds a square or round shape at base size max(width, depth) centered on the origin,
     * projects UVs from above and then stretches it to scl[0] by scl[2]. scl[1] above 0 gives a
     * solid of the piece's height; 0 gives a plane rotated from XY into the horizontal XZ plane.
     * An unknown shape code leaves geometry null.
     */
    private Geometry createGeometry(int shape, int[] scl) {
        Geometry geometry = null;
        // The base size uses the larger side, so the unscaled shape is always square or round
        // before the non-uniform scale is applied.
        int size = Math.max(this.width, this.depth);
        int radius = size / 2;

        switch (shape) {
            case 1:
                if (scl[1] > 0) {
                    geometry = new BoxGeometry(size, this.height, size);
                } else {
                    geometry = new PlaneGeometry(size, size).rotateX(-1.5707964f);
                }
                break;
            // Octagon: an 8-segment cylinder or circle turned by 22.5 degrees about Y, then
            // rescaled so its bounding box matches the unrotated one.
            case 2:
                if (scl[1] > 0) {
                    geometry = new CylinderGeometry(radius, radius, this.height, 8);
                } else {
                    geometry = new CircleGeometry(radius, 8).rotateX(-1.5707964f);
                }
                // Normals are dropped and the mesh is split into separate vertices per face, so
                // the normals recomputed after scaling give each face flat shading.
                geometry.normals.clear();
                geometry = geometry.toNonIndexed();
                float[] vertices = geometry.vertices.array();

                // The same vertices array is measured before and after the Y rotation; the ratio
                // of the two extents is the scale that restores the original footprint.
                Box3 box3 = new Box3();
                Vector3 size1 = box3.setFromArray(vertices).getSize();
                geometry.rotateY(Mathf.toRadians(22.5f));
                Vector3 size2 = box3.setFromArray(vertices).getSize();
                Vector3 s = size1.divide(size2);
                geometry.scale(s.x, s.y, s.z).computeVertexNormals();
                break;
            case 3:
                if (scl[1] > 0) {
                    geometry = new CylinderGeometry(radius, radius, this.height, 16);
                } else {
                    geometry = new CircleGeometry(radius, 16).rotateX(-1.5707964f);
                }
                break;
        }

        // UVs are stretched on the longer side so texture tiles stay square after the non-uniform
        // scale. For example, scl {3,1,1} sets scale.x to 3, and the later 3x stretch in x then
        // shows three tiles across one tile of depth.
        UVMapping.Options options = new UVMapping.Options();
        if (scl[2] > scl[0]) {
            options.scale.y = scl[2] / (float) scl[0];
        } else if (scl[0] > scl[2]) {
            options.scale.x = scl[0] / (float) scl[2];
        }
        UVMapping.projectFromView(geometry, Vector3.up, options);
        // y is never scaled here; solid height comes from this.height, and a zero scl[1] only
        // selects the plane.
        geometry.scale(scl[0], 1, scl[2]);
        // Flat floors are moved down to just above the bottom of the piece.
        if (scl[1] == 0) {
            // Integer division of the height happens first; a height of 32 gives -16 + 0.1 =
            // -15.9, just above the bottom face.
            geometry.translateY(-this.height / 2 + 0.1f);
        }

        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        // A missing shape defaults to 1 (rectangle). The key uses the same format as hashValue, so
        // equal configurations share one cached geometry.
        int shape = this.values.getInt("shape", 1);
        int[] scl = this.values.getIntArray("scl");
        String key = shape + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];

        return this.geometryCache.get(key);
    }

    @Override
    public void load(ContentValues values) {
        if (values == null) return;
        // Converts a legacy single-int scale into the array form {v, 1, v}: equal width and depth
        // at full height. A null values argument is ignored.
        if (!ArrayUtils.isArray(values.get("scl"))) {
            int value = values.getInt("scl");
            values.put("scl", new int[]{value, 1, value});
        }
        super.load(values);
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults: the "road-1" texture, unit scale and a rectangle.
        values.put("id", "road-1");
        values.put("scl", new int[]{1, 1, 1});
        values.put("shape", 1);
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Swaps the placed piece for one built from the updated values through the pencil tool.
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, this.values, null);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
    }

    @Override
    public float getScaleStep() {
        // Scaling steps in units of 16, matching the 16 minimum of the x and z scale.
        return 16f;
    }

    @Override
    public ContentValues onScaleChange(ContentValues contentValues, Vector3 scale) {
        int[] scl = contentValues.getIntArray("scl");

        // Compound assignment truncates to int, so scl[0] = 1 with scale.x = 2.5 becomes 2. The y
        // scale is left unchanged.
        scl[0] *= scale.x;
        scl[2] *= scale.z;

        contentValues.put("scl", scl);

        return contentValues;
    }

    @Override
    public short getWidth() {
        // The effective footprint is the base size times the scale multiplier, narrowed to short.
        return (short) (this.width * this.values.getIntArray("scl")[0]);
    }

    @Override
    public short getDepth() {
        return (short) (this.depth * this.values.getIntArray("scl")[2]);
    }

    @Override
    public String hashValue(ContentValues values) {
        // Same shape-x-y-z format as the geometry cache key.
        int[] scl = values.getIntArray("scl");

        return values.getInt("shape") + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];
    }
}
