package com.pelmerio.drawbricks.file;

import android.content.Context;
import android.util.JsonReader;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileInfo {
    public final String path;
    public final String name;
    public final String vehicleClass;
    public final String type;
    public final boolean isDirectory;
    public final boolean hasTerrain;
    public final long lastModified;
    public final int version;
    /**
     * For a file this comes from the metadata "piece_count" or from the length of the top-level
     * "pieces" array; for a directory it is the number of entries that File.list returns.
     */
    public final int itemCount; // Pieces or files.

    /**
     * Basic data about a file for display purposes.
     * @param file The file.
     */
    public FileInfo(File file, boolean isDirectory) {
        this.name = file.getName();
        this.path = file.getPath();
        this.lastModified = file.lastModified();
        this.isDirectory = isDirectory;
        if (!isDirectory) {
            // getMetadata always puts all five keys, with defaults for anything it could not read,
            // so these lookups work even for an unreadable file.
            ContentValues metadata = getMetadata(file);
            this.hasTerrain = metadata.getBoolean("has_terrain");
            this.vehicleClass = metadata.getString("vehicle_class");
            this.version = metadata.getInt("version");
            this.itemCount = metadata.getInt("piece_count");
            this.type = metadata.getString("type");
        } else {
            this.hasTerrain = false;
            this.vehicleClass = null;
            this.version = 0;
            String[] innerFiles = file.list();
            // File.list returns null when the path cannot be listed as a directory or an I/O error
            // occurs, so the count falls back to 0.
            this.itemCount = innerFiles != null ? innerFiles.length : 0;
            this.type = null;
        }
    }

    /**
     * Clears the name of the file by removing the extension and the number at the end.
     * @param filename The name of the file.
     * @return The cleaned file name.
     */
    public static String clearName(String filename) {
        // The regex removes a single trailing " (digits)" group: if getBasename yields "House
        // (2)", the result is "House"; "House (x)" stays unchanged because only digits match.
        return FileUtils.getBasename(filename).replaceAll("( \\([0-9]+\\))?$", "");
    }

    /**
     * Verifies if the name is empty or an auto-generated timestamp name.
     * @param name The name.
     * @return A boolean value indicating if it is empty.
     */
    private static boolean isEmptyName(String name) {
        // matches requires the whole string to fit: four digits, two dash-separated pairs, an
        // underscore, three dash-separated pairs, and optionally a " (n)" copy suffix.
        return name == null || name.isEmpty() || name.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}( \\([0-9]+\\))?");
    }

    /**
     * Gets the name displayed for the file.
     * @param context The context.
     * @return The name of the file.
     */
    public String getDisplayName(Context context) {
        String basename = FileUtils.getBasename(name);
        // The extension is stripped first so that the timestamp pattern, which allows no
        // extension, can match the stored name.
        if (isEmptyName(basename)) {
            return context.getString(R.string.untitled);
        } else {
            return basename;
        }
    }

    public File toFile() {
        return new File(path);
    }

    /**
     * Gets the metadata of the saved file.
     * @param file The save file.
     * @return Metadata.
     */
    public static ContentValues getMetadata(File file) {
        // These defaults are what the method returns for any field that the file does not supply
        // or that could not be parsed before an error.
        boolean hasTerrain = false;
        String vehicleClass = null;
        String type = "building";
        int itemCount = 0;
        int version = 0;

        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));

            // The top level must be a JSON object; anything else throws IllegalStateException,
            // which the catch below handles as a RuntimeException.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (key.equals("metadata")) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String metadataKey = jsonReader.nextName();
                        if (metadataKey.equals("type")) {
                            type = jsonReader.nextString();
                        } else if (metadataKey.equals("version")) {
                            version = jsonReader.nextInt();
                        } else if (metadataKey.equals("vehicle_class")) {
                            vehicleClass = FileOpenHelper.parseVehicleClass(jsonReader.nextString());
                        } else if (metadataKey.equals("has_terrain")) {
                            hasTerrain = jsonReader.nextBoolean();
                        } else if (metadataKey.equals("piece_count")) {
                            itemCount = jsonReader.nextInt();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    // From version 3 on, the metadata block holds everything needed.
                    if (version >= 3) {
                        // Version 3 and later files stop here, so later top-level keys such as
                        // "pieces" are not read; older files keep scanning so that top-level keys
                        // can fill the fields.
                        break;
                    }
                } else if (key.equals("vehicle_class")) {
                    vehicleClass = FileOpenHelper.parseVehicleClass(jsonReader.nextString());
                    // A top-level vehicle_class marks the file as a vehicle even when no metadata
                    // type was given.
                    type = "vehicle";
                } else if (key.equals("terrain")) {
                    // Only the key's presence counts; the terrain value is skipped unread.
                    hasTerrain = true;
                    jsonReader.skipValue();
                } else if (key.equals("pieces")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // Elements are counted and skipped without being parsed.
                        itemCount++;
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            // jsonReader stays null when opening the stream failed, for example when the file is
            // missing; closing it also closes the wrapped stream.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The key names match the ones the constructor reads back.
        ContentValues results = new ContentValues();
        results.put("has_terrain", hasTerrain);
        results.put("piece_count", itemCount);
        results.put("vehicle_class", vehicleClass);
        results.put("version", version);
        results.put("type", type);

        return results;
    }
}
