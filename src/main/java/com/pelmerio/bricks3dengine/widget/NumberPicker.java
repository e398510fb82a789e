/*
 * Number picker made of an inflated layout with an EditText and plus/minus buttons. Every value
 * change goes through setValue, which clamps to [minValue, maxValue] and writes the formatted
 * number into the EditText. Touches on the buttons step the value once on release. Holding a
 * button also repeats the step from a Timer, posted back to the view's thread. Each step then
 * reports the current value to the OnValueChangeListener.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a number picker whose buttons move the value by a step, e.g. 1 or 0.25.
 */
public class NumberPicker extends FrameLayout implements View.OnTouchListener {
    private float currentValue = 0;
    private float minValue = 0;
    private float maxValue = 100;
    private float step = 1;
    private EditText editText;
    private Timer touchTimer;
    private OnValueChangeListener onValueChangeListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public NumberPicker(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // The layout must contain views with ids EditText, BTMinus and BTPlus, and the buttons
        // need the tags "increment" and "decrement" that onButtonClick reads.
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        this.editText = findViewById(R.id.EditText);

        findViewById(R.id.BTMinus).setOnTouchListener(this);
        findViewById(R.id.BTPlus).setOnTouchListener(this);
        // Shown with the default range of 0 to 100 first; once XML sets minValue and maxValue, the
        // value is clamped again so the text respects the new range.
        setValue(0);

        if (attributeSet != null) {
            TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.NumberPicker);
            this.minValue = ta.getFloat(R.styleable.NumberPicker_minValue, this.minValue);
            this.maxValue = ta.getFloat(R.styleable.NumberPicker_maxValue, this.maxValue);
            ta.recycle();
            setValue(this.currentValue);
        }
    }

    public void setValue(float value) {
        // Example: with range 0 to 10, setValue(12) stores and shows "10".
        this.currentValue = Mathf.clamp(value, minValue, maxValue);
        this.editText.setText(format(this.currentValue));
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public float getValue() {
        return currentValue;
    }

    /**
     * The amount the plus and minus buttons add or take away, e.g. a piece's scale step of 0.5.
     */
    public void setStep(float step) {
        this.step = step;
    }

    /**
     * Whole numbers show without decimals ("2"), others with up to two ("0.25").
     */
    private static String format(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public float getMinValue() {
        return minValue;
    }

    /**
     * Does not re-clamp currentValue; the new bound takes effect on the next setValue.
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void increment() {
        setValue(currentValue + step);
    }

    public void decrement() {
        setValue(currentValue - step);
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * The listener fires after every press, even when clamping left the value unchanged; a tag
     * other than the two expected ones only notifies.
     */
    private void onButtonClick(View view) {
        String tag = view.getTag().toString();
        if (tag.equals("increment"))
            increment();
        else if (tag.equals("decrement"))
            decrement();
        if (onValueChangeListener != null)
            onValueChangeListener.onValueChange(this, currentValue);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                final Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        onButtonClick(v);
                    }
                };
                // Any running repeat is cancelled first so two timers never step the value at
                // once.
                stopRepeat();
                touchTimer = new Timer();
                // After a 400 ms hold the step repeats every 40 ms. post moves each step from the
                // Timer thread onto the view's thread, where the EditText may be changed.
                touchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        post(callback);
                    }
                }, 400, 40);
                break;
            }
            case MotionEvent.ACTION_UP: {
                stopRepeat();
                // Release always adds one step, so a quick tap moves the value exactly once and a
                // held press moves it by the repeats plus one.
                onButtonClick(v);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                stopRepeat();
                break;
            }
        }
        // Returning true consumes ACTION_DOWN, so the button keeps receiving the UP or CANCEL that
        // stops the timer.
        return true;
    }

    /**
     * Stops a held button's repeat, if one runs.
     */
    private void stopRepeat() {
        if (touchTimer != null) {
            touchTimer.cancel();
            touchTimer = null;
        }
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, float value);
    }
}
