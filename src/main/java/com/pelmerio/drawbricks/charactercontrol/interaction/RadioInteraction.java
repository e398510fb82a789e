package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Turns a radio piece on or off. At most one radio plays at a time: its music loops and grows
 * louder as the camera comes closer. It can be switched from a vehicle too.
 */
public class RadioInteraction extends Interaction {
    public static final String SOUND_NAME = "radio";
    /**
     * The squared distance at which the music is heard at full volume.
     */
    private static final float REFERENCE_DISTANCE_SQ = 2000 * 2000;

    private final Vector3 position = new Vector3();
    private PieceView playingPiece;

    public RadioInteraction(InteractionManager manager) {
        super(manager);
        canInteractFromVehicle = true;
        manager.characterControl.getSoundHandler().addSound(SOUND_NAME, "sounds/" + SOUND_NAME + ".ogg", true);
    }

    public PieceView getPlayingPiece() {
        return playingPiece;
    }

    @Override
    protected void start() {
        final PieceView pieceView = activePiece;
        // Read before cancel(), which clears playingPiece.
        final boolean wasPlaying = playingPiece == pieceView;

        cancel();

        // Pressing the playing radio turns it off. Pressing another one moves the music to it.
        if (!wasPlaying) {
            playingPiece = pieceView;
            playMusic();
        }
    }

    @Override
    protected void cancel() {
        if (playingPiece != null) {
            manager.characterControl.getSoundHandler().stop(SOUND_NAME);
            playingPiece = null;
        }
    }

    private void playMusic() {
        CharacterControl characterControl = manager.characterControl;
        playingPiece.colliderMesh.getWorldPosition(position);
        float distanceSq = position.distanceToSq(characterControl.cameraWorldPosition);
        SoundHandler soundHandler = characterControl.getSoundHandler();
        soundHandler.play(SOUND_NAME, SoundUtils.calculateVolume(distanceSq, REFERENCE_DISTANCE_SQ, 0.05f));
    }

    @Override
    public synchronized void update(float deltaTime) {
        super.update(deltaTime);
        // A looping sound that plays already only takes the new volume.
        if (playingPiece != null) {
            if (playingPiece.isDestroyed()) {
                cancel();
            } else {
                playMusic();
            }
        }
    }

    @Override
    public void onCharacterControlStateChange(CharacterControl.State previousState, CharacterControl.State currentState) {
        if (currentState == CharacterControl.State.USING_MINIGAME) {
            cancel();
        }
    }

    @Override
    public void destroy() {
        cancel();
    }
}
