package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.Log;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads skeletal animations from a JSON file holding, per skeleton kind (e.g. "character"), a list
 * of animations:
 * <pre>
 * {"character": [
 *   {"name": "walk", "duration": 1000, "loop": true, "objects": [
 *     {"bone": "LegL", "keys": [{"time": 0, "rot": [x, y, z, w], "pos": [x, y, z]}, ...]}, ...]},
 *   ...]}
 * </pre>
 * duration is in milliseconds; loop is optional (true when missing); key times are fractions 0..1
 * of the duration; rot is a quaternion and pos (optional) a bone position. Tracks are matched to
 * the bones by name, and tracks of bones the skeleton lacks are left out.
 */
public class AnimationLoader {

    private static final String TAG = "AnimationLoader";

    /**
     * New animation objects on every call, so each mesh can play and change its own. An empty
     * array when the file or the kind is missing.
     */
    public static Animation[] load(Context context, int rawResId, String kind, Bone[] bones) {
        String text = FileUtils.readString(context, rawResId);
        if (text == null) {
            return new Animation[0];
        }
        try {
            return parse(new JSONObject(text), kind, bones);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid animation file", e);
            return new Animation[0];
        }
    }

    static Animation[] parse(JSONObject json, String kind, Bone[] bones) throws JSONException {
        JSONArray list = kind != null ? json.optJSONArray(kind) : null;
        if (list == null) {
            return new Animation[0];
        }
        Animation[] animations = new Animation[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONArray tracks = item.optJSONArray("objects");
            ArrayList<AnimationObject> objects = new ArrayList<>();
            for (int j = 0; tracks != null && j < tracks.length(); j++) {
                JSONObject track = tracks.getJSONObject(j);
                int boneIndex = findBone(bones, track.getString("bone"));
                JSONArray keys = track.optJSONArray("keys");
                if (boneIndex < 0 || keys == null || keys.length() == 0) {
                    continue;
                }
                objects.add(new AnimationObject(boneIndex, parseKeyframes(keys)));
            }
            animations[i] = new Animation(item.getString("name"), (float) item.getDouble("duration") / 1000f,
                    item.optBoolean("loop", true), objects.toArray(new AnimationObject[0]));
        }
        return animations;
    }

    private static AnimationKeyframe[] parseKeyframes(JSONArray keys) throws JSONException {
        AnimationKeyframe[] keyframes = new AnimationKeyframe[keys.length()];
        for (int k = 0; k < keys.length(); k++) {
            JSONObject key = keys.getJSONObject(k);
            AnimationKeyframe keyframe = new AnimationKeyframe((float) key.getDouble("time"));
            JSONArray rot = key.optJSONArray("rot");
            if (rot != null) {
                keyframe.quaternion.set((float) rot.getDouble(0), (float) rot.getDouble(1),
                        (float) rot.getDouble(2), (float) rot.getDouble(3)).normalize();
            }
            JSONArray pos = key.optJSONArray("pos");
            if (pos != null) {
                keyframe.position = new Vector3((float) pos.getDouble(0),
                        (float) pos.getDouble(1), (float) pos.getDouble(2));
            }
            keyframes[k] = keyframe;
        }
        Arrays.sort(keyframes, Comparator.comparingDouble(AnimationKeyframe::getTime));
        return keyframes;
    }

    private static int findBone(Bone[] bones, String name) {
        for (int i = 0; bones != null && i < bones.length; i++) {
            if (name.equals(bones[i].getName())) {
                return i;
            }
        }
        return -1;
    }
}
