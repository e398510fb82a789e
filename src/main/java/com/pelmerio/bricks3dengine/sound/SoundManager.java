/*
 * Registers named sounds and plays them through two back ends: effects go through one shared
 * SoundPool, and background music goes through a looping MediaPlayer kept on each sound. addSound
 * only records a sound. init then loads every registered sound, creating the pool when the first
 * effect needs it. play either starts a loaded sound or, for one still loading, sets autoplay so
 * the load step starts it. The loaded flag, set by the pool's load listener or by the music setup,
 * decides what play and stop may do, while pause, resume and release act on every sound at once.
 */
package com.pelmerio.bricks3dengine.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager {
    /**
     * Created on the first effect load, so it stays null when only music is registered; setRate,
     * pause, resume and release check for that.
     */
    private SoundPool soundPool;
    private Context context;
    /**
     * Every lookup scans this list in order; addSound keeps names unique, so a name matches at
     * most one entry.
     */
    private final ArrayList<Sound> sounds = new ArrayList<>();

    public SoundManager(Context context) {
        this.context = context;
    }

    /**
     * Nothing is loaded here; loading waits for init. A duplicate name returns null and leaves the
     * existing sound unchanged, and the single volume is applied to both channels.
     */
    public Sound addSound(Sound.Type type, final String name, final String filename, final boolean autoplay, final float volume) {
        if (getSoundByName(name) != null) {
            return null;
        }
        Sound sound = new Sound(type);
        sound.setFilename(filename);
        sound.setName(name);
        sound.setLeftVolume(volume);
        sound.setRightVolume(volume);
        sound.setAutoplay(autoplay);
        sounds.add(sound);
        return sound;
    }

    /**
     * Defaults to no autoplay and full volume 1.
     */
    public Sound addSound(Sound.Type type, final String name, final String filename) {
        return addSound(type, name, filename, false, 1f);
    }

    public Sound addSound(Sound.Type type, final String name, final String filename, final boolean autoplay) {
        return addSound(type, name, filename, autoplay, 1f);
    }

    /**
     * Already loaded sounds are skipped, so a second init does not reload them. Pool loads finish
     * later in the listener, so autoplay for effects is handled there, while music is prepared
     * synchronously and can autoplay right here. An IOException is printed and the sound stays
     * unloaded.
     */
    private void createSound(Sound sound) {
        AssetFileDescriptor descriptor = null;
        try {
            if (sound.isLoaded()) {
                return;
            }
            switch (sound.type) {
                case EFFECT:
                case LOOP_EFFECT:
                    if (soundPool == null) {
                        createSoundPool();
                    }
                    descriptor = context.getAssets().openFd(sound.getFilename());
                    // The returned pool id is what getSoundByPoolID matches when the load
                    // completes.
                    sound.setSoundPoolID(soundPool.load(descriptor, 1));
                    break;
                case BACKGROUND_MUSIC:
                    createMediaPlayer(sound);
                    if (sound.isAutoplay()) {
                        play(sound.getName());
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Reuses the sound's existing player when there is one, which is how stop reloads music after
     * a reset. A new player gets game and music attributes, or the music stream type before
     * Lollipop. The player always loops and is prepared synchronously, so loaded is set only after
     * prepare returns.
     */
    private void createMediaPlayer(Sound sound) {
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = context.getAssets().openFd(sound.getFilename());
            MediaPlayer mediaPlayer = sound.getPlayer();
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaPlayer.setAudioAttributes((new AudioAttributes.Builder())
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                sound.setPlayer(mediaPlayer);
            }
            // Offset and length select the asset's bytes inside the package file rather than the
            // whole file.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            mediaPlayer.setVolume(sound.getLeftVolume(), sound.getRightVolume());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            sound.setLoaded(true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    public Sound getSoundByName(String name) {
        for (Sound sound : sounds) {
            if (sound.getName().equals(name)) {
                return sound;
            }
        }
        return null;
    }

    /**
     * Lets the load listener map a finished pool load back to its sound.
     */
    public Sound getSoundByPoolID(int id) {
        for (Sound sound : sounds) {
            if (sound.getSoundPoolID() == id) {
                return sound;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private void createSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = (new AudioAttributes.Builder())
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            // At most 10 pool streams play at the same time.
            builder.setMaxStreams(10);
            builder.setAudioAttributes(attributes);
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundPoolID, int status) {
                Sound sound = getSoundByPoolID(soundPoolID);
                if (sound != null) {
                    // Status 0 means success. If a load fails, play sees the sound as unloaded and
                    // only keeps autoplay set, so nothing is played.
                    sound.setLoaded(status == 0);
                    if (sound.isAutoplay()) {
                        play(sound.getName());
                    }
                }
            }
        });
    }

    /**
     * Only flips the flag and does not stop sounds already playing; play refuses disabled sounds
     * from then on.
     */
    public void setEnabled(Sound.Type type, boolean enabled) {
        for (Sound sound : sounds) {
            if (sound.type == type) {
                sound.setEnabled(enabled);
            }
        }
    }

    /**
     * The rate is stored for future plays either way. True only when a live stream exists, marked
     * by a stream id other than -1, and its rate was changed at once.
     */
    public boolean setRate(String name, float rate) {
        Sound sound = getSoundByName(name);
        if (sound != null) {
            sound.setRate(rate);
            if (soundPool != null && sound.getStreamID() != -1) {
                soundPool.setRate(sound.getStreamID(), rate);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any known enabled sound, even one still loading. False for an unknown name
     * or a disabled sound.
     */
    public boolean play(String name) {
        Sound sound = getSoundByName(name);
        if (sound != null) {
            if (!sound.isEnabled()) {
                return false;
            }
            if (sound.isLoaded()) {
                if (sound.type == Sound.Type.EFFECT || sound.type == Sound.Type.LOOP_EFFECT) {
                    // An effect is restarted rather than layered: its previous stream is stopped
                    // first, so one sound holds at most one stream.
                    if (sound.getStreamID() != -1) {
                        soundPool.stop(sound.getStreamID());
                        sound.setStreamID(-1);
                    }
                    // -1 loops until stopped, 0 plays once.
                    int loopMode = sound.type == Sound.Type.LOOP_EFFECT ? -1 : 0;
                    sound.setStreamID(soundPool.play(sound.getSoundPoolID(), sound.getLeftVolume(),
                            sound.getRightVolume(), 1, loopMode, sound.getRate()));
                }
                MediaPlayer player = sound.getPlayer();
                // A music player that is already playing is left alone, so calling play again does
                // not restart it; a paused one continues from where it paused.
                if (player != null && !player.isPlaying()) {
                    player.start();
                }
            } else {
                sound.setAutoplay(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true for any loaded sound, even if nothing was playing.
     */
    public boolean stop(Sound sound) {
        if (sound != null && sound.isLoaded()) {
            if (sound.type == Sound.Type.EFFECT || sound.type == Sound.Type.LOOP_EFFECT) {
                soundPool.stop(sound.getStreamID());
                sound.setStreamID(-1);
            } else {
                MediaPlayer player = sound.getPlayer();
                if (player != null) {
                    // A player that never started stays prepared. Otherwise it is stopped, reset
                    // and prepared again through createMediaPlayer, so the next play starts from
                    // the beginning.
                    if (player.isPlaying() || player.getCurrentPosition() > 0) {
                        player.stop();
                        player.reset();
                        createMediaPlayer(sound);
                    }
                }
            }
            return true;
        }

        return false;
    }

    public boolean stop(String name) {
        return stop(getSoundByName(name));
    }

    public void stop(Sound.Type type) {
        for (Sound sound : sounds) {
            if (sound.type == type) {
                stop(sound);
            }
        }
    }

    /**
     * autoPause pauses every pool stream; music players that are playing are paused and keep their
     * position.
     */
    public void pause() {
        if (soundPool != null) {
            soundPool.autoPause();
        }
        for (Sound sound : sounds) {
            MediaPlayer player = sound.getPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    /**
     * Frees the pool and every player, drops the context and empties the list, so no sound remains
     * registered.
     */
    public void release() {
        context = null;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        for (Sound sound : sounds) {
            MediaPlayer player = sound.getPlayer();
            if (player != null) {
                player.release();
                sound.setPlayer(null);
            }
        }
        sounds.clear();
    }

    /**
     * Effects come back through autoResume. Every sound with a player is passed to play, so music
     * that was not playing before pause also starts, unless it is disabled.
     */
    public void resume() {
        if (soundPool != null) {
            soundPool.autoResume();
        }
        for (Sound sound : sounds) {
            if (sound.getPlayer() != null) {
                play(sound.getName());
            }
        }
    }

    /**
     * Loads only the sounds registered so far; any added later need another init call.
     */
    public void init() {
        for (Sound sound : sounds) {
            createSound(sound);
        }
    }
}
