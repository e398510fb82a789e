package com.pelmerio.drawbricks.minigame;

import android.content.Intent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a minigame the way a user does: opens a building with a character and the minigame's
 * piece, takes the character in play mode (the character tool's target button), lets it use the
 * piece (the interaction button) and touches the minigame's screen; leaves through the pause
 * menu. The clock advances 1/60 s a frame.
 */
class MinigamePlayer {
    static final int CHARACTER = 19;

    final List<String> events = new ArrayList<>();
    final AppHost host = new AppHost(events::add);
    MainActivity activity;
    CharacterControl characterControl;
    PieceView piece;

    /**
     * Starts the minigame of the piece with that id, standing on the ground (its centre y above
     * it) in front of the character.
     */
    Minigame start(int pieceId, int y) throws IOException {
        final File file = new File(FileManager.getGalleryDir(RuntimeEnvironment.getApplication()), "minigame.brk");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"metadata\": {\"version\": 3, \"type\": \"building\"}, \"pieces\": ["
                    + "{\"id\": " + CHARACTER + ", \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},"
                    + "{\"id\": " + pieceId + ", \"color\": -1, \"pos\": [0, " + y + ", 100], \"rot\": [0, 0, 0, 1]}]}");
        }
        host.setFrameTime(1 / 60f);
        activity = host.start(new Intent().putExtra("filename", file.getPath()));
        // The preloader shows while the building opens.
        host.frameUntil(() -> host.window() == activity.getWindow().getDecorView());
        host.click("tool_character_control");
        // The play-mode help shows the first time.
        if (host.window() != activity.getWindow().getDecorView()) host.back();
        final PieceView character = piece(CHARACTER);
        piece = piece(pieceId);
        // The target button above the character.
        tap(character.colliderMesh.position.clone().add(new Vector3(0, character.height * 0.5f + 24, 0)));
        characterControl = activity.getCharacterControl();
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.PLAYING
                && characterControl.getViewHolder().interactionButton.getVisibility() == View.VISIBLE);
        host.click("IVInteractionButton");
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.USING_MINIGAME);
        return minigame();
    }

    Minigame minigame() {
        return ReflectionHelpers.getField(characterControl, "minigame");
    }

    /**
     * Leaves the minigame by the pause menu's exit; the character plays on.
     */
    void leave() {
        host.click("IVPauseButton");
        host.click("BTExit");
        host.frameUntil(() -> characterControl.getState() == CharacterControl.State.PLAYING);
    }

    PieceView piece(int id) {
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object) && ((PieceView) object.getTag()).piece.getId() == id) {
                return (PieceView) object.getTag();
            }
        }
        throw new AssertionError("no piece " + id);
    }

    /**
     * The pixel of the GL view where the active camera shows a world point.
     */
    float[] screen(Vector3 world) {
        final Camera camera = activity.getActiveCamera();
        camera.updateMatrixWorld();
        final float[] view = Matrix4.getInverse(Matrix4.getInstance(), camera.matrixWorld);
        final Vector3 v = world.clone().applyMatrix4(view).applyMatrix4(camera.projectionMatrix);
        return new float[]{(v.x + 1) / 2 * AppHost.WIDTH, (1 - v.y) / 2 * AppHost.HEIGHT};
    }

    /**
     * A point of the piece (in its own space) in world space.
     */
    Vector3 world(Vector3 local) {
        return local.clone().transform(piece.viewMesh.position, piece.viewMesh.quaternion);
    }

    void tap(Vector3 world) {
        final float[] s = screen(world);
        host.tap(s[0], s[1]);
    }

    void drag(Vector3 from, Vector3 to) {
        final float[] a = screen(from), b = screen(to);
        host.drag(a[0], a[1], b[0], b[1]);
    }

    /**
     * The view with that id in the minigame's HUD (the character's HUD has views of the same ids).
     */
    View hud(int id) {
        return minigame().getViewHolder().container.findViewById(id);
    }
}
