/*
 * List adapter over saved drawings. The constructor scans a gallery folder under the app's root
 * directory and keeps the files that end in .brk as its items. Each file holds one JSON object. A
 * row shows the file name, a Base64-encoded sample image and the length of the file's bricks
 * array, and every bind reads and parses the file again. A selected position, -1 for none, drives
 * the row highlight and getSelectedItem. removeItem and setItem change the list and refresh it.
 */
package com.pelmerio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.drawbricks.DrawBricks;
import com.pelmerio.drawbricks.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class GalleryAdapter extends BaseAdapter {
    public static final String FILE_EXT = ".brk";

    private LayoutInflater inflater;
    private ArrayList<File> data;
    private Context context;
    private int selectedPosition;

    public GalleryAdapter(Context context) {
        this.data = new ArrayList<File>();
        // -1 means nothing is selected; getSelectedItem depends on this.
        this.selectedPosition = -1;

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        loadData();
    }

    private void loadData() {
        File dir = getGalleryDir();

        File[] files = dir.listFiles();
        this.data.clear();
        // listFiles returns null when the directory cannot be read
        if (files == null) return;
        for (File file : files) {
            // The suffix match is case-sensitive, and items keep the order listFiles returns,
            // which is unspecified.
            if (file.getName().endsWith(FILE_EXT)) this.data.add(file);
        }
    }

    public static File getGalleryDir() {
        File gallery = new File(DrawBricks.getRootDir(), "gallery");
        // The folder is created on first use so the listing has a directory to read.
        if (!gallery.isDirectory()) gallery.mkdirs();

        return gallery;
    }

    /**
     * fileName is resolved inside the gallery folder. The file is read line by line and parsed as
     * one JSON object; the dropped line breaks are whitespace JSON does not need. Any failure,
     * from a missing file to malformed JSON, returns null.
     */
    public static JSONObject openFile(String fileName) {
        JSONObject data = null;
        try {
            File file = new File(GalleryAdapter.getGalleryDir(), fileName);
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            String fileText = "";
            try {
                while ((line = br.readLine()) != null) fileText += line;
            } finally {
                // Closing the underlying FileReader releases the file handle even if reading
                // throws.
                fr.close();
            }

            data = new JSONObject(fileText);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.gallery_list_item, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.ImageView);
        File file = this.data.get(position);

        convertView.findViewById(R.id.RLContainer).setSelected(this.selectedPosition == position);

        TextView tvName = (TextView) convertView.findViewById(R.id.TVName);
        // replace strips every occurrence of the extension, not just the trailing one.
        String name = file.getName().replace(GalleryAdapter.FILE_EXT, "");

        // A name made only of digit groups in the form NNNN-NN-NN_NN-NN-NN is shown as the
        // localized untitled label instead.
        if (name.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}")) name = context.getString(R.string.untitled);
        // The shown name is kept in the row's tag, where it can be read back from the view.
        convertView.setTag(name);
        tvName.setText(name);
        // Cleared first so a recycled row does not keep another file's image if loading below
        // fails.
        imageView.setImageBitmap(null);

        try {
            // A null from openFile or a missing key throws inside this try and is absorbed by the
            // catch, leaving the row with its name and no image.
            JSONObject data = openFile(file.getName());
            byte[] decodedString = Base64.decode(data.getString("sample"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            imageView.setImageBitmap(bitmap);
            TextView tvBrickCount = (TextView) convertView.findViewById(R.id.TVBrickCount);
            // The count is the number of entries in the bricks array, followed by the localized
            // word.
            tvBrickCount.setText(data.getJSONArray("bricks").length() + " " + context.getString(R.string.bricks));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public File getSelectedItem() {
        // -1 yields null; any other value must be a valid index, or get throws.
        return this.selectedPosition != -1 ? this.data.get(this.selectedPosition) : null;
    }

    public void removeItem(File file) {
        // Removal matches by File.equals, which compares paths; selectedPosition is left
        // unchanged.
        this.data.remove(file);
        this.notifyDataSetChanged();
    }

    public void setItem(int index, File file) {
        // Replaces the file at that index, so positions and the selection stay as they are.
        this.data.set(index, file);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public File getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
