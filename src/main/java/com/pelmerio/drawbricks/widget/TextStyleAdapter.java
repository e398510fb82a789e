/*
 * A list adapter over a JSONArray of text-style objects, each identified by an "id" field. Each
 * row shows a preview bitmap produced by TextStyler, and one position is highlighted as selected.
 * getView starts a BitmapWorkerTask for each bound row and keeps it on the ImageView's tag, so a
 * recycled row interrupts its previous task before starting a new one. Generated bitmaps are
 * stored back into the JSON object under "bitmap", so later bindings of the same item skip
 * generation. JSON errors are printed and turned into null, 0 or -1 results.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.TextStyler;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleAdapter extends BaseAdapter {
    private final JSONArray data;
    private final LayoutInflater inflater;
    private final String label;
    /**
     * Defaults to 0, so the first style is selected until a caller changes it.
     */
    private int selectedPosition = 0;

    public TextStyleAdapter(Context context, JSONArray data) {
        this.data = data;
        this.label = context.getString(R.string.style);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        try {
            // JSONArray.getJSONObject throws for an index with no object, and the catch turns that
            // into null.
            return data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            // The row id is the style's "id" field, not its position. A missing or non-integer id
            // yields 0.
            return data.getJSONObject(position).getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONObject getSelectedItem() {
        // Returns null when selectedPosition is outside the array, through getItem's catch.
        return getItem(selectedPosition);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Linear scan that returns the first position whose "id" matches. Entries without an integer
     * id are skipped, and -1 means no match.
     */
    public int getItemPosition(int id) {
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                if (item.getInt("id") == id)
                    return i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.text_style_list_item, null);
            // The row's tag holds its ImageView, and the ImageView's own tag holds the task
            // currently loading into it.
            view.setTag(view.findViewById(R.id.ImageView));
        }
        ImageView imageView = (ImageView) view.getTag();
        view.findViewById(R.id.FLSelectionBox).setSelected(position == selectedPosition);
        if (imageView.getTag() != null) {
            ((BitmapWorkerTask) imageView.getTag()).interrupt();
            imageView.setTag(null);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        imageView.setTag(task);
        try {
            task.load(data.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Uma classe que executa o carregamento do bitmap em uma thread separada.
     */
    private class BitmapWorkerTask extends AsyncLoader<JSONObject, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap onLoad(JSONObject... params) {
            try {
                JSONObject item = params[0];
                // The bitmap is cached inside the adapter's own JSONObject, so the data array
                // itself gains a "bitmap" entry per item. The preview is 196 by 98 and is named
                // with the style label, a space and the id.
                if (!item.has("bitmap")) {
                    String name = label + " " + item.getInt("id");
                    item.put("bitmap", TextStyler.createBitmap(name, item, 196, 98, 0));
                }
                return (Bitmap) item.get("bitmap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostLoad(Bitmap result) {
            // Results of interrupted tasks are discarded. The WeakReference lets the ImageView be
            // collected while a load is still running.
            if (isInterrupted()) result = null;
            ImageView imageView = imageViewReference.get();
            if (imageView != null && result != null)
                imageView.setImageBitmap(result);
        }
    }
}
