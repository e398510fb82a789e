/*
 * Static helpers that move bitmaps between storage and memory: one writes a bitmap to a file as
 * PNG, the other decodes a bitmap from the app's assets. Both print the stack trace on failure
 * instead of throwing, so a caller sees only the result: no file written, or a null bitmap.
 */
package com.pelmerio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static void savePNG(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // fos is still null if the file could not be opened; otherwise the stream is closed
            // even when compress throws.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            is = context.getAssets().open(filePath);

            // decodeStream returns null for data it cannot decode, so a null result covers both
            // that case and an IOException.
            bitmap = BitmapFactory.decodeStream(is);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex) {
                }
            }
        }

        return bitmap;
    }
}
