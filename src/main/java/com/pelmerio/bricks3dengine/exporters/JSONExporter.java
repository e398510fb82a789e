/*
 * Serialises a geometry into one JSONObject and writes its UTF-8 text to a file. export builds the
 * whole object through toJSON before the file is opened, so a JSONException leaves the file
 * untouched. toJSON adds each float buffer through put, which skips empty ones, then the indices,
 * bones and tag, each only when present.
 */
package com.pelmerio.bricks3dengine.exporters;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a geometry as JSON in the form JSONLoader reads (see there): its buffers, bones and a
 * JSONArray or String tag. Empty buffers are left out.
 */
public class JSONExporter {

    public static void export(Geometry geometry, File file) throws IOException, JSONException {
        // The text is fully built and encoded first; try-with-resources then closes the stream
        // even when write fails.
        byte[] data = toJSON(geometry).toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static JSONObject toJSON(Geometry geometry) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "vertices", geometry.vertices);
        put(json, "normals", geometry.normals);
        put(json, "uvs", geometry.uvs);
        ElementArrayBuffer indices = geometry.indices;
        // Indices are integers, so they are added directly rather than through put, which only
        // takes float buffers.
        if (!indices.isEmpty()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < indices.length(); i++) {
                array.put(indices.get(i));
            }
            json.put("indices", array);
        }
        put(json, "groups", geometry.groups);
        put(json, "boneIndices", geometry.boneIndices);
        put(json, "skinIndices", geometry.skinIndices);
        put(json, "skinWeights", geometry.skinWeights);

        // A null bone array writes no "bones" key, while an empty array still writes an empty
        // list.
        Bone[] bones = geometry.getBones();
        if (bones != null) {
            JSONArray array = new JSONArray();
            for (Bone bone : bones) {
                JSONObject item = new JSONObject();
                // The name is optional, but parent, position, quaternion and scale are written for
                // every bone.
                if (bone.getName() != null) {
                    item.put("name", bone.getName());
                }
                item.put("parent", bone.getParentIndex());
                item.put("position", bone.position.toJSONArray());
                item.put("quaternion", bone.quaternion.toJSONArray());
                item.put("scale", bone.scale.toJSONArray());
                array.put(item);
            }
            json.put("bones", array);
        }

        Object tag = geometry.getTag();
        // Any other tag type, null included, is dropped without error.
        if (tag instanceof JSONArray || tag instanceof String) {
            json.put("tag", tag);
        }
        return json;
    }

    private static void put(JSONObject json, String key, FloatArrayBuffer buffer) throws JSONException {
        // An empty buffer adds no key at all, so a missing key stands for an empty buffer.
        if (buffer.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        float[] values = buffer.array();
        // The loop stops at length() rather than values.length, so only the filled part of the
        // backing array is written.
        for (int i = 0, length = buffer.length(); i < length; i++) {
            // Through the float's shortest text, so 0.1f is written as 0.1 and reads back exactly.
            array.put(Double.parseDouble(Float.toString(values[i])));
        }
        json.put(key, array);
    }
}
