/*
 * Holds the views of the shared minigame HUD overlay. The overlay is inflated from its stub on
 * first use and reused after that. It exposes the pause and action buttons, the scoreboard and the
 * d-pad for each minigame to show, hide or wire up.
 */
package com.pelmerio.drawbricks.minigame;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class ViewHolder {
    public final FrameLayout container;
    public final ImageView pauseButton;
    public final ImageView actionButton;
    public final LinearLayout scoreboard;
    public final DPadControls dPadControls;

    public ViewHolder(MainActivity activity) {
        View container = activity.findViewById(R.id.FLMinigameHUD);
        // A ViewStub can be inflated only once, so the id lookup comes first; only when the frame
        // is absent is the stub inflated, and its root is used.
        this.container = container == null ? (FrameLayout) ((ViewStub) activity.findViewById(R.id.VSMinigameHUD)).inflate() : (FrameLayout) container;
        this.pauseButton = this.container.findViewById(R.id.IVPauseButton);
        this.actionButton = this.container.findViewById(R.id.IVActionButton);
        this.scoreboard = this.container.findViewById(R.id.LLScoreboard);
        this.dPadControls = this.container.findViewById(R.id.DPadControls);
    }
}
