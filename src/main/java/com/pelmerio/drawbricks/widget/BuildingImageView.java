/*
 * Shows a building image from a URL, with a placeholder on a white background while it loads. It
 * first looks in the app's cache directory for a file named after the URL's file name, decodes it
 * if present, and otherwise downloads it with an asynchronous HTTP request. A successful download
 * is shown and written to the cache, and the oldest cached image is deleted once 25 exist. Each
 * new call cancels the previous request, and a response is used only if its own request is still
 * not cancelled.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class BuildingImageView extends AppCompatImageView {
    private RequestHandle requestHandle;

    public BuildingImageView(Context context) {
        this(context, null);
    }

    public BuildingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuildingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String url) {
        if (requestHandle != null) {
            // Cancelling the earlier request makes its onSuccess skip the update, so a slower old
            // download cannot replace the newer image.
            requestHandle.cancel(true);
            requestHandle = null;
        }

        // Loading icon
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xFFFFFFFF);
        setImageResource(R.drawable.unknown);

        // Check if file exists
        final File cacheFile = new File(getContext().getCacheDir(), "buildingImg-" + FileUtils.getName(url));

        if (cacheFile.isFile()) {
            setScaleType(ScaleType.CENTER_CROP);
            setBackgroundColor(0);
            // A cache hit is decoded synchronously on the calling thread, without any network
            // request.
            setImageBitmap(BitmapFactory.decodeFile(cacheFile.getPath()));
        } else {
            // The reference lets the handler reach the handle returned by the same get() call that
            // takes the handler as an argument.
            final AtomicReference<RequestHandle> requestHandleRef = new AtomicReference<>();
            requestHandleRef.set(requestHandle = new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    RequestHandle currentRequestHandle = requestHandleRef.get();

                    // The handler checks its own request's handle rather than the field, which may
                    // already belong to a newer request.
                    if (currentRequestHandle != null && !currentRequestHandle.isCancelled()) {
                        setScaleType(ScaleType.CENTER_CROP);
                        setBackgroundColor(0);
                        setImageBitmap(BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length));
                        addImageToCache(cacheFile, responseBody);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // no-op
                }
            }));
        }
    }

    private void addImageToCache(File cacheFile, byte[] responseBody) {
        File cacheDir = getContext().getCacheDir();
        File[] files = cacheDir.listFiles();

        // Only files with the buildingImg- prefix are counted, while the oldest by modification
        // time is tracked.
        if (files != null && files.length > 0) {
            int caches = 0;
            File olderFile = null;

            for (File file : files) {
                String fileName = FileUtils.getName(file.getPath());

                if (fileName.startsWith("buildingImg-")) {
                    if (olderFile == null || file.lastModified() < olderFile.lastModified()) {
                        olderFile = file;
                    }
                    caches++;
                }
            }

            // olderFile is non-null here, because it is set at the first matching file. One file
            // is removed per write, so 25 entries drop to 24 before the new file makes 25 again.
            if (caches >= 25) {
                olderFile.delete();
            }
        }

        FileUtils.write(cacheFile, responseBody);
    }
}
