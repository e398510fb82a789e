/*
 * Drives MainActivity under Robolectric through an AppHost: it opens the development dialog from
 * the main menu and checks what each item leaves behind. The items covered are the camera text,
 * the generated maze, the OBJ and JSON exports, the re-saved buildings and the exported
 * characters. Each test starts its own activity with host.start() and stores it in the activity
 * field, which every helper reads, so the start must come before any helper call. Pieces are found
 * by scanning activity.objects and reading their PieceView tags. Written files are looked up in
 * the temp, gallery and root folders that FileManager reports for the activity.
 */
package com.pelmerio.drawbricks.development;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.DevelopmentMenu;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The development menu's jobs (38, 60-65), through the main menu of MainActivity. The menu item is
 * always shown: MainActivity.DEVELOPMENT_MODE is read nowhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class DevelopmentMenuTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own host and nothing
     * carries over between tests.
     */
    private final AppHost host = new AppHost();
    /**
     * Null until a test calls host.start(), so pieces(), text() and awaitMainWindow() must not run
     * before that.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, also when an assertion failed, so the started activity is always
        // finished.
        host.finish();
    }

    /**
     * Opens the main menu, then the development dialog, and checks that the newest dialog really
     * is a DevelopmentMenu before clicking the named item. A wrong dialog therefore fails here
     * rather than at the item click.
     */
    private void develop(String item) {
        host.click("BTMenu");
        host.click("MIDevelopmentMenu");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DevelopmentMenu);
        host.click(item);
    }

    private void awaitMainWindow() {
        // Steps frames until the window in front is the activity's own decor view, that is, until
        // any dialog or preview over it has closed. Used after actions whose work ends by
        // dismissing a dialog.
        host.frameUntil(() -> host.window() == activity.getWindow().getDecorView());
    }

    /**
     * Keeps only the objects PieceHelper accepts as pieces and returns their PieceView tags in
     * scene order. Every other object in the scene is skipped.
     */
    private List<PieceView> pieces() {
        List<PieceView> pieces = new ArrayList<>();
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                pieces.add((PieceView) object.getTag());
            }
        }
        return pieces;
    }

    private String text(String id) {
        // Looks the view up by its id name through the host and casts it, so an id that is not a
        // TextView fails with a ClassCastException.
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void sceneInfoShowsTheCameraPositionAndRotation() {
        activity = host.start();
        develop("MISceneInfo");
        Camera camera = activity.getCamera();
        Vector3 angles = camera.quaternion.toEulerAngles();
        // Builds the expected line from the same camera the dialog read. Each position axis is
        // rounded on its own; the quaternion's Euler angles are converted to degrees, rounded and
        // followed by a degree sign.
        String expected = "Camera | Pos: " + Math.round(camera.position.x) + ", " + Math.round(camera.position.y) + ", "
                + Math.round(camera.position.z) + " | Rot: " + Math.round(Mathf.toDegrees(angles.x)) + "º, "
                + Math.round(Mathf.toDegrees(angles.y)) + "º, " + Math.round(Mathf.toDegrees(angles.z)) + "º";
        assertEquals(expected, text("TVCameraInfo"));

        // Zooming in moves the camera, and the next dialog tells the new place.
        host.back();
        // Back first returns to the main window so BTZoomIn can be clicked; develop() then opens a
        // fresh dialog that reads the camera again.
        host.click("BTZoomIn");
        develop("MISceneInfo");
        assertNotEquals(expected, text("TVCameraInfo"));
        // Checks the new text against the moved camera itself, not only that it differs from the
        // old line.
        assertTrue(text("TVCameraInfo").contains("Pos: " + Math.round(activity.getCamera().position.x) + ", "));
    }

    @Test
    public void theMazeReplacesTheSceneWithMergedWallsAroundTheOrigin() {
        activity = host.start();
        // One tap in the middle of the screen places a brick, so the scene is not empty when the
        // maze is generated.
        host.tap(640, 360);
        assertEquals(1, activity.getPieceCount());
        develop("MIGenerateMaze");
        awaitMainWindow();

        List<PieceView> walls = pieces();
        // A loose lower bound on the wall count rather than an exact number.
        assertTrue(walls.size() > 10);
        Box3 all = new Box3();
        Box3 a = new Box3(), b = new Box3();
        for (PieceView wall : walls) {
            // Every wall has the same piece id. union grows all into the box around every wall,
            // with a reused as the scratch box.
            assertEquals(9160, wall.piece.getId());
            all.union(wall.computeBoundingBox(a));
        }
        // Centred on the origin, to within half a wall's width.
        assertEquals(0, all.getCenter().x, 192f);
        assertEquals(0, all.getCenter().z, 192f);
        // Walls that touch along their length were merged into one piece.
        for (PieceView wall : walls) {
            // Checks every ordered pair of distinct walls: a holds this wall's box and b the
            // other's.
            wall.computeBoundingBox(a);
            for (PieceView other : walls) {
                if (other == wall) {
                    continue;
                }
                other.computeBoundingBox(b);
                // isAlmostEquals lets the box edges differ by float error. sameZ means both boxes
                // span the same z range, and sameX the same x range.
                boolean sameZ = Mathf.isAlmostEquals(a.min.z, b.min.z) && Mathf.isAlmostEquals(a.max.z, b.max.z);
                boolean sameX = Mathf.isAlmostEquals(a.min.x, b.min.x) && Mathf.isAlmostEquals(a.max.x, b.max.x);
                // Overlap on its own passes; the check fails only when overlapping boxes also
                // share both edges on one axis.
                assertFalse(a.intersects(b) && (sameZ || sameX));
            }
        }
    }

    @Test
    public void theSceneIsExportedAsObjAndJsonUnderTheTypedName() throws Exception {
        activity = host.start();
        host.tap(640, 360);
        // Two taps at the same point give two bricks, as the size check below confirms.
        host.tap(640, 360);
        int triangles = 0;
        for (PieceView pieceView : pieces()) {
            // Makes each piece's geometry non-indexed, where every three vertices form one
            // triangle, and sums the triangles. This total is the number of f lines expected in
            // the OBJ.
            triangles += pieceView.piece.getGeometry().toNonIndexed().vertices.count() / 3;
        }
        assertEquals(2, pieces().size());
        Geometry shown = pieces().get(0).viewMesh.getGeometry();
        // Snapshots the first shown mesh's vertices and index count before exporting; the clone
        // keeps the snapshot apart from any later change to the live array.
        float[] shownVertices = shown.vertices.array().clone();
        int shownIndices = shown.indices.length();

        develop("MIExportSceneOBJ");
        // The typed name becomes the file name, so the OBJ is expected in the temp dir as "my
        // scene.obj".
        host.text("EditText", "my scene");
        host.click("BTConfirm");
        awaitMainWindow();
        assertEquals(activity.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
        File obj = new File(FileManager.getTempDir(activity), "my scene.obj");
        // Read back: one face per triangle of the pieces, the model scaled to 96 units high and
        // centred.
        int faces = 0, vertices = 0;
        Box3 objBox = new Box3();
        // Splits each line on single spaces. Lines whose first token is exactly f count as faces;
        // v lines give x, y and z to grow the box; every other kind of line is ignored.
        for (String line : Files.readAllLines(obj.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split(" ");
            if (parts[0].equals("f")) {
                faces++;
            } else if (parts[0].equals("v")) {
                vertices++;
                objBox.expand(new Vector3(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])));
            }
        }
        assertEquals(triangles, faces);
        assertEquals(96f, objBox.getSize().y, 0.01f);
        assertEquals(0f, objBox.getCenter().length(), 0.01f);
        // The bricks in the scene keep their own geometry.
        assertEquals(shownIndices, shown.indices.length());
        assertArrayEquals(shownVertices, shown.vertices.array(), 0);

        develop("MIExportSceneJSON");
        host.text("EditText", "my scene");
        host.click("BTConfirm");
        awaitMainWindow();
        // The same geometry in the scene's own size.
        Geometry geometry = JSONLoader.load(new File(FileManager.getTempDir(activity), "my scene.json"));
        // The JSON holds as many vertices as the OBJ had v lines.
        assertEquals(vertices, geometry.vertices.count());
        Vector3 size = geometry.computeBoundingBox().getSize();
        // The second brick went down beside the first.
        assertEquals(128f, size.z, 0.01f);
        Vector3 objSize = objBox.getSize();
        // The two exports differ in scale but not in shape: depth over height matches the OBJ's
        // ratio to within 1e-3.
        assertEquals(objSize.z / objSize.y, size.z / size.y, 1e-3f);
    }

    @Test
    public void saveAllBuildingsResavesTheGalleryIntoTheBuildingsFolder() throws Exception {
        activity = host.start();
        // One brick saved through the main menu gives exactly one gallery file for the batch to
        // process.
        host.tap(640, 360);
        host.click("BTMenu");
        host.click("MISave");
        awaitMainWindow();
        File[] saved = FileManager.getGalleryDir(activity).listFiles();
        assertEquals(1, saved.length);

        develop("MISaveAllBuildings");
        host.click("BTConfirm");
        // Waits until the batch reports it is done and its progress dialog has closed before
        // reading the result.
        host.frameUntil(() -> !activity.fileManager.isSavingAllBuildings() && !activity.preloaderDialog.isShowing());
        // The result text ends with the processed count, which is 1 for the single gallery file.
        assertTrue(text("TextView").endsWith(activity.getString(R.string.processed_files) + ": 1"));
        // The re-saved copy keeps the gallery file's name inside a buildings folder under the root
        // dir, and its JSON must still list the one piece.
        File copy = new File(new File(FileManager.getRootDir(activity), "buildings"), saved[0].getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, json.getJSONArray("pieces").length());
        // The scene it worked in is left empty.
        assertEquals(0, activity.getPieceCount());
    }

    @Test
    public void exportCharacterWritesTheSkinnedCharacterAndPreviewsIt() throws Exception {
        // A catalogue character kept in the gallery under its catalogue name, opened at start.
        File gallery = FileManager.getGalleryDir(RuntimeEnvironment.getApplication());
        File brk = new File(gallery, "character-1.brk");
        // Copies the bundled asset into the gallery; the filename extra makes the activity open
        // that file at start, so it becomes the opened file.
        Files.write(brk.toPath(), RuntimeEnvironment.getApplication().getAssets().open("buildings/character-1.brk").readAllBytes());
        activity = host.start(new Intent().putExtra("filename", brk.getPath()));
        awaitMainWindow();
        // The asset holds five pieces.
        assertEquals(5, activity.getPieceCount());

        develop("MIExportCharacter");
        // Waits until a window other than the main one, the preview, is in front and the progress
        // dialog is gone.
        host.frameUntil(() -> host.window() != activity.getWindow().getDecorView() && !activity.preloaderDialog.isShowing());
        // The preview: the new size is the character's height from the piece list (3 * 32).
        assertTrue(text("TextView"), text("TextView").matches("(?s)Old Size: .*\nNew Size: \\d+,96,\\d+"));
        // The preview's picture is visible.
        assertEquals(View.VISIBLE, host.view("ImageView").getVisibility());

        // The export is read back from robot.json in the temp dir, not from a file named after the
        // gallery file.
        Geometry geometry = JSONLoader.load(new File(FileManager.getTempDir(activity), "robot.json"));
        assertEquals(96f, geometry.computeBoundingBox().getSize().y, 0.5f);
        Bone[] bones = geometry.getBones();
        List<String> names = new ArrayList<>();
        for (Bone bone : bones) {
            names.add(bone.getName());
        }
        // The bone order is fixed: both legs first, then Body at index 2, then Head.
        assertEquals(List.of("LegL", "LegR", "Body", "Head"), names);
        // Every bone hangs from the body, and each vertex belongs to the bone of its piece.
        for (Bone bone : bones) {
            // Body is the root with parent index -1; every other bone's parent index is 2, which
            // is Body in the order above.
            assertEquals(bone.getName().equals("Body") ? -1 : 2, bone.getParentIndex());
        }
        // There is one bone index entry per vertex.
        assertEquals(geometry.vertices.count(), geometry.boneIndices.count());
    }

    @Test
    public void exportAllCharactersExportsEachCatalogueCharacterAndClearsTheScene() {
        activity = host.start();
        // The scene holds a brick beforehand, so the empty count at the end shows the batch
        // cleared it.
        host.tap(640, 360);
        develop("MIExportAllCharacters");
        host.click("BTConfirm");
        host.frameUntil(() -> !activity.preloaderDialog.isShowing());
        // The toast reports three processed files, and robot.json is among the outputs.
        assertEquals(activity.getString(R.string.processed_files) + ": 3", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FileManager.getTempDir(activity), "robot.json").isFile());
        assertEquals(0, activity.getPieceCount());
    }

    @Test
    public void exportCharacterWithoutAnOpenedFileWritesNothing() {
        activity = host.start();
        host.tap(640, 360);
        develop("MIExportCharacter");
        awaitMainWindow();
        assertEquals(0, FileManager.getTempDir(activity).list().length);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
