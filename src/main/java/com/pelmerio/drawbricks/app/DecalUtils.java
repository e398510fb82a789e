/*
 * Handles sticker and tiled-pattern decals on pieces. It lists texture names from raw JSON
 * resources, builds decal meshes, saves and restores them as JSON, and keeps them placed. Decals
 * live in the PieceView's "decals" attribute list. addTo parents them under the scene for
 * instanced pieces or under the view mesh otherwise, and updateTransform copies the collider mesh
 * transform onto each.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecalUtils {

    public static final String STICKER_DIR = "textures/sticker/";
    public static final String PATTERN_DIR = "textures/pattern/";

    /**
     * Parses the name list from the raw resource on every call; a parse failure yields null, not
     * an empty array.
     */
    public static String[] getStickers(Context context) {
        try {
            JSONArray stickers = new JSONArray(FileUtils.readString(context, R.raw.sticker_textures));
            return JSONUtils.jsonArrayToStringArray(stickers);
        } catch (JSONException ignored) {}
        return null;
    }

    /**
     * Rereads the resource each call; an out-of-range index throws JSONException in getString, so
     * it also returns null.
     */
    public static String getStickerAt(Context context, int index) {
        try {
            return new JSONArray(FileUtils.readString(context, R.raw.sticker_textures)).getString(index);
        } catch (JSONException ignored) {}
        return null;
    }

    public static String[] getPatterns(Context context) {
        try {
            JSONArray patterns = new JSONArray(FileUtils.readString(context, R.raw.pattern_textures));
            return JSONUtils.jsonArrayToStringArray(patterns);
        } catch (JSONException ignored) {}
        return null;
    }

    public static String getPatternAt(Context context, int index) {
        try {
            return new JSONArray(FileUtils.readString(context, R.raw.pattern_textures)).getString(index);
        } catch (JSONException ignored) {}
        return null;
    }

    /**
     * Vertices and UVs are joined as two newline-separated lines and compressed into one string
     * for the "geo" field; normals are not stored and unpackGeometry rebuilds them.
     */
    private static String packGeometry(Geometry geometry) {
        return StringUtils.gzCompress(geometry.vertices + "\n" + geometry.uvs);
    }

    private static void unpackGeometry(Geometry geometry, String geoString) {
        String[] lines = StringUtils.gzDecompress(geoString).split("\n", -1);
        // Walks backwards so removing an empty line doesn't shift indices still to check; the -1
        // split limit kept trailing empty strings, which this strips, leaving vertices at index 0
        // and UVs at 1.
        for (int i = lines.length - 1; i >= 0; i--) if (lines[i].isEmpty()) lines = ArrayUtils.remove(lines, i, 1);
        geometry.vertices.fromString(lines[0]);
        geometry.uvs.fromString(lines[1]);
        geometry.computeVertexNormals();
    }

    public static JSONArray toJSONArray(PieceView pieceView) {
        try {
            if (!pieceView.hasAttribute("decals")) return null;
            JSONArray decals = new JSONArray();
            for (Object3D mesh : (ArrayList<Object3D>) pieceView.getAttribute("decals")) {
                JSONObject jo = new JSONObject();
                jo.put("id", mesh.getTag().toString());
                jo.put("pos", mesh.position.toJSONArray());
                jo.put("geo", packGeometry(mesh.getGeometry()));

                Texture texture;
                MeshMaterial material = (MeshMaterial) mesh.getMaterial();
                int color = material.getColor();
                Material.TextureCombine textureCombine = material.getTextureCombine();

                // Color is saved only when it isn't white or the combine mode isn't MULTIPLY, as
                // "#", the hex string, a pipe and the enum name; fromJSONArray falls back to white
                // and MULTIPLY when it is absent.
                if (!ColorUtils.isAlmostEquals(color, 0xffffff) || textureCombine != Material.TextureCombine.MULTIPLY) {
                    jo.put("color", '#' + ColorUtils.toHexString(color) + '|' + textureCombine);
                }

                texture = material.getTexture();
                // Only a scale above 1 marks a pattern, so "tex_scl" is saved only for patterns,
                // and its absence reads back as 1, a sticker.
                if (texture.scale.x > 1) {
                    jo.put("tex_scl", texture.scale.x);
                }

                decals.put(jo);
            }
            return decals;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Mesh createMesh(Context context, Object3D parent, String name, int color,
            Material.TextureCombine textureCombine, float textureScale) {
        MeshLambertMaterial material = new MeshLambertMaterial();
        // Scale 4 and name "x" load textures/pattern/x.png with repeat wrapping at that scale;
        // scale 1 loads from STICKER_DIR untiled.
        String filePath = (textureScale > 1 ? PATTERN_DIR : STICKER_DIR) + name + ".png";
        Texture texture = new Texture(context, filePath);
        texture.setFilter(Filter.NEAREST);
        if (textureScale > 1) {
            texture.setWrapMode(WrapMode.REPEAT);
            texture.scale.set(textureScale);
        }
        material.setColor(color);
        material.setTexture(texture);
        material.setTextureCombine(textureCombine);
        material.setTransparent(true);
        // No depth writes, plus a negative polygon offset that pulls the decal's depth toward the
        // camera so it wins over the coplanar piece surface.
        material.setDepthWrite(false);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8);

        DecalGeometry decalGeometry = new DecalGeometry();
        Mesh mesh = new Mesh(decalGeometry, material);
        // The tag holds the texture name, which toJSONArray saves as "id" so the texture can be
        // reloaded.
        mesh.setTag(name);
        if (parent != null) parent.addChild(mesh);
        return mesh;
    }

    public static void fromJSONArray(PieceView pieceView, JSONArray decalsArray) {
        try {
            for (int i = 0; i < decalsArray.length(); i++) {
                JSONObject jo = decalsArray.getJSONObject(i);

                // -1 is the ARGB int for opaque white, the default when no "color" field is
                // stored.
                int color = -1;
                Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;
                float textureScale = (float) jo.optDouble("tex_scl", 1);

                if (jo.has("color")) {
                    // The pipe is escaped because split takes a regex; values[0] is the "#hex"
                    // color and values[1] the TextureCombine name.
                    String[] values = jo.getString("color").split("\\|");
                    color = Color.parseColor(values[0]);
                    textureCombine = Material.TextureCombine.valueOf(values[1]);
                }

                Mesh mesh = createMesh(
                        pieceView.piece.helper.context,
                        null,
                        jo.getString("id"),
                        color,
                        textureCombine,
                        textureScale
                );
                unpackGeometry(mesh.getGeometry(), jo.getString("geo"));
                mesh.position.fromJSONArray(jo.getJSONArray("pos"));

                ((ArrayList<Mesh>) pieceView.getAttribute("decals", new ArrayList<>())).add(mesh);

                // For non-instanced pieces addTo puts the decal under the view mesh, so a nonzero
                // stored position is converted into the collider mesh's local space; a zero
                // position is left as is.
                if (!mesh.position.isAlmostZero() && !pieceView.useInstancedMesh) {
                    Transform.worldPointToLocal(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, mesh.position);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void updateTransform(PieceView pieceView) {
        updateTransform(pieceView, false);
    }

    public static void updateTransform(PieceView pieceView, boolean useWorld) {
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            for (Object3D mesh : (ArrayList<Object3D>) pieceView.getAttribute("decals")) {
                if (useWorld) {
                    pieceView.colliderMesh.getWorldPosition(mesh.position);
                    pieceView.colliderMesh.getWorldQuaternion(mesh.quaternion);
                } else {
                    mesh.position.copy(pieceView.colliderMesh.position);
                    mesh.quaternion.copy(pieceView.colliderMesh.quaternion);
                }
            }
        }
    }

    public static void addTo(PieceView pieceView) {
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            for (Object3D decal : (ArrayList<Object3D>) pieceView.getAttribute("decals")) {
                // Decals that already have a parent are skipped, so calling addTo again adds
                // nothing twice.
                if (decal.getParent() != null) continue;
                Object3D parentObj = pieceView.useInstancedMesh ? pieceView.piece.helper.getScene() : pieceView.viewMesh;
                parentObj.addChild(decal);
            }
        }
    }

    public static void removeAll(PieceView pieceView) {
        if (pieceView != null && pieceView.hasAttribute("decals")) {
            // Only detaches decals; the list stays, so addTo can attach them again.
            for (Object3D decal : (ArrayList<Object3D>) pieceView.getAttribute("decals")) decal.remove();
        }
    }

    public static void removeIfIntersection(MainActivity activity, PieceView pieceView) {
        if (!pieceView.hasAttribute("decals")) return;
        ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
        // The raycast covers only this piece's decals; a hit decal is detached and dropped from
        // the list, and an emptied list removes the attribute so later hasAttribute checks see no
        // decals.
        RaycastHit hit = activity.raycaster.intersectObjects(decals);
        if (hit.hasHit) {
            Object3D decal = (Object3D) hit.object;
            decal.remove();
            decals.remove(hit.object);
            if (decals.isEmpty()) pieceView.removeAttribute("decals");
            activity.render();
        }
    }
}
