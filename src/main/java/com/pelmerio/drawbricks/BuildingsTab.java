/*
 * Base for the tabs held by BuildingsActivity: every hook is empty and onBackPressed returns
 * false, so subclasses override only what they need, while the activity sets initialized after
 * calling init.
 */
package com.pelmerio.drawbricks;

import android.view.MotionEvent;

public class BuildingsTab {
    protected final BuildingsActivity activity;
    protected boolean initialized = false;

    public BuildingsTab(BuildingsActivity activity) {
        this.activity = activity;
    }

    public void init() {
    }

    public void update(float delta) {
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onVisibilityChange(boolean visible) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onFinish(BuildingsTab currentTab) {
    }
}
