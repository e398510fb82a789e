package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONArray;
import org.json.JSONException;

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
                // skipped, which makes the result shorter than the input.
                jsonArray.put(array[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    public static float[] jsonArrayToFloatArray(JSONArray jsonArray) {
        float[] array = new float[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                // An element that cannot be read as a number is logged and left at 0.
                array[i] = (float) jsonArray.getDouble(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static int[] jsonArrayToIntArray(JSONArray jsonArray) {
        int[] array = new int[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                // An element that cannot be read as an int is logged and left at 0.
                array[i] = jsonArray.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static int[] jsonArrayToColorArray(JSONArray jsonArray) {
        int[] array = new int[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                // Only JSONException is caught. An unparsable color string makes parseColor throw
                // IllegalArgumentException out of this method.
                array[i] = Color.parseColor(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static String[] jsonArrayToStringArray(JSONArray jsonArray) {
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < array.length; i++) {
            try {
                // An element that cannot be read is logged and left null.
                array[i] = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static void jsonArrayToVector3(JSONArray jsonArray, Vector3 output) {
        try {
            // All arguments are read before set runs, so if any read fails, output is left
            // completely unchanged. Needs at least 3 elements.
            output.set(
                    (float)jsonArray.getDouble(0),
                    (float)jsonArray.getDouble(1),
                    (float)jsonArray.getDouble(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void jsonArrayToQuaternion(JSONArray jsonArray, Quaternion output) {
        try {
            // All four reads happen before set, so a short or bad array leaves output unchanged.
            output.set(
                    (float)jsonArray.getDouble(0),
                    (float)jsonArray.getDouble(1),
                    (float)jsonArray.getDouble(2),
                    (float)jsonArray.getDouble(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
