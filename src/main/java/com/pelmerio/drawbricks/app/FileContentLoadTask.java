/*
 * Loads a saved file's gallery details on a background thread and then fills the row view that was
 * passed in. The background step reads the file's JSON and fills the FileInfo. The UI step copies
 * the results into the view's holder and then drops the bitmap from the FileInfo.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.widget.UserGalleryAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileContentLoadTask extends AsyncTask<FileInfo, Void, FileInfo> {

    /**
     * A weak reference, so a pending task does not keep a discarded row view alive.
     */
    private final WeakReference<View> viewReference;

    public FileContentLoadTask(View view) {
        this.viewReference = new WeakReference<>(view);
    }

    protected FileInfo doInBackground(FileInfo... params) {
        try {
            FileInfo fileInfo = params[0];
            File file = fileInfo.toFile();
            JSONObject jsonObject = FileUtils.readJSONObjectFile(file);

            // Piece count and vehicle class are parsed only on first load. The sample image is
            // decoded on every run because onPostExecute clears it.
            if (!fileInfo.isLoaded()) {
                // Files may list their pieces under either key, and "pieces" is used when both are
                // present.
                String pieceContainer = jsonObject.has("pieces") ? "pieces" : "bricks";
                JSONArray pieces = jsonObject.getJSONArray(pieceContainer);
                fileInfo.setPieceCount(pieces.length());
                fileInfo.setVehicleClass(jsonObject.optString("vehicle_class", null));
                fileInfo.setLoaded(true);
            }

            fileInfo.setSampleBitmap(ImageUtils.base64Decode(jsonObject.getString("sample")));

            return fileInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(FileInfo fileInfo) {
        // A cancelled task is treated like a failed one, so the view is left untouched.
        if (isCancelled()) fileInfo = null;

        if (viewReference != null && fileInfo != null) {
            View view = viewReference.get();
            if (view != null) {
                Context context = view.getContext();
                // The view's tag must be a UserGalleryAdapter.ViewHolder, or this cast throws.
                UserGalleryAdapter.ViewHolder holder = (UserGalleryAdapter.ViewHolder) view.getTag();
                holder.pieceCount.setText(fileInfo.getPieceCount() + " " + context.getString(R.string.pieces));
                holder.imageView.setImageBitmap(fileInfo.getSampleBitmap());

                if (fileInfo.isVehicle()) {
                    holder.vehicleClass.setImageResource(VehicleClass.getIcon(fileInfo.getVehicleClass()));
                    holder.vehicleClass.setVisibility(View.VISIBLE);
                } else {
                    holder.vehicleClass.setVisibility(View.GONE);
                }

                // The ImageView now holds the bitmap, so the FileInfo releases its own reference.
                fileInfo.setSampleBitmap(null);
            }
        }
    }

}
