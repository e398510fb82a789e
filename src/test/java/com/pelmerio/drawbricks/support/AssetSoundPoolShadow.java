package com.pelmerio.drawbricks.minigame;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's SoundPool records what it plays but loads only paths and resources; the app
 * loads its sounds from asset descriptors. This loads those too, under a name made of the
 * descriptor's place in the package, and reports them loaded on the main looper as a device does,
 * so that wasAssetPlayed can tell which asset files the app played.
 */
@Implements(SoundPool.class)
public class AssetSoundPoolShadow extends ShadowSoundPool {
    private static final List<AssetSoundPoolShadow> pools = new ArrayList<>();

    {
        synchronized (pools) {
            pools.add(this);
        }
    }

    @Implementation
    protected int load(AssetFileDescriptor descriptor, int priority) {
        final String name = name(descriptor);
        final int id = load(name, priority);
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(name, true));
        return id;
    }

    private static String name(AssetFileDescriptor descriptor) {
        return "asset@" + descriptor.getStartOffset() + "+" + descriptor.getLength();
    }

    /**
     * Whether any sound pool played the asset file (a path under assets/).
     */
    public static boolean wasAssetPlayed(String assetPath) throws IOException {
        final AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath);
        final String name = name(descriptor);
        descriptor.close();
        synchronized (pools) {
            for (AssetSoundPoolShadow pool : pools) {
                if (pool.wasPathPlayed(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void forgetPlayed() {
        synchronized (pools) {
            for (AssetSoundPoolShadow pool : pools) {
                pool.clearPlayed();
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (pools) {
            pools.clear();
        }
    }
}
