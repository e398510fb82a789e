package com.pelmerio.drawbricks.minigame;

import android.content.Intent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MinigameProbeTest {
    private final AppHost host = new AppHost(System.out::println);
    private MainActivity activity;
    private CharacterControl cc;

    @After
    public void tearDown() {
        host.finish();
    }

    float[] screen(Vector3 world) {
        Camera cam = activity.getActiveCamera();
        cam.updateMatrixWorld();
        Vector3 v = world.clone().applyMatrix4(cam.matrixWorldInverse).applyMatrix4(cam.projectionMatrix);
        return new float[]{(v.x + 1) / 2 * 1280, (1 - v.y) / 2 * 720};
    }

    private PieceView piece(int id) {
        for (Object3D o : activity.objects) {
            if (PieceHelper.isPiece(o) && ((PieceView) o.getTag()).piece.getId() == id) return (PieceView) o.getTag();
        }
        return null;
    }

    private Minigame enter(int id, int y, int z) throws Exception {
        File file = new File(FileManager.getGalleryDir(RuntimeEnvironment.getApplication()), "play.brk");
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"metadata\": {\"version\": 3, \"type\": \"building\"},\n\"pieces\": [{\"id\": 19, \"color\": -1, \"pos\": [0, 48, 0], \"rot\": [0, 0, 0, 1]},\n{\"id\": " + id + ", \"color\": -1, \"pos\": [0, " + y + ", " + z + "], \"rot\": [0, 0, 0, 1]}]}");
        }
        activity = host.start(new Intent().putExtra("filename", file.getPath()));
        host.frames(3);
        host.click("tool_character_control");
        if (host.window() != activity.getWindow().getDecorView()) host.back();
        PieceView c = piece(19);
        PieceView p = piece(id);
        System.out.println("piece " + p.piece.getFilename() + " size " + p.width + "x" + p.height + "x" + p.depth + " radius " + p.getRadius() + " char radius " + c.getRadius());
        Vector3 t = c.colliderMesh.position.clone();
        t.y += c.height * 0.5f + 24;
        float[] s = screen(t);
        System.out.println("target at " + s[0] + "," + s[1]);
        host.tap(s[0], s[1]);
        host.frames(10);
        cc = activity.getCharacterControl();
        System.out.println("state " + cc.getState() + " button " + cc.getViewHolder().interactionButton.getVisibility());
        host.click("IVInteractionButton");
        host.frames(20);
        Minigame m = ReflectionHelpers.getField(cc, "minigame");
        System.out.println("state " + cc.getState() + " minigame " + m);
        return m;
    }

    @Test public void p200() throws Exception { enter(200, 32, 100); }
    @Test public void p201() throws Exception { enter(201, 32, 100); }
    @Test public void p202() throws Exception { enter(202, 32, 100); }
    @Test public void p203() throws Exception { enter(203, 32, 100); }
    @Test public void p204() throws Exception { enter(204, 32, 100); }
    @Test public void p205() throws Exception { enter(205, 32, 100); }
    @Test public void p206() throws Exception { enter(206, 32, 100); }
    @Test public void p207() throws Exception { enter(207, 32, 100); }
    @Test public void p208() throws Exception { enter(208, 32, 100); }
    @Test public void p209() throws Exception { enter(209, 32, 100); }
    @Test public void p210() throws Exception { enter(210, 32, 100); }
}
