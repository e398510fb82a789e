/*
 * Plays ArcadeGame3 headlessly by calling update with a fixed 1/60 s step on a 320 x 240 canvas.
 * Input comes from an anonymous Input whose stick always reads 0, 0 and whose action button is the
 * field the tests toggle. Each test first calls startWithRockAt to fix the rocks in place, so
 * shots and collisions land at known frames.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.minigame.arcademachine.ArcadeMachineMinigame;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
// The app tests' configuration, so that they share one Robolectric environment.
@Config(qualifiers = AppHost.QUALIFIERS)
public class ArcadeGame3Test {
    /**
     * Read by isAction on every update, so a true value lasts exactly as many frames as the test
     * leaves it set.
     */
    private boolean action;
    private final ArcadeGame3 game = new ArcadeGame3(new ArcadeMachineMinigame.Input() {
        @Override
        public float getX() {
            return 0;
        }

        @Override
        public float getY() {
            return 0;
        }

        @Override
        public boolean isAction() {
            return action;
        }
    }, 320, 240);
    /**
     * Same size as the game, so (160, 120) is the screen's middle, where the ship starts.
     */
    private final GLCanvas canvas = new GLCanvas(320, 240);

    /**
     * Starts a game with its rocks standing still: the first at x, y, the others in a corner.
     */
    private ArcadeGame3.Rock startWithRockAt(float x, float y) {
        // Start comes before the first update, and the rocks are looked up only after that update.
        game.start();
        game.update(1 / 60f, canvas);
        ArcadeGame3.Rock first = null;
        for (Sprite sprite : game.getSprites()) {
            if (sprite instanceof ArcadeGame3.Rock) {
                sprite.linearVelocity.set(0, 0);
                sprite.angularVelocity = 0;
                if (first == null) {
                    first = (ArcadeGame3.Rock) sprite;
                    sprite.position.set(x, y);
                } else {
                    // Parks every other rock in the lower left, away from the ship in the middle
                    // and the shot's path straight up.
                    sprite.position.set(30, 210);
                }
            }
        }
        return first;
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) game.update(1 / 60f, canvas);
    }

    @Test
    public void aShotBreaksABigRockIntoTwoSmallerOnes() {
        // The ship in the middle points up, at the rock.
        ArcadeGame3.Rock rock = startWithRockAt(160, 40);
        // One frame with the button down fires a single shot; 20 more frames let it cross the 80
        // units up to the rock.
        action = true;
        frames(1);
        action = false;
        frames(20);
        assertTrue(rock.destroyed);
        assertEquals(ArcadeGame3.ROCK_POINTS[2], game.getScore());
        int pieces = 0;
        for (Sprite sprite : game.getSprites()) {
            if (sprite instanceof ArcadeGame3.Rock && ((ArcadeGame3.Rock) sprite).size == 1) pieces++;
            // The shot is gone as well, used up by the hit.
            assertFalse(sprite instanceof ArcadeGame3.Shot);
        }
        assertEquals(2, pieces);
        assertEquals(3, game.getLives());
    }

    @Test
    public void aRockOnTheShipCostsOneLifeThenTheShipIsSafeForAWhile() {
        startWithRockAt(160, 120);
        // The rock sits on the ship, so the first frame costs a life: 3 drops to 2.
        frames(1);
        assertEquals(2, game.getLives());
        // The ship came back in the middle, still under the rock, which spares it for a while.
        frames(60);
        assertEquals(2, game.getLives());
        // By frame 151 the grace period has ended and the rock, still over the middle, takes
        // another life.
        frames(90);
        assertEquals(1, game.getLives());
        // The last life goes too, and the game-over state takes the ship out of the sprite list.
        frames(180);
        assertTrue(game.isGameOver());
        ArrayList<Sprite> sprites = game.getSprites();
        assertFalse(sprites.contains(game.getShip()));
    }
}
