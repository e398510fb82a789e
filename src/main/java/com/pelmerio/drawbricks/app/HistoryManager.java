/*
 * Undo and redo stack of whole-scene snapshots. save serializes the scene through fileManager as
 * JSON tagged "__history__", gzip-compresses it and pushes it after dropping any redo entries.
 * undo, redo and go move currentIndex and restore that snapshot: they clear the activity, then
 * reopen the JSON on one background thread. currentIndex is -1 when no snapshot exists; otherwise
 * it points at the entry matching the current scene.
 */
package com.pelmerio.drawbricks.app;

import androidx.annotation.DrawableRes;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class HistoryManager {
    public final MainActivity activity;
    /**
     * The most entries kept; a value of 0 turns trimming off.
     */
    private int limit = 30;
    private int currentIndex = -1;
    private final ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * A single thread runs restores one at a time, in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HistoryManager(MainActivity activity) {
        this.activity = activity;
    }

    public boolean canUndo() {
        // At least two entries are needed, because index 0 is the oldest state and has nothing
        // before it.
        return !items.isEmpty() && currentIndex > 0;
    }

    public boolean canRedo() {
        // Redo is possible only when entries exist after currentIndex.
        return !items.isEmpty() && currentIndex >= 0 && currentIndex < items.size() - 1;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        currentIndex = -1;
        items.clear();
    }

    public void save(int actionTitleResourceId) {
        try {
            final JSONObject object = activity.fileManager.generateJSONObject(false);
            if (object != null) {
                object.put("__history__", true);
                final String data = StringUtils.gzCompress(object.toString());
                // Saving after an undo discards the redo branch. With 5 items and the index at 2,
                // items 3 and 4 are removed.
                if (items.size() > currentIndex + 1) {
                    items.subList(currentIndex + 1, items.size()).clear();
                }
                // If the stack limit is reached, remove the first one so as not to exceed the limits.
                trimToLimit();
                items.add(new HistoryItem(actionTitleResourceId, getIconResId(actionTitleResourceId), data));
                currentIndex = items.size() - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trimToLimit() {
        // Drops the oldest entries from the front while the count is above limit; save calls this
        // just before adding.
        if (limit != 0 && items.size() >= limit) {
            while (items.size() > limit) {
                items.remove(0);
            }
        }
    }

    public void undo() {
        if (!canUndo()) {
            return;
        }
        // currentIndex is moved first, so go receives the new index.
        go(--currentIndex);
    }

    public void redo() {
        if (!canRedo()) {
            return;
        }
        go(++currentIndex);
    }

    public void go(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        // The index and the cleared scene change at once, while loading happens on the executor.
        // The preloader is closed in finally, even if parsing fails.
        currentIndex = index;
        activity.simplePreloaderDialog.show();
        activity.clear(false);
        activity.setDefaultToolSelected();
        final String data = items.get(currentIndex).data;
        executor.execute(() -> {
            try {
                activity.fileManager.open(new JSONObject(StringUtils.gzDecompress(data)));
            } catch (JSONException e) {
                // A parse failure is only printed, and the scene stays cleared.
                e.printStackTrace();
            } finally {
                activity.simplePreloaderDialog.closeOnUiThread();
            }
        });
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getCount() {
        return items.size();
    }

    public HistoryItem getItemAt(int index) {
        // Out-of-range indexes return null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @DrawableRes
    private int getIconResId(int titleResourceId) {
        // A title such as "pencil_tool" maps to the drawable "icon_tool_pencil"; any other
        // title, or a missing icon, falls back to the generic history icon.
        final String resourceName = activity.getResources().getResourceEntryName(titleResourceId);
        int resId = 0;
        if (resourceName.endsWith("_tool")) {
            resId = ImageUtils.getImageResourceId(activity, "icon_tool_" + resourceName
                    .replace("_tool", ""));
        }
        // A result of 0 or less means no matching drawable exists.
        return resId <= 0 ? R.drawable.history_item : resId;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public static class HistoryItem {
        public final int textResId;
        public final int iconResId;
        public final String data;

        public HistoryItem(int textResId, int iconResId, String data) {
            this.textResId = textResId;
            this.iconResId = iconResId;
            this.data = data;
        }
    }
}
