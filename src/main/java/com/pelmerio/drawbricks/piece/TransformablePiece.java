package com.pelmerio.drawbricks.piece;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A box (type "transformable-box") or a cylinder along z ("transformable-cylinder", scaled with
 * XY_UNIFORM) whose size lives in its settings, in grid units of 32: "width" and "height" hold the
 * size of the back (-z) end and of the front (+z) end, so the piece may taper, and "depth" its
 * length. "tex_id" > 0 covers it with that tile of the tilemap, one tile every "tex_scl" units.
 * Untapered copies share one instanced mesh of the default shape (createGeometry), each scaled
 * from the default size by getScale; the others get a view mesh of their own shape.
 */
public class TransformablePiece extends ConfigurablePiece {
    private static final float DEFAULT_SIZE = 2;

    /**
     * Holds up to 100 shapes. A miss builds from the current values, not from the key, so lookups
     * must use the key of the current values, as getGeometry does.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(PieceHelper.MAX_CACHE_SIZE) {
        @NonNull
        @Override
        protected Geometry create(@NonNull String key) {
            return createGeometry(values);
        }
    };
    private Geometry defaultGeometry;

    public TransformablePiece(PieceHelper helper) {
        super(helper, false);
        colliderType = ColliderType.POLYHEDRON;
        // Its size is set by scaling; it has no dialog.
        showContentDialogOnPieceSelection = false;
        useSettingsTool = false;
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        putDefaultValues(values);
    }

    private static ContentValues putDefaultValues(ContentValues values) {
        values.put("width", new float[]{DEFAULT_SIZE, DEFAULT_SIZE});
        values.put("height", new float[]{DEFAULT_SIZE, DEFAULT_SIZE});
        values.put("depth", DEFAULT_SIZE);
        values.put("tex_id", 0);
        values.put("tex_scl", new float[]{2, 2});
        return values;
    }

    private boolean isCylinder() {
        // PieceHelper makes the cylinder the piece scaled with width and height together.
        return scaleMode == ScaleMode.XY_UNIFORM;
    }

    private static boolean isTapered(ContentValues values) {
        float[] width = values.getFloatArray("width");
        float[] height = values.getFloatArray("height");
        return width[0] != width[1] || height[0] != height[1];
    }

    private static float getMaxWidth(ContentValues values) {
        float[] width = values.getFloatArray("width");
        return Math.max(width[0], width[1]);
    }

    private static float getMaxHeight(ContentValues values) {
        float[] height = values.getFloatArray("height");
        return Math.max(height[0], height[1]);
    }

    /**
     * The default shape, the one the instanced mesh scales for each copy.
     */
    @Override
    public Geometry createGeometry() {
        return createGeometry(putDefaultValues(new ContentValues()));
    }

    private Geometry createGeometry(ContentValues values) {
        float[] widths = values.getFloatArray("width");
        float[] heights = values.getFloatArray("height");
        float halfDepth = values.getFloat("depth") * PieceHelper.HALF_SCALE;
        // One ring of points at each end; the hull joins them. Four points make a box end.
        int segments = isCylinder() ? Math.max(8, helper.curveSegments / 4 * 4) : 4;
        float[] points = new float[segments * 2 * 3];
        for (int end = 0, p = 0; end < 2; end++) {
            float halfWidth = widths[end] * PieceHelper.HALF_SCALE;
            float halfHeight = heights[end] * PieceHelper.HALF_SCALE;
            float z = end == 0 ? -halfDepth : halfDepth;
            for (int i = 0; i < segments; i++, p += 3) {
                // A box end takes the corners at 45, 135, 225 and 315 degrees, stretched to the
                // size; a cylinder end starts at 0, so its widest points are on the axes.
                double angle = Math.PI * 2 * i / segments + (isCylinder() ? 0 : Math.PI / 4);
                float x = (float) Math.cos(angle);
                float y = (float) Math.sin(angle);
                if (!isCylinder()) {
                    x = Math.signum(x);
                    y = Math.signum(y);
                }
                points[p] = x * halfWidth;
                points[p + 1] = y * halfHeight;
                points[p + 2] = z;
            }
        }
        Geometry geometry = new QuickHull().compute(points).getGeometry();
        if (isCylinder()) {
            geometry = geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE).toNonIndexed();
        }
        generateUVs(geometry, values);
        return geometry;
    }

    /**
     * With instancing on, the default shape for the instanced mesh; otherwise (as when a view
     * mesh is built, see PieceView.createViewMesh) the shape of the loaded values.
     */
    @Override
    public Geometry getGeometry() {
        if (helper.isUseInstancedMesh()) {
            if (defaultGeometry == null) {
                defaultGeometry = createGeometry();
            }
            return defaultGeometry;
        }
        return geometryCache.get(hashValue(values));
    }

    /**
     * UVs by box projection, in tiles: each corner is projected along the axis its normal points
     * at most, and a tile spans tex_scl grid units (of 32), e.g. {2, 2} puts one tile on each 64.
     */
    public static void generateUVs(Geometry geometry, ContentValues values) {
        float[] scale = values.getFloatArray("tex_scl", new float[]{2, 2});
        float uScale = 1f / (scale[0] * PieceHelper.SCALE);
        float vScale = 1f / (scale[1] * PieceHelper.SCALE);
        if (geometry.normals.count() != geometry.vertices.count()) {
            geometry.computeVertexNormals();
        }
        int count = geometry.vertices.count();
        float[] uvs = new float[count * 2];
        for (int i = 0; i < count; i++) {
            float x = geometry.vertices.getX(i);
            float y = geometry.vertices.getY(i);
            float z = geometry.vertices.getZ(i);
            float nx = Math.abs(geometry.normals.getX(i));
            float ny = Math.abs(geometry.normals.getY(i));
            float nz = Math.abs(geometry.normals.getZ(i));
            if (nx >= ny && nx >= nz) {
                uvs[i * 2] = z * uScale;
                uvs[i * 2 + 1] = y * vScale;
            } else if (ny >= nz) {
                uvs[i * 2] = x * uScale;
                uvs[i * 2 + 1] = z * vScale;
            } else {
                uvs[i * 2] = x * uScale;
                uvs[i * 2 + 1] = y * vScale;
            }
        }
        geometry.setUVs(uvs);
    }

    /**
     * The scale that turns the default shape into the shape of config, as the instanced mesh
     * needs it; exact only for an untapered config.
     */
    public Vector3 getScale(ContentValues config, Vector3 target) {
        return target.set(getMaxWidth(config) / DEFAULT_SIZE, getMaxHeight(config) / DEFAULT_SIZE,
                config.getFloat("depth") / DEFAULT_SIZE);
    }

    @Override
    public ContentValues onScaleChange(ContentValues config, Vector3 scale) {
        ContentValues result = (config != null ? config : values).clone();
        float[] widths = result.getFloatArray("width").clone();
        float[] heights = result.getFloatArray("height").clone();
        for (int i = 0; i < 2; i++) {
            widths[i] *= scale.x;
            heights[i] *= scale.y;
        }
        result.put("width", widths);
        result.put("height", heights);
        result.put("depth", result.getFloat("depth") * scale.z);
        return result;
    }

    @Override
    public boolean isUseInstancedMesh() {
        return helper.isUseInstancedMesh() && !isTapered(values);
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial(colors[0]);
        int texId = values.getInt("tex_id");
        if (texId > 0) {
            // A clone, so this tile's offset leaves the shared helper texture unchanged.
            Texture texture = helper.tilemapTexture.clone();
            PieceHelper.getTileOffset(helper.tilemapTexture, texId, texture.offset);
            material.setTexture(texture);
            material.setTileRepeat(true);
            material.setColor(0xFFFFFF);
        }
        return material;
    }

    @Override
    public String hashValue(ContentValues values) {
        // Everything the shape and its UVs depend on, e.g. "2.0,2.0-2.0,2.0-2.0-2.0,2.0".
        float[] width = values.getFloatArray("width");
        float[] height = values.getFloatArray("height");
        float[] scale = values.getFloatArray("tex_scl", new float[]{2, 2});
        return width[0] + "," + width[1] + "-" + height[0] + "," + height[1] + "-" + values.getFloat("depth")
                + "-" + scale[0] + "," + scale[1];
    }

    @Override
    public short getWidth() {
        return (short) (getMaxWidth(values) * PieceHelper.SCALE);
    }

    @Override
    public short getHeight() {
        return (short) (getMaxHeight(values) * PieceHelper.SCALE);
    }

    @Override
    public short getDepth() {
        return (short) (values.getFloat("depth") * PieceHelper.SCALE);
    }
}
