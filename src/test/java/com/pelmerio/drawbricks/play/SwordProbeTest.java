package com.pelmerio.drawbricks.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.ai.MemorySystem;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.AIManager;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Play mode (jobs 22, 46-48, 50): a scene is opened from a file, the character tool starts the
 * character, and the HUD drives it. Each frame is 1/60 s of the app's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class SwordProbeTest {
    // Piece ids of res/raw/pieces.json and equipment ids of res/raw/equipments.json.
    private static final int CHARACTER = 19, BRICK = 1, RADIO = 121, TV = 122, DOOR = 123, CHAIR = 125,
            RAIL_SWITCH = 126, MOTORCYCLE = 108, PIANO = 200;
    private static final String HANDGUN = "{\"equipments\": [2]}", SHOTGUN = "{\"equipments\": [3]}";
    /**
     * A character stands at y = 48 on the ground; the player is the first piece of each scene.
     */
    private static final String PLAYER = piece(CHARACTER, 0, 48, 0, null);
    /**
     * A character of no team 120 ahead, in the line of the player's right hand.
     */
    private static final String TARGET = piece(CHARACTER, -15, 48, 120, "{\"team\": 2}");

    private final AppHost host = new AppHost();
    private MainActivity activity;
    private CharacterControl control;

    @After
    public void tearDown() {
        host.finish();
    }

    private static String piece(int id, float x, float y, float z, String config) {
        return "{\"id\": " + id + ", \"color\": -1, \"pos\": [" + x + ", " + y + ", " + z + "], \"rot\": [0, 0, 0, 1]"
                + (config != null ? ", \"config\": " + config : "") + "}";
    }

    private static String enemy(float x, float z, String weapon) {
        return piece(CHARACTER, x, 48, z, "{\"team\": 1, \"equipments\": [" + weapon + "]}");
    }

    /**
     * Starts the app on a scene file with these pieces, as "open file" does.
     */
    private void open(String... pieces) throws IOException {
        openWithTerrain(null, pieces);
    }

    /**
     * The same with a terrain (a JSON object as the file stores it), or none for null.
     */
    private void openWithTerrain(String terrain, String... pieces) throws IOException {
        final File file = new File(FileManager.getGalleryDir(RuntimeEnvironment.getApplication()), "play.brk");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"metadata\": {\"version\": 3, \"type\": \"building\"}, \"pieces\": [" + String.join(",", pieces) + "]"
                    + (terrain != null ? ", \"terrain\": " + terrain : "") + "}");
        }
        host.finish();
        host.setFrameTime(1 / 60f);
        activity = host.start(new Intent().putExtra("filename", file.getPath()));
        // The preloader closes after the first frame of the loaded scene.
        host.frameUntil(() -> host.window() == activity.getWindow().getDecorView());
    }

    /**
     * The index-th piece of the scene file.
     */
    private PieceView piece(int index) {
        final List<PieceView> pieces = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                pieces.add((PieceView) object.getTag());
            }
        }
        return pieces.get(index);
    }

    private void selectCharacterTool() {
        host.click("tool_character_control");
        // Its first use shows its help.
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
    }

    private void tap(Vector3 point) {
        final Camera camera = activity.getCamera();
        camera.updateMatrixWorld();
        final Vector3 ndc = point.clone().applyMatrix4(camera.matrixWorldInverse).applyMatrix4(camera.projectionMatrix);
        host.tap((ndc.x + 1) / 2 * AppHost.WIDTH, (1 - ndc.y) / 2 * AppHost.HEIGHT);
    }

    /**
     * Opens the scene and plays its first piece, a character, through the character tool.
     */
    private void play(String... pieces) throws IOException {
        open(pieces);
        selectCharacterTool();
        tap(piece(0).colliderMesh.position);
        control = activity.getCharacterControl();
        assertNotNull(control);
        host.frameUntil(() -> control.getState() == CharacterControl.State.PLAYING);
    }

    private Vector3 position() {
        return control.controllableCharacter.pieceView.colliderMesh.position;
    }

    private static int hp(PieceView character) {
        return ((Number) character.getAttribute("hp")).intValue();
    }

    private SteeringAgent agentOf(PieceView character) {
        host.frameUntil(() -> character.getAttribute("agent") != null);
        return (SteeringAgent) character.getAttribute("agent");
    }

    /**
     * Plays frames until done holds, for play that moves by frames; fails after frames of them.
     */
    private void playUntil(int frames, BooleanSupplier done) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i += 5) {
            host.playFrames(4);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Switches to first person, where a gun fires at once (in chase view only once the arm is
     * up), and waits for the target's AI: the shot then comes before the target starts to move.
     */
    private SteeringAgent aimAtOnce(PieceView target) {
        // The view is kept in the preferences from one play to the next.
        if (control.characterCamera.getViewMode() != TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
            host.click("IVCameraButton");
        }
        assertEquals(TargetCamera.ViewMode.FIRST_PERSON_VIEW, control.characterCamera.getViewMode());
        return agentOf(target);
    }

    private void holdPadUp(int frames) {
        final View pad = host.view("DPadControls");
        host.touch("DPadControls", MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 0);
        host.playFrames(frames);
        host.touch("DPadControls", MotionEvent.ACTION_UP, pad.getWidth() / 2f, 0);
    }

    private boolean interactionButtonShown() {
        return control.getViewHolder().interactionButton.getVisibility() == View.VISIBLE;
    }

    private String exitLabel() {
        host.click("IVPauseButton");
        return ((TextView) host.view("BTExit")).getText().toString();
    }

    private List<PieceView> targets() {
        final List<PieceView> targets = new ArrayList<>();
        for (Object3D child : activity.getScene().getChildren()) {
            if (child instanceof Sprite && child.getTag() instanceof PieceView) {
                targets.add((PieceView) child.getTag());
            }
        }
        return targets;
    }

    /**
     * Holds the pad up until the interaction button is offered for that piece; fails after 300
     * frames.
     */
    private void walkUpTo(PieceView target) {
        final View pad = host.view("DPadControls");
        host.touch("DPadControls", MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 0);
        for (int i = 0; i < 50 && control.getInteractionManager().getActivePiece() != target; i++) {
            host.playFrames(5);
        }
        host.touch("DPadControls", MotionEvent.ACTION_UP, pad.getWidth() / 2f, 0);
        assertSame(target, control.getInteractionManager().getActivePiece());
        assertTrue(interactionButtonShown());
    }


    @Test
    public void probe() throws IOException {
        play(piece(CHARACTER, 0, 48, 0, "{\"equipments\": [6]}"), TARGET);
        final PieceView target = piece(1);
        agentOf(target);
        final PieceView me = piece(0);
        final com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager m =
            (com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager) org.robolectric.util.ReflectionHelpers.<com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManagers>getField(control, "weaponManagers").getWeaponManager(me);
        holdPadUp(20);
        host.playFrames(10);
        System.out.println("PROBE me " + position() + " target " + target.colliderMesh.position + " hp " + hp(target));
        final com.pelmerio.bricks3dengine.objects.SkinnedMesh sm = (com.pelmerio.bricks3dengine.objects.SkinnedMesh) me.viewMesh;
        for (com.pelmerio.bricks3dengine.objects.Bone b : sm.getBones()) System.out.println("PROBE bone " + b.getName() + " pos " + b.position + " q " + b.quaternion + " root " + b.getRootPosition() + " rq " + b.getRootQuaternion());
        System.out.println("PROBE weapon mesh " + m.weaponMeshR.position + " q " + m.weaponMeshR.quaternion);
        host.touch("IVAttackButton", MotionEvent.ACTION_DOWN, 10, 10);
        host.playFrames(12);
        host.touch("IVAttackButton", MotionEvent.ACTION_UP, 10, 10);
        for (int i = 0; i < 40; i++) {
            host.playFrames(0);
            final StringBuilder s = new StringBuilder();
            for (com.pelmerio.bricks3dphysics.shapes.ShapeChild c : me.body.children) if (c.getTag() != null) s.append(c.position).append(' ').append(c.quaternion).append(' ');
            System.out.println("PROBE " + i + " " + m.state + " " + m.attackState + " shape " + s + " mesh " + m.weaponMeshR.position + " upper " + sm.getBoneByName("UpperArmR").quaternion.toEulerAngles() + " hp " + hp(target) + " me " + position() + " body q " + me.body.quaternion);
        }
    }
}
