/*
 * Supplies the icons for four vehicle action buttons and makes a TextView act as a button that
 * steps through them on each tap. The current choice is stored as the constant's ordinal in the
 * view's tag. initView writes the starting ordinal into the tag and draws its icon. Each click
 * then reads the tag, moves to the next ordinal, writes it back and redraws.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.R;

public enum ActionButton {
    ACTIVATION_BUTTON,
    STEERING_BUTTON,
    ACCELERATE_BUTTON,
    REVERSE_BUTTON;

    public Drawable getDrawable(Context context) {
        switch (this) {
            case ACTIVATION_BUTTON:
                return ContextCompat.getDrawable(context, R.drawable.activation_button);
            case STEERING_BUTTON:
                Resources resources = context.getResources();
                // The steering image is drawn onto a square canvas whose side is the bitmap's
                // longer side, offset by half the difference between the sides. For example, a
                // 120x80 bitmap gets a 120x120 canvas and an offset of 20.
                Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.steering_button);
                int size = Math.min(bitmap1.getWidth(), bitmap1.getHeight());
                int dstSize = Math.max(bitmap1.getWidth(), bitmap1.getHeight());
                Bitmap dstBitmap = Bitmap.createBitmap(dstSize, dstSize, Bitmap.Config.ARGB_8888);
                dstBitmap = ImageUtils.copy(dstBitmap, bitmap1, 0, (dstSize - size) / 2);
                return new BitmapDrawable(resources, dstBitmap);
            case ACCELERATE_BUTTON:
                return ContextCompat.getDrawable(context, R.drawable.accelerate_button);
            case REVERSE_BUTTON:
                return ContextCompat.getDrawable(context, R.drawable.reverse_button);
            // None of the four constants reaches this branch.
            default:
                return null;
        }
    }

    public static void initView(final TextView textView, int initialActionButtonIndex) {
        // The tag must hold an Integer from 0 to 3, because both lambdas unbox it and use it to
        // index values().
        textView.setTag(initialActionButtonIndex);

        final Runnable updateAppearance = () -> {
            int actionButtonIndex = (int) textView.getTag();
            ActionButton actionButton = values()[actionButtonIndex];
            textView.setCompoundDrawables(null, actionButton.getDrawable(textView.getContext()), null, null);
        };

        textView.setOnClickListener(view -> {
            int actionButtonIndex = (int) textView.getTag();
            // The index wraps back to the first constant after the last one, so 3 becomes 0.
            actionButtonIndex = (actionButtonIndex + 1) % ActionButton.values().length;
            textView.setTag(actionButtonIndex);
            updateAppearance.run();
        });

        // Draws the icon for the starting index before any click has happened.
        updateAppearance.run();
    }
}
