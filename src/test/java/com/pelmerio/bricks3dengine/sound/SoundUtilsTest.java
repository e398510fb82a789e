/*
 * Checks note arithmetic in SoundUtils: note names map to semitone indices, with A4 at 57, and
 * indices map back to names spelled with sharps. A playback rate is taken relative to the A at or
 * below the note, and that A's octave is handed back through an AtomicInteger. Volume is computed
 * from squared distances: it stays at 1 within the reference distance and never drops below a
 * given floor.
 */
package com.pelmerio.bricks3dengine.sound;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The guitar and the xylophone reach every note from a few A samples; effects fade with distance.
 */
public class SoundUtilsTest {

    @Test
    public void notesMapToSemitonesAndToARateFromTheABelow() {
        assertEquals(57, SoundUtils.getIndexFromNote("A4"));
        assertEquals("C#5", SoundUtils.getNoteFromIndex(SoundUtils.getIndexFromNote("A4") + 4));
        // The low E string fretted 5 times is A2.
        assertEquals("A2", SoundUtils.getNoteFromIndex(SoundUtils.getIndexFromNote("E2") + 5));

        // Used as an out parameter: each call writes the octave of the A sample it measured from.
        AtomicInteger octave = new AtomicInteger();
        // C5 is three semitones above A4, so the rate is 2^(3/12); E2 is seven above A1, and A3
        // itself gives 1.
        assertEquals(Math.pow(2, 3 / 12.0), SoundUtils.getSoundRateForNote("C5", octave), 1e-5);
        assertEquals(4, octave.get());
        assertEquals(Math.pow(2, 7 / 12.0), SoundUtils.getSoundRateForNote("E2", octave), 1e-5);
        assertEquals(1, octave.get());
        assertEquals(1f, SoundUtils.getSoundRateForNote("A3", octave), 0);
        assertEquals(3, octave.get());
    }

    @Test
    public void volumeFallsWithTheSquaredDistanceBeyondTheReference() {
        // Both arguments are squared. At distance 400 against a reference of 200, (200 / 400)^2 =
        // 0.25. At 4000 the result would be 0.0025, so the third argument, 0.3, acts as the floor.
        assertEquals(1f, SoundUtils.calculateVolume(100 * 100, 200 * 200), 0);
        assertEquals(0.25f, SoundUtils.calculateVolume(400 * 400, 200 * 200), 1e-6f);
        assertEquals(0.3f, SoundUtils.calculateVolume(4000 * 4000, 200 * 200, 0.3f), 1e-6f);
    }
}
