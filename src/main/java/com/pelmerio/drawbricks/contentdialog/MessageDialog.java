/*
 * Non-cancelable message box showing an icon and a text, both given as resource ids. The
 * constructor runs create() at once, so the views are found before either setter can be called.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class MessageDialog extends CustomContentDialog {
    private final MainActivity activity;
    private ImageView imageView;
    private TextView textView;

    public MessageDialog(MainActivity activity) {
        super(activity, R.layout.message_dialog, true);

        this.activity = activity;

        setCancelable(false);
        create();
    }

    /**
     * Views may only be touched on the UI thread, so a call from another thread is posted there
     * and takes effect later.
     */
    public void setIcon(final int icon) {
        if (AppUtils.isUiThread()) {
            imageView.setImageResource(icon);
        } else {
            activity.runOnUiThread(() -> imageView.setImageResource(icon));
        }
    }

    public void setMessage(final int text) {
        if (AppUtils.isUiThread()) {
            textView.setText(text);
        } else {
            activity.runOnUiThread(() -> textView.setText(text));
        }
    }

    @Override
    public void create() {
        imageView = findViewById(R.id.ImageView);
        textView = findViewById(R.id.TextView);

        created = true;
    }
}
