/*
 * Base dialog for screens that carry a banner ad. It also provides a helper that attaches one
 * click listener to a container's text and image buttons.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.drawbricks.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Superclass used to handle operations related to the ads container.
 */
public class CustomContentDialog extends ContentDialog {
    public CustomContentDialog(AppCompatActivity activity, int layoutId, boolean landscape) {
        super(activity, layoutId, landscape);
    }

    public CustomContentDialog(AppCompatActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    protected void loadAdView() {
        // The ad request is built on a one-off background thread. Loading it into the AdView is
        // posted back to the UI thread, because views are touched there.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final AdRequest adRequest = new AdRequest.Builder().build();
            activity.runOnUiThread(() -> ((AdView) findViewById(R.id.AdView)).loadAd(adRequest));
        });
        // shutdown() still lets the queued task run; the executor only stops accepting new tasks.
        executor.shutdown();
    }

    public static void setViewsOnClickListener(View container, View.OnClickListener onClickListener) {
        // Only direct children are visited, so buttons nested deeper are not wired. A container
        // that is not a ViewGroup is ignored.
        if (container instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) container);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof CustomTextView || child instanceof ImageButton) {
                    child.setOnClickListener(onClickListener);
                }
            }
        }
    }
}
