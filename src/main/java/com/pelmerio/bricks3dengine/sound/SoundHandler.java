package com.pelmerio.bricks3dengine.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Plays short sounds from the assets through a SoundPool, by name. A name plays at most one
 * stream per handler: playing a looping sound again while it runs only changes its volume and
 * rate (so it can be called every frame), playing a one-shot sound again restarts it. A clone
 * shares the loaded sounds but plays its own streams, so several clones can sound the same sample
 * at once. Sounds added before init() are loaded by it; sounds added later load at once. A sound
 * asked to play before its sample has loaded starts when loading completes.
 */
public class SoundHandler implements Cloneable {

    private static final String TAG = "SoundHandler";

    /**
     * Told the sound's name when one of this handler's streams stops: by stop(), stopAll() or the
     * time limit of play(name, volume, rate, millis). May run on any thread.
     */
    public interface OnStopListener {
        void onStop(String soundId);
    }

    /**
     * What clones share: the pool, the registered sounds and the handlers using them.
     */
    private static final class Bank {
        final Context context;
        final LinkedHashMap<String, Sound> sounds = new LinkedHashMap<>();
        final ArrayList<SoundHandler> handlers = new ArrayList<>();
        SoundPool soundPool;
        boolean initialized;

        Bank(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private final Bank bank;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Integer> streams = new HashMap<>();
    private final HashMap<String, Integer> minMillisToPlay = new HashMap<>();
    private final HashMap<String, Long> lastPlayTimes = new HashMap<>();
    private final HashMap<String, Runnable> stopTimers = new HashMap<>();
    private final ArrayList<Runnable> delayedPlays = new ArrayList<>();
    /**
     * Plays asked for before the sample loaded: volume, rate and time limit by name.
     */
    private final HashMap<String, float[]> pendingPlays = new HashMap<>();
    private OnStopListener onStopListener;
    private boolean destroyed;

    public SoundHandler(Context context) {
        this(new Bank(context));
    }

    private SoundHandler(Bank bank) {
        this.bank = bank;
        synchronized (bank) {
            bank.handlers.add(this);
        }
    }

    /**
     * Registers the asset under the name; a name already registered keeps its first asset.
     */
    public Sound addSound(String name, String filename, boolean loop) {
        Sound sound;
        boolean load;
        synchronized (bank) {
            sound = bank.sounds.get(name);
            if (sound != null) {
                return sound;
            }
            sound = new Sound(loop ? Sound.Type.LOOP_EFFECT : Sound.Type.EFFECT);
            sound.setName(name);
            sound.setFilename(filename);
            bank.sounds.put(name, sound);
            load = bank.initialized;
        }
        if (load) {
            loadSound(sound);
        }
        return sound;
    }

    public void init() {
        init(false);
    }

    /**
     * Creates the pool and loads the sounds added so far; with async the files are read on a
     * background thread. Calling it again loads only sounds not loaded yet.
     */
    public void init(boolean async) {
        final List<Sound> toLoad;
        synchronized (bank) {
            if (bank.soundPool == null) {
                createSoundPool();
            }
            bank.initialized = true;
            toLoad = new ArrayList<>(bank.sounds.values());
        }
        Runnable loader = () -> {
            for (Sound sound : toLoad) {
                loadSound(sound);
            }
        };
        if (async) {
            new Thread(loader, TAG).start();
        } else {
            loader.run();
        }
    }

    public boolean isInitialized() {
        synchronized (bank) {
            return bank.initialized;
        }
    }

    private void createSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        SoundPool soundPool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attributes).build();
        final Bank bank = this.bank;
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            Sound loaded = null;
            List<SoundHandler> handlers;
            synchronized (bank) {
                for (Sound sound : bank.sounds.values()) {
                    if (sound.getSoundPoolID() == sampleId) {
                        sound.setLoaded(status == 0);
                        loaded = sound;
                    }
                }
                handlers = new ArrayList<>(bank.handlers);
            }
            if (loaded != null && loaded.isLoaded()) {
                for (SoundHandler soundHandler : handlers) {
                    soundHandler.playPending(loaded.getName());
                }
            }
        });
        bank.soundPool = soundPool;
    }

    /**
     * A sound whose file cannot be opened stays unloaded and never plays.
     */
    private void loadSound(Sound sound) {
        SoundPool soundPool;
        synchronized (bank) {
            soundPool = bank.soundPool;
            if (soundPool == null || sound.getSoundPoolID() != -1) {
                return;
            }
            // Marked before loading so a second init does not load it again.
            sound.setSoundPoolID(0);
        }
        try (AssetFileDescriptor descriptor = bank.context.getAssets().openFd(sound.getFilename())) {
            int id = soundPool.load(descriptor, 1);
            synchronized (bank) {
                sound.setSoundPoolID(id);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot load " + sound.getFilename() + ": " + e);
        }
    }

    public boolean play(String name) {
        return play(name, 1, 1, 0);
    }

    public boolean play(String name, float volume) {
        return play(name, volume, 1, 0);
    }

    public boolean play(String name, float volume, float rate) {
        return play(name, volume, rate, 0);
    }

    /**
     * Plays the sound at the volume (0..1) and playback rate (0.5..2). With maxMillis above 0 it
     * is stopped that long after this call; 0 clears such a limit. Returns false when the sound is
     * unknown, the handler is not initialized, or the sound played less than its minimum interval
     * ago.
     */
    public synchronized boolean play(String name, float volume, float rate, int maxMillis) {
        if (destroyed) {
            return false;
        }
        Sound sound;
        SoundPool soundPool;
        synchronized (bank) {
            sound = bank.sounds.get(name);
            soundPool = bank.soundPool;
            if (sound == null || !bank.initialized || soundPool == null) {
                return false;
            }
        }
        Integer stream = streams.get(name);
        if (stream != null && sound.type == Sound.Type.LOOP_EFFECT) {
            soundPool.setVolume(stream, volume, volume);
            soundPool.setRate(stream, rate);
            setStopTimer(name, maxMillis);
            return true;
        }

        long now = SystemClock.uptimeMillis();
        Integer minMillis = minMillisToPlay.get(name);
        Long lastPlayTime = lastPlayTimes.get(name);
        if (minMillis != null && lastPlayTime != null && now - lastPlayTime < minMillis) {
            return false;
        }
        lastPlayTimes.put(name, now);

        if (stream != null) {
            soundPool.stop(stream);
            streams.remove(name);
        }
        if (!sound.isLoaded()) {
            pendingPlays.put(name, new float[]{volume, rate, maxMillis});
            return true;
        }
        int streamId = soundPool.play(sound.getSoundPoolID(), volume, volume, 1,
                sound.type == Sound.Type.LOOP_EFFECT ? -1 : 0, rate);
        if (streamId == 0) {
            return false;
        }
        streams.put(name, streamId);
        setStopTimer(name, maxMillis);
        return true;
    }

    private synchronized void playPending(String name) {
        float[] pending = pendingPlays.remove(name);
        if (pending != null) {
            // The minimum interval was already checked when the play was asked for.
            lastPlayTimes.remove(name);
            play(name, pending[0], pending[1], (int) pending[2]);
        }
    }

    /**
     * Plays the sound after delayMillis; stopAll() and onDestroy() cancel it.
     */
    public synchronized void playDelayed(final String name, final float volume, final float rate, int delayMillis) {
        if (destroyed) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (SoundHandler.this) {
                    delayedPlays.remove(this);
                }
                play(name, volume, rate);
            }
        };
        delayedPlays.add(runnable);
        handler.postDelayed(runnable, delayMillis);
    }

    private void setStopTimer(final String name, int maxMillis) {
        Runnable previous = stopTimers.remove(name);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        if (maxMillis > 0) {
            Runnable timer = () -> stop(name);
            stopTimers.put(name, timer);
            handler.postDelayed(timer, maxMillis);
        }
    }

    /**
     * Stops this handler's stream of the sound; returns false when none was playing.
     */
    public boolean stop(String name) {
        OnStopListener listener;
        synchronized (this) {
            pendingPlays.remove(name);
            Runnable timer = stopTimers.remove(name);
            if (timer != null) {
                handler.removeCallbacks(timer);
            }
            Integer stream = streams.remove(name);
            if (stream == null) {
                return false;
            }
            SoundPool soundPool = bank.soundPool;
            if (soundPool != null) {
                soundPool.stop(stream);
            }
            listener = onStopListener;
        }
        if (listener != null) {
            listener.onStop(name);
        }
        return true;
    }

    /**
     * Stops every stream of this handler and cancels its delayed and pending plays.
     */
    public void stopAll() {
        ArrayList<String> names;
        synchronized (this) {
            for (Runnable runnable : delayedPlays) {
                handler.removeCallbacks(runnable);
            }
            delayedPlays.clear();
            pendingPlays.clear();
            names = new ArrayList<>(streams.keySet());
            names.addAll(stopTimers.keySet());
        }
        for (String name : names) {
            stop(name);
        }
    }

    /**
     * True while a looping sound or a sound with a time limit plays or waits for its sample;
     * one-shot sounds without a limit are not followed once started.
     */
    public synchronized boolean isAnyPlaying() {
        for (String name : streams.keySet()) {
            if (stopTimers.containsKey(name) || isLoop(name)) {
                return true;
            }
        }
        for (String name : pendingPlays.keySet()) {
            if (pendingPlays.get(name)[2] > 0 || isLoop(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLoop(String name) {
        synchronized (bank) {
            Sound sound = bank.sounds.get(name);
            return sound != null && sound.type == Sound.Type.LOOP_EFFECT;
        }
    }

    /**
     * A new play of the sound within millis of the previous one is ignored.
     */
    public synchronized void setMinMillisToPlay(String name, int millis) {
        minMillisToPlay.put(name, millis);
    }

    public synchronized void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    public synchronized void pauseAll() {
        SoundPool soundPool = bank.soundPool;
        if (soundPool != null) {
            for (int stream : streams.values()) {
                soundPool.pause(stream);
            }
        }
    }

    public synchronized void resumeAll() {
        SoundPool soundPool = bank.soundPool;
        if (soundPool != null) {
            for (int stream : streams.values()) {
                soundPool.resume(stream);
            }
        }
    }

    /**
     * A handler on the same sounds with its own streams, minimum intervals copied; no stop
     * listener. Each clone must be destroyed too; the pool is released with the last one.
     */
    @Override
    public synchronized SoundHandler clone() {
        SoundHandler clone = new SoundHandler(bank);
        clone.minMillisToPlay.putAll(minMillisToPlay);
        return clone;
    }

    /**
     * Stops this handler's sounds; after this it plays nothing.
     */
    public void onDestroy() {
        stopAll();
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            handler.removeCallbacksAndMessages(null);
        }
        synchronized (bank) {
            bank.handlers.remove(this);
            if (bank.handlers.isEmpty() && bank.soundPool != null) {
                bank.soundPool.release();
                bank.soundPool = null;
                bank.sounds.clear();
                bank.initialized = false;
            }
        }
    }
}
