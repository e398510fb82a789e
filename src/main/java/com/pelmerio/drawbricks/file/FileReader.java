/*
 * Parses a saved model's JSON file once, at construction, and keeps a summary in package fields:
 * type, version, vehicle class, terrain flag and piece count. Newer files carry these in a
 * "metadata" object. Older files are inferred from the top-level "vehicle_class", "terrain" and
 * "pieces" keys. Read errors are printed and swallowed, so each field keeps its default
 * ("building", 0, false, null) or whatever value it held when parsing stopped.
 */
package com.pelmerio.drawbricks.file;

import android.util.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class FileReader {
    boolean hasTerrain = false;
    int pieceCount = 0;
    int version = 0;
    String type = "building";
    String vehicleClass;

    FileReader(File file) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            reader.beginObject();

            while (reader.hasNext()) {
                String jsonName = reader.nextName();

                if (jsonName.equals("metadata")) {
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String metadataName = reader.nextName();

                        if (metadataName.equals("type")) {
                            type = reader.nextString();
                        } else if (metadataName.equals("version")) {
                            version = reader.nextInt();
                        } else if (metadataName.equals("vehicle_class")) {
                            vehicleClass = FileOpenHelper.parseVehicleClass(reader.nextString());
                        } else if (metadataName.equals("has_terrain")) {
                            hasTerrain = reader.nextBoolean();
                        } else if (metadataName.equals("piece_count")) {
                            pieceCount = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // From version 3 on, the metadata is enough; stop reading.
                    if (version >= 3) {
                        // Leaves the outer loop without reading the rest of the object, so large
                        // piece arrays are never scanned. A version-2 file goes on to the
                        // top-level keys below.
                        break;
                    }
                } else if (jsonName.equals("vehicle_class")) {
                    vehicleClass = FileOpenHelper.parseVehicleClass(reader.nextString());
                    // A top-level vehicle class by itself marks the file as a vehicle.
                    type = "vehicle";
                } else if (jsonName.equals("terrain")) {
                    // Only the presence of the key matters here, so its value is skipped unparsed.
                    hasTerrain = true;
                    reader.skipValue();
                } else if (jsonName.equals("pieces")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each array element is counted and skipped without being parsed, so five
                        // pieces add 5.
                        pieceCount++;
                        reader.skipValue();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, because JsonReader throws IllegalStateException
            // when a token has an unexpected type.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
    }
}
