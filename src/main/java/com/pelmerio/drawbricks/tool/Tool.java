package com.pelmerio.drawbricks.tool;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * It is a class to be the base of several tools in the drawing process.
 */
public class Tool {

    protected final MainActivity activity;

    /**
     * When false, setupToolOptions hides the options panel instead of showing a layout.
     */
    protected boolean useToolOptions;
    protected View toolOptionsView;
    /**
     * Read through isEnableOrbitControls. Tools turn it off while they consume a drag themselves.
     */
    protected boolean enableOrbitControls = true;
    /**
     * Set once a touch was handled by the tool's own controls. isCanTransformObject refuses
     * selection while it is true.
     */
    protected boolean cancelActionSelection = false;

    public Tool(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isEnableOrbitControls() {
        return enableOrbitControls;
    }

    public void setEnableOrbitControls(boolean enableOrbitControls) {
        this.enableOrbitControls = enableOrbitControls;
    }

    public boolean isCancelActionSelection() {
        return cancelActionSelection;
    }

    public void setCancelActionSelection(boolean cancelActionSelection) {
        this.cancelActionSelection = cancelActionSelection;
    }

    public void onChange(Tool oldTool, Tool newTool) {
    }

    public void onPickColor(int color) {

    }

    public void onRender() {
    }

    public void onClear() {
    }

    /**
     * Called when the tool need to handle a user action event.
     *
     * @param raycastHit The raycast hit.
     */
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
    }

    /**
     * Called when the tool is selected and a motion event happens.
     *
     * @param event Details about the touch event.
     */
    public void onTouchEvent(MotionEvent event) {
    }

    /**
     * Called when the tool is selected and touch gesture starts.
     *
     * @param raycaster Object for the unproject action.
     */
    public void onActionDown(Raycaster raycaster) {
    }

    /**
     * Called when the tool is selected and touch gesture moves.
     *
     * @param raycaster Object for the unproject action.
     */
    public void onActionMove(Raycaster raycaster) {
    }

    /**
     * Called when the tool is selected and touch gesture ends.
     *
     * @param raycaster Object for the unproject action.
     */
    public void onActionUp(Raycaster raycaster) {
    }

    /**
     * toolName selects resources by name: "icon_tool_" + toolName as a drawable and
     * "tool_options_" + toolName as a layout. For example, "move" gives icon_tool_move and
     * tool_options_move.
     */
    public void setupToolOptions(String toolName) {
        if (useToolOptions) {
            FrameLayout frameLayout = activity.findViewById(R.id.FLToolOptions);
            // All tools share this panel, so the previous tool's view is removed before this one
            // is added.
            frameLayout.removeAllViews();

            String packageName = activity.getPackageName();

            ImageView imageView = activity.findViewById(R.id.IVToolOptions);
            Resources resources = activity.getResources();
            imageView.setImageResource(resources.getIdentifier("icon_tool_" + toolName, "drawable", packageName));

            // The options view is inflated only once and reused. Listeners and selection state set
            // on it persist across tool switches.
            if (toolOptionsView == null) {
                toolOptionsView = activity.getLayoutInflater().inflate(
                        resources.getIdentifier("tool_options_" + toolName, "layout", packageName),
                        frameLayout, false);
            }

            frameLayout.addView(toolOptionsView);

            activity.findViewById(R.id.LLToolOptions).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);
        }
    }
}
