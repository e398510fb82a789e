/*
 * Lists PNG thumbnails by name for an adapter-backed view and marks one position as selected. Each
 * row decodes its image while it is bound: from a directory on disk when the adapter was built
 * with a File, or from the app's assets when it was built with a String prefix. A shared
 * background colour is painted behind every image.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private final List<String> images;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Holds either a File or a String, depending on the constructor. getView checks its type to
     * pick between loading from a file and loading from an asset.
     */
    private final Object imageDir;
    /**
     * Starts at 0, so the first row is drawn as selected until setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    private int backgroundColor = Color.TRANSPARENT;

    public ImageAdapter(Context context, List<String> images, File imageDir) {
        this.context = context;
        this.images = images;
        this.imageDir = imageDir;
        this.inflater = LayoutInflater.from(context);
    }

    public ImageAdapter(Context context, String[] images, String imageDir) {
        this.context = context;
        this.images = Arrays.asList(images);
        this.imageDir = imageDir;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    public void addItem(String photoName) {
        images.add(photoName);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds the visible rows so the selection box moves to the new position at once.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Linear search using equals on the names as stored, with no ".png" added. Returns the first
     * match when names repeat, and -1 when the name is absent.
     */
    public int getItemPosition(String name) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).equals(name)) return i;
        }
        return -1;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        // Unlike setSelectedPosition this triggers no refresh, so the colour only shows on rows
        // bound after the call.
        this.backgroundColor = backgroundColor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_item_1, parent, false);
            imageView = convertView.findViewById(R.id.ImageView);
            // The ImageView is cached in the tag only when the row is first inflated. Recycled
            // rows get it back from the tag below without another lookup.
            convertView.setTag(imageView);
        }

        View selectionBox = convertView.findViewById(R.id.FLSelectionBox);
        selectionBox.setSelected(position == selectedPosition);

        imageView = (ImageView) convertView.getTag();
        imageView.setBackgroundColor(backgroundColor);

        String filename = images.get(position);

        // Names may be stored with or without the extension: "brick" becomes "brick.png", and
        // "brick.png" is left as it is.
        if (!filename.endsWith(".png")) {
            filename += ".png";
        }

        if (imageDir instanceof File) {
            File imageFile = new File((File) imageDir, filename);
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
        } else {
            // The prefix and the file name are joined with no separator, so an asset folder prefix
            // must end with its own "/" (e.g. "thumbs/" + "brick.png").
            imageView.setImageBitmap(ImageUtils.getBitmapFromAsset(context, (String) imageDir + filename));
        }

        return convertView;
    }
}
