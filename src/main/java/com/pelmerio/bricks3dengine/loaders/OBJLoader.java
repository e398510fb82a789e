package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads Wavefront OBJ files from the assets: v, vt and vn lines, faces (f) of any size split into
 * triangles as fans, lines (l) and points (p), and "o"/"g" lines starting named objects. Faces
 * after "usemtl name" get a group: the number itself when the name is an integer, otherwise the
 * index of the name among the file's material names in order of first use; 0 before any usemtl.
 * Negative (relative) indices are supported. Material libraries and smoothing groups are ignored.
 */
public class OBJLoader {

    /**
     * Receives each object once it is read; the object returned, if any, is added to the loader's
     * result.
     */
    public interface OnObjectCreationListener {
        Object3D onFinalizeObject(OBJParserState state, RawObject rawObject);
    }

    /**
     * All objects of the file in one mesh (no material), their groups kept.
     */
    public static Mesh load(Context context, String path) {
        final Geometry geometry = new Geometry();
        load(context, path, (state, rawObject) -> {
            rawObject.createGeometry(geometry);
            return null;
        });
        return new Mesh(geometry, null);
    }

    /**
     * An object holding what the listener returned for each object of the file. A file that
     * cannot be read gives an empty object.
     */
    public static Object3D load(Context context, String path, OnObjectCreationListener listener) {
        try (InputStream in = context.getAssets().open(path)) {
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8), listener);
        } catch (IOException e) {
            e.printStackTrace();
            return new Object3D();
        }
    }

    static Object3D parse(Reader source, OnObjectCreationListener listener) throws IOException {
        Object3D result = new Object3D();
        OBJParserState state = new OBJParserState();
        state.object = new RawObject("");
        BufferedReader reader = new BufferedReader(source);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // A trailing backslash continues the line.
            while (line.endsWith("\\")) {
                String next = reader.readLine();
                line = line.substring(0, line.length() - 1) + " " + (next != null ? next.trim() : "");
            }
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            String[] parts = line.split("\\s+");
            switch (parts[0]) {
                case "v":
                    state.vertices.add(Float.parseFloat(parts[1])).add(Float.parseFloat(parts[2])).add(Float.parseFloat(parts[3]));
                    break;
                case "vn":
                    state.normals.add(Float.parseFloat(parts[1])).add(Float.parseFloat(parts[2])).add(Float.parseFloat(parts[3]));
                    break;
                case "vt":
                    state.uvs.add(Float.parseFloat(parts[1])).add(parts.length > 2 ? Float.parseFloat(parts[2]) : 0);
                    break;
                case "f":
                    addFace(state, parts);
                    break;
                case "l":
                case "p":
                    for (int i = 1; i < parts.length; i++) {
                        int vertex = resolve(parts[i].split("/")[0], state.vertices.size() / 3);
                        state.points.add(state.vertices.get(vertex * 3)).add(state.vertices.get(vertex * 3 + 1)).add(state.vertices.get(vertex * 3 + 2));
                    }
                    break;
                case "o":
                case "g": {
                    String name = parts.length > 1 ? line.substring(line.indexOf(parts[1])) : "";
                    if (isEmpty(state)) {
                        // A "g" right after its "o" keeps the object's name.
                        if (parts[0].equals("o") || state.object.name.isEmpty()) {
                            state.object = new RawObject(name);
                        }
                    } else {
                        finalizeObject(state, listener, result);
                        state.object = new RawObject(name);
                        state.points.clear();
                        state.objectVertexStart = state.vertices.size() / 3;
                    }
                    break;
                }
                case "usemtl": {
                    String name = parts.length > 1 ? parts[1] : "";
                    if (!state.materials.contains(name)) {
                        state.materials.add(name);
                    }
                    try {
                        state.group = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        state.group = state.materials.indexOf(name);
                    }
                    break;
                }
                default:
                    // mtllib, s and others have no effect here.
                    break;
            }
        }
        finalizeObject(state, listener, result);
        return result;
    }

    /**
     * True while the current object has no faces, lines or points and no vertex was declared
     * under it.
     */
    private static boolean isEmpty(OBJParserState state) {
        return !state.object.hasFaces && state.points.isEmpty() && state.vertices.size() / 3 == state.objectVertexStart;
    }

    private static void finalizeObject(OBJParserState state, OnObjectCreationListener listener, Object3D result) {
        RawObject object = state.object;
        if (!object.hasFaces) {
            // Without faces the object's lines and points stand for it, or else the vertices
            // declared under it.
            if (!state.points.isEmpty()) {
                object.vertices.addAll(state.points.toArray());
            } else {
                for (int i = state.objectVertexStart * 3; i < state.vertices.size(); i++) {
                    object.vertices.add(state.vertices.get(i));
                }
            }
        }
        if (object.vertices.isEmpty() && object.name.isEmpty()) {
            return;
        }
        Object3D created = listener.onFinalizeObject(state, object);
        if (created != null) {
            result.addChild(created);
        }
    }

    /**
     * A polygon a b c d ... becomes the triangles (a b c), (a c d) ...
     */
    private static void addFace(OBJParserState state, String[] parts) {
        RawObject object = state.object;
        object.hasFaces = true;
        for (int i = 2; i + 1 < parts.length; i++) {
            addCorner(state, parts[1]);
            addCorner(state, parts[i]);
            addCorner(state, parts[i + 1]);
        }
    }

    /**
     * A corner is v, v/vt, v//vn or v/vt/vn, with 1-based or negative (from the end) indices.
     */
    private static void addCorner(OBJParserState state, String corner) {
        RawObject object = state.object;
        String[] indices = corner.split("/");
        addPosition(state, indices[0]);
        if (indices.length > 1 && !indices[1].isEmpty()) {
            int uv = resolve(indices[1], state.uvs.size() / 2);
            object.uvs.add(state.uvs.get(uv * 2)).add(state.uvs.get(uv * 2 + 1));
        }
        if (indices.length > 2 && !indices[2].isEmpty()) {
            int normal = resolve(indices[2], state.normals.size() / 3);
            object.normals.add(state.normals.get(normal * 3)).add(state.normals.get(normal * 3 + 1)).add(state.normals.get(normal * 3 + 2));
        }
        object.groups.add(state.group);
    }

    private static void addPosition(OBJParserState state, String index) {
        int vertex = resolve(index, state.vertices.size() / 3);
        state.object.vertices.add(state.vertices.get(vertex * 3)).add(state.vertices.get(vertex * 3 + 1)).add(state.vertices.get(vertex * 3 + 2));
    }

    private static int resolve(String index, int count) {
        int value = Integer.parseInt(index);
        return value < 0 ? count + value : value - 1;
    }
}
