/*
 * Each frame, update runs one of three states on the screen canvas: the menu reads the controls
 * and draws the list, playing hands the canvas to the chosen game, and game over counts down
 * before going back to the menu. onPreLoad shows the HUD d-pad and action button and feeds the
 * button's touches into actionDown. onLoad then builds the screen and both games, which all share
 * the one input object and reach the HUD only through it. exit frees the screen before the base
 * class exits.
 */
package com.pelmerio.drawbricks.minigame.arcademachine;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.minigame.MinigameScreen;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame.ArcadeGame;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3.ArcadeGame3;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * An arcade machine whose games play on its screen, a canvas on the piece's "Screen" marker. The
 * machine starts on its menu: the d-pad picks a game and the action button starts it; the d-pad
 * and the action button then play it. When a game ends its score shows for a moment, and the menu
 * comes back with the best score of each game.
 */
public class ArcadeMachineMinigame extends Minigame {
    /**
     * Canvas size in pixels, handed to MinigameScreen and ArcadeGame3; ArcadeGame's 20 by 15 tiles
     * of 16 pixels fill it exactly.
     */
    public static final int SCREEN_WIDTH = 320;
    public static final int SCREEN_HEIGHT = 240;
    /**
     * Counted down by the elapsedTime given to update.
     */
    private static final float GAME_OVER_TIME = 2;

    /**
     * What a game reads of the machine's controls: the d-pad (x right, y up, -1 to 1) and whether
     * the action button is held.
     */
    public interface Input {
        float getX();

        float getY();

        boolean isAction();
    }

    /**
     * A game of the machine, drawn on the screen's canvas by update.
     */
    public interface Game {
        String getTitle();

        void start();

        void update(float delta, GLCanvas canvas);

        boolean isGameOver();

        int getScore();
    }

    public enum State {MENU, PLAYING, GAME_OVER}

    private MinigameScreen screen;
    private Game[] games;
    private int[] highScores;
    private int selectedGame = 0;
    private State state = State.MENU;
    private float gameOverTime = 0;
    /**
     * Set by the action button's touch listener and read by update and by the games through input;
     * volatile, so a write is seen across threads.
     */
    private volatile boolean actionDown = false;
    /**
     * These two make the menu act once per press: each is set when its press is used and cleared
     * only once the control is let go.
     */
    private boolean actionHandled = false;
    private boolean dPadHandled = false;

    public ArcadeMachineMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    /**
     * The d-pad and the action button of the minigame HUD.
     */
    public final Input input = new Input() {
        @Override
        public float getX() {
            // With no view holder, the d-pad reads as centred.
            return viewHolder != null ? viewHolder.dPadControls.getDeltaX() : 0;
        }

        @Override
        public float getY() {
            return viewHolder != null ? viewHolder.dPadControls.getDeltaY() : 0;
        }

        @Override
        public boolean isAction() {
            return actionDown;
        }
    };

    public void setActionDown(boolean actionDown) {
        this.actionDown = actionDown;
    }

    public State getState() {
        return state;
    }

    public Game getSelectedGame() {
        return games[selectedGame];
    }

    public int getSelectedGameIndex() {
        return selectedGame;
    }

    public void selectGame(int index) {
        // Wraps any index into range, negatives too: with 2 games, -1 gives ((-1 % 2) + 2) % 2 =
        // 1, and 2 gives 0.
        selectedGame = ((index % games.length) + games.length) % games.length;
    }

    public void startSelectedGame() {
        // start resets the game before the state changes, so the next update draws a fresh game.
        games[selectedGame].start();
        state = State.PLAYING;
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();
        viewHolder.dPadControls.setVisibility(View.VISIBLE);
        viewHolder.actionButton.setVisibility(View.VISIBLE);
        viewHolder.actionButton.setBackgroundResource(R.drawable.shoot_button_3);
        // Every event is consumed; a move keeps the button held, and only up or cancel lets it go.
        viewHolder.actionButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                actionDown = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                actionDown = false;
            }
            return true;
        });
    }

    @Override
    public void onLoad() {
        // screen, games and highScores are built before super.onLoad runs, since setupCamera and
        // update read them.
        screen = new MinigameScreen(pieceView, SCREEN_WIDTH, SCREEN_HEIGHT);
        screen.canvas.setFont(FontUtils.getFont(activity, "PressStart2P"));
        // This order is the menu order and also the index into highScores.
        games = new Game[]{new ArcadeGame(input), new ArcadeGame3(input, SCREEN_WIDTH, SCREEN_HEIGHT)};
        highScores = new int[games.length];
        super.onLoad();
    }

    @Override
    protected void setupCamera() {
        screen.setupCamera(camera);
    }

    @Override
    public void update(float elapsedTime) {
        super.update(elapsedTime);
        GLCanvas canvas = screen.canvas;
        // Nothing carries over between frames: each state redraws all it shows.
        canvas.clear(Color.BLACK);
        switch (state) {
            case MENU:
                updateMenu();
                drawMenu(canvas);
                break;
            case PLAYING: {
                Game game = games[selectedGame];
                game.update(elapsedTime, canvas);
                if (game.isGameOver()) {
                    // Only the best score of each game is kept, and only in this object.
                    highScores[selectedGame] = Math.max(highScores[selectedGame], game.getScore());
                    gameOverTime = GAME_OVER_TIME;
                    state = State.GAME_OVER;
                }
                break;
            }
            case GAME_OVER:
                // Text size and colour are whatever was set last; the two lines sit 12 pixels
                // above and below mid-height, at y 108 and 132.
                drawCentered(canvas, "GAME OVER", SCREEN_HEIGHT / 2f - 12);
                drawCentered(canvas, "SCORE " + games[selectedGame].getScore(), SCREEN_HEIGHT / 2f + 12);
                gameOverTime -= elapsedTime;
                if (gameOverTime <= 0) {
                    state = State.MENU;
                    // A button still held from the game does not start the next one.
                    actionHandled = actionDown;
                }
                break;
        }
    }

    private void updateMenu() {
        float y = input.getY();
        // Past half-way, up (y > 0) moves to the previous game and down to the next; the stick
        // must come back inside 0.5 before it can step again.
        if (Math.abs(y) > 0.5f) {
            if (!dPadHandled) {
                selectGame(selectedGame + (y > 0 ? -1 : 1));
                dPadHandled = true;
            }
        } else {
            dPadHandled = false;
        }
        // The game starts on the press itself; holding the button starts nothing more.
        if (actionDown) {
            if (!actionHandled) {
                actionHandled = true;
                startSelectedGame();
            }
        } else {
            actionHandled = false;
        }
    }

    private void drawMenu(GLCanvas canvas) {
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.setTextSize(14);
        canvas.setColor(0xFFEA00);
        // Title at y 40, then one line per game from y 100, 24 pixels apart (the second at 124);
        // the selected one is white with "> ", the others grey.
        drawCentered(canvas, "ARCADE", 40);
        canvas.setTextSize(10);
        for (int i = 0; i < games.length; i++) {
            canvas.setColor(i == selectedGame ? 0xFFFFFF : 0x757575);
            String line = (i == selectedGame ? "> " : "  ") + games[i].getTitle() + "  " + highScores[i];
            drawCentered(canvas, line, 100 + i * 24);
        }
    }

    private static void drawCentered(GLCanvas canvas, String text, float y) {
        canvas.drawText(text, SCREEN_WIDTH / 2f, y, GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
    }

    @Override
    public void exit() {
        // Detaches the quad from the piece and frees its canvas before the base class exit.
        screen.destroy();
        super.exit();
    }
}
