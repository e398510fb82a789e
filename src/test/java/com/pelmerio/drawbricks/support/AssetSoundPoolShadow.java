package com.pelmerio.drawbricks.support;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's SoundPool records what it plays but loads only paths and resources; the app
 * loads its sounds from asset descriptors. This loads those too, under the asset file's path,
 * reports them loaded on the main looper as a device does, and keeps the paths of the sounds
 * played, in order, which AppHost tells ("sound PATH"). robolectric.properties sets it for the
 * tests and the start.
 */
@Implements(SoundPool.class)
public class AssetSoundPoolShadow extends ShadowSoundPool {
    private static final List<String> played = new ArrayList<>();
    /**
     * The sound files under assets/, by their descriptor's place in the package.
     */
    private static Map<String, String> assetPaths;
    private final Map<Integer, String> paths = new HashMap<>();

    @Implementation
    protected int load(AssetFileDescriptor descriptor, int priority) {
        final String path = assetPath(descriptor);
        final int id = load(path, priority);
        synchronized (paths) {
            paths.put(id, path);
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, true));
        return id;
    }

    @Implementation
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        synchronized (paths) {
            synchronized (played) {
                played.add(paths.get(soundID));
            }
        }
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }

    private static String place(AssetFileDescriptor descriptor) {
        return "asset@" + descriptor.getStartOffset() + "+" + descriptor.getLength();
    }

    private static synchronized String assetPath(AssetFileDescriptor descriptor) {
        if (assetPaths == null) {
            assetPaths = new HashMap<>();
            addSoundFiles(RuntimeEnvironment.getApplication().getAssets());
        }
        return assetPaths.getOrDefault(place(descriptor), place(descriptor));
    }

    private static void addSoundFiles(AssetManager assets) {
        try {
            // Robolectric lists the path of every file under assets/ at once.
            for (String path : assets.list("")) {
                if (path.matches(".*\\.(ogg|mp3|wav)")) {
                    try (AssetFileDescriptor descriptor = assets.openFd(path)) {
                        assetPaths.put(place(descriptor), path);
                    }
                }
            }
        } catch (IOException ignored) {
            // Those not listed keep their place as their name.
        }
    }

    /**
     * The paths of the sounds played, oldest first, but for the first count.
     */
    static List<String> playedSince(int count) {
        synchronized (played) {
            return new ArrayList<>(played.subList(Math.min(count, played.size()), played.size()));
        }
    }
}
