package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File, asset and raw resource helpers. Failures are logged and reported as null or false instead
 * of being thrown, so callers only check the result.
 */
public class FileUtils {

    /**
     * The last path segment, e.g. "a/b/house.brk" gives "house.brk".
     */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The name without its directory and last extension, e.g. "a/house (2).brk" gives
     * "house (2)".
     */
    public static String getBasename(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static byte[] read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return StringUtils.readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a content or file uri, e.g. one returned by a document picker.
     */
    public static byte[] read(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null ? StringUtils.readAll(in) : null;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes data to file, replacing its content and creating missing parent folders.
     */
    public static boolean write(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean write(Context context, Uri uri, byte[] data) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) {
                return false;
            }
            out.write(data);
            return true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String readString(File file) {
        byte[] data = read(file);
        return data != null ? new String(data, StandardCharsets.UTF_8) : null;
    }

    /**
     * Reads a text file from the app's assets.
     */
    public static String readString(Context context, String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            return new String(StringUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a text file from res/raw.
     */
    public static String readString(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            return new String(StringUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as readString(context, rawResId), e.g. for shader sources.
     */
    public static String readTextFile(Context context, int rawResId) {
        return readString(context, rawResId);
    }

    public static JSONObject readJSONObjectFile(File file) {
        return toJSONObject(readString(file));
    }

    public static JSONObject readJSONObjectFile(Context context, String asset) {
        return toJSONObject(readString(context, asset));
    }

    public static JSONArray readJSONArrayFile(Context context, int rawResId) {
        String text = readString(context, rawResId);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject toJSONObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Whether asset names a folder in the app's assets (a folder that has files).
     */
    public static boolean isDirectory(Context context, String asset) {
        try {
            String[] list = context.getAssets().list(asset);
            return list != null && list.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * name itself when dir has no file of that name, otherwise the first free "base (n).ext" with
     * n from 1, e.g. "house (1).brk".
     */
    public static String uniqueName(File dir, String name) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + extension;
            if (!new File(dir, candidate).exists()) {
                return candidate;
            }
        }
    }

    /**
     * Copies a file, or a folder with everything in it.
     */
    public static boolean copy(File source, File destination) {
        if (source.isDirectory()) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                return false;
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!copy(child, new File(destination, child.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        byte[] data = read(source);
        return data != null && write(destination, data);
    }

    /**
     * Renames source to destination, or copies and deletes it when a rename is not possible
     * (e.g. across storage volumes).
     */
    public static boolean move(File source, File destination) {
        if (source.renameTo(destination)) {
            return true;
        }
        return copy(source, destination) && delete(source);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            clear(file);
        }
        return file.delete();
    }

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static boolean clear(File dir) {
        boolean success = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                success &= delete(child);
            }
        }
        return success;
    }
}
