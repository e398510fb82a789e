package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Each piece that has an interaction mode has its own interaction to control it. For example, if
 * the interaction mode of a piece is DOOR, then a DoorInteraction is created and
 * controllable character can open or close that door.
 */
public abstract class Interaction {
    protected final InteractionManager manager;
    protected PieceView activePiece;
    /**
     * A single pending request, carried out on the next update. A newer request replaces an older
     * one.
     */
    private RequestAction requestAction = RequestAction.NONE;
    protected boolean canInteractFromVehicle = false;

    public Interaction(InteractionManager manager) {
        this.manager = manager;
    }

    /**
     * Start an interaction with the active piece.
     */
    protected void start() {
    }

    /**
     * Cancel the interaction with the active piece.
     */
    protected void cancel() {
    }

    /**
     * Update the interaction, carrying out a pending start or cancel request.
     *
     * @param deltaTime time elapsed between the previous frame and the current frame
     */
    public synchronized void update(float deltaTime) {
        // Checking and starting happen inside the same synchronized update, so the piece cannot
        // change in between.
        if (requestAction == RequestAction.START) {
            boolean canStart = isCanStart();
            if (canStart) start();
            requestAction = RequestAction.NONE;
            // Cleared after every start attempt, so cancel must not rely on activePiece.
            activePiece = null;
            // Only interactions that set manager.interacting in requestStart become the current
            // interaction. A refused start clears the flag.
            if (manager.interacting) {
                if (canStart) {
                    manager.currentInteraction = this;
                } else {
                    manager.interacting = false;
                }
            }
        } else if (requestAction == RequestAction.CANCEL) {
            cancel();
            manager.interacting = false;
            requestAction = RequestAction.NONE;
        }
    }

    /**
     * Request an interaction to start. Begins by checking if the state of the character control
     * allows interaction. However, if the interaction is a MinigameInteraction and no-ads has not
     * been purchased, it displays an interstitial and then restores the state before allowing the
     * minigame to start.
     *
     * @param activePiece piece with which the character will interact
     */
    protected synchronized void requestStart(PieceView activePiece) {
        this.activePiece = activePiece;

        CharacterControl characterControl = manager.characterControl;
        CharacterControl.State currentState = characterControl.getState();
        // Requests made in any other state are dropped, but activePiece is still stored.
        if (currentState == CharacterControl.State.PLAYING || currentState == CharacterControl.State.USING_VEHICLE) {
            if (this instanceof MinigameInteraction && !characterControl.activity.billingProvider.isNoAdsPurchased()) {
                characterControl.setState(CharacterControl.State.PAUSED);
                // The game stays paused while the interstitial shows. The callback restores the
                // earlier state and queues the start whether or not the ad completed.
                characterControl.activity.getInterstitialAdManager().show("minigame", 4, completed -> {
                    characterControl.setState(currentState);
                    requestAction = RequestAction.START;
                });
            } else {
                requestAction = RequestAction.START;
            }
        }
    }

    /**
     * Request an interaction to cancel.
     */
    protected synchronized void requestCancel() {
        // Synchronized with update, so the write is picked up by the next update.
        requestAction = RequestAction.CANCEL;
    }

    /**
     * Inform whether it is possible to start the interaction.
     *
     * @return whether it is possible to start the interaction
     */
    protected boolean isCanStart() {
        // The piece must have a physics body and be moving at under 3 units of speed.
        return activePiece != null && activePiece.body != null
                && Math.abs(activePiece.body.linearVelocity.length()) < 3F;
    }

    /**
     * Receives a broadcast from the character control when its state changes, informing the
     * previous state and the new state.
     *
     * @param previousState previous state
     * @param currentState  new state
     */
    public void onCharacterControlStateChange(CharacterControl.State previousState, CharacterControl.State currentState) {
    }

    /**
     * Restore the interaction state of a piece.
     *
     * @param pieceView            piece being restored to its initial state
     * @param fromCharacterControl whether the restoration comes from the character control
     */
    public void onRestorePieceState(PieceView pieceView, boolean fromCharacterControl) {
    }

    /**
     * Free up memory.
     */
    public void destroy() {
    }

    private enum RequestAction {
        NONE,
        START,
        CANCEL
    }

    /**
     * Identifies the mode of interaction of a piece.
     */
    public enum Mode {
        DOOR,
        CHAIR,
        MOTORCYCLE,
        MINIGAME,
        RAIL_SWITCH,
        RADIO,
        TV
    }
}
