package com.pelmerio.drawbricks.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the thumbnail of a save file, the picture saved in its "sample", in an image view. The
 * file is read off the UI thread, only up to the sample; a file without one leaves the view as it
 * is. A list reusing the view interrupts the task before giving the view another file.
 */
public class FileImageLoadTask {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "FileImageLoadTask");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Recent thumbnails by path and modification time, so scrolling back does not read again.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(64);

    private final WeakReference<ImageView> imageViewReference;
    private final Context context;
    private volatile boolean interrupted = false;

    public FileImageLoadTask(ImageView imageView) {
        this.imageViewReference = new WeakReference<>(imageView);
        this.context = imageView.getContext().getApplicationContext();
    }

    /**
     * A bundled file, by its path in the assets (e.g. "buildings/house-1.brk").
     */
    public void load(final String assetPath) {
        load("asset:" + assetPath, () -> context.getAssets().open(assetPath));
    }

    /**
     * A file of the user's gallery.
     */
    public void load(final FileInfo fileInfo) {
        load(fileInfo.path + ":" + fileInfo.lastModified, () -> new FileInputStream(fileInfo.path));
    }

    public void interrupt() {
        interrupted = true;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    private void load(final String key, final StreamOpener opener) {
        Bitmap cached = cache.get(key);
        if (cached != null) {
            show(cached);
            return;
        }
        executor.execute(() -> {
            if (interrupted) return;
            Bitmap bitmap = null;
            try (InputStream inputStream = opener.open()) {
                String sample = readSample(inputStream);
                if (sample != null && !interrupted) {
                    bitmap = ImageUtils.base64Decode(sample);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                cache.put(key, bitmap);
                final Bitmap result = bitmap;
                uiHandler.post(() -> show(result));
            }
        });
    }

    private void show(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (imageView != null && !interrupted) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The top-level "sample" string of a save file; the other values are skipped unread.
     */
    static String readSample(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("sample") && reader.peek() == JsonToken.STRING) {
                return reader.nextString();
            }
            reader.skipValue();
        }
        return null;
    }

    private interface StreamOpener {
        InputStream open() throws IOException;
    }
}
