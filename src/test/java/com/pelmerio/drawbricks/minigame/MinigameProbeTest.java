package com.pelmerio.drawbricks.minigame;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.widget.HUDSection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS, shadows = AssetSoundPoolShadow.class)
public class MinigameProbeTest {
    private final MinigamePlayer player = new MinigamePlayer();

    @After
    public void tearDown() {
        player.host.finish();
    }

    void billiards(float pull) throws Exception {
        Minigame m = player.start(201, 32);
        Object[] balls = ReflectionHelpers.getField(m, "balls");
        Object3D white = ReflectionHelpers.getField(balls[0], "mesh");
        Object3D cue = ReflectionHelpers.getField(m, "cueStick");
        player.host.frames(2);
        Vector3 camPos = player.activity.getActiveCamera().position;
        System.out.println("white " + white.position + " cue " + cue.position + " cam " + camPos);
        Vector3 dir = cue.position.clone().sub(white.position); dir.y = 0; dir.normalize();
        Vector3 a = white.position.clone().add(dir.clone().multiply(30));
        Vector3 b = white.position.clone().add(dir.clone().multiply(30 + pull));
        float[] sa = player.screen(a), sb = player.screen(b);
        System.out.println("drag " + sa[0] + "," + sa[1] + " -> " + sb[0] + "," + sb[1]);
        player.drag(a, b);
        System.out.println("state " + ReflectionHelpers.getField(m, "state") + " strength " + ReflectionHelpers.getField(m, "strength"));
        for (int i = 0; i < 600; i++) {
            player.host.frame();
            if (i % 60 == 0) {
                StringBuilder sb2 = new StringBuilder();
                for (Object ball : balls) sb2.append(ReflectionHelpers.<Boolean>getField(ball, "fallen") ? "F" : ".");
                HUDSection score = ReflectionHelpers.getField(m, "hudsScore");
                System.out.println(i + " white " + white.position + " " + sb2 + " score " + score.getValue() + " state " + ReflectionHelpers.getField(m, "state"));
            }
        }
    }

    @Test public void pinballRest() throws Exception {
        Minigame m = player.start(203, 48);
        com.pelmerio.bricks3dphysics.objects.Body ball = ReflectionHelpers.getField(m, "ballBody");
        Object spring = ReflectionHelpers.getField(m, "springConstraint");
        com.pelmerio.bricks3dphysics.objects.Body cap1 = ReflectionHelpers.getField(spring, "bodyA");
        for (int i = 0; i < 240; i++) { player.host.frame(); if (i % 10 == 0) System.out.println("rest " + i + " ball " + ball.position + " cap1 " + cap1.position + " gap " + cap1.position.distanceTo(ball.position) + " v " + ball.linearVelocity); }
    }

    @Test public void pinball() throws Exception {
        Minigame m = player.start(203, 48);
        com.pelmerio.bricks3dphysics.objects.Body ball = ReflectionHelpers.getField(m, "ballBody");
        java.util.List<?> flippers = ReflectionHelpers.getField(m, "flippers");
        android.view.View action = player.hud(com.pelmerio.drawbricks.R.id.IVActionButton);
        System.out.println("ball " + ball.position + " action " + action.getVisibility() + " " + action.getWidth());
        player.host.touch(action, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        Object spring = ReflectionHelpers.getField(m, "springConstraint");
        com.pelmerio.bricks3dphysics.objects.Body cap1 = ReflectionHelpers.getField(spring, "bodyA");
        com.pelmerio.bricks3dphysics.objects.Body cap2 = ReflectionHelpers.getField(spring, "bodyB");
        System.out.println("cap1 " + cap1.position + " cap2 " + cap2.position + " init " + ReflectionHelpers.callInstanceMethod(spring, "getInitialDistance"));
        for (int i = 0; i < 60; i++) { player.host.frame(); if (i % 5 == 0) System.out.println("hold " + i + " ball " + ball.position + " cap1 " + cap1.position + " v " + cap1.linearVelocity); }
        player.host.touch(action, android.view.MotionEvent.ACTION_UP, 5, 5);
        for (int i = 0; i < 600; i++) { player.host.frame(); if (i % 20 == 0) System.out.println(i + " cap1 " + cap1.position + " ball " + ball.position + " v " + ball.linearVelocity + " score " + ((com.pelmerio.drawbricks.minigame.pinballmachine.PinballMachineMinigame) m).getScore()); }
        android.view.View gl = player.activity.getGLView();
        player.host.touch(gl, android.view.MotionEvent.ACTION_DOWN, 100, 400);
        player.host.frames(5);
        System.out.println("flipper L angle held " + ((com.pelmerio.drawbricks.minigame.pinballmachine.Flipper) flippers.get(0)).getAngle() + " R " + ((com.pelmerio.drawbricks.minigame.pinballmachine.Flipper) flippers.get(1)).getAngle());
        player.host.touch(gl, android.view.MotionEvent.ACTION_UP, 100, 400);
        player.host.frames(5);
        System.out.println("flipper L angle " + ((com.pelmerio.drawbricks.minigame.pinballmachine.Flipper) flippers.get(0)).getAngle());
    }

    @Test public void b10() throws Exception { billiards(10); }
    @Test public void b25() throws Exception { billiards(25); }
    @Test public void b50() throws Exception { billiards(50); }
}
