/*
 * A compound widget that combines a D-pad with a row of numbered buttons for choosing which
 * activation group the pad drives. Callers fill groupSet and then call init, which picks the
 * lowest group as active and rebuilds the buttons. Tapping a button switches activeGroup and shows
 * a toast. Each group keeps a small state array, stored at the group's position in groupSet, which
 * updateState moves forward from the pad's pressed state and vertical direction.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

public class ActivationButton extends LinearLayout {
    private final DPadControls dPadControls;
    private final ViewGroup groupButtons;
    /**
     * Callers fill this set before calling init, and each group's position in it is the index used
     * into states.
     */
    public final ArrayIntSet groupSet = new ArrayIntSet();
    /**
     * Stays -1 until init runs.
     */
    private int activeGroup = -1;
    private int firstGroup = -1;
    /**
     * Holds one entry per group in groupSet, allocated on first use, where a null entry means the
     * group has no state.
     */
    private byte[][] states;
    /**
     * The last toast is kept so that switching groups again cancels it instead of queueing
     * another.
     */
    private Toast toast;

    public ActivationButton(Context context) {
        this(context, null);
    }

    public ActivationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.activation_button,
                this, true);

        dPadControls = rootView.findViewById(R.id.DPCActivationButton);
        dPadControls.setDeltaOffset(0.00001f);
        groupButtons = rootView.findViewById(R.id.LLGroupButtons);
    }

    public void init() {
        // MAX_VALUE acts as a sentinel while the minimum is found, so {3, 1, 2} makes group 1
        // active. An empty set falls back to group 1.
        activeGroup = Integer.MAX_VALUE;

        for (int group : groupSet) {
            if (group < activeGroup) {
                activeGroup = group;
            }
        }

        if (activeGroup == Integer.MAX_VALUE) {
            activeGroup = 1;
        }

        // The starting group is recorded so that createGroupButtons can mark its button as
        // selected.
        firstGroup = activeGroup;

        createGroupButtons();
    }

    public int getActiveGroup() {
        return activeGroup;
    }

    public byte getDirection() {
        // Returns the sign of the pad's vertical delta, narrowed to a byte.
        return (byte) Mathf.sign(dPadControls.getDeltaY());
    }

    public boolean isActive() {
        return dPadControls.isActionDown() || dPadControls.isActionUp();
    }

    public long getTotalTime() {
        return dPadControls.getTotalTime();
    }

    private int indexOfGroup(int group) {
        // This is a linear scan by position, and it returns -1 for a group that is not in the set.
        for (int i = 0; i < groupSet.size(); i++) {
            if (group == groupSet.valueAt(i)) {
                return i;
            }
        }
        return -1;
    }

    public void setState(int group, byte... value) {
        if (states == null) {
            // The array is sized from groupSet at the moment of first use, and createGroupButtons
            // resets it to null so that init sizes it again.
            states = new byte[groupSet.size()][];
        }

        int index = indexOfGroup(group);

        // A group that is not in the set is ignored without error.
        if (index != -1) {
            states[index] = value;
        }
    }

    public byte[] getState(int group) {
        if (states == null) {
            states = new byte[groupSet.size()][];
        }

        int index = indexOfGroup(group);

        // Returns null both for an unknown group and for a group that has no state yet.
        return index != -1 ? states[index] : null;
    }

    /**
     * The state is [direction, flag], and it is changed in place and returned. Take pressing up,
     * where the sign is 1: this stores {1, 1}. Releasing keeps it, because the flag is 1. Pressing
     * down, where the sign is -1, then only clears the flag, giving {1, 0}, since value[0] is not
     * rewritten. The next release finds the flag at 0 and drops the state to null, so the press
     * after that starts fresh.
     */
    public byte[] updateState(int group) {
        byte[] value = getState(group);

        if (isActive()) {
            byte direction = getDirection();

            if (value == null) {
                value = new byte[]{direction, 1};
                setState(group, value);
            } else if (value[0] != direction) {
                value[1] = 0;
                setState(group, value);
            }
        } else if (value != null) {
            if (value[1] == 0) {
                value = null;
                setState(group, null);
            }
        }

        return value;
    }

    private void createGroupButtons() {
        // States are discarded because group positions, and with them the array indices, may have
        // changed.
        states = null;
        groupButtons.removeAllViews();

        // With one group or none, no buttons are shown, but activeGroup has still been set by
        // init.
        if (groupSet.size() <= 1) return;

        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        for (int group : groupSet) {
            TextView button = (TextView) inflater.inflate(R.layout.activation_group_button, groupButtons,
                    false);

            if (group == firstGroup) {
                button.setSelected(true);
            }

            button.setOnClickListener(view -> {
                // Tapping the group that is already active does nothing and shows no toast.
                if (activeGroup == group) return;

                // Every button is deselected before the tapped one is selected, so only one button
                // is selected at a time.
                for (int i = 0; i < groupButtons.getChildCount(); i++) {
                    groupButtons.getChildAt(i).setSelected(false);
                }

                view.setSelected(true);
                activeGroup = group;

                if (toast != null) {
                    toast.cancel();
                }

                toast = AppUtils.showToast(context, context.getString(R.string.group_activated,
                        activeGroup));
            });
            button.setText(String.valueOf(group));
            groupButtons.addView(button);
        }
    }
}
