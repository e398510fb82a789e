package com.pelmerio.bricks3dengine.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of a piece's configuration and similar small records: numbers, booleans, strings
 * and arrays of them. The getters convert between number types (an int read as a float, a float[]
 * read as an int[]), because values read from JSON come back as Integer, Double and arrays of
 * them. toString() writes the values as a JSON object and fromString() reads it back.
 */
public class ContentValues {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public ContentValues() {
    }

    /**
     * A copy of other, arrays included.
     */
    public ContentValues(ContentValues other) {
        putAll(other);
    }

    public ContentValues put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * Copies every entry of other; arrays are copied too, so the two never share one.
     */
    public ContentValues putAll(ContentValues other) {
        for (Map.Entry<String, Object> entry : other.values.entrySet()) {
            values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Numbers are truncated to int, booleans give 1 or 0, numeric strings are parsed; anything
     * else, or a missing key, gives defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1f : 0f;
        } else if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Numbers are true when not 0, strings when they read "true".
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Non-string values give their text (a number gives "12").
     */
    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public float[] getFloatArray(String key) {
        return getFloatArray(key, null);
    }

    /**
     * A stored float[] is returned itself, so changes to it change the entry; other number arrays
     * are converted into a new float[].
     */
    public float[] getFloatArray(String key, float[] defaultValue) {
        Object value = values.get(key);
        if (value instanceof float[]) {
            return (float[]) value;
        }
        double[] numbers = toDoubles(value);
        if (numbers == null) {
            return defaultValue;
        }
        float[] result = new float[numbers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) numbers[i];
        }
        return result;
    }

    /**
     * Like getFloatArray, for ints (floats are truncated); null when missing.
     */
    public int[] getIntArray(String key) {
        Object value = values.get(key);
        if (value instanceof int[]) {
            return (int[]) value;
        }
        double[] numbers = toDoubles(value);
        if (numbers == null) {
            return null;
        }
        int[] result = new int[numbers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) numbers[i];
        }
        return result;
    }

    /**
     * A String[] or any object array, each element as text; null when missing.
     */
    public String[] getStringArray(String key) {
        Object value = values.get(key);
        if (value instanceof String[]) {
            return (String[]) value;
        } else if (value instanceof Object[]) {
            Object[] objects = (Object[]) value;
            String[] result = new String[objects.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = objects[i] != null ? objects[i].toString() : null;
            }
            return result;
        }
        return null;
    }

    private static double[] toDoubles(Object value) {
        double[] result = null;
        if (value instanceof float[]) {
            float[] array = (float[]) value;
            result = new double[array.length];
            for (int i = 0; i < array.length; i++) result[i] = array[i];
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            result = new double[array.length];
            for (int i = 0; i < array.length; i++) result[i] = array[i];
        } else if (value instanceof short[]) {
            short[] array = (short[]) value;
            result = new double[array.length];
            for (int i = 0; i < array.length; i++) result[i] = array[i];
        } else if (value instanceof byte[]) {
            byte[] array = (byte[]) value;
            result = new double[array.length];
            for (int i = 0; i < array.length; i++) result[i] = array[i];
        } else if (value instanceof double[]) {
            result = ((double[]) value).clone();
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            result = new double[array.length];
            for (int i = 0; i < array.length; i++) {
                if (!(array[i] instanceof Number)) return null;
                result[i] = ((Number) array[i]).doubleValue();
            }
        }
        return result;
    }

    private static Object copyValue(Object value) {
        if (value instanceof float[]) return ((float[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        if (value instanceof short[]) return ((short[]) value).clone();
        if (value instanceof byte[]) return ((byte[]) value).clone();
        if (value instanceof double[]) return ((double[]) value).clone();
        if (value instanceof boolean[]) return ((boolean[]) value).clone();
        if (value instanceof Object[]) return ((Object[]) value).clone();
        if (value instanceof ContentValues) return ((ContentValues) value).clone();
        return value;
    }

    /**
     * A copy whose arrays are copies as well.
     */
    @Override
    public ContentValues clone() {
        return new ContentValues(this);
    }

    /**
     * Puts the entries of JSON object text (as toString() writes it) over the current ones. Text
     * that is not a JSON object is logged and changes nothing.
     */
    public ContentValues fromString(String string) {
        try {
            putAll(JSONUtils.jsonObjectToContentValues(new JSONObject(string)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The values as a JSON object; arrays become JSON arrays, nested ContentValues JSON objects.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                jsonObject.put(entry.getKey(), toJSONValue(entry.getValue()));
            }
        } catch (JSONException e) {
            // Thrown only for NaN or infinite numbers.
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        if (value instanceof ContentValues) {
            return ((ContentValues) value).toJSONObject();
        }
        if (value != null && value.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            if (value instanceof Object[]) {
                for (Object element : (Object[]) value) {
                    jsonArray.put(toJSONValue(element));
                }
            } else if (value instanceof float[]) {
                for (float element : (float[]) value) {
                    jsonArray.put(toJSONValue(element));
                }
            } else if (value instanceof boolean[]) {
                for (boolean element : (boolean[]) value) {
                    jsonArray.put(element);
                }
            } else {
                for (double element : toDoubles(value)) {
                    jsonArray.put(element);
                }
            }
            return jsonArray;
        }
        if (value instanceof Float) {
            // Through the float's decimal text, so 0.1f is written as 0.1 and not as
            // 0.10000000149011612.
            value = Double.parseDouble(value.toString());
        }
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            throw new JSONException("Not a JSON number: " + value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
