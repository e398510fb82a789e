/*
 * Wraps a platform SeekBar, whose integer progress counts steps from minValue, and puts a TextView
 * beside it. setValue maps a float onto progress and getValue maps it back. The range setters
 * rebuild the step count while keeping the current value. XML attributes can set the range, step
 * and suffix before the first update.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.drawbricks.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A slider over [minValue, maxValue] in steps, with its value and a suffix ("%", "º") shown
 * beside it. Values snap to min + n * step and never pass max; e.g. 5..500 in steps of 5 turns
 * 152 into 150. The listener hears every change, whether dragged or set with setValue.
 */
public class SeekBar extends LinearLayout implements android.widget.SeekBar.OnSeekBarChangeListener {
    private final android.widget.SeekBar seekBar;
    private final TextView textView;

    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    private String suffix = "";
    private OnValueChangeListener onValueChangeListener;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        seekBar = new android.widget.SeekBar(context);
        // Weight 1 with zero width lets the bar take whatever space the text leaves.
        addView(seekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        textView = new TextView(context);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeekBar);
            minValue = ta.getFloat(R.styleable.SeekBar_minValue, minValue);
            maxValue = ta.getFloat(R.styleable.SeekBar_maxValue, maxValue);
            step = ta.getFloat(R.styleable.SeekBar_step, step);
            String suffixAttr = ta.getString(R.styleable.SeekBar_suffix);
            if (suffixAttr != null) {
                suffix = suffixAttr;
            }
            ta.recycle();
        }

        // Runs before the listener is attached, so building the view notifies no one.
        updateRange(minValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sets the slider's number of steps and puts value back on it.
     */
    private void updateRange(float value) {
        // The step count rounds up so that a last, shorter step reaches max: 0..10 by 3 gives
        // ceil(3.33) = 4 steps. The 1e-4 stops float error such as 99.00001 from adding a step,
        // and a range with max below min gives 0.
        seekBar.setMax(Math.max(0, (int) Math.ceil((maxValue - minValue) / step - 1e-4f)));
        setValue(value);
    }

    public void setValue(float value) {
        float clamped = Math.max(minValue, Math.min(maxValue, value));
        // Rounds to the nearest step: 152 on 5..500 by 5 gives round(29.4) = 29, which shows as
        // 150.
        seekBar.setProgress(Math.round((clamped - minValue) / step));
        // Still needed when progress is unchanged, since the platform bar then sends no change
        // callback.
        updateText();
    }

    public float getValue() {
        // The last step may overshoot: progress 4 on 0..10 by 3 is 12, which is returned as 10.
        return Math.min(maxValue, minValue + seekBar.getProgress() * step);
    }

    public void setMinValue(float minValue) {
        // Read before the field changes, so the value stays where it was under the new range.
        float value = getValue();
        this.minValue = minValue;
        updateRange(value);
    }

    public void setMaxValue(float maxValue) {
        float value = getValue();
        this.maxValue = maxValue;
        updateRange(value);
    }

    public void setStep(float step) {
        float value = getValue();
        this.step = step;
        updateRange(value);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        updateText();
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    private void updateText() {
        float value = getValue();
        // Whole values print without a decimal point. Others round half up to two places and drop
        // trailing zeros, so 2.50 shows as 2.5 and 0.333 as 0.33.
        String text = value == Math.rint(value) ? String.valueOf((long) value)
                : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        textView.setText(text + suffix);
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        updateText();
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, getValue());
        }
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public interface OnValueChangeListener {
        void onValueChange(SeekBar seekBar, float value);
    }
}
