package com.pelmerio.bricks3dengine.sound;

import android.media.MediaPlayer;

/**
 * One registered sound: its asset file, how it plays and its playback state. Effects play
 * through a SoundPool (soundPoolID is the loaded sample, streamID the stream playing it, -1 for
 * none); background music plays through its own MediaPlayer.
 */
public class Sound {

    public enum Type {
        /**
         * A short sample that plays once.
         */
        EFFECT,
        /**
         * A short sample that repeats until stopped.
         */
        LOOP_EFFECT,
        BACKGROUND_MUSIC
    }

    public final Type type;
    private String name;
    private String filename;
    private float leftVolume = 1;
    private float rightVolume = 1;
    private float rate = 1;
    private boolean autoplay;
    private boolean loaded;
    private boolean enabled = true;
    private int soundPoolID = -1;
    private int streamID = -1;
    private MediaPlayer player;

    public Sound(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The asset path.
     */
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public float getLeftVolume() {
        return leftVolume;
    }

    public void setLeftVolume(float leftVolume) {
        this.leftVolume = leftVolume;
    }

    public float getRightVolume() {
        return rightVolume;
    }

    public void setRightVolume(float rightVolume) {
        this.rightVolume = rightVolume;
    }

    /**
     * Playback rate of effects: 1 is the recorded pitch, 0.5 an octave lower, 2 an octave higher.
     */
    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * Whether the sound starts as soon as it is loaded.
     */
    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSoundPoolID() {
        return soundPoolID;
    }

    public void setSoundPoolID(int soundPoolID) {
        this.soundPoolID = soundPoolID;
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }
}
