/*
 * Non-cancelable minigame menu with a message and an ad area. Its views and ad are set up in the
 * constructor, and setMessage can be called from any thread.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class MinigameMenu extends CustomContentDialog {
    private final MainActivity activity;

    private TextView textView;

    public MinigameMenu(MainActivity activity) {
        super(activity, R.layout.minigame_menu, true);

        this.activity = activity;
        this.setCancelable(false);
        create();
    }

    @Override
    public void create() {
        textView = findViewById(R.id.TextView);

        loadAdView();

        created = true;
    }

    public void setMessage(final int text) {
        if (AppUtils.isUiThread()) {
            textView.setText(text);
        } else {
            activity.runOnUiThread(() -> textView.setText(text));
        }
    }

    /**
     * The ad container is hidden on every show once the no-ads purchase is present, before the
     * dialog appears.
     */
    @Override
    public void show() {
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }

        super.show();
    }
}
