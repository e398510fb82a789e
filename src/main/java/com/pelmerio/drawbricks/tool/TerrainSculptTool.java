/*
 * Lets the user reshape a heightfield terrain by pressing and holding on it. The user first picks
 * a mode with the option buttons tagged "MODE_<name>". Then onActionDown hands a callback to the
 * touch timer view, and the callback runs sculptTerrain once when the timer reports ready. If that
 * first call changes a cell, later moves keep sculpting and orbit controls are turned off.
 * onActionUp saves a history entry only when sculpting happened, and it clears the per-stroke
 * state (startHeights, flattenHeight) that onActionDown also resets.
 */
package com.pelmerio.drawbricks.tool;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.terrain.ColorOptionsPopup;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.widget.TouchTimerView;

public class TerrainSculptTool extends Tool {

    private final MainActivity activity;
    private final TouchTimerView touchTimerView;
    private boolean isSculpting = false;
    /**
     * Height each face had when the current stroke first touched it, keyed by face index. RAISE
     * and LOWER use it so one stroke never moves a cell more than 160 from that height.
     */
    private final SparseArray<Float> startHeights = new SparseArray<>();
    /**
     * NaN means no target height is set yet in this stroke. The first cell sculpted in FLATTEN
     * mode supplies it.
     */
    private float flattenHeight = Float.NaN;
    private Mode mode = Mode.NONE;

    public TerrainSculptTool(MainActivity activity) {
        super(activity);
        this.activity = activity;
        this.touchTimerView = activity.findViewById(R.id.TouchTimerView);

        useToolOptions = true;
    }

    @Override
    public void onChange(final Tool oldTool, Tool newTool) {
        if (newTool == this) {
            mode = Mode.NONE;

            // Clicking the selected button deselects everything and leaves mode NONE. Clicking
            // another button selects only that one, and its tag, for example "MODE_RAISE", maps to
            // Mode.RAISE.
            View.OnClickListener onClickListener = (v) -> {
                boolean selected = !v.isSelected();
                deselectAllModeButtons();
                v.setSelected(selected);
                String tag = v.getTag().toString();
                if (selected) {
                    mode = Mode.valueOf(tag.replace("MODE_", ""));
                }
            };

            // Every button is cleared each time the tool is activated, which matches the mode
            // being reset to NONE.
            for (Mode mode : Mode.values()) {
                View view = toolOptionsView.findViewWithTag("MODE_" + mode);
                if (view != null) {
                    view.setOnClickListener(onClickListener);
                    view.setSelected(false);
                }
            }

            View colorOptionsButton = toolOptionsView.findViewById(R.id.BTColorOptions);
            colorOptionsButton.setOnClickListener((button) -> ColorOptionsPopup.show(activity.getTerrainManager(), button, activity::render));

            touchTimerView.setVisibility(View.VISIBLE);
            AppHelpDialog.show(activity, "terrain_sculpt_tool");
        } else if (oldTool == this) {
            touchTimerView.setVisibility(View.GONE);
        }
    }

    private boolean sculptTerrain(Raycaster raycaster) {
        TerrainManager terrainManager = activity.getTerrainManager();
        if (terrainManager == null) return false;

        Mesh terrainMesh = terrainManager.getTerrainMesh();
        RaycastHit hit = raycaster.intersectObject(terrainMesh);
        // Hits farther than 16000 units away are ignored and return false.
        if (hit.hasHit && hit.distance <= 16000) {
            HeightfieldGeometry geometry = (HeightfieldGeometry) terrainMesh.getGeometry();
            // Obtains the coords for the selected material block.
            int col = hit.faceIndex % geometry.getWidth();
            int row = hit.faceIndex / geometry.getWidth();
            // Gets the height of the selected material block.
            float startHeight = geometry.getHeightAt(col, row);
            float newHeight;
            switch (mode) {
                case FLATTEN:
                    if (Float.isNaN(flattenHeight)) {
                        flattenHeight = startHeight;
                    }
                    // Uses the flatten height if the current height is within range of it.
                    newHeight = Math.abs(startHeight - flattenHeight) <= 1024f ? flattenHeight : startHeight;
                    break;
                case RAISE:
                case LOWER:
                    if (!startHeights.containsKey(hit.faceIndex)) {
                        startHeights.put(hit.faceIndex, startHeight);
                    }
                    // Despite its name, this holds the height the face had at the start of the
                    // stroke.
                    float width = startHeights.get(hit.faceIndex);
                    newHeight = mode == Mode.RAISE ? startHeight + 32f
                            : mode == Mode.LOWER ? startHeight - 32f : startHeight;
                    // Example: a stroke starting at 400 in RAISE adds 32 per call, giving 432 up
                    // to 560. The next value, 592, is clamped back to 560.
                    newHeight = Mathf.clamp(newHeight, width - 160f, width + 160f);
                    break;
                case BLUR:
                    // Sets the new height to the neighbouring average.
                    newHeight = geometry.computeBoxBlur(col, row);
                    break;
                default:
                    newHeight = startHeight;
                    break;
            }

            // Limits the height to the defined min and max height.
            newHeight = Mathf.clamp(newHeight, 0, terrainManager.getMaxHeight());

            geometry.setHeightAt(col, row, newHeight);

            // Reverts the height change if the terrain collides with an object.
            Box3 box = new Box3();
            // Builds the bounding box of the 3x3 cell neighbourhood around the edited cell, which
            // is then tested against scene objects.
            geometry.helper.getAABB(col - 1, col + 1, row - 1, row + 1, box);

            if (mode == Mode.BLUR) {
                // Blur changes heights through an average of neighbours, so the box is grown by 32
                // before the collision test.
                box.expand(32f);
            }

            // On collision, the cell goes back to its original height. The vertices are still
            // flagged and true is still returned, so the stroke goes on.
            if (activity.simpleCollisionDetector.detectCollision(box)) {
                geometry.setHeightAt(col, row, startHeight);
            }

            // Flags the vertex data for re-upload so the next render shows the new height.
            geometry.vertices.setNeedsUpdate(true);
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Without a selected mode, touches never reach the timer view, so holding the finger does
        // not start sculpting.
        if (mode == Mode.NONE) return;
        touchTimerView.setEnabled(true);
        touchTimerView.onTouchEvent(event);
    }

    @Override
    public void onActionDown(final Raycaster raycaster) {
        if (mode == Mode.NONE) return;

        isSculpting = false;
        flattenHeight = Float.NaN;
        startHeights.clear();

        // Sculpting begins only when the timer reports ready. If that call misses the terrain,
        // isSculpting stays false and onActionMove does nothing for the rest of the stroke.
        touchTimerView.setOnReady(() -> {
            if (sculptTerrain(raycaster)) {
                isSculpting = true;
                enableOrbitControls = false;
            }
        });
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        if (isSculpting) {
            sculptTerrain(raycaster);
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (isSculpting) {
            // A history entry is written only for strokes that changed the terrain at least once.
            activity.historyManager.save(R.string.terrain_sculpt_tool);
        }

        touchTimerView.setEnabled(false);

        isSculpting = false;
        flattenHeight = Float.NaN;
        startHeights.clear();
    }

    /**
     * Also resets the mode to NONE, so a later click selects a fresh mode.
     */
    private void deselectAllModeButtons() {
        mode = Mode.NONE;

        for (Mode mode : Mode.values()) {
            View view = toolOptionsView.findViewWithTag("MODE_" + mode);
            if (view != null) {
                view.setSelected(false);
            }
        }
    }

    private enum Mode {NONE, LOWER, RAISE, FLATTEN, BLUR}
}
