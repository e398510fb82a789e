/*
 * Powers one TV piece at a time. Pressing a TV turns it on, adding a glitch post-process pass and
 * drawing color bars every frame. Pressing it again, or pressing another TV, first turns the
 * current one off. The powered piece is the only state, and its GLCanvas comes from the tag of the
 * piece's view material. Entering a minigame or vehicle state, or destroying the interaction,
 * powers the TV off.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.postprocessing.VideoGlitchPass;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TVPiece;

public class TVInteraction extends Interaction {
    private final VideoGlitchPass videoGlitchPass;
    private PieceView poweredPiece;

    public TVInteraction(InteractionManager interactionManager) {
        super(interactionManager);
        videoGlitchPass = new VideoGlitchPass(manager.characterControl.activity);
        videoGlitchPass.setVerticalMovement(true);
    }

    @Override
    protected void start() {
        final PieceView pieceView = activePiece;
        // Captured before cancel() clears poweredPiece; it decides whether this press turns the
        // same TV off or switches to another.
        final boolean isPieceActive = poweredPiece == pieceView;

        cancel();

        poweredPiece = isPieceActive ? null : pieceView;
    }

    @Override
    protected void cancel() {
        if (poweredPiece != null) {
            // Removing the pass and clearing to black leaves the screen dark.
            GLCanvas glCanvas = (GLCanvas) poweredPiece.viewMesh.getMaterial().getTag();
            glCanvas.getPostProcessManager().removePass(videoGlitchPass);
            glCanvas.clear(Color.BLACK);
            poweredPiece = null;
        }
    }

    @Override
    public synchronized void update(float delta) {
        super.update(delta);

        CharacterControl.State state = manager.characterControl.getState();
        // Polled every frame as well as handled in onCharacterControlStateChange, which checks the
        // USING_ states instead.
        if (state == CharacterControl.State.USE_MINIGAME || state == CharacterControl.State.USE_VEHICLE) {
            cancel();
        }

        if (poweredPiece != null) {
            final GLCanvas glCanvas = (GLCanvas) poweredPiece.viewMesh.getMaterial().getTag();
            final TVPiece tvPiece = (TVPiece) poweredPiece.piece;
            final PostProcessManager postProcessManager = glCanvas.getPostProcessManager();

            // The pass is added lazily in update and checked first, so it is attached to the
            // canvas only once.
            if (!postProcessManager.hasPass(videoGlitchPass)) {
                postProcessManager.addPass(videoGlitchPass);
            }
            tvPiece.drawColorBars(glCanvas);
        }
    }

    @Override
    public void destroy() {
        cancel();
    }

    @Override
    public void onCharacterControlStateChange(CharacterControl.State oldState, CharacterControl.State newState) {
        if (newState == CharacterControl.State.USING_MINIGAME || newState == CharacterControl.State.USING_VEHICLE) {
            cancel();
        }
    }
}
