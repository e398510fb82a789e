/*
 * Lists the edit history in a dialog, scrolls it to the current entry, and jumps to a picked
 * entry.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ListView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.widget.HistoryAdapter;

/**
 * Shows the Edit History dialog so the user can access the edit history.
 */
public class HistoryDialog extends ContentDialog {
    private final MainActivity activity;

    public HistoryDialog(MainActivity activity) {
        super(activity, R.layout.history_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        // The current index is read once when the dialog is built, and the same value is used both
        // to skip a pointless jump and to scroll the list.
        int currentBuildHistory = this.activity.historyManager.getCurrentIndex();
        ListView listView = findViewById(R.id.ListView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Picking the entry that is already current only closes the dialog.
            if (currentBuildHistory != position) {
                this.activity.historyManager.go(position);
            }
            this.dismiss();
        });
        listView.setAdapter(new HistoryAdapter(this.activity.historyManager));
        listView.setSelection(currentBuildHistory);
    }
}
