package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Base64;

import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers. Functions that load return null when the image cannot be read.
 */
public class ImageUtils {

    public static Bitmap getBitmapFromAsset(Context context, String asset) {
        return getBitmapFromAsset(context, asset, null);
    }

    public static Bitmap getBitmapFromAsset(Context context, String asset, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes only the region rect of the asset, e.g. one tile of a tile sheet.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getBitmapFromAsset(Context context, String asset, Rect rect, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(asset)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            try {
                // No options means the defaults.
                return decoder.decodeRegion(rect, options != null ? options : new BitmapFactory.Options());
            } finally {
                decoder.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Width and height of an asset image, read without decoding its pixels.
     */
    public static int[] getSize(Context context, String asset) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        getBitmapFromAsset(context, asset, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The id of drawable name in the context's package, 0 when there is none.
     */
    public static int getImageResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String base64Encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64Decode(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean savePNG(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws source onto destination at (x, y) and returns destination, which must be mutable.
     */
    public static Bitmap copy(Bitmap destination, Bitmap source, int x, int y) {
        new Canvas(destination).drawBitmap(source, x, y, null);
        return destination;
    }

    /**
     * Copies the width x height block at (sourceX, sourceY) of source to (destinationX,
     * destinationY) of destination, replacing its pixels there (transparent ones included), and
     * returns destination, which must be mutable.
     */
    public static Bitmap copy(Bitmap destination, Bitmap source, int sourceX, int sourceY,
                              int destinationX, int destinationY, int width, int height) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(destination).drawBitmap(source,
                new Rect(sourceX, sourceY, sourceX + width, sourceY + height),
                new Rect(destinationX, destinationY, destinationX + width, destinationY + height), paint);
        return destination;
    }

    /**
     * Fills the bitmap with color and returns it. A color without alpha (0xRRGGBB) is taken as
     * opaque.
     */
    public static Bitmap clear(Bitmap bitmap, int color) {
        bitmap.eraseColor((color >>> 24) == 0 ? 0xFF000000 | color : color);
        return bitmap;
    }

    /**
     * Fills a rectangle of canvas with color, replacing what was there. A color without alpha is
     * taken as opaque.
     */
    public static void setPixels(Canvas canvas, int x, int y, int width, int height, int color) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setColor((color >>> 24) == 0 ? 0xFF000000 | color : color);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * A mirror image, left to right.
     */
    public static Bitmap flipX(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales to width x height; a 0 for one of them keeps the aspect ratio, e.g. (320, 0) on a
     * 640x480 image gives 320x240.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        int[] size = getScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    /**
     * The size of a width x height image scaled to maxWidth x maxHeight without changing its
     * aspect ratio: with one of them 0 the other decides, with both set the image fits inside
     * both, with both 0 the size stays. E.g. (128, 64, 0, 4) gives {8, 4}.
     */
    public static int[] getScaledSize(float width, float height, float maxWidth, float maxHeight) {
        float scale;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(maxWidth / width, maxHeight / height);
        } else if (maxWidth > 0) {
            scale = maxWidth / width;
        } else if (maxHeight > 0) {
            scale = maxHeight / height;
        } else {
            scale = 1;
        }
        return new int[]{Math.round(width * scale), Math.round(height * scale)};
    }

    /**
     * A new bitmap with the texture's pixels.
     */
    public static Bitmap createBitmap(DataTexture texture) {
        return Bitmap.createBitmap(texture.getPixels(), texture.getWidth(), texture.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
