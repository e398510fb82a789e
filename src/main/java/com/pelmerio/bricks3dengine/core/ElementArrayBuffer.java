package com.pelmerio.bricks3dengine.core;

/**
 * Triangle indices of a geometry, as unsigned shorts: get() returns 0 to 65535. array() is the
 * array itself; needsUpdate tells the renderer to upload it again.
 */
public class ElementArrayBuffer {

    private static final short[] EMPTY = new short[0];

    private short[] array = EMPTY;
    private boolean needsUpdate = false;

    /**
     * Takes array as the data, without copying it.
     */
    public ElementArrayBuffer put(short[] array) {
        this.array = array != null ? array : EMPTY;
        return this;
    }

    public ElementArrayBuffer put(int index, short value) {
        array[index] = value;
        return this;
    }

    public int get(int index) {
        return array[index] & 0xFFFF;
    }

    public short[] array() {
        return array;
    }

    public int length() {
        return array.length;
    }

    public boolean isEmpty() {
        return array.length == 0;
    }

    public ElementArrayBuffer clear() {
        array = EMPTY;
        return this;
    }

    public ElementArrayBuffer setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        return this;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * The indices (0 to 65535) separated by commas, as fromString reads them.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(array.length * 4);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) builder.append(',');
            builder.append(array[i] & 0xFFFF);
        }
        return builder.toString();
    }

    public ElementArrayBuffer fromString(String string) {
        string = string.trim();
        if (string.isEmpty()) {
            array = EMPTY;
            return this;
        }
        String[] parts = string.split(",");
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (short) Integer.parseInt(parts[i].trim());
        }
        array = result;
        return this;
    }
}
