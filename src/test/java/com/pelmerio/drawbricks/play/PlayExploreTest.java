package com.pelmerio.drawbricks.play;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class PlayExploreTest {
    private final AppHost host = new AppHost(System.out::println);
    private MainActivity activity;
    private CharacterControl cc;

    @After
    public void tearDown() {
        host.finish();
    }

    private void play(String pieces) throws Exception {
        File file = new File(FileManager.getGalleryDir(RuntimeEnvironment.getApplication()), "play.brk");
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"metadata\": {\"version\": 3, \"type\": \"building\"},\n\"pieces\": [" + pieces + "]}");
        }
        host.setFrameTime(1 / 60f);
        activity = host.start(new Intent().putExtra("filename", file.getPath()));
        host.frames(3);
        host.click("tool_character_control");
        if (host.window() != activity.getWindow().getDecorView()) host.back();
        PieceView first = null;
        for (Object3D o : activity.objects) {
            if (PieceHelper.isPiece(o) && ((PieceView) o.getTag()).piece.getId() == 19) { first = (PieceView) o.getTag(); break; }
        }
        com.pelmerio.bricks3dengine.camera.Camera camera = activity.getCamera();
        camera.updateMatrixWorld();
        com.pelmerio.bricks3dengine.math.Vector3 sp = first.colliderMesh.position.clone().applyMatrix4(camera.matrixWorldInverse).applyMatrix4(camera.projectionMatrix);
        host.tap((sp.x + 1) / 2 * AppHost.WIDTH, (1 - sp.y) / 2 * AppHost.HEIGHT);
        for (int i = 0; i < 10; i++) {
            host.frame();
            cc = activity.getCharacterControl();
            if (cc != null && cc.controllableCharacter != null) System.out.println("start " + cc.getState() + " " + pos() + " dt " + activity.getRenderer().clock.getDeltaTime());
        }
        cc = activity.getCharacterControl();
        System.out.println("state " + cc.getState() + " radius " + cc.controllableCharacter.pieceView.getRadius() + " pos " + pos());
    }

    private String pos() {
        return cc.controllableCharacter.pieceView.colliderMesh.position.toString();
    }

    private PieceView piece(int id) {
        for (Object3D o : activity.objects) {
            if (PieceHelper.isPiece(o) && ((PieceView) o.getTag()).piece.getId() == id && o.getTag() != cc.controllableCharacter.pieceView) return (PieceView) o.getTag();
        }
        return null;
    }

    private void report(String what, int id) {
        PieceView p = piece(id);
        System.out.println(what + ": state " + cc.getState() + " interacting " + cc.getInteractionManager().isInteracting()
                + " button " + cc.getViewHolder().interactionButton.getVisibility() + " active " + (cc.getInteractionManager().getActivePiece() != null)
                + " opened " + p.getAttribute("opened") + " anim q " + p.getAnimationObject().quaternion + " radius " + p.getRadius()
                + " charParent " + cc.controllableCharacter.mesh.getParent() + " pos " + pos());
    }

    private void interact(int id, String piece) throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n" + piece);
        host.frames(5);
        report("before", id);
        host.click("IVInteractionButton");
        host.frames(5);
        report("after 1", id);
        host.frames(30);
        report("after 30", id);
        host.click("IVInteractionButton");
        host.frames(30);
        report("after 2nd", id);
    }

    @Test
    public void door() throws Exception {
        interact(123, "{\"id\": 123, \"color\": -1, \"pos\": [0, 48, 80], \"rot\": [0, 0, 0, 1]}");
    }

    @Test
    public void chair() throws Exception {
        interact(125, "{\"id\": 125, \"color\": -1, \"pos\": [0, 32, 80], \"rot\": [0, 0, 0, 1]}");
    }

    @Test
    public void motorcycle() throws Exception {
        interact(108, "{\"id\": 108, \"color\": -1, \"pos\": [0, 32, 100], \"rot\": [0, 0, 0, 1]}");
    }

    @Test
    public void rail() throws Exception {
        interact(126, "{\"id\": 126, \"color\": -1, \"pos\": [0, 8, 80], \"rot\": [0, 0, 0, 1]}");
    }

    @Test
    public void tv() throws Exception {
        interact(122, "{\"id\": 122, \"color\": -1, \"pos\": [0, 24, 80], \"rot\": [0, 0, 0, 1]}");
    }

    @Test
    public void radio() throws Exception {
        interact(121, "{\"id\": 121, \"color\": -1, \"pos\": [0, 16, 80], \"rot\": [0, 0, 0, 1]}");
        System.out.println("sound " + cc.getSoundHandler().isAnyPlaying());
    }

    @Test
    public void minigame() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n{\"id\": 200, \"color\": -1, \"pos\": [0, 32, 120], \"rot\": [0, 0, 0, 1]}");
        host.frames(5);
        report("before", 200);
        host.click("IVInteractionButton");
        host.frames(30);
        report("after", 200);
        host.click("IVPauseButton");
        host.click("BTExit");
        host.frames(30);
        report("exit1", 200);
        host.click("IVPauseButton");
        host.click("BTExit");
        host.frames(10);
        System.out.println("mode " + activity.isCharacterControlMode() + " toolbar " + activity.findViewById(R.id.LLToolbarLeft).getVisibility());
    }

    @Test
    public void shoot() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1], \"config\": {\"equipments\": [2]}},\n"
                + "{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 300], \"rot\": [0, 0, 0, 1], \"config\": {\"team\": 2}}");
        host.frames(5);
        PieceView t = piece(19);
        System.out.println("target hp " + t.getAttribute("hp") + " shoot " + cc.getViewHolder().shootButton.getVisibility());
        host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 0; i < 40; i++) {
            host.frame();
            System.out.println("hp " + t.getAttribute("hp") + " ammo " + cc.getViewHolder().ammoView);
        }
        host.touch("FLShootButton", MotionEvent.ACTION_UP, 10, 10);
        System.out.println("target hp " + t.getAttribute("hp"));
    }

    @Test
    public void enemy() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n"
                + "{\"id\": 19, \"color\": -1, \"pos\": [0, 48, -600], \"rot\": [0, 0, 0, 1], \"config\": {\"team\": 1, \"equipments\": [6]}}");
        PieceView e = piece(19);
        long t0 = System.currentTimeMillis();
        int n = 0;
        while (e.getAttribute("agent") == null && n < 400) { host.frame(); n++; }
        System.out.println("agent after " + n + " frames " + (System.currentTimeMillis() - t0) + " ms");
        com.pelmerio.bricks3dengine.ai.SteeringAgent agent = (com.pelmerio.bricks3dengine.ai.SteeringAgent) e.getAttribute("agent");
        com.pelmerio.bricks3dphysics.objects.Body pb = cc.controllableCharacter.pieceView.body;
        for (int i = 0; i < 40; i++) {
            host.frame();
            com.pelmerio.bricks3dengine.math.Cone v = new com.pelmerio.bricks3dengine.math.Cone();
            v.setDistance(1000); v.setAngle(70); v.origin.copy(agent.position); agent.getDirection(v.direction);
            com.pelmerio.bricks3dengine.ai.MemorySystem ms = (com.pelmerio.bricks3dengine.ai.MemorySystem) agent.getTag("memorySystem");
            System.out.println("enemy " + agent.position + " dir " + v.direction + " state " + agent.getTag("state") + " player " + pb.position + " sees " + v.contains(pb.position)
                + " record " + (ms != null ? ms.hasRecord(pb) : null) + " wm " + agent.getTag("weaponManager") + " hp " + cc.controllableCharacter.pieceView.getAttribute("hp"));
        }
    }

    @Test
    public void platform() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 240, 0], \"rot\": [0, 0, 0, 1]},\n"
                + "{\"id\": 1, \"color\": -1, \"pos\": [0, 32, 0], \"rot\": [0, 0, 0, 1]},"
                + "{\"id\": 1, \"color\": -1, \"pos\": [0, 96, 0], \"rot\": [0, 0, 0, 1]},"
                + "{\"id\": 1, \"color\": -1, \"pos\": [0, 160, 0], \"rot\": [0, 0, 0, 1]}");
        for (com.pelmerio.bricks3dphysics.objects.Body b : cc.getPhysicsManager().world.getBodies()) {
            StringBuilder sb = new StringBuilder("body " + b.getType() + " mass " + b.getMass() + " pos " + b.position + " q " + b.quaternion + " aabb " + b.aabb.min + ".." + b.aabb.max + " tag " + (b.getTag() instanceof PieceView ? ((PieceView) b.getTag()).piece.getName() : b.getTag()));
            for (com.pelmerio.bricks3dphysics.shapes.ShapeChild ch : b.children) sb.append(" [" + ch.shape.getClass().getSimpleName() + " " + ch.position + "]");
            System.out.println(sb);
        }
        for (int i = 0; i < 10; i++) { host.frame(); System.out.println("plat " + pos() + " dt " + activity.getRenderer().clock.getDeltaTime() + " body " + cc.controllableCharacter.pieceView.body.position + " v " + cc.controllableCharacter.pieceView.body.linearVelocity); }
    }

    @Test
    public void devices() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n{\"id\": 122, \"color\": -1, \"pos\": [0, 24, 80], \"rot\": [0, 0, 0, 1]}");
        host.frames(10);
        PieceView tv = piece(122);
        com.pelmerio.bricks3dengine.renderer.GLCanvas canvas = (com.pelmerio.bricks3dengine.renderer.GLCanvas) tv.viewMesh.getMaterial().getTag();
        System.out.println("tv before " + canvas.getPostProcessManager().hasPasses());
        host.click("IVInteractionButton");
        host.frames(3);
        System.out.println("tv after " + canvas.getPostProcessManager().hasPasses());
        host.click("IVInteractionButton");
        host.frames(3);
        System.out.println("tv off " + canvas.getPostProcessManager().hasPasses());
        host.finish();
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n{\"id\": 121, \"color\": -1, \"pos\": [0, 16, 80], \"rot\": [0, 0, 0, 1]}");
        host.frames(10);
        System.out.println("radio before " + cc.getSoundHandler().isAnyPlaying());
        host.click("IVInteractionButton");
        host.frames(3);
        System.out.println("radio after " + cc.getSoundHandler().isAnyPlaying());
        host.click("IVInteractionButton");
        host.frames(3);
        System.out.println("radio off " + cc.getSoundHandler().isAnyPlaying());
    }

    @Test
    public void piano() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n{\"id\": 200, \"color\": -1, \"pos\": [120, 32, 0], \"rot\": [0, 0, 0, 1]}");
        host.frames(10);
        report("before", 200);
        host.click("IVInteractionButton");
        for (int i = 0; i < 30 && cc.getState() != CharacterControl.State.USING_MINIGAME; i++) host.frame();
        System.out.println("after " + cc.getState());
        host.click("IVPauseButton");
        System.out.println("exit label " + ((android.widget.TextView) host.view("BTExit")).getText());
        host.click("BTExit");
        for (int i = 0; i < 30 && cc.getState() != CharacterControl.State.PLAYING; i++) host.frame();
        System.out.println("after exit1 " + cc.getState() + " mode " + activity.isCharacterControlMode());
        host.click("IVPauseButton");
        System.out.println("exit label " + ((android.widget.TextView) host.view("BTExit")).getText());
        host.click("BTExit");
        host.frames(10);
        System.out.println("mode " + activity.isCharacterControlMode() + " toolbar " + activity.findViewById(R.id.LLToolbarLeft).getVisibility() + " hud " + activity.findViewById(R.id.FLCharacterControlHUD).getVisibility() + " cam " + (activity.getActiveCamera() == activity.getCamera()));
    }

    @Test
    public void moves() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]}");
        host.frames(10);
        host.click("IVJumpButton");
        for (int i = 0; i < 40; i++) { host.frame(); if (i % 4 == 0) System.out.println("jump " + pos()); }
        host.click("IVCameraButton");
        host.frames(3);
        System.out.println("view " + cc.characterCamera.getViewMode() + " pref " + activity.getPreferences().getInt("camera_view_mode", -1));
        host.click("IVCameraButton");
        host.frames(3);
        System.out.println("view " + cc.characterCamera.getViewMode() + " pref " + activity.getPreferences().getInt("camera_view_mode", -1));
    }

    @Test
    public void melee() throws Exception {
        play("{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n"
                + "{\"id\": 19, \"color\": -1, \"pos\": [0, 48, -300], \"rot\": [0, 0, 0, 1], \"config\": {\"team\": 1, \"equipments\": [6]}}");
        PieceView e = piece(19);
        int n = 0;
        while (e.getAttribute("agent") == null && n < 400) { host.frame(); n++; }
        for (int i = 0; i < 600 && activity.isCharacterControlMode(); i++) {
            host.frame();
            if (i % 20 == 0) System.out.println("melee enemy " + e.colliderMesh.position + " state " + ((com.pelmerio.bricks3dengine.ai.SteeringAgent) e.getAttribute("agent")).getTag("state") + " hp " + cc.controllableCharacter.pieceView.getAttribute("hp") + " cc " + cc.getState() + " window " + host.window());
            if (cc.getState() == CharacterControl.State.DIED) break;
        }
        System.out.println("end state " + cc.getState() + " hp " + cc.controllableCharacter.pieceView.getAttribute("hp") + " dlg " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
