/*
 * Stores an arbitrary triangle mesh as a piece whose whole shape lives in its config values. "geo"
 * holds the gzip-packed vertex, normal, UV, group and index arrays, and "groups" holds one
 * "offset,count,tag" string per vertex range. fromGeometries builds those values from tagged
 * geometries, getGeometry and createMaterial rebuild the mesh and its colors or texture atlas from
 * them, and toGeometries splits a placed piece back into tagged geometries while dropping chosen
 * triangles. A tag starting with "#" is a color, tags starting with "tilemap-" or "floor-" name
 * texture tiles, and "use_tex" picks which rendering path is taken.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.TexturePacker;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * It allows you to create any piece of geometry using triangular faces.
 */
public class RawGeometryPiece extends ConfigurablePiece {

    /**
     * The piece reports itself disabled, is kept out of vehicles, collides as a triangle mesh and
     * skips the settings tool; isEnabled below also answers false whatever is set.
     */
    public RawGeometryPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
        type = "raw-geometry";
        id = 10000;
        enabled = false;
        canBeUsedInVehicle = false;
        colliderType = ColliderType.TRIMESH;
        useSettingsTool = false;
    }

    /**
     * Encode the geometry to a character string.
     *
     * @param geometry Geometry to be encoded
     * @return The string
     */
    public static String packGeometry(Geometry geometry) {
        // Five newline-separated sections in fixed order: vertices, normals, UVs, groups, then
        // indices or an empty string for a non-indexed geometry; unpackGeometry reads them back by
        // position, so the two methods must keep the same order.
        ElementArrayBuffer indices = geometry.getIndices();
        return StringUtils.gzCompress(
                geometry.vertices.toString() + "\n"
                        + geometry.normals.toString() + "\n"
                        + geometry.uvs.toString() + "\n"
                        + geometry.groups.toString() + "\n"
                        + (indices != null ? indices.toString() : "")
        );
    }

    /**
     * Decode the character string to a geometry.
     *
     * @param packedGeometry Encoded geometry
     * @return The geometry
     */
    public static Geometry unpackGeometry(String packedGeometry) {
        // The limit of -1 keeps trailing empty strings, so a packed non-indexed geometry whose
        // last section is empty still splits into five elements and arrays[4] can be read.
        String[] arrays = StringUtils.gzDecompress(packedGeometry).split("\n", -1);
        Geometry geometry;
        // A non-empty fifth section is the only sign that the packed geometry was indexed.
        if (!arrays[4].isEmpty()) {
            geometry = new IndexedGeometry();
        } else {
            geometry = new Geometry();
        }
        if (geometry instanceof IndexedGeometry) {
            ((IndexedGeometry) geometry).indices.fromString(arrays[4]);
        }
        // Empty sections are skipped so fromString never gets an empty string; a geometry packed
        // without UVs, for example, comes back with an empty UV list.
        if (!arrays[0].isEmpty()) {
            geometry.vertices.fromString(arrays[0]);
        }
        if (!arrays[1].isEmpty()) {
            geometry.normals.fromString(arrays[1]);
        }
        if (!arrays[2].isEmpty()) {
            geometry.uvs.fromString(arrays[2]);
        }
        if (!arrays[3].isEmpty()) {
            geometry.groups.fromString(arrays[3]);
        }
        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        // The geometry is unpacked from the stored string on each call, so every call returns a
        // new object.
        Geometry geometry = unpackGeometry(values.getString("geo"));
        if (values.containsKey("groups")) {
            String[] groups = values.getStringArray("groups");
            // Replaces the unpacked group attribute with one zero per vertex; each group's vertex
            // range is then overwritten below with the value the material uses to choose a tile or
            // a color.
            geometry.groups.put(new float[geometry.vertices.count()]);
            if (values.getBoolean("use_tex", false)) {
                TexturePacker texturePacker = getTexturePacker(values);
                UVMapping.Options options = new UVMapping.Options();
                for (int i = 0; i < groups.length; i++) {
                    String[] offsetCountTagParts = groups[i].split(",");
                    // The tag is the third field, and it works as a tile id because
                    // getTexturePacker registers every tile under its tag.
                    TexturePacker.Tile tile = texturePacker.getTileById(offsetCountTagParts[2]);
                    // Only this group's vertex range is remapped, scaled to the tile, with floor
                    // tiles flipped vertically.
                    options.vertexStart = Integer.parseInt(offsetCountTagParts[0]);
                    options.vertexCount = Integer.parseInt(offsetCountTagParts[1]);
                    options.scale.set(tile.scaleX, tile.scaleY);
                    options.flipY = tile.id.startsWith("floor-");
                    UVMapping.transform(geometry, options);
                    for (int vi = options.vertexStart; vi < options.vertexStart + options.vertexCount; vi++) {
                        // On the textured path each vertex gets the tile's atlas index rather than
                        // the group position.
                        geometry.groups.setX(vi, tile.index);
                    }
                }
            } else {
                // Without textures the group position i is written, in the same order as the
                // colors array built in createMaterial; e.g. groups "0,36,#ff0000" and
                // "36,24,#00ff00" give vertices 0-35 the value 0 and vertices 36-59 the value 1.
                for (int i = 0; i < groups.length; i++) {
                    String[] parts = groups[i].split(",");
                    int vertexStart = Integer.parseInt(parts[0]);
                    int vertexCount = Integer.parseInt(parts[1]);
                    for (int vi = vertexStart; vi < vertexStart + vertexCount; vi++) {
                        geometry.groups.setX(vi, i);
                    }
                }
            }
            // Marks the rewritten attribute as changed so the new values are picked up.
            geometry.groups.setNeedsUpdate(true);
        }
        return geometry;
    }

    /**
     * Tile size depends on the tag prefix: 2x2 for a plain color, 16x16 for a tilemap cell and
     * 256x256 for a floor texture, packed into an atlas of at most 1024x1024; tags with any other
     * prefix get no tile. getGeometry and createMaterial each call this with the same groups, so
     * UV scales and tile indices come from the same packing input as the atlas image.
     */
    private static TexturePacker getTexturePacker(ContentValues data) {
        TexturePacker texturePacker = new TexturePacker();
        texturePacker.setMaxTextureWidth(1024);
        texturePacker.setMaxTextureHeight(1024);
        String[] groups = data.getStringArray("groups");
        for (int i = 0; i < groups.length; i++) {
            String[] parts = groups[i].split(",");
            if (parts[2].startsWith("#")) {
                texturePacker.addTile(parts[2], 2, 2);
            } else if (parts[2].startsWith("tilemap-")) {
                texturePacker.addTile(parts[2], 16, 16);
            } else if (parts[2].startsWith("floor-")) {
                texturePacker.addTile(parts[2], 256, 256);
            }
        }
        texturePacker.fitTiles();
        return texturePacker;
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        if (values.containsKey("groups")) {
            if (values.getBoolean("use_tex", false)) {
                // Kept in a one-element array because the lambda cannot reassign a captured local;
                // it stays true only while no color or tilemap tile is drawn, so polygon offset is
                // turned on when the atlas holds floor tiles alone.
                boolean[] enablePolygonOffset = new boolean[]{true};
                TexturePacker texturePacker = getTexturePacker(values);
                // The callback either paints straight into the atlas canvas and returns null, as
                // for colors, or returns a bitmap for the tile's slot.
                material.setTexture(texturePacker.createTextureAtlas((tile, canvas) -> {
                    if (tile.id.startsWith("#")) {
                        enablePolygonOffset[0] = false;
                        ImageUtils.setPixels(canvas, tile.x, tile.y, tile.width, tile.height, Color.parseColor(tile.id));
                    } else if (tile.id.startsWith("tilemap-")) {
                        enablePolygonOffset[0] = false;
                        Vector2 xy = new Vector2();
                        // The number after "tilemap-" is a brick index whose 16x16 cell is cut out
                        // of the shared tilemap image; e.g. "tilemap-12" crops the cell found for
                        // index 12.
                        int brickIndex = Integer.parseInt(tile.id.replace("tilemap-", ""));
                        PieceHelper.getTileOffset(helper.tilemapTexture, brickIndex, false, xy);
                        return Bitmap.createBitmap(helper.tilemapTexture.getImageLoader().load(), (int) xy.x, (int) xy.y, 16, 16);
                    } else if (tile.id.startsWith("floor-")) {
                        // e.g. the tag "floor-wood" loads textures/floor/wood.png from the app
                        // assets.
                        String assetPath = "textures/floor/" + tile.id.replace("floor-", "") + ".png";
                        return ImageUtils.getBitmapFromAsset(helper.getActivity(), assetPath);
                    }
                    return null;
                }));
                // Repeat tiling uses the packer's per-tile offsets and scales so UVs address each
                // tile's own region of the atlas.
                material.setTileRepeat(true);
                material.setTileOffsetScale(texturePacker.getTileOffsetScale());
                if (enablePolygonOffset[0]) {
                    // Negative OpenGL polygon offset units and factor pull these faces toward the
                    // camera in depth, which reduces z-fighting with coplanar surfaces.
                    material.setPolygonOffset(true);
                    material.setPolygonOffsetUnits(-1);
                    material.setPolygonOffsetFactor(-8);
                }
            } else {
                // Colors are parsed from the "#..." tags in group order, so entry i matches the
                // value getGeometry writes for group i; a tag Color.parseColor cannot read throws
                // IllegalArgumentException.
                String[] groups = values.getStringArray("groups");
                int[] colorsArray = new int[groups.length];
                for (int i = 0; i < groups.length; i++) {
                    colorsArray[i] = Color.parseColor(groups[i].split(",")[2]);
                }
                material.setColors(colorsArray);
            }
        } else {
            // Without groups the mesh takes one color, the first one passed, so at least one color
            // must be given.
            material.setColor(colors[0]);
        }
        // Culling is off so triangles show from both sides whatever their winding.
        material.setFaceCulling(Material.FaceCulling.NONE);
        return material;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("geo", "");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    /**
     * Unpacks the whole geometry on every call, and each of the three size getters below calls it
     * again.
     */
    public Box3 getBoundingBox() {
        Geometry geometry = unpackGeometry(values.getString("geo"));
        return new Box3().setFromArray(geometry.vertices.array());
    }

    @Override
    public short getWidth() {
        // The extent is cut to a short, raised to at least 16 and rounded to a step of 16; e.g. an
        // extent of 5 units becomes 16.
        return (short) Mathf.roundTo((short) Math.max(16, getBoundingBox().getSize().x), 16f);
    }

    @Override
    public short getHeight() {
        return (short) Mathf.roundTo((short) Math.max(16, getBoundingBox().getSize().y), 16f);
    }

    @Override
    public short getDepth() {
        return (short) Mathf.roundTo((short) Math.max(16, getBoundingBox().getSize().z), 16f);
    }

    @Override
    public Bitmap getImage() {
        // The preview image is one fixed asset whatever the geometry is.
        return ImageUtils.getBitmapFromAsset(helper.context, "piece_image/5335.png");
    }

    /**
     * Get the group associated with a triangle by its index.
     *
     * @param groups         Array of groups in the "offset,count,tag" format
     * @param vertexIndex    Index used to locate the triangle
     * @param groupsIndexOut Place where the index of the found group can be informed.
     * @return Reference to group if it exists.
     */
    public static String[] getGroupByFaceIndex(String[] groups, int vertexIndex, int[] groupsIndexOut) {
        // Three candidate positions come from the index, and a group matches when any of them lies
        // in [offset, offset+count); e.g. index 6 checks 2, 3 and 4.
        int a = vertexIndex / 3;
        int b = (vertexIndex + 3) / 3;
        int c = (vertexIndex + 6) / 3;
        for (int i = 0; i < groups.length; i++) {
            String[] parts = groups[i].split(",");
            int offset = Integer.parseInt(parts[0]);
            int count = Integer.parseInt(parts[1]) + offset;
            if ((a >= offset && a < count) || (b >= offset && b < count) || (c >= offset && c < count)) {
                // The out-parameter is filled only when a one-element array is passed; the first
                // matching group in list order wins, and null means no group matched.
                if (groupsIndexOut != null && groupsIndexOut.length == 1) {
                    groupsIndexOut[0] = i;
                }
                return parts;
            }
        }
        return null;
    }

    /**
     * Create the data to build the piece.
     *
     * @param geometries List of geometries that will form the piece
     * @param localAxis  Position of the local axis
     * @return Data in ContentValues format
     */
    public static ContentValues fromGeometries(List<Geometry> geometries, Vector3 localAxis) {
        Geometry geometry = new Geometry();
        List<String> groups = new ArrayList<>();
        boolean useTex = false;
        for (Geometry otherGeometry : geometries) {
            String tagValue = otherGeometry.getTag().toString();
            // One texture tag is enough to switch the whole piece to the atlas path, where color
            // tags become 2x2 atlas tiles.
            if (tagValue.startsWith("tilemap-") || tagValue.startsWith("floor-")) {
                useTex = true;
            }
            // The offset is the merged vertex count before this merge, so groups lie end to end;
            // e.g. parts of 36 and 24 vertices tagged "#ff0000" and "tilemap-3" give
            // "0,36,#ff0000" and "36,24,tilemap-3".
            int offset = geometry.vertices.count();
            int count = otherGeometry.vertices.count();
            geometry.merge(otherGeometry);
            groups.add(offset + "," + count + "," + tagValue);
        }
        if (localAxis != null) {
            // Centering runs after all merges, so every group moves together and the stored
            // offsets stay valid.
            geometry.center(localAxis);
        }
        if (!useTex) {
            // Color-only pieces drop their UVs, since getGeometry maps UVs only on the textured
            // path.
            geometry.uvs.clear();
        }
        ContentValues data = new ContentValues();
        data.put("groups", groups.toArray());
        data.put("geo", packGeometry(geometry));
        data.put("use_tex", useTex);
        return data;
    }

    /**
     * Create new geometries from a piece view.
     *
     * @param pieceView Piece view
     * @param ignore    List of triangles that should be disregarded.
     * @return List of geometries of the original piece view except those contained in the ignore list.
     */
    public static List<Geometry> toGeometries(PieceView pieceView, List<Triangle> ignore) {
        return toGeometries(pieceView, ignore, null);
    }

    public static List<Geometry> toGeometries(PieceView pieceView, List<Triangle> ignore, Geometry addIgnoredGeometriesTo) {
        List<Geometry> geometries = new ArrayList<>();
        // Only raw geometry pieces are split; for any other piece the list comes back empty.
        if (pieceView.piece instanceof RawGeometryPiece) {
            // The matrix is refreshed first because each triangle is moved by it before being
            // compared with the ignore list.
            pieceView.viewMesh.updateMatrix();
            Triangle triangle = new Triangle();
            Vector3 a = new Vector3();
            Vector3 b = new Vector3();
            Vector3 c = new Vector3();
            Vector2 a2 = new Vector2();
            Vector2 b2 = new Vector2();
            Vector2 c2 = new Vector2();
            FloatList verticesArray = new FloatList();
            FloatList normalsArray = new FloatList();
            FloatList uvsArray = new FloatList();
            // Reads the view's own saved config rather than this piece's values, since the method
            // is static and works on any placed view.
            ContentValues data = (ContentValues) pieceView.getAttribute("config");
            Geometry geo = unpackGeometry(data.getString("geo"));
            String[] groups;
            if (data.containsKey("groups")) {
                groups = data.getStringArray("groups");
            } else {
                // Without groups the whole mesh becomes one group tagged "#" plus the hex of the
                // view's first color.
                groups = new String[]{0 + "," + geo.vertices.count() + ",#" + ColorUtils.toHexString(pieceView.colors[0])};
            }
            for (int i = 0; i < groups.length; i++) {
                String[] parts = groups[i].split(",");
                int vertexStart = Integer.parseInt(parts[0]);
                int vertexEnd = vertexStart + Integer.parseInt(parts[1]);
                Geometry geometry = new Geometry();
                // Each group first gets its own vertex range of positions, normals and UVs; these
                // are replaced below by the kept triangles.
                geometry.setVertices(geo.vertices.array(vertexStart, vertexEnd));
                geometry.setNormals(geo.normals.array(vertexStart, vertexEnd));
                geometry.setUVs(geo.uvs.array(vertexStart, vertexEnd));
                geometry.setTag(parts[2]);
                // The scratch lists are shared by all groups and must be cleared before each one.
                verticesArray.clear();
                normalsArray.clear();
                uvsArray.clear();
                for (Integer faceIndex : geometry) {
                    geometry.getVerticesAt(faceIndex, triangle.vA, triangle.vB, triangle.vC);
                    // Only the comparison copy is transformed; kept data is read again
                    // untransformed, so returned geometries stay in the piece's local space.
                    triangle.applyMatrix4(pieceView.viewMesh.matrix);
                    if (ignore == null || !ignore.contains(triangle)) {
                        geometry.getVerticesAt(faceIndex, a, b, c);
                        verticesArray.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                        geometry.getNormalsAt(faceIndex, a, b, c);
                        normalsArray.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                        if (!geometry.uvs.isEmpty()) {
                            geometry.getUVsAt(faceIndex, a2, b2, c2);
                            uvsArray.addAll(a2.x, a2.y, b2.x, b2.y, c2.x, c2.y);
                        }
                    } else if (addIgnoredGeometriesTo != null) {
                        geometry.getVerticesAt(faceIndex, a, b, c);
                        addIgnoredGeometriesTo.vertices.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                        geometry.getNormalsAt(faceIndex, a, b, c);
                        addIgnoredGeometriesTo.normals.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
                    }
                }
                // A group whose every triangle was ignored is left out, so the result can be
                // shorter than the groups array.
                if (!verticesArray.isEmpty()) {
                    geometry.setVertices(verticesArray.toArray());
                    geometry.setNormals(normalsArray.toArray());
                    if (!uvsArray.isEmpty()) {
                        geometry.setUVs(uvsArray.toArray());
                    }
                    geometries.add(geometry);
                }
            }
        }
        return geometries;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        GLView glView = helper.getGLView();
        if (glView == null) {
            return;
        }
        // Destroying the view mesh is queued on the GL view instead of run here, and skipped when
        // there is no GL view.
        glView.queueEvent(pieceView.viewMesh::onDestroy);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        ContentDialog contentDialog = new ContentDialog(activity, R.layout.raw_geometry_piece_dialog);
        EditText tagEditText = contentDialog.findViewById(R.id.ETTag);
        CheckBox noColliderCheckBox = contentDialog.findViewById(R.id.CBNoCollider);
        // The key's presence, not its value, marks the collider as off; unchecking removes it.
        noColliderCheckBox.setChecked(values.containsKey("no_collider"));
        tagEditText.setText(values.getString("tag", ""));
        contentDialog.setOnConfirmListener(view -> {
            boolean noCollider = noColliderCheckBox.isChecked();
            if (noCollider) {
                values.put("no_collider", true);
            } else {
                values.remove("no_collider");
            }
            // The tag is trimmed, and a blank tag removes the key instead of storing an empty
            // string.
            String tag = tagEditText.getText().toString().trim();
            if (!tag.isEmpty()) {
                values.put("tag", tag);
            } else {
                values.remove("tag");
            }
            if (onConfirm != null) {
                onConfirm.run();
            }
            return true;
        });
        return contentDialog;
    }
}
