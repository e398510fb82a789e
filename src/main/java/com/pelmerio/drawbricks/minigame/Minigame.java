package com.pelmerio.drawbricks.minigame;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.airhockey.AirHockeyMinigame;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;
import com.pelmerio.drawbricks.minigame.billiards.BilliardsMinigame;
import com.pelmerio.drawbricks.minigame.chess.ChessMinigame;
import com.pelmerio.drawbricks.minigame.computer.ComputerMinigame;
import com.pelmerio.drawbricks.minigame.digitalpiano.DigitalPianoMinigame;
import com.pelmerio.drawbricks.minigame.drum.DrumMinigame;
import com.pelmerio.drawbricks.minigame.foosball.FoosballMinigame;
import com.pelmerio.drawbricks.minigame.guitar.GuitarMinigame;
import com.pelmerio.drawbricks.minigame.pinballmachine.PinballMachineMinigame;
import com.pelmerio.drawbricks.minigame.xylophone.XylophoneMinigame;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Base class for minigames played on a piece. Subclasses override setupCamera, start, update and
 * onTouchEvent, and are driven through the loader callbacks onPreLoad, onLoad and onPostLoad.
 */
public class Minigame implements AsyncLoader.OnLoadListener {
    protected final MainActivity activity;
    protected final CharacterControl characterControl;
    protected final PieceView pieceView;
    protected final PerspectiveCamera camera;
    protected boolean initialized = false;
    protected ViewHolder viewHolder;

    /**
     * Class that represents and controls the minigame.
     * @param characterControl The main character control.
     * @param pieceView  Instance of piece view of the piece used to play the minigame.
     */
    public Minigame(CharacterControl characterControl, PieceView pieceView) {
        activity = characterControl.activity;
        this.characterControl = characterControl;
        this.pieceView = pieceView;

        // 45 degree field of view with near 1 and far 1000. The aspect ratio is copied once from
        // the activity camera at construction.
        camera = new PerspectiveCamera(45, activity.getCamera().getAspect(), 1, 1000);
    }

    /**
     * Gets the game instance using the piece.
     * @param characterControl The main character control.
     * @param pieceView The piece view of the piece that is used to play the minigame.
     * @return The minigame or null.
     */
    public static Minigame getInstance(CharacterControl characterControl, PieceView pieceView) {
        // The first matching prefix wins and the match is by prefix only, so a filename such as
        // "computer_desk" would also start ComputerMinigame. Returns null for pieces that are not
        // minigames, so callers must check.
        String filename = pieceView.piece.getFilename();
        if (filename.startsWith("digital_piano")) {
            return new DigitalPianoMinigame(characterControl, pieceView);
        } else if (filename.startsWith("billiards_table")) {
            return new BilliardsMinigame(characterControl, pieceView);
        } else if (filename.startsWith("arcade_machine")) {
            return new ArcadeMachineMinigame(characterControl, pieceView);
        } else if (filename.startsWith("pinball_machine")) {
            return new PinballMachineMinigame(characterControl, pieceView);
        } else if (filename.startsWith("chess_board")) {
            return new ChessMinigame(characterControl, pieceView);
        } else if (filename.startsWith("foosball_table")) {
            return new FoosballMinigame(characterControl, pieceView);
        } else if (filename.startsWith("computer")) {
            return new ComputerMinigame(characterControl, pieceView);
        } else if (filename.startsWith("air_hockey_table")) {
            return new AirHockeyMinigame(characterControl, pieceView);
        } else if (filename.startsWith("guitar")) {
            return new GuitarMinigame(characterControl, pieceView);
        } else if (filename.startsWith("drum")) {
            return new DrumMinigame(characterControl, pieceView);
        } else if (filename.startsWith("xylophone")) {
            return new XylophoneMinigame(characterControl, pieceView);
        } else {
            return null;
        }
    }

    /**
     * Exits the minigame.
     */
    public void exit() {
        // This runs on the calling thread; the view changes below are deferred.
        characterControl.showCharacter();

        // viewHolder is cleared only when this runnable runs, so getViewHolder() still returns it
        // until then.
        activity.runOnUiThread(() -> {
            viewHolder.container.setVisibility(View.GONE);
            characterControl.getViewHolder().container.setVisibility(View.VISIBLE);
            viewHolder = null;
        });
    }

    @Override
    public void onPreLoad() {
        // viewHolder is null until this runs, so overrides must call this before using it.
        characterControl.hideCharacter();

        // Initializes the view holder.
        viewHolder = new ViewHolder(activity);
        characterControl.getViewHolder().container.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.VISIBLE);
        viewHolder.scoreboard.setVisibility(View.GONE);
        viewHolder.dPadControls.setVisibility(View.GONE);
        viewHolder.actionButton.setVisibility(View.GONE);
        // The HUD container is reused between minigames, so entries left in the scoreboard by an
        // earlier game must be removed.
        viewHolder.scoreboard.removeAllViews();
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());
    }

    @Override
    public void onLoad() {
        // The camera pose is set before it is handed to the renderer, so no frame uses an
        // unpositioned camera.
        setupCamera();

        GLRenderer renderer = activity.getRenderer();
        renderer.setCamera(camera);
        // The crossfade is revealed only after a frame has been drawn with the minigame camera.
        renderer.runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
    }

    @Override
    public void onPostLoad() {
        activity.getCharacterControl().setState(CharacterControl.State.USING_MINIGAME);
        // Set last, after the character state changes.
        initialized = true;
    }

    public PieceView getPieceView() {
        return pieceView;
    }

    public MainActivity getActivity() {
        return activity;
    }

    /**
     * Updates the minigame logic.
     * @param elapsedTime The elapsed time.
     */
    public void update(float elapsedTime) {
    }

    /**
     * Gets the assets directory of the minigame.
     * @return The path of the assets directory.
     */
    public String getAssetDir() {
        // Built from the simple class name with every "Minigame" removed: AirHockeyMinigame gives
        // "AirHockey" before the case conversion.
        return "minigames/" + StringUtils.toLowerUnderscoreCase(this.getClass().getSimpleName().replace("Minigame", ""));
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Sets the camera position and orientation for the minigame.
     */
    protected void setupCamera() {
    }

    /**
     * Starts the minigame.
     */
    public void start() {
    }

    /**
     * Handles touch events that occur on the activity view.
     * @param event The event object reporting the touch.
     */
    public void onTouchEvent(MotionEvent event) {
    }
}
