/*
 * Drives NumberPicker through its plus and minus buttons and checks stepping, clamping, the text
 * field and the change listener. press sends a down and an up 10 ms apart, which the first test
 * expects to step once. The second test attaches the picker to an activity window so that posted
 * repeat steps can run at all, then checks that a cancelled touch leaves the value unchanged.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelmerio.drawbricks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {
    /**
     * Event times of 0 and 10 ms make a short press, well under the repeat delay.
     */
    private static void press(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void buttonsStepWithinMinAndMax() {
        NumberPicker picker = new NumberPicker(RuntimeEnvironment.getApplication());
        picker.setMinValue(0.5f);
        picker.setMaxValue(2f);
        picker.setStep(0.5f);
        picker.setValue(1f);
        List<Float> heard = new ArrayList<>();
        picker.setOnValueChangeListener((p, value) -> heard.add(value));
        View plus = picker.findViewById(R.id.BTPlus);
        View minus = picker.findViewById(R.id.BTMinus);
        EditText text = picker.findViewById(R.id.EditText);

        // From 1 with a step of 0.5 this gives 1.5, then 2, and a third press stays at the maximum
        // of 2.
        press(plus);
        assertEquals(1.5f, picker.getValue(), 0f);
        assertEquals("1.5", text.getText().toString());
        press(plus);
        press(plus);
        assertEquals(2f, picker.getValue(), 0f);
        for (int i = 0; i < 4; i++) {
            press(minus);
        }
        assertEquals(0.5f, picker.getValue(), 0f);
        // The listener hears every press, including those clamped at a bound, which is why 2 and
        // 0.5 each appear twice.
        assertEquals(List.of(1.5f, 2f, 2f, 1.5f, 1f, 0.5f, 0.5f), heard);

        // setValue also clamps to the maximum, and the text shows 2 with no decimal part.
        picker.setValue(7);
        assertEquals(2f, picker.getValue(), 0f);
        assertEquals("2", text.getText().toString());
    }

    @Test
    public void cancelledTouchStopsTheRepeat() throws InterruptedException {
        // Attached to a window, so the repeat timer's posted steps run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NumberPicker picker = new NumberPicker(activity);
        activity.setContentView(picker);
        picker.setValue(50);
        View plus = picker.findViewById(R.id.BTPlus);

        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Past the 400 ms delay and several 40 ms repeats.
        Thread.sleep(700);
        // Runs the main looper tasks that fell due during the sleep, so any repeat still posted
        // would raise the value above 50.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50f, picker.getValue(), 0f);
    }
}
