package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.ImageGalleryLayout;
import com.pelmerio.drawbricks.widget.PhotoFrameAdapter;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture frame: a board whose front (+z) shows a photo from the device inside a frame. The
 * settings hold the frame style ("frame", an id of FRAMES) and the photo ("photo", a JPEG in
 * base64, at most PHOTO_SIZE pixels on its longer side); without a photo the frame is empty.
 */
public class PhotoFramePiece extends ConfigurablePiece {
    /**
     * The frame styles: the frame's color and width (a share of the picture's side), and an
     * optional mat (passe-partout) color and width inside it.
     */
    private static final String FRAMES = "["
            + "{\"id\": 1, \"color\": \"#6d4c41\", \"border\": 0.1},"
            + "{\"id\": 2, \"color\": \"#212121\", \"border\": 0.05, \"mat\": \"#fafafa\", \"matBorder\": 0.08},"
            + "{\"id\": 3, \"color\": \"#fafafa\", \"border\": 0.07},"
            + "{\"id\": 4, \"color\": \"#c9a227\", \"border\": 0.09, \"mat\": \"#fff8e1\", \"matBorder\": 0.06}"
            + "]";
    private static final int BITMAP_SIZE = 256;
    private static final int PHOTO_SIZE = 256;
    private static final int EMPTY_COLOR = 0xFFD0D0D0;

    public PhotoFramePiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("frame", 1);
    }

    public static JSONArray getFrames() {
        try {
            return new JSONArray(FRAMES);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The frame style with the given id, or the first one.
     */
    private static JSONObject getFrame(int id) {
        JSONArray frames = getFrames();
        JSONObject frame = frames.optJSONObject(0);
        for (int i = 0; i < frames.length(); i++) {
            if (frames.optJSONObject(i).optInt("id") == id) {
                frame = frames.optJSONObject(i);
            }
        }
        return frame;
    }

    /**
     * Draws the framed picture, BITMAP_SIZE square: the frame, the mat if the style has one, and
     * the photo cut to fill the rest (grey without a photo).
     */
    public static Bitmap createBitmap(Context context, JSONObject frame, Bitmap photo) throws JSONException {
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(frame.getString("color")));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        int border = Math.round(BITMAP_SIZE * (float) frame.getDouble("border"));
        Rect inside = new Rect(border, border, BITMAP_SIZE - border, BITMAP_SIZE - border);
        if (frame.has("mat")) {
            paint.setColor(Color.parseColor(frame.getString("mat")));
            canvas.drawRect(inside, paint);
            int mat = Math.round(BITMAP_SIZE * (float) frame.getDouble("matBorder"));
            inside.inset(mat, mat);
        }

        if (photo != null) {
            // The middle of the photo with the picture's proportions.
            float scale = Math.min(photo.getWidth() / (float) inside.width(), photo.getHeight() / (float) inside.height());
            int sourceWidth = Math.round(inside.width() * scale);
            int sourceHeight = Math.round(inside.height() * scale);
            int left = (photo.getWidth() - sourceWidth) / 2;
            int top = (photo.getHeight() - sourceHeight) / 2;
            canvas.drawBitmap(photo, new Rect(left, top, left + sourceWidth, top + sourceHeight), inside, paint);
        } else {
            paint.setColor(EMPTY_COLOR);
            canvas.drawRect(inside, paint);
        }

        // A thin shadow line where the frame meets the picture.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0x40000000);
        canvas.drawRect(inside, paint);
        return bitmap;
    }

    private static Bitmap getPhoto(String data) {
        return data == null || data.isEmpty() ? null : ImageUtils.base64Decode(data);
    }

    @Override
    public Geometry createGeometry() {
        // The board, a unit shallower so the picture in front of it does not flicker with it.
        Geometry geometry = new BoxGeometry(width, height, depth - 1).translateZ(-0.5f);
        geometry.setGroups(0);
        Geometry picture = new PlaneGeometry(width, height).translateZ(depth / 2f);
        picture.setGroups(1);
        return geometry.merge(picture);
    }

    @Override
    public Material createMaterial(int... colors) {
        Material pictureMaterial = super.createMaterial(0xFFFFFF);
        try {
            Bitmap bitmap = createBitmap(helper.context, getFrame(values.getInt("frame", 1)), getPhoto(values.getString("photo")));
            ((MeshMaterial) pictureMaterial).setTexture(new Texture(bitmap));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return MultiMaterial.createFromGeometry(getGeometry(), new Material[]{super.createMaterial(colors), pictureMaterial});
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, PieceView pieceView, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.photo_frame_piece_dialog);
        // Edits go into this copy and reach values only on confirm.
        ContentValues editValues = new ContentValues(values);
        JSONArray frames = getFrames();

        ViewPager viewPager = dialog.findViewById(R.id.VPFrames);
        PhotoFrameAdapter adapter = new PhotoFrameAdapter(activity, frames);
        adapter.setPhotoBitmap(getPhoto(editValues.getString("photo")));
        viewPager.setAdapter(adapter);

        // One thumbnail per frame style, without the photo.
        ImageGalleryLayout gallery = dialog.findViewById(R.id.IGLFrames);
        for (int i = 0; i < frames.length(); i++) {
            try {
                gallery.addImage(ImageUtils.createScaledBitmap(createBitmap(activity, frames.getJSONObject(i), null), 0, 64));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gallery.setViewPager(viewPager);
        gallery.setCurrentPosition(Math.max(0, adapter.getItemPosition(editValues.getInt("frame", 1))));

        dialog.findViewById(R.id.BTSelectPhoto).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            AppUtils.startActivityForResult(activity, "SELECT_PHOTO", intent, result -> {
                if (result == null || result.getData() == null) return false;
                Bitmap photo = readPhoto(activity, result);
                if (photo == null) return false;
                editValues.put("photo", ImageUtils.base64Encode(photo, Bitmap.CompressFormat.JPEG, 85));
                // New pages, so every frame shows the photo.
                int position = viewPager.getCurrentItem();
                adapter.setPhotoBitmap(photo);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(position, false);
                return true;
            });
        });

        dialog.setOnConfirmListener(v -> {
            editValues.put("frame", adapter.getItemId(viewPager.getCurrentItem()));
            values.putAll(editValues);
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        return dialog;
    }

    /**
     * The picked image, scaled to at most PHOTO_SIZE on its longer side; null if it cannot be read.
     */
    private static Bitmap readPhoto(Context context, Intent result) {
        try (InputStream stream = context.getContentResolver().openInputStream(result.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) return null;
            if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > PHOTO_SIZE) {
                int[] size = ImageUtils.getScaledSize(bitmap.getWidth(), bitmap.getHeight(), PHOTO_SIZE, PHOTO_SIZE);
                bitmap = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
            }
            return bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The picture is part of the material, so the placed view is built again.
        PencilTool pencilTool = (PencilTool) helper.getActivity().tools.get("pencil");
        pencilTool.replace(pieceView, values, null);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        super.onDestroy(pieceView);
        // Each placed frame has its own picture texture.
        GLView glView = helper.getGLView();
        if (glView != null && pieceView.viewMesh != null) {
            glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
        }
    }
}
