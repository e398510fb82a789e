/*
 * Pager adapter that builds one page per JSON object in data, each page showing a photo frame
 * image. Each page inflates its layout and starts a BitmapWorkerTask. The task renders the frame
 * from the page's JSON together with the shared photoBitmap through PhotoFramePiece.createBitmap,
 * then sets the result on the page's ImageView. Pages are keyed by their own root view, which is
 * added in instantiateItem and removed in destroyItem.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PhotoFramePiece;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFrameAdapter extends PagerAdapter {
    private final JSONArray data;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Read by each loader when its load runs, so it must be set before pages are created. Pages
     * already rendered are not redrawn when it changes.
     */
    private Bitmap photoBitmap;

    public PhotoFrameAdapter(Context context, JSONArray data) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.photo_frame_list_item, null);
        ImageView imageView = view.findViewById(R.id.ImageView);

        BitmapWorkerTask asyncTask = new BitmapWorkerTask(imageView);
        try {
            // A page whose JSON entry cannot be read still gets added, but no loader is started
            // for it and its image stays empty.
            asyncTask.load(data.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        container.addView(view);

        // The page view is its own key object, which isViewFromObject and destroyItem rely on.
        return view;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public int getItemId(int position) {
        try {
            // Returns the entry's integer "id" field, or -1 when the entry or the field cannot be
            // read as an int.
            return data.getJSONObject(position).getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats the argument as a frame id and returns the index of the first entry with that id.
        // If none matches it returns -1, the same value as PagerAdapter.POSITION_UNCHANGED.
        for (int i = 0; i < data.length(); i++) {
            try {
                if (data.getJSONObject(i).getInt("id") == (int) object) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

    private class BitmapWorkerTask extends AsyncLoader<JSONObject, Bitmap> {
        /**
         * A weak reference, so a pending load does not keep a destroyed page's view in memory.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap onLoad(JSONObject... jsonObjects) {
            Bitmap result = null;

            try {
                // Any failure while rendering is logged and turned into a null result, which
                // onPostLoad then ignores.
                result = PhotoFramePiece.createBitmap(context, jsonObjects[0], photoBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostLoad(Bitmap bitmap) {
            // An interrupted load discards its result, so a cancelled task never writes into the
            // view.
            if (this.isInterrupted()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // Skips the update when the view has already been collected or rendering produced
                // nothing.
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
