package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * A row of buttons of which at most one is selected (View.setSelected, so a state_selected
 * drawable shows it). A click on a child selects it; the children's tags name them. The listener
 * hears each change of selection, also those made in code, with a null AdapterView.
 */
public class SelectableButtonGroup extends LinearLayout implements View.OnClickListener {
    private int selectedPosition = -1;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SelectableButtonGroup(Context context) {
        super(context);
    }

    public SelectableButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        setSelectedPosition(indexOfChild(view));
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * A position outside the children (e.g. -1) selects none.
     */
    public void setSelectedPosition(int position) {
        int newPosition = position >= 0 && position < getChildCount() ? position : -1;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == newPosition);
        }
        if (newPosition == selectedPosition) {
            return;
        }
        selectedPosition = newPosition;
        if (onItemSelectedListener != null) {
            if (newPosition >= 0) {
                View view = getChildAt(newPosition);
                onItemSelectedListener.onItemSelected(null, view, newPosition, view.getId());
            } else {
                onItemSelectedListener.onNothingSelected(null);
            }
        }
    }

    /**
     * Selects the first child whose tag reads as the given text; without one the selection stays.
     */
    public void selectViewWithTag(String tag) {
        for (int i = 0; i < getChildCount(); i++) {
            Object childTag = getChildAt(i).getTag();
            if (childTag != null && childTag.toString().equals(tag)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * The selected child's tag as text, or null.
     */
    public String getSelectedTag() {
        if (selectedPosition < 0 || selectedPosition >= getChildCount()) {
            return null;
        }
        Object tag = getChildAt(selectedPosition).getTag();
        return tag != null ? tag.toString() : null;
    }

    public void deselectAll() {
        setSelectedPosition(-1);
    }
}
