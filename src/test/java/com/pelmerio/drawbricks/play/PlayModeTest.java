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
public class PlayModeTest {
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
    public void theCharacterToolStartsPlayModeWhereTheCharacterStandsJumpsWalksFallsAndLeaves() throws IOException {
        // The character stands on a column of three bricks.
        open(piece(CHARACTER, 0, 240, 0, null), piece(PIANO, 400, 32, 0, null), piece(DOOR, -400, 48, 0, null),
                piece(BRICK, 0, 32, 0, null), piece(BRICK, 0, 96, 0, null), piece(BRICK, 0, 160, 0, null));
        selectCharacterTool();
        // Targets over the character and the minigame piece, none over the door.
        final List<PieceView> targets = targets();
        assertEquals(2, targets.size());
        assertTrue(targets.contains(piece(0)) && targets.contains(piece(1)));

        tap(piece(0).colliderMesh.position);
        control = activity.getCharacterControl();
        host.frameUntil(() -> control.getState() == CharacterControl.State.PLAYING);
        assertEquals(View.GONE, activity.findViewById(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FLCharacterControlHUD).getVisibility());
        assertSame(control.characterCamera, activity.getActiveCamera());
        host.playFrames(10);
        assertEquals(240, position().y, 4);

        host.click("IVJumpButton");
        host.playFrames(10);
        assertTrue(position().y > 300);
        // A second press in the air does not jump again.
        final Vector3 velocity = control.controllableCharacter.pieceView.body.linearVelocity;
        final float rising = velocity.y;
        host.click("IVJumpButton");
        assertTrue(velocity.y < rising);
        host.playFrames(100);
        assertEquals(240, position().y, 4);

        host.click("IVCameraButton");
        assertEquals(TargetCamera.ViewMode.FIRST_PERSON_VIEW, control.characterCamera.getViewMode());
        assertEquals(TargetCamera.ViewMode.FIRST_PERSON_VIEW.ordinal(), activity.getPreferences().getInt("camera_view_mode", -1));
        host.click("IVCameraButton");
        assertEquals(TargetCamera.ViewMode.CHASE_VIEW, control.characterCamera.getViewMode());

        // Forward is +z: off the column, down to the ground.
        holdPadUp(60);
        host.playFrames(50);
        assertTrue("walked to " + position(), position().z > 100);
        assertEquals(48, position().y, 4);

        assertEquals(activity.getString(R.string.exit_character), exitLabel());
        host.click("BTExit");
        host.frameUntil(() -> !activity.isCharacterControlMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbarRight).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.FLCharacterControlHUD).getVisibility());
        assertSame(activity.getCamera(), activity.getActiveCamera());
        // The tool is still the character tool, with its targets back.
        assertEquals(2, targets().size());
    }

    @Test
    public void theCharacterWalksOnATerrain() throws IOException {
        // A level terrain 2000 high, far above the ground plane under it.
        final StringBuilder heights = new StringBuilder();
        for (int i = 0; i < 129 * 129; i++) {
            heights.append(i > 0 ? "," : "").append(2000);
        }
        openWithTerrain("{\"height_map\": [" + heights + "], \"colors\": [15519867, 8296996, 10594634, 13145936, 16706505, 2469604], \"show_water\": false}",
                piece(CHARACTER, 256, 2048, 256, null));
        assertTrue(activity.hasTerrain());
        selectCharacterTool();
        tap(piece(0).colliderMesh.position);
        control = activity.getCharacterControl();
        host.frameUntil(() -> control.getState() == CharacterControl.State.PLAYING);

        host.playFrames(10);
        assertEquals(2048, position().y, 4);
        holdPadUp(60);
        host.playFrames(10);
        assertTrue("walked to " + position(), position().z > 356);
        assertEquals(2048, position().y, 4);
    }

    @Test
    public void theNearestPieceInRangeIsOfferedAndADoorAndARailSwitchToggle() throws IOException {
        play(PLAYER, piece(DOOR, 0, 48, -80, null), piece(RAIL_SWITCH, 0, 8, 300, null));
        final PieceView door = piece(1), railSwitch = piece(2);
        host.playFrames(10);
        assertSame(door, control.getInteractionManager().getActivePiece());

        host.click("IVInteractionButton");
        host.playFrames(40);
        assertEquals(Boolean.TRUE, door.getAttribute("opened"));
        // A quarter turn of the door leaf.
        assertEquals(Math.PI / 2, 2 * Math.acos(door.getAnimationObject().quaternion.w), 0.01);
        host.click("IVInteractionButton");
        host.playFrames(40);
        assertEquals(Boolean.FALSE, door.getAttribute("opened"));
        assertEquals(1, door.getAnimationObject().quaternion.w, 1e-4);

        // In range: closer than the two radii together.
        walkUpTo(railSwitch);
        assertTrue(position().distanceTo(railSwitch.colliderMesh.position)
                < control.controllableCharacter.pieceView.getRadius() + railSwitch.getRadius());
        host.click("IVInteractionButton");
        host.playFrames(30);
        assertEquals(Boolean.TRUE, railSwitch.getAttribute("opened"));
    }

    @Test
    public void aChairAndAMotorcycleSeatTheCharacterUntilTheButtonIsPressedAgain() throws IOException {
        for (String seat : new String[]{piece(CHAIR, 0, 32, 80, null), piece(MOTORCYCLE, 0, 32, 100, null)}) {
            play(PLAYER, seat);
            host.playFrames(10);
            final Vector3 standing = position().clone();
            host.click("IVInteractionButton");
            host.playFrames(5);
            assertTrue(control.getInteractionManager().isInteracting());
            assertSame(piece(1).viewMesh, control.controllableCharacter.mesh.getParent());

            host.click("IVInteractionButton");
            host.playFrames(5);
            assertFalse(control.getInteractionManager().isInteracting());
            assertSame(activity.getScene(), control.controllableCharacter.mesh.getParent());
            assertTrue(position().distanceTo(standing) < 16);
        }
    }

    @Test
    public void leavingPlayModeSeatedOnAChairOrAMotorcycleUndoesThatSeatAloneInASceneWithBoth() throws IOException {
        // Each seat in turn, the other one far off and never used.
        final String[][] scenes = {{piece(CHAIR, 0, 32, 80, null), piece(MOTORCYCLE, 0, 32, -2000, null)},
                {piece(MOTORCYCLE, 0, 32, 100, null), piece(CHAIR, 0, 32, -2000, null)}};
        for (String[] scene : scenes) {
            play(PLAYER, scene[0], scene[1]);
            host.playFrames(10);
            host.click("IVInteractionButton");
            host.playFrames(5);
            assertTrue(control.getInteractionManager().isInteracting());

            host.click("IVPauseButton");
            host.click("BTExit");
            host.frameUntil(() -> !activity.isCharacterControlMode());
            assertSame(activity.getScene(), control.controllableCharacter.mesh.getParent());
        }
    }

    @Test
    public void aTvAndARadioTurnOnAndOff() throws IOException {
        play(PLAYER, piece(TV, 0, 24, 80, null));
        final GLCanvas screen = (GLCanvas) piece(1).viewMesh.getMaterial().getTag();
        host.playFrames(10);
        host.click("IVInteractionButton");
        host.frames(3);
        assertTrue(screen.getPostProcessManager().hasPasses());
        host.click("IVInteractionButton");
        host.frames(3);
        assertFalse(screen.getPostProcessManager().hasPasses());

        play(PLAYER, piece(RADIO, 0, 16, 80, null));
        host.playFrames(10);
        host.click("IVInteractionButton");
        host.frames(3);
        assertTrue(control.getSoundHandler().isAnyPlaying());
        host.click("IVInteractionButton");
        host.frames(3);
        assertFalse(control.getSoundHandler().isAnyPlaying());
    }

    @Test
    public void aMinigamePieceStartsItsMinigameWhichIsLeftBeforeTheCharacter() throws IOException {
        play(PLAYER, piece(PIANO, 120, 32, 0, null));
        host.playFrames(10);
        host.click("IVInteractionButton");
        host.frameUntil(() -> control.getState() == CharacterControl.State.USING_MINIGAME);

        assertEquals(activity.getString(R.string.exit_minigame), exitLabel());
        host.click("BTExit");
        host.frameUntil(() -> control.getState() == CharacterControl.State.PLAYING);
        assertTrue(activity.isCharacterControlMode());
        assertEquals(activity.getString(R.string.exit_character), exitLabel());
        host.click("BTExit");
        host.frameUntil(() -> !activity.isCharacterControlMode());

        // The tool's target over the piece starts the minigame alone; leaving it ends play mode.
        tap(piece(1).colliderMesh.position);
        control = activity.getCharacterControl();
        host.frameUntil(() -> control.getState() == CharacterControl.State.USING_MINIGAME);
        host.click("IVPauseButton");
        host.click("BTExit");
        host.frameUntil(() -> !activity.isCharacterControlMode());
    }

    @Test
    public void aShotLowersHealthAndAlertsAnArmedCharacterToItsShooter() throws IOException {
        // The enemy looks away from the player (+z), in the line of the player's right hand; in
        // first person the gun fires at once.
        play(piece(CHARACTER, 0, 48, 0, HANDGUN), enemy(-15, 120, "2"));
        final PieceView enemy = piece(1);
        assertEquals(View.VISIBLE, control.getViewHolder().shootButton.getVisibility());
        final SteeringAgent agent = aimAtOnce(enemy);
        assertEquals(100, hp(enemy));

        host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 10, 10);
        host.touch("FLShootButton", MotionEvent.ACTION_UP, 10, 10);
        for (int i = 0; i < 10 && hp(enemy) == 100; i++) {
            host.frame();
        }
        // The handgun's damage.
        assertEquals(90, hp(enemy));
        assertEquals(AIManager.State.ALERT, agent.getTag("state"));
        assertSame(piece(0).body, ((WeakReference<?>) agent.getTag("pursuerRef")).get());
    }

    @Test
    public void anEnemyWalksTowardThePlayerOnTheNavigationMesh() throws IOException {
        play(PLAYER, enemy(0, -400, "6"));
        final PieceView enemy = piece(1);
        final SteeringAgent agent = agentOf(enemy);
        final float distance = enemy.colliderMesh.position.distanceTo(position());

        host.playFrames(60);
        assertEquals(AIManager.State.ATTACK, agent.getTag("state"));
        assertTrue(enemy.colliderMesh.position.distanceTo(position()) < distance - 100);
        // On the ground, as the player.
        assertEquals(48, enemy.colliderMesh.position.y, 4);

        // Its sword's damage.
        playUntil(600, () -> hp(piece(0)) < 100);
        assertEquals(85, hp(piece(0)));
    }

    @Test
    public void aSwingOfThePlayersSwordLowersTheHealthOfACharacterInFront() throws IOException {
        // Equipment 6, a sword of damage 15; the target stands just out of touch, straight ahead.
        play(piece(CHARACTER, 0, 48, 0, "{\"equipments\": [6]}"), piece(CHARACTER, 0, 48, 66, "{\"team\": 2}"));
        final PieceView target = piece(1);
        // It rests (at least a second) instead of wandering off.
        agentOf(target).setTag("state", AIManager.State.STOP);
        assertEquals(View.VISIBLE, control.getViewHolder().attackButton.getVisibility());

        host.touch("IVAttackButton", MotionEvent.ACTION_DOWN, 10, 10);
        host.touch("IVAttackButton", MotionEvent.ACTION_UP, 10, 10);
        host.playFrames(40);
        assertEquals(85, hp(target));
    }

    @Test
    public void aDragonBreathesFireOncePerTapAtTheCharacterItFaces() throws IOException {
        // A fire dragon (piece 67) turned to -z, toward an enemy that comes at it.
        play(piece(67, 0, 48, 0, null).replace("[0, 0, 0, 1]", "[0, 1, 0, 0]"), enemy(0, -120, "6"));
        final PieceView enemy = piece(1);
        assertEquals(View.VISIBLE, control.getViewHolder().attackButton.getVisibility());

        host.touch("IVAttackButton", MotionEvent.ACTION_DOWN, 10, 10);
        host.touch("IVAttackButton", MotionEvent.ACTION_UP, 10, 10);
        playUntil(60, () -> hp(enemy) < 100);
        // The breath's damage, and no second breath after the button is let go.
        host.playFrames(30);
        assertEquals(75, hp(enemy));
    }

    @Test
    public void onlyCharactersOfTheOtherTeamAttackThePlayer() throws IOException {
        play(PLAYER, enemy(-200, -400, "2"), piece(CHARACTER, 0, 48, -400, HANDGUN),
                piece(CHARACTER, 200, 48, -400, "{\"team\": 2, \"equipments\": [2]}"));
        final PieceView player = piece(0);
        final SteeringAgent enemy = agentOf(piece(1)), friend = agentOf(piece(2)), neutral = agentOf(piece(3));

        playUntil(600, () -> hp(player) < 100);
        assertEquals(AIManager.State.ATTACK, enemy.getTag("state"));
        for (SteeringAgent other : new SteeringAgent[]{friend, neutral}) {
            assertFalse(((MemorySystem) other.getTag("memorySystem")).hasRecord(player.body));
        }
    }

    @Test
    public void thePlayerFallsToAShotgunAndLeavesPlayMode() throws IOException {
        play(PLAYER, enemy(0, -400, "3"));
        agentOf(piece(1));
        playUntil(1200, () -> control.getState() == CharacterControl.State.DIED);

        final MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.you_died), ((TextView) dialog.findViewById(R.id.TextView)).getText().toString());
        host.click("BTConfirm");
        host.frameUntil(() -> !activity.isCharacterControlMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbarLeft).getVisibility());
    }

    @Test
    public void aSubmachineGunAndAWaterGunFireOneRoundOfTheirMagazinePerTap() throws IOException {
        // Equipment 4 (30 rounds, damage 5) and 5 (100 charges of water, no damage).
        final String[] guns = {"4", "5"};
        final float[] ammoLeft = {29 / 30f, 99 / 100f};
        final int[] hpLeft = {95, 100};
        for (int i = 0; i < guns.length; i++) {
            play(piece(CHARACTER, 0, 48, 0, "{\"equipments\": [" + guns[i] + "]}"), TARGET);
            final PieceView target = piece(1);
            aimAtOnce(target);
            host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 10, 10);
            host.touch("FLShootButton", MotionEvent.ACTION_UP, 10, 10);
            host.playFrames(30);
            assertEquals(guns[i], ammoLeft[i], control.getViewHolder().ammoView.getCurrentValue(), 1e-4);
            assertEquals(guns[i], hpLeft[i], hp(target));
        }
    }

    @Test
    public void aGunEmptiesItsMagazineReloadsAndFiresAgain() throws IOException {
        play(piece(CHARACTER, 0, 48, 0, SHOTGUN), TARGET);
        final PieceView target = piece(1);
        final SteeringAgent agent = aimAtOnce(target);
        host.setFrameTime(1 / 10f);
        final List<Float> shown = new ArrayList<>();

        // A tap fires one shell of five; its eight pellets of 20 fell the character in front.
        host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 10, 10);
        host.touch("FLShootButton", MotionEvent.ACTION_UP, 10, 10);
        host.playFrames(5);
        assertEquals(0.8f, control.getViewHolder().ammoView.getCurrentValue(), 1e-3);
        assertTrue(hp(target) <= 0);
        assertEquals(AIManager.State.DIE, agent.getTag("state"));

        // Held, it fires the other four (one a second), reloads for 1.5 s and fires again: the
        // bar is read every 0.2 s.
        host.touch("FLShootButton", MotionEvent.ACTION_DOWN, 10, 10);
        shown.add(control.getViewHolder().ammoView.getCurrentValue());
        for (int i = 0; i < 35; i++) {
            host.playFrames(1);
            final float value = control.getViewHolder().ammoView.getCurrentValue();
            if (shown.isEmpty() || shown.get(shown.size() - 1) != value) {
                shown.add(value);
            }
        }
        host.touch("FLShootButton", MotionEvent.ACTION_UP, 10, 10);
        assertEquals(shown.toString(), 0.8f, shown.get(0), 1e-3);
        assertEquals(shown.toString(), 0.6f, shown.get(1), 1e-3);
        assertEquals(shown.toString(), 0f, shown.get(4), 1e-3);
        // The reload fills the bar up before the next shot.
        int reload = 5;
        while (reload < shown.size() && shown.get(reload) > shown.get(reload - 1)) {
            reload++;
        }
        assertTrue("reload shown " + shown, reload >= 10 && shown.get(reload - 1) > 0.8f);
        assertEquals("after the reload " + shown, 0.8f, shown.get(reload), 1e-3);
    }
}
