/*
 * Starts MainActivity fresh before each test and drives the main menu and the pause dialog through
 * AppHost. Afterwards it checks the scene, the dialogs, the saved files, the preferences and the
 * outgoing intents. pieces() reduces the scene to sorted text, so two scenes compare regardless of
 * object order. pickInGallery and setColor drive the gallery and the colour dialog. Two tests
 * replace host with a new AppHost to check what survives a fresh start, which is why the field is
 * not final and tearDown finishes whichever host is current.
 */
package com.pelmerio.drawbricks.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.SkydomeBackground;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.app.HistoryManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.app.SceneTheme;
import com.pelmerio.drawbricks.contentdialog.AboutDialog;
import com.pelmerio.drawbricks.contentdialog.HistoryDialog;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.tool.Cursor3DTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main menu's jobs (A4) and the pause menu (A5), from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MainMenuTest {
    /**
     * Not final: two tests swap in a new host to simulate a restart.
     */
    private AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private void menu(String item) {
        host.click("BTMenu");
        host.click(item);
        // Waits for any background work the item started before the test reads the result.
        host.awaitBackground();
    }

    /**
     * The pieces of the scene as "id colour x y z", sorted.
     */
    private List<String> pieces() {
        List<String> pieces = new ArrayList<>();
        for (Object3D object : new ArrayList<>(activity.objects)) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                // Each entry holds the piece id, the first colour in hex and the position rounded
                // per axis; sorting makes the list independent of scene order.
                pieces.add(pieceView.piece.getId() + " " + Integer.toHexString(pieceView.colors[0]) + " "
                        + Math.round(object.position.x) + " " + Math.round(object.position.y) + " " + Math.round(object.position.z));
            }
        }
        Collections.sort(pieces);
        return pieces;
    }

    private void pickInGallery(String name) {
        assertTrue(host.front() instanceof UserGalleryActivity);
        GridView grid = (GridView) host.view("GridView");
        for (int i = 0; i < grid.getCount(); i++) {
            // Clicks every cell whose name matches, then confirms regardless, so a name that is
            // not found confirms with nothing picked.
            if (((FileInfo) grid.getItemAtPosition(i)).name.equals(name)) {
                host.item("GridView", i);
            }
        }
        host.click("BTConfirm");
        host.awaitBackground();
    }

    private void setColor(String hex) {
        // Types six hex digits into the colour dialog and confirms; later taps place bricks in
        // this colour.
        host.click("ColorButton");
        host.text("ETHexColor", hex);
        host.click("BTOK");
    }

    @Test
    public void undoRedoAndTheHistoryListStepThroughTheScene() {
        // Two taps at different points place two bricks and record two history steps.
        host.tap(640, 360);
        host.tap(500, 300);
        assertEquals(2, activity.getPieceCount());

        menu("BTUndo");
        assertEquals(1, activity.getPieceCount());
        menu("BTRedo");
        assertEquals(2, activity.getPieceCount());

        host.click("BTMenu");
        host.click("BTHistory");
        assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryDialog);
        ListView list = (ListView) host.view("ListView");
        // One row per history step.
        assertEquals(2, list.getCount());
        // Each step shows its tool's icon; the current one is checked.
        HistoryManager.HistoryItem item = (HistoryManager.HistoryItem) list.getItemAtPosition(0);
        // Row 0 is the first pencil step, with the pencil icon and label; row 1, the latest step,
        // is checked as the current one.
        assertEquals(R.drawable.icon_tool_pencil, item.iconResId);
        assertEquals(activity.getString(R.string.pencil_tool), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TextView)).getText().toString());
        assertTrue(((android.widget.RadioButton) list.getAdapter().getView(1, null, list).findViewById(R.id.RadioButton)).isChecked());
        // Picking row 0 returns the scene to that step, leaving one piece, and closes the dialog.
        host.item("ListView", 0);
        host.awaitBackground();
        assertEquals(1, activity.getPieceCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The first step has nothing before it; redo is offered.
        host.click("BTMenu");
        // At the first step undo is disabled and redo is enabled.
        assertFalse(host.view("BTUndo").isEnabled());
        assertTrue(host.view("BTRedo").isEnabled());
    }

    @Test
    public void aScreenshotGoesToTheShareChooserAsAPicture() {
        host.tap(640, 360);
        menu("MIScreenshot");

        // The last external start is a chooser wrapping an ACTION_SEND of a PNG.
        Intent chooser = host.externalStarts().get(host.externalStarts().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through the app's FileProvider authority. The file is the single shared-*.png in
        // the temp dir, and its name ends the URI path.
        assertEquals("com.pelmerio.drawbricks.fileprovider", uri.getAuthority());
        File[] shared = FileManager.getTempDir(activity).listFiles((dir, name) -> name.startsWith("shared-") && name.endsWith(".png"));
        assertEquals(1, shared.length);
        assertTrue(uri.getPath().endsWith(shared[0].getName()));
        Bitmap picture = BitmapFactory.decodeFile(shared[0].getPath());
        // The picture has the host screen's width and height.
        assertEquals(AppHost.WIDTH, picture.getWidth());
        assertEquals(AppHost.HEIGHT, picture.getHeight());
    }

    @Test
    public void saveThenOpenGivesBackTheSamePiecesColoursAndTheme() {
        // A red brick, a blue brick and theme color-3, so the reopened scene must bring back both
        // colours and the theme.
        setColor("ff0000");
        host.tap(640, 360);
        setColor("0000ff");
        host.tap(500, 300);
        activity.getSceneThemeHelper().setCurrentSceneTheme("color-3");
        List<String> saved = pieces();
        assertEquals(2, saved.size());

        menu("MISave");
        // With no current file, saving creates exactly one new gallery file ending in
        // FileManager.EXTENSION.
        assertEquals(activity.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
        File[] files = FileManager.getGalleryDir(activity).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(FileManager.EXTENSION));

        menu("MIClear");
        host.click("BTConfirm");
        // Switches the theme away, so reopening shows the theme is restored from the file.
        activity.getSceneThemeHelper().setCurrentSceneTheme("color-1");
        assertEquals(0, activity.getPieceCount());

        menu("MIOpen");
        pickInGallery(files[0].getName());
        assertTrue(host.front() instanceof MainActivity);
        // The same sorted ids, colours and positions as before saving.
        assertEquals(saved, pieces());
        assertEquals("color-3", activity.getSceneThemeHelper().getCurrentSceneTheme().getId());
        assertEquals(files[0], activity.fileManager.getCurrentFile());

        // Saving again writes the opened file, not a new one.
        host.tap(800, 400);
        // A third brick, then save: there is still one file, and its metadata piece_count is now
        // 3.
        menu("MISave");
        assertEquals(1, FileManager.getGalleryDir(activity).listFiles().length);
        assertEquals(3, FileInfo.getMetadata(files[0]).getInt("piece_count"));
    }

    @Test
    public void clearEmptiesTheSceneOnlyAfterConfirming() {
        host.tap(640, 360);
        menu("MIClear");
        // Cancel keeps the brick; confirm empties the scene and its history, so undo is no longer
        // offered.
        host.click("BTCancel");
        assertEquals(1, activity.getPieceCount());

        menu("MIClear");
        host.click("BTConfirm");
        assertEquals(0, activity.getPieceCount());
        assertFalse(activity.historyManager.canUndo());
    }

    @Test
    public void appendPlacesASavedBuildingAtThe3DCursor() {
        host.tap(640, 360);
        menu("MISave");
        // The only gallery file, the one just saved.
        String name = FileManager.getGalleryDir(activity).list()[0];
        // Keeps the first piece so the appended one can be told apart later.
        PieceView first = (PieceView) activity.objects.stream().filter(PieceHelper::isPiece).findFirst().get().getTag();

        host.click("tool_cursor_3d");
        // Choosing the cursor tool may put another window in front; back closes it if so.
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
        host.tap(900, 450);
        Cursor3DTool cursor = (Cursor3DTool) activity.getActiveTool();
        // A tap away from the middle moves the 3D cursor, whose distance from the origin must then
        // exceed 1 unit.
        assertNotEquals(0f, cursor.getPosition().length(), 1f);

        menu("MIAppend");
        pickInGallery(name);
        // The building is shown for placing; confirming completes it.
        host.click("BTConfirm");
        host.awaitBackground();

        assertEquals(2, activity.getPieceCount());
        PieceView appended = null;
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object) && object.getTag() != first) {
                appended = (PieceView) object.getTag();
            }
        }
        // The appended piece is the same piece as the saved one, and its collider's world x and z
        // lie within 40 units of the cursor.
        assertEquals(first.piece, appended.piece);
        assertEquals(cursor.getPosition().x, appended.colliderMesh.getWorldPosition().x, 40f);
        assertEquals(cursor.getPosition().z, appended.colliderMesh.getWorldPosition().z, 40f);
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensTheHelpPage() {
        menu("MIAbout");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        // The version line is the version string followed by 44.
        assertEquals(activity.getString(R.string.version) + " 44", ((TextView) host.view("TVVersion")).getText().toString());
        host.click("BTConfirm");

        menu("MIHelp");
        Intent intent = host.externalStarts().get(host.externalStarts().size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Help opens the base URL followed by help.php.
        assertEquals(RestClient.getBaseUrl() + "help.php", intent.getDataString());
    }

    @Test
    public void aChosenSceneThemeChangesBackgroundFogAndLightsAndIsKeptForTheNextStart() {
        Scene scene = activity.getScene();
        // Starts on a plain colour background, so a skydome afterwards shows the theme took
        // effect.
        assertTrue(scene.getBackground() instanceof ColorBackground);
        menu("MISceneTheme");
        ViewGroup list = (ViewGroup) host.view("LLContentList");
        // Rows of five: sky-3 (a night sky), the twelfth theme, is the second of the third row.
        SceneTheme night = activity.getSceneThemeHelper().getSceneThemes()[11];
        assertEquals("sky-3", night.getId());
        ((ViewGroup) list.getChildAt(2)).getChildAt(1).performClick();
        // Runs one frame after the click before the scene is checked.
        host.frame();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(scene.getBackground() instanceof SkydomeBackground);
        // Colours are compared on their low 24 bits, so alpha is ignored: the fog takes the
        // horizon colour and the hemisphere light takes the theme's light colour.
        assertEquals(night.getHorizonColor() & 0xFFFFFF, scene.getFog().getColor() & 0xFFFFFF);
        HemisphereLight light = (HemisphereLight) scene.getChildren().stream().filter(child -> child instanceof HemisphereLight).findFirst().get();
        assertEquals(night.lightColor & 0xFFFFFF, light.getColor() & 0xFFFFFF);
        // The choice is stored under scene_theme in the default shared preferences.
        assertEquals("sky-3", PreferenceManager.getDefaultSharedPreferences(activity).getString("scene_theme", null));

        host.finish();
        // Finishing and starting a new host shows the stored theme is read back on start.
        host = new AppHost();
        activity = host.start();
        assertEquals("sky-3", activity.getSceneThemeHelper().getCurrentSceneTheme().getId());
        assertTrue(activity.getScene().getBackground() instanceof SkydomeBackground);
    }

    @Test
    public void thePauseMenuResumesSavesAndExitsOrExits() {
        host.tap(640, 360);
        // Back on the main window opens the pause dialog.
        host.back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.click("BTResume");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        host.back();
        host.click("BTSaveAndExit");
        // Save and exit writes one gallery file and finishes the activity.
        host.awaitBackground();
        assertTrue(host.isFinished());
        assertEquals(1, FileManager.getGalleryDir(activity).list().length);

        // A second start sees the same gallery; exit without saving finishes the activity and
        // leaves the count at one.
        host = new AppHost();
        activity = host.start();
        host.tap(640, 360);
        host.back();
        host.click("BTExit");
        assertTrue(host.isFinished());
        assertEquals(1, FileManager.getGalleryDir(activity).list().length);
    }
}
