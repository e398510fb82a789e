package com.pelmerio.drawbricks.tool;

import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Copies the colour of a tapped piece into the colour picker, which opens with it, and then gives
 * the screen back to the tool used before. It is reached from the toolbar or from the colour
 * picker's eyedropper button (init).
 */
public class EyedropperTool extends Tool {
    private Tool previousTool;
    /**
     * Whether the tool was chosen on the toolbar, whose selection must then be moved back too.
     */
    private boolean selectedOnToolbar = false;

    public EyedropperTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Starts picking for the colour picker; the activity makes this the active tool right after.
     */
    public void init() {
        Tool activeTool = activity.getActiveTool();
        // Already picking from the toolbar, the toolbar's previous tool stays the one to go back to.
        if (activeTool != this) {
            previousTool = activeTool;
            selectedOnToolbar = false;
        }
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this && oldTool != this) {
            previousTool = oldTool;
            selectedOnToolbar = true;
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> raycastHit) {
        if (!PieceHelper.isPiece(raycastHit.object)) {
            return;
        }
        PieceView pieceView = (PieceView) raycastHit.object.getTag();
        ColorPicker colorPicker = activity.getColorPicker();
        colorPicker.setCurrentColor(pieceView.colors[0]);
        restorePreviousTool();
        colorPicker.show();
    }

    /**
     * Stops picking (the back key): the previous tool comes back, and the colour picker opens again
     * unchanged if picking started from it.
     */
    public void cancel() {
        boolean fromColorPicker = !selectedOnToolbar;
        restorePreviousTool();
        if (fromColorPicker) {
            activity.getColorPicker().show();
        }
    }

    private void restorePreviousTool() {
        Tool tool = previousTool;
        previousTool = null;
        String toolName = null;
        for (int i = 0, size = activity.tools.size(); i < size; i++) {
            if (activity.tools.valueAt(i) == tool) {
                toolName = activity.tools.keyAt(i);
            }
        }
        if (toolName == null || tool == this) {
            activity.setDefaultToolSelected();
        } else if (selectedOnToolbar) {
            LinearLayout toolbar = activity.findViewById(R.id.LLToolbar);
            View toolButton = toolbar.findViewWithTag("tool_" + toolName);
            if (toolButton != null) {
                activity.onBTToolClick(toolButton);
            } else {
                activity.setDefaultToolSelected();
            }
        } else {
            // The toolbar still shows the previous tool, as the colour picker switched tools
            // without it.
            activity.setActiveTool(tool);
        }
        selectedOnToolbar = false;
    }
}
