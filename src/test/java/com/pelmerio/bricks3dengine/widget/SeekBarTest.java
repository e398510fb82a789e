/*
 * Checks that SeekBar keeps an Android seek bar as child 0 and a label as child 1. Values snap to
 * the minimum plus whole steps and are clamped to the range, and the label shows the value with
 * its suffix. The listener is called on each change, including one made by setting the slider's
 * progress.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeekBarTest {
    @Test
    public void valuesSnapToStepsWithinTheRange() {
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        seekBar.setMinValue(5);
        seekBar.setMaxValue(500);
        seekBar.setStep(5);
        seekBar.setSuffix("%");
        List<Float> heard = new ArrayList<>();
        seekBar.setOnValueChangeListener((bar, value) -> heard.add(value));

        // (152 - 5) / 5 = 29.4 steps, which becomes 29 steps, so the value is 5 + 29 * 5 = 150.
        seekBar.setValue(152);
        assertEquals(150f, seekBar.getValue(), 0f);
        assertEquals("150%", ((TextView) seekBar.getChildAt(1)).getText().toString());
        // Values beyond either end are clamped, to 500 and then to 5.
        seekBar.setValue(1000);
        assertEquals(500f, seekBar.getValue(), 0f);
        seekBar.setValue(-3);
        assertEquals(5f, seekBar.getValue(), 0f);

        // Dragging the slider to its fourth position gives 5 + 3 * 5.
        ((android.widget.SeekBar) seekBar.getChildAt(0)).setProgress(3);
        assertEquals(20f, seekBar.getValue(), 0f);
        // One call per change, in order, including the change from the slider.
        assertEquals(List.of(150f, 500f, 5f, 20f), heard);

        // A new range keeps the value on it: 20 on 0..10 becomes 10.
        seekBar.setMinValue(0);
        seekBar.setMaxValue(10);
        assertEquals(10f, seekBar.getValue(), 0f);
    }
}
