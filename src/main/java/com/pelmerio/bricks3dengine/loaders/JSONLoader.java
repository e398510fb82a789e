package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.Log;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Reads a geometry from the JSON form JSONExporter writes:
 * <pre>
 * {"vertices": [x, y, z, ...], "normals": [...], "uvs": [u, v, ...], "indices": [...],
 *  "groups": [...], "boneIndices": [...], "skinIndices": [...], "skinWeights": [...],
 *  "bones": [{"name": "Body", "parent": -1, "position": [x, y, z], "quaternion": [x, y, z, w],
 *             "scale": [x, y, z]}, ...],
 *  "tag": [...] or "..."}
 * </pre>
 * Only vertices is required. groups and boneIndices hold one value per vertex; a bone's parent is
 * the index of another bone, -1 for a root; tag is kept as the JSONArray or String it is.
 */
public class JSONLoader {

    private static final String TAG = "JSONLoader";

    /**
     * Null when the file cannot be read or is not such a geometry.
     */
    public static Geometry load(File file) {
        return parse(FileUtils.readString(file));
    }

    /**
     * From the assets; null when the file cannot be read or is not such a geometry.
     */
    public static Geometry load(Context context, String path) {
        return parse(FileUtils.readString(context, path));
    }

    static Geometry parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return parse(new JSONObject(text));
        } catch (JSONException e) {
            Log.e(TAG, "Not a geometry", e);
            return null;
        }
    }

    static Geometry parse(JSONObject json) throws JSONException {
        Geometry geometry = new Geometry();
        geometry.setVertices(floats(json.getJSONArray("vertices")));
        if (json.has("normals")) {
            geometry.setNormals(floats(json.getJSONArray("normals")));
        }
        if (json.has("uvs")) {
            geometry.setUVs(floats(json.getJSONArray("uvs")));
        }
        if (json.has("indices")) {
            JSONArray array = json.getJSONArray("indices");
            short[] indices = new short[array.length()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (short) array.getInt(i);
            }
            geometry.setIndices(indices);
        }
        if (json.has("groups")) {
            geometry.setGroups(floats(json.getJSONArray("groups")));
        }
        if (json.has("boneIndices")) {
            geometry.setBoneIndices(floats(json.getJSONArray("boneIndices")));
        }
        if (json.has("skinIndices")) {
            geometry.setSkinIndices(floats(json.getJSONArray("skinIndices")));
        }
        if (json.has("skinWeights")) {
            geometry.setSkinWeights(floats(json.getJSONArray("skinWeights")));
        }
        if (json.has("bones")) {
            JSONArray array = json.getJSONArray("bones");
            Bone[] bones = new Bone[array.length()];
            for (int i = 0; i < bones.length; i++) {
                JSONObject item = array.getJSONObject(i);
                Bone bone = new Bone();
                bone.setName(item.optString("name", null));
                bone.setParentIndex((short) item.optInt("parent", -1));
                if (item.has("position")) {
                    bone.position.fromJSONArray(item.getJSONArray("position"));
                }
                if (item.has("quaternion")) {
                    bone.quaternion.fromJSONArray(item.getJSONArray("quaternion"));
                }
                if (item.has("scale")) {
                    bone.scale.fromJSONArray(item.getJSONArray("scale"));
                }
                bones[i] = bone;
            }
            geometry.setBones(bones);
        }
        Object tag = json.opt("tag");
        if (tag instanceof JSONArray || tag instanceof String) {
            geometry.setTag(tag);
        }
        return geometry;
    }

    private static float[] floats(JSONArray array) throws JSONException {
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }
}
