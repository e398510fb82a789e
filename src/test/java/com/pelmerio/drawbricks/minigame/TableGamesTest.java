package com.pelmerio.drawbricks.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.pinballmachine.Flipper;
import com.pelmerio.drawbricks.minigame.pinballmachine.PinballMachineMinigame;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.widget.HUDSection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The table games (billiards, pinball machine, foosball, air hockey) started by a character in
 * play mode at their piece, played by touch and left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class TableGamesTest {
    private final MinigamePlayer player = new MinigamePlayer();

    @After
    public void tearDown() {
        player.host.finish();
    }

    /**
     * A drag on the GL view between two world points, one move a frame (the games read a move
     * per frame, as on a device).
     */
    private void drag(Vector3 from, Vector3 to) {
        final float[] a = player.screen(from), b = player.screen(to);
        player.host.drag(a[0], a[1], b[0], b[1]);
    }

    private static boolean fallen(Object ball) {
        return ReflectionHelpers.getField(ball, "fallen");
    }

    @Test
    public void billiardsPottedBallsScore() throws Exception {
        Minigame billiards = player.start(201, 32);
        Object[] balls = ReflectionHelpers.getField(billiards, "balls");
        Object3D white = ReflectionHelpers.getField(balls[0], "mesh");
        Object3D cue = ReflectionHelpers.getField(billiards, "cueStick");
        HUDSection score = ReflectionHelpers.getField(billiards, "hudsScore");
        player.host.frames(2);
        // Pulls the stick back 25 of its 50 along its length: a half-strength break.
        Vector3 back = cue.position.clone().sub(white.position);
        back.y = 0;
        back.normalize();
        player.drag(white.position.clone().add(back.clone().multiply(30)), white.position.clone().add(back.clone().multiply(55)));
        player.host.playFrames(480);

        // Two balls in the turn: 100, then 200 at the grown multiplier; the stick is back.
        int potted = 0;
        for (Object ball : balls) potted += fallen(ball) ? 1 : 0;
        assertEquals(2, potted);
        assertFalse(fallen(balls[0]));
        assertEquals(300, score.getValue(), 0);
        assertEquals(3, score.getMultiplier());
        assertTrue(cue.isVisible());

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void billiardsWhiteBallAndTimeUpMenu() throws Exception {
        Minigame billiards = player.start(201, 32);
        Object[] balls = ReflectionHelpers.getField(billiards, "balls");
        Body white = ReflectionHelpers.getField(balls[0], "body");
        HUDSection score = ReflectionHelpers.getField(billiards, "hudsScore");
        HUDSection time = ReflectionHelpers.getField(billiards, "hudsTime");
        Vector3 whiteStart = white.position.clone();

        // The white ball in a corner pocket comes back to its spot and the multiplier drops to 1.
        score.setMultiplier(3);
        white.position.copy(player.world(new Vector3(106, 24, 42)));
        player.host.playFrames(30);
        assertTrue(white.position.distanceTo(whiteStart) < 1);
        assertEquals(1, score.getMultiplier());
        assertEquals(0, score.getValue(), 0);

        // Time up: the menu offers to replay (a new game: score and time reset) or to leave.
        score.setValue(500);
        ReflectionHelpers.setField(billiards, "currentTime", 0.5f);
        player.host.playFrames(40);
        assertEquals("Time is up!", ((TextView) player.host.view("TextView")).getText().toString());
        player.host.click("BTConfirm");
        assertEquals(player.activity.getWindow().getDecorView(), player.host.window());
        player.host.frames(2);
        assertEquals(0, score.getValue(), 0);
        assertTrue(time.getValue() > 299);

        ReflectionHelpers.setField(billiards, "currentTime", 0.5f);
        player.host.playFrames(40);
        player.host.click("BTCancel");
        player.host.frameUntil(() -> player.characterControl.getState() == CharacterControl.State.PLAYING);
    }

    @Test
    public void pinballPlungerLaunchesAndBumperScores() throws Exception {
        PinballMachineMinigame pinball = (PinballMachineMinigame) player.start(203, 48);
        Body ball = ReflectionHelpers.getField(pinball, "ballBody");
        Vector3 spawn = (Vector3) ball.getTag();
        List<Flipper> flippers = ReflectionHelpers.getField(pinball, "flippers");

        // The spring button held for a second pulls the plunger back; let go, it shoots the
        // ball up the lane into a bumper.
        View spring = player.hud(R.id.IVActionButton);
        assertEquals(View.VISIBLE, spring.getVisibility());
        player.host.touch(spring, MotionEvent.ACTION_DOWN, 5, 5);
        player.host.playFrames(60);
        player.host.touch(spring, MotionEvent.ACTION_UP, 5, 5);
        player.host.playFrames(20);
        assertTrue(ball.position.z < spawn.z - 10);
        for (int i = 0; i < 20 && pinball.getScore() == 0; i++) player.host.playFrames(10);
        assertEquals(20, pinball.getScore());

        // The ball that drops into the hole comes back to the lane; the score restarts, the high
        // score stays. Where the ball goes from the bumper varies, so it is dropped over the hole.
        Body hole = ReflectionHelpers.getField(pinball, "holeBody");
        hole.aabb.getCenter(ball.position).y = hole.aabb.max.y + 4;
        ball.previousPosition.copy(ball.position);
        ball.linearVelocity.set(0, 0, 0);
        for (int i = 0; i < 40 && pinball.getScore() > 0; i++) player.host.playFrames(10);
        assertEquals(0, pinball.getScore());
        assertEquals(20, (int) ReflectionHelpers.getField(pinball, "highScore"));
        assertTrue(ball.position.distanceTo(spawn) < 8);

        // A finger on the left half lifts the left flippers only, until it lets go.
        View gl = player.activity.getGLView();
        player.host.touch(gl, MotionEvent.ACTION_DOWN, 100, 400);
        player.host.frames(4);
        assertEquals(Flipper.MAX_ANGLE, flippers.get(0).getAngle(), 0);
        assertEquals(0, flippers.get(1).getAngle(), 0);
        player.host.touch(gl, MotionEvent.ACTION_UP, 100, 400);
        player.host.frames(4);
        assertEquals(0, flippers.get(0).getAngle(), 0);

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void foosballGoalCounts() throws Exception {
        Minigame foosball = player.start(205, 32);
        Body ball = ReflectionHelpers.getField(foosball, "ballBody");
        Object3D ballMesh = ReflectionHelpers.getField(foosball, "ballMesh");
        Vector3 ballStart = ball.position.clone();
        List<Object3D> rods = ReflectionHelpers.getField(foosball, "objects");
        TextView score = (TextView) player.hud(R.id.TVScore);
        assertEquals("0 - 0", score.getText().toString());

        // A flick across the player's rod in front of the ball kicks it down the table; the AI's
        // rod sends it back past the player's rods into the player's goal.
        Vector3 across = new Vector3(0, 0, -18);
        drag(rods.get(2).position, rods.get(2).position.clone().add(across));
        for (int i = 0; i < 40 && score.getText().toString().equals("0 - 0"); i++) player.host.playFrames(15);
        assertEquals("0 - 1", score.getText().toString());
        assertFalse(ballMesh.isVisible());

        // A second later the ball is back at the start.
        player.host.playFrames(60);
        assertTrue(ballMesh.isVisible());
        assertTrue(ball.position.distanceTo(ballStart) < 1);

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }

    @Test
    public void airHockeyAIHitterMoves() throws Exception {
        Minigame hockey = player.start(207, 32);
        Body hitter = ReflectionHelpers.getField(hockey, "hitterBody1");
        Body ai = ReflectionHelpers.getField(hockey, "hitterBody2");
        Body disc = ReflectionHelpers.getField(hockey, "discBody");
        Object3D discMesh = ReflectionHelpers.getField(hockey, "discMesh");
        Vector3 aiStart = ai.position.clone();
        Vector3 discStart = disc.position.clone();

        // The disc starts on the player's half: the AI waits at its spot.
        player.host.playFrames(30);
        assertTrue(ai.position.distanceTo(aiStart) < 0.5f);

        // Dragging the hitter through the disc shoots it to the AI's half, where the AI goes for
        // it, and on into the AI's goal: a goal for the player's side (B), the disc off the table.
        drag(hitter.position.clone(), disc.position.clone().multiply(2).sub(hitter.position));
        player.host.playFrames(30);
        assertTrue(ai.position.x < aiStart.x - 4);
        assertTrue(hitter.position.x < player.piece.viewMesh.position.x);
        player.host.playFrames(30);
        assertEquals(0, (int) ReflectionHelpers.getField(hockey, "currentScoreA"));
        assertEquals(1, (int) ReflectionHelpers.getField(hockey, "currentScoreB"));
        assertFalse(discMesh.isVisible());

        // A second later the disc is back at its start.
        player.host.playFrames(60);
        assertTrue(discMesh.isVisible());
        assertEquals(discStart.y, disc.position.y, 1);

        player.leave();
        assertEquals(CharacterControl.State.PLAYING, player.characterControl.getState());
    }
}
