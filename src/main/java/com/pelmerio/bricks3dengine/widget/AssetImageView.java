package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView showing an image from the app's assets by path.
 */
public class AssetImageView extends AppCompatImageView {
    private String imagePath;

    public AssetImageView(Context context) {
        super(context);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the image at the assets path, e.g. "piece_image/12.png"; the same path again keeps the
     * image shown, and a missing file leaves the view empty.
     */
    public void setImagePath(String imagePath) {
        if (imagePath.equals(this.imagePath)) {
            return;
        }
        this.imagePath = imagePath;
        Bitmap bitmap = null;
        try (InputStream in = getContext().getAssets().open(imagePath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {
        }
        setImageBitmap(bitmap);
    }
}
