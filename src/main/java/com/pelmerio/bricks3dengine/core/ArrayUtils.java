/*
 * Builds a new array through Arrays.copyOf or System.arraycopy when the length changes; searches
 * scan from the front.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Helpers for plain arrays. Methods that change the length return a new array.
 */
public class ArrayUtils {

    public static float[] addAll(float[] array, float... values) {
        // copyOf pads the longer copy with zeros, which the arraycopy then overwrites: {1, 2} plus
        // {3} gives {1, 2, 0}, then {1, 2, 3}.
        float[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    public static int[] addAll(int[] array, int... values) {
        int[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    /**
     * Returns the first match; contains relies on -1 meaning absent.
     */
    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value) != -1;
    }

    /**
     * Each byte is sign-extended to int before ==, so a byte 0xFF matches -1 but not 255.
     */
    public static boolean contains(byte[] array, int value) {
        for (byte b : array) {
            if (b == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with equals, so strings match by content and other objects by identity unless
     * they define equals.
     */
    public static boolean contains(Object[] array, Object value) {
        for (Object o : array) {
            if (Objects.equals(o, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes count elements starting at index.
     */
    public static int[] remove(int[] array, int index, int count) {
        // index plus count must not pass the length, or arraycopy throws: {a, b, c, d, e} with
        // index 1 and count 2 copies a, then d and e, giving {a, d, e}.
        int[] result = new int[array.length - count];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] remove(T[] array, int index, int count) {
        // The new array is made with the runtime component type of the given array, so a String[]
        // stays a String[] and the cast holds.
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - count);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    public static float[] toFloatArray(List<Float> list) {
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing each element throws NullPointerException on a null entry.
            result[i] = list.get(i);
        }
        return result;
    }

    public static short[] toShortArray(List<Short> list) {
        short[] result = new short[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static boolean isArray(Object object) {
        // Arrays of primitives count as arrays too.
        return object != null && object.getClass().isArray();
    }

    /**
     * A deep copy: each vector is cloned.
     */
    public static Vector3[] clone(Vector3[] array) {
        Vector3[] result = new Vector3[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] != null ? array[i].clone() : null;
        }
        return result;
    }
}
