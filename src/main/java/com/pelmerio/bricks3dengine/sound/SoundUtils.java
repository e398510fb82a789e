package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Volume by distance and musical notes. Notes are written as a name and an octave in scientific
 * pitch notation, e.g. "A4" (440 Hz), "C#3"; octaves start at C.
 */
public class SoundUtils {

    private static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final int A = 9;

    private static final Vector3 objectPosition = new Vector3();
    private static final Vector3 cameraPosition = new Vector3();

    /**
     * Inverse-square falloff from the squared distance to the listener: full volume up to the
     * reference distance (given squared), then referenceSq / distanceSq. For example, with a
     * reference of 200 * 200 a sound 400 away plays at 0.25.
     */
    public static float calculateVolume(float distanceSq, float referenceDistanceSq) {
        return calculateVolume(distanceSq, referenceDistanceSq, 0);
    }

    /**
     * As calculateVolume(distanceSq, referenceDistanceSq), never below minVolume.
     */
    public static float calculateVolume(float distanceSq, float referenceDistanceSq, float minVolume) {
        float volume = distanceSq <= referenceDistanceSq ? 1 : referenceDistanceSq / distanceSq;
        return Math.max(minVolume, Math.min(1, volume));
    }

    /**
     * Linear falloff with the distance between the object and the camera (world positions): 1 at
     * the camera, 0 at range and beyond.
     */
    public static float calculateVolume(Object3D object, Camera camera, float range) {
        synchronized (objectPosition) {
            object.getWorldPosition(objectPosition);
            camera.getWorldPosition(cameraPosition);
            float distance = objectPosition.distanceTo(cameraPosition);
            return range > 0 ? Math.max(0, Math.min(1, 1 - distance / range)) : 0;
        }
    }

    /**
     * The semitone index of a note, 12 per octave from C0 = 0; e.g. "A4" is 57. -1 for a string
     * that is no note.
     */
    public static int getIndexFromNote(String note) {
        if (note == null) {
            return -1;
        }
        int split = note.length();
        while (split > 0 && (Character.isDigit(note.charAt(split - 1)) || note.charAt(split - 1) == '-')) {
            split--;
        }
        if (split == 0 || split == note.length()) {
            return -1;
        }
        String name = note.substring(0, split);
        for (int i = 0; i < NOTE_NAMES.length; i++) {
            if (NOTE_NAMES[i].equals(name)) {
                return Integer.parseInt(note.substring(split)) * 12 + i;
            }
        }
        return -1;
    }

    /**
     * The note of a semitone index, with sharps; e.g. 58 is "A#4".
     */
    public static String getNoteFromIndex(int index) {
        return NOTE_NAMES[Math.floorMod(index, 12)] + Math.floorDiv(index, 12);
    }

    /**
     * The playback rate that turns a sample of the nearest A at or below the note into the note,
     * from 1 up to 2^(11/12); the A's octave is written to octave. For example "C5" is played from
     * A4 (octave 4) at 2^(3/12), about 1.19, and "E2" from A1 at 2^(7/12).
     */
    public static float getSoundRateForNote(String note, AtomicInteger octave) {
        int index = getIndexFromNote(note);
        int sampleOctave = Math.floorDiv(index - A, 12);
        octave.set(sampleOctave);
        int semitones = index - (sampleOctave * 12 + A);
        return (float) Math.pow(2, semitones / 12.0);
    }
}
