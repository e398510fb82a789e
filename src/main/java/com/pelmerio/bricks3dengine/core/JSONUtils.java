/*
 * Converts between org.json values and plain Java or engine types: number, string and color
 * arrays, Vector3 and Quaternion read from fixed positions, and whole JSONObject trees into
 * ContentValues. The array readers catch JSONException per element, log it and leave that slot at
 * its default (0 or null), so the result always has the input's length. jsonObjectToContentValues
 * and fromJSONValue call each other to walk nested objects and arrays, choosing the most specific
 * array type each array allows.
 */
package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JSONUtils {
    public static JSONArray intArrayToJSONArray(int[] array) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length; i++)
            jsonArray.put(array[i]);
        return jsonArray;
    }

    public static JSONArray floatArrayToJSONArray(float[] array) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            try {
                // org.json rejects NaN and infinite doubles. Such an element is logged and
                // stored as null, so the result keeps the length and positions of the input.
                jsonArray.put(array[i]);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray.put(JSONObject.NULL);
            }
        }
        return jsonArray;
    }

    /**
     * An element that org.json cannot read as a number is logged and left as 0 at its position.
     */
    public static float[] jsonArrayToFloatArray(JSONArray jsonArray) {
        float[] array = new float[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                array[i] = (float) jsonArray.getDouble(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * An element that cannot be read as an int is logged and left as 0.
     */
    public static int[] jsonArrayToIntArray(JSONArray jsonArray) {
        int[] array = new int[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                array[i] = jsonArray.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Only JSONException is caught here, so a string that Color.parseColor rejects throws
     * IllegalArgumentException out of this method instead of leaving a 0.
     */
    public static int[] jsonArrayToColorArray(JSONArray jsonArray) {
        int[] array = new int[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                array[i] = Color.parseColor(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * A position that getString cannot read is logged and left null.
     */
    public static String[] jsonArrayToStringArray(JSONArray jsonArray) {
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                array[i] = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * All three arguments are read before set is called, so if any index is missing or not
     * numeric, output is left unchanged; elements after index 2 are ignored.
     */
    public static void jsonArrayToVector3(JSONArray jsonArray, Vector3 output) {
        try {
            output.set(
                    (float)jsonArray.getDouble(0),
                    (float)jsonArray.getDouble(1),
                    (float)jsonArray.getDouble(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as jsonArrayToVector3 but with four components passed in array order; a shorter array
     * leaves output unchanged.
     */
    public static void jsonArrayToQuaternion(JSONArray jsonArray, Quaternion output) {
        try {
            output.set(
                    (float)jsonArray.getDouble(0),
                    (float)jsonArray.getDouble(1),
                    (float)jsonArray.getDouble(2),
                    (float)jsonArray.getDouble(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The elements as they are in the array (Integer, Double, String, Boolean, JSONObject...).
     */
    public static Object[] jsonArrayToObjectArray(JSONArray jsonArray) {
        Object[] array = new Object[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            // opt returns JSON null as JSONObject.NULL, not as Java null.
            array[i] = jsonArray.opt(i);
        }
        return array;
    }

    /**
     * Numbers, strings and booleans are put as they are. An array of whole numbers becomes an
     * int[], one with any fraction a float[], an array of strings a String[] and any other array
     * an Object[]; nested objects become ContentValues.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted recursively, so nested objects become nested ContentValues
            // and JSON null becomes a null entry.
            contentValues.put(key, fromJSONValue(jsonObject.opt(key)));
        }
        return contentValues;
    }

    /**
     * Turns one parsed JSON value into the Java value stored in ContentValues. Scalars pass
     * through, arrays are classified in one scan and then copied into the narrowest matching array
     * type.
     */
    private static Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return jsonObjectToContentValues((JSONObject) value);
        } else if (value == JSONObject.NULL) {
            return null;
        } else if (!(value instanceof JSONArray)) {
            return value;
        }
        JSONArray jsonArray = (JSONArray) value;
        int length = jsonArray.length();
        boolean numbers = true;
        boolean wholeNumbers = true;
        boolean strings = true;
        // One pass sets three flags: all numbers, all whole numbers within int range, and all
        // strings.
        for (int i = 0; i < length; i++) {
            Object element = jsonArray.opt(i);
            if (element instanceof Number) {
                double d = ((Number) element).doubleValue();
                // Whole means no fraction and magnitude within Integer.MAX_VALUE: 3 and 3.0 pass,
                // 2.5 fails, and 3e9 fails, so an array holding 3e9 becomes a float[].
                wholeNumbers &= d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE;
                strings = false;
            } else {
                numbers = false;
                strings &= element instanceof String;
            }
        }
        // The length check sends an empty array to the Object[] branch, since every flag stays
        // true for it. Example: [1, 2.0, 3] gives int[]{1, 2, 3}.
        if (length > 0 && numbers && wholeNumbers) {
            int[] array = new int[length];
            for (int i = 0; i < length; i++) array[i] = ((Number) jsonArray.opt(i)).intValue();
            return array;
        } else if (length > 0 && numbers) {
            float[] array = new float[length];
            for (int i = 0; i < length; i++) array[i] = ((Number) jsonArray.opt(i)).floatValue();
            return array;
        } else if (length > 0 && strings) {
            return jsonArrayToStringArray(jsonArray);
        }
        // Mixed arrays, such as ["a", 1] or ones with booleans or nested objects, become Object[]
        // with each element converted recursively.
        Object[] array = new Object[length];
        for (int i = 0; i < length; i++) array[i] = fromJSONValue(jsonArray.opt(i));
        return array;
    }
}
