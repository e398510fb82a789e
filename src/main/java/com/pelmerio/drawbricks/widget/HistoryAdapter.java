/*
 * Adapts the history kept by HistoryManager for a list view: the count and the items are read from
 * the manager on every call, nothing is cached. Each row shows the item's icon and text, and its
 * radio button is checked only for the row at the manager's current index.
 */
package com.pelmerio.drawbricks.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.HistoryManager;

public class HistoryAdapter extends BaseAdapter {
    private final HistoryManager historyManager;
    private final LayoutInflater inflater;

    public HistoryAdapter(HistoryManager historyManager) {
        this.historyManager = historyManager;
        // Rows are inflated with the manager's activity as their context.
        this.inflater = LayoutInflater.from(historyManager.activity);
    }

    @Override
    public int getCount() {
        return historyManager.getCount();
    }

    @Override
    public Object getItem(int position) {
        return this.historyManager.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever entries before it are added or
        // removed.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused as they are. Icon, check state and text are all set again below
        // on every call, so a reused row never keeps the previous item's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_list_item, parent, false);
        }

        HistoryManager.HistoryItem item = this.historyManager.getItemAt(position);
        ((ImageView) convertView.findViewById(R.id.ImageView)).setImageResource(item.iconResId);
        ((RadioButton) convertView.findViewById(R.id.RadioButton)).setChecked(position == historyManager.getCurrentIndex());
        ((TextView) convertView.findViewById(R.id.TextView)).setText(item.textResId);

        return convertView;
    }
}
