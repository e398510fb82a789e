/*
 * Holds one saved file's name, path and modification time, plus details filled in later by a
 * background load. The loaded flag records whether the piece count and vehicle class have been
 * read. Delete and rename act on the file on disk.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Bitmap;

import java.io.File;

public class FileInfo {

    public static final String FILE_EXT = ".brk";

    private String name;
    private String path;
    private long modified;
    private boolean loaded = false;

    private int pieceCount;
    private Bitmap sampleBitmap;
    private String vehicleClass;

    /**
     * The modification time is read once here and not refreshed, except after a successful rename.
     */
    public FileInfo(File file) {
        this.name = file.getName();
        this.path = file.getPath();
        this.modified = file.lastModified();
    }

    public String getVehicleClass() {
        return vehicleClass;
    }

    public void setVehicleClass(String vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public void setPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }

    /**
     * Until the file is loaded, a null vehicle class may only mean it has not been read yet, so
     * this reports false.
     */
    public boolean isVehicle() {
        return isLoaded() && vehicleClass != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Bitmap getSampleBitmap() {
        return sampleBitmap;
    }

    public void setSampleBitmap(Bitmap sampleBitmap) {
        this.sampleBitmap = sampleBitmap;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public File toFile() {
        return new File(path);
    }

    public boolean delete() {
        File file = toFile();
        // A file that no longer exists returns false, just as a failed delete does.
        if (file.exists()) return file.delete();

        return false;
    }

    public long lastModified() {
        return modified;
    }

    public void renameTo(File renamedFile) {
        File file = toFile();
        // The fields change only when the rename succeeds. A failure leaves this object pointing
        // at the old file and is not reported.
        if (file.renameTo(renamedFile)) {
            this.name = renamedFile.getName();
            this.path = renamedFile.getPath();
            this.modified = renamedFile.lastModified();
        }
    }

}
