/*
 * Pages through the stages listed in a raw JSON resource, three at a time, and reports the chosen
 * stage id through onConfirmListener. create parses the array, works out the page count, shows
 * page 0 and wires Previous and Next to move index within 0 to numPages-1 and redraw. loadPage
 * clears the list and shows the current slice, reusing views cached by id so that each stage's
 * thumbnail is loaded only once per dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.file.FileImageLoadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageSelectDialog extends ContentDialog {
    private int index = 0;
    private int numPages;
    private JSONArray stagesJSONArray;
    /**
     * Maps a stage id to its inflated view. A view kept here survives page changes, so returning
     * to a page neither re-inflates items nor reloads their images.
     */
    private final ArrayAssoc<View> cachedViews = new ArrayAssoc<>();

    public StageSelectDialog(AppCompatActivity activity) {
        super(activity, R.layout.stage_select_dialog);
    }

    private void loadPage() {
        final LinearLayout contentListView = findViewById(R.id.LLContentList);
        contentListView.removeAllViews();

        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final int start = index * 3;
        // For example, with 7 stages, page 2 gives start 6 and end min(9, 7) = 7, so the last page
        // shows one item.
        final int end = Math.min(index * 3 + 3, stagesJSONArray.length());

        for (int i = start; i < end; i++) {
            try {
                JSONObject stageJSONObject = stagesJSONArray.getJSONObject(i);

                final String id = stageJSONObject.getString("id");

                if (cachedViews.containsKey(id)) {
                    // removeAllViews above has detached the cached view, so it can be added again.
                    contentListView.addView(cachedViews.get(id));
                } else {
                    final View view = layoutInflater.inflate(R.layout.stage_list_item, contentListView, false);
                    final ImageView imageView = view.findViewById(R.id.ImageView);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackgroundColor(0xFFFFFFFF);
                    imageView.setImageResource(R.drawable.unknown);
                    // The placeholder stays visible until FileImageLoadTask replaces it with an
                    // image from "stages/<id>.brk".
                    new FileImageLoadTask(imageView).load("stages/" + id + ".brk");
                    view.setClickable(true);
                    view.setFocusable(true);
                    view.setOnClickListener((_view) -> {
                        onConfirmListener.onConfirm(id);
                        dismiss();
                    });

                    cachedViews.put(id, view);
                    contentListView.addView(view);
                }
            } catch (JSONException e) {
                // An entry that is not an object or has no "id" is skipped, and the rest of the
                // page still loads.
                e.printStackTrace();
            }
        }

        final View previousButton = findViewById(R.id.BTPrevious);
        final View nextButton = findViewById(R.id.BTNext);

        // Previous is enabled on every page after the first, and Next on every page before the
        // last.
        AppUtils.setButtonEnabled(previousButton, index > 0);
        AppUtils.setButtonEnabled(nextButton, index < numPages - 1);
    }

    @Override
    public void create() {
        try {
            stagesJSONArray = new JSONArray(FileUtils.readString(activity, R.raw.stages));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, 7 stages give ceil(2.33) = 3 pages.
        numPages = Mathf.ceil(stagesJSONArray.length() / 3.0f);

        loadPage();

        findViewById(R.id.BTPrevious).setOnClickListener(view -> {
            // Clamping keeps index in range even if the handler runs on the first or last page.
            index = Mathf.clamp(--index, 0, numPages - 1);
            loadPage();
        });

        findViewById(R.id.BTNext).setOnClickListener(view -> {
            index = Mathf.clamp(++index, 0, numPages - 1);
            loadPage();
        });
    }
}
