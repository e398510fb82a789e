package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

/**
 * Starts the minigame of the active piece: the character control then loads the minigame that
 * Minigame.getInstance picks for the manager's active piece.
 */
public class MinigameInteraction extends Interaction {

    public MinigameInteraction(InteractionManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        manager.setActivePiece(activePiece);
        manager.characterControl.setState(CharacterControl.State.USE_MINIGAME);
    }
}
