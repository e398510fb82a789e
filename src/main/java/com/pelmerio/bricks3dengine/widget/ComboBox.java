/*
 * Shows the selected item's label as plain text and opens a single-choice ListPopupWindow when
 * tapped. The caller supplies a DropdownItem array with setItems. The popup is built lazily on the
 * first click, sized once to its widest row, and then reused until setItems drops it. Choosing a
 * row, or calling any setSelected method, stores the position, notifies the OnItemSelectedListener
 * and rewrites the label. The label uses an item's defaultText when it has one and its text
 * otherwise.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Represents a custom dropdown menu where the user can select a single item from a list.
 */
public class ComboBox extends AppCompatTextView implements View.OnClickListener {
    /**
     * Index into items. It starts at 0 and setItems leaves it unchanged, so new items keep the old
     * index; getSelectedItem returns null while it is outside the array.
     */
    private int selectedPosition = 0;
    /**
     * Popup height in pixels, converted from dp by setDropdownHeight; while it is 0 the popup
     * keeps its default height.
     */
    private int dropdownHeight;
    private DropdownItem[] items;
    private OnItemSelectedListener onItemSelectedListener;
    private ListPopupWindow popupWindow;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        this(context, attrs, (attrs != null) ? attrs.getStyleAttribute() : 0);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    /**
     * The label is cleared first, so it stays empty when nothing is selected or items is null.
     */
    private void updateDropdownLabel() {
        setText("");
        DropdownItem dropdownItem = getSelectedItem();
        if (dropdownItem != null)
            setText((dropdownItem.defaultText != null) ? dropdownItem.defaultText : dropdownItem.text);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * The listener fires on every call, even when the position is unchanged, and it fires before
     * the label is updated.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (onItemSelectedListener != null)
            onItemSelectedListener.onItemSelected(items[selectedPosition]);
        updateDropdownLabel();
    }

    /**
     * Only the first match is selected. Items built with a value get id -1, so setSelectedItem(-1)
     * selects the first of those; with no match nothing changes and no listener fires.
     */
    public void setSelectedItem(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    public void setSelectedItem(String value) {
        for (int i = 0; i < items.length; i++) {
            // Items with a null value are skipped, and a null argument never matches because
            // equals(null) is false.
            if (items[i].value != null && items[i].value.equals(value)) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    public DropdownItem getSelectedItem() {
        return (items != null && selectedPosition >= 0 && selectedPosition < items.length) ?
                items[selectedPosition] : null;
    }

    public void setItems(DropdownItem[] items) {
        // Keeps selectedPosition unchanged. A popup built over the earlier array is dropped, so the
        // next click builds one over these items.
        this.items = items;
        popupWindow = null;
        updateDropdownLabel();
    }

    public void setDropdownHeight(int height) {
        // Converts dp to pixels for the current display, e.g. 200 dp is 400 px at a density of 2.
        this.dropdownHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                getResources().getDisplayMetrics());
    }

    // Returns the widest measured item plus a margin, or the widest found so far if measuring fails.
    private static int measureContentWidth(BaseAdapter adapter, ViewGroup viewGroup) {
        int maxWidth = 0;
        try {
            View itemView = null;
            int itemType = 0;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int count = adapter.getCount();
            for (int position = 0; position < count; position++) {
                final int positionType = adapter.getItemViewType(position);
                // A view kept from a row of another view type is dropped so getView never receives
                // a convert view of the wrong kind.
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                itemView = adapter.getView(position, itemView, viewGroup);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                int itemWidth = itemView.getMeasuredWidth();
                if (itemWidth > maxWidth)
                    maxWidth = itemWidth;
            }
            // Adds a 20 dp margin to the widest row.
            maxWidth += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    viewGroup.getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
        return maxWidth;
    }

    private void createPopupWindow() {
        ArrayAdapter<DropdownItem> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, items);
        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(ComboBox.this);
        if (dropdownHeight > 0)
            popupWindow.setHeight(dropdownHeight);
        // The popup is shown briefly because ListPopupWindow only has a list view while showing;
        // the rows are measured against it and the popup is dismissed, leaving onClick to show it
        // for real.
        popupWindow.show();
        popupWindow.setContentWidth(measureContentWidth(adapter, popupWindow.getListView()));
        popupWindow.dismiss();
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                setSelectedPosition(position);
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The same popup is reused on every click until setItems clears it.
        if (popupWindow == null)
            createPopupWindow();
        popupWindow.show();
        ListView listView = popupWindow.getListView();
        if (listView != null) {
            // Re-checks the selected row each time the popup opens, so the radio mark follows
            // selections made in code.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(selectedPosition, true);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(DropdownItem item);
    }

    /**
     * One popup entry. Text is shown in the popup row, defaultText (when not null) replaces it in
     * the closed label, and either value or id serves as the lookup key.
     */
    public static class DropdownItem {
        public final String text;
        public final String value;
        public final int id;
        public final String defaultText;

        public DropdownItem(String text, String value) {
            this.text = text;
            this.value = value;
            this.id = -1;
            this.defaultText = null;
        }

        public DropdownItem(String text, int id) {
            this.text = text;
            this.value = null;
            this.id = id;
            this.defaultText = null;
        }

        public DropdownItem(String text, String value, String defaultText) {
            this.text = text;
            this.value = value;
            this.id = -1;
            this.defaultText = defaultText;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses toString for each row's text, so the popup lists the text field.
            return text;
        }
    }
}
