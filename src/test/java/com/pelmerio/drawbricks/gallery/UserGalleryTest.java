/*
 * Exercises UserGalleryActivity as opened from MainActivity's menu. setUp seeds the gallery folder
 * with Tower.brk at the top and Car.brk inside a Cars subfolder, both written from real scenes,
 * then clears the scene. Helpers open the gallery, read the grid's labels, pick a cell by its
 * FileInfo name, and drive the gallery's own menu and text prompts, each waiting for background
 * work before returning. Each test then checks both the grid and the files on disk after its
 * action: open, rename, duplicate, remove, move, import, export or append.
 */
package com.pelmerio.drawbricks.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.support.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The saved-files gallery (jobs C, 81 to 88), opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class UserGalleryTest {
    /**
     * JUnit builds a new instance per test, so each test starts its own activity on a fresh host.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;
    /**
     * The gallery folder the activity reports; every seeded and checked file lives under it.
     */
    private File gallery;

    @Before
    public void setUp() {
        activity = host.start();
        gallery = FileManager.getGalleryDir(activity);
        // Tower.brk is written after one tap, so it holds one piece; Car.brk is written after a
        // second tap and holds two, which the open test expects.
        host.tap(640, 360);
        write("Tower.brk");
        host.tap(500, 300);
        // Creates the Cars subfolder before Car.brk is written into it.
        new File(gallery, "Cars").mkdir();
        write("Cars/Car.brk");
        // Empties the scene so every test begins with no pieces; the saved files stay on disk.
        activity.clear();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * The current scene as a saved file.
     */
    private File write(String path) {
        File file = new File(gallery, path);
        // Serialises the current scene with generateJSONObject(false) and writes its text as UTF-8
        // bytes, overwriting any file at that path.
        FileUtils.write(file, activity.fileManager.generateJSONObject(false).toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void openGallery(String menuItem) {
        host.click("BTMenu");
        host.click(menuItem);
        // Lets background work settle, then checks that the gallery is in front.
        host.awaitBackground();
        assertTrue(host.front() instanceof UserGalleryActivity);
    }

    /**
     * The labels the gallery shows, in order.
     */
    private List<String> shown() {
        // Asks the adapter for a fresh cell view at each position, so cells that are not laid out
        // on screen are still read.
        GridView grid = (GridView) host.front().findViewById(R.id.GridView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Labels drop the extension: Tower.brk is shown as Tower.
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.TVName)).getText().toString());
        }
        return labels;
    }

    private String title() {
        return ((TextView) host.front().findViewById(R.id.TVTitle)).getText().toString();
    }

    private void select(String name) {
        GridView grid = (GridView) host.view("GridView");
        for (int i = 0; i < grid.getCount(); i++) {
            // Matches on FileInfo.name, which keeps the .brk extension unlike the labels; folders
            // match by their bare name, such as Cars.
            if (((FileInfo) grid.getItemAtPosition(i)).name.equals(name)) {
                // Clicks the cell: a folder is entered, a file is selected.
                host.item("GridView", i);
                host.awaitBackground();
                return;
            }
        }
        // An unknown name fails the test here instead of leaving nothing selected.
        throw new AssertionError(name + " is not shown");
    }

    private void galleryMenu(String item) {
        host.click("BTMenu");
        host.click(item);
        host.awaitBackground();
    }

    private void answer(String text) {
        // Types into the prompt and confirms. A refused input leaves the prompt open, which the
        // callers check.
        host.text("EditText", text);
        host.click("BTConfirm");
        host.awaitBackground();
    }

    @Test
    public void aPickedFileOpensAndFoldersAreEnteredAndLeft() {
        openGallery("MIOpen");
        // Lists Cars, then Tower, without the extension.
        assertEquals(Arrays.asList("Cars", "Tower"), shown());
        // Confirming with nothing selected only shows a toast; the gallery stays open.
        host.click("BTConfirm");
        assertEquals(activity.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());

        select("Cars");
        // Entering a folder sets the title to its name; back returns to the top, titled with the
        // gallery string.
        assertEquals("Cars", title());
        assertEquals(Arrays.asList("Car"), shown());
        host.click("BTBack");
        host.awaitBackground();
        assertEquals(activity.getString(R.string.gallery), title());
        select("Cars");
        select("Car.brk");
        host.click("BTConfirm");
        host.awaitBackground();

        // Confirming a file returns to MainActivity with its two pieces loaded, and that file
        // becomes the current file.
        assertSame(activity, host.front());
        assertEquals(2, activity.getPieceCount());
        assertEquals(new File(gallery, "Cars/Car.brk"), activity.fileManager.getCurrentFile());

        // Back at the top closes the gallery without a pick.
        openGallery("MIOpen");
        host.click("BTBack");
        // At the top level back closes the gallery without opening anything, so the scene keeps
        // its two pieces.
        assertSame(activity, host.front());
        assertEquals(2, activity.getPieceCount());
    }

    @Test
    public void aRenamedFileShowsUnderItsNewNameAndAnEmptyNameIsRefused() {
        openGallery("MIOpen");
        select("Tower.brk");
        galleryMenu("MIRename");
        // The prompt starts with the name without its extension.
        assertEquals("Tower", ((TextView) host.view("EditText")).getText().toString());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // A whitespace-only name and then an empty name both keep the prompt open, and nothing is
        // renamed.
        answer("  ");
        assertTrue(prompt.isShowing());
        answer("");
        assertTrue(prompt.isShowing());
        answer("Castle");

        assertFalse(prompt.isShowing());
        // After the rename the grid lists Castle, Castle.brk exists and Tower.brk is gone.
        assertEquals(Arrays.asList("Cars", "Castle"), shown());
        assertTrue(new File(gallery, "Castle.brk").isFile());
        assertFalse(new File(gallery, "Tower.brk").exists());
    }

    @Test
    public void duplicateAddsACopyOfTheFile() {
        openGallery("MIOpen");
        select("Tower.brk");
        galleryMenu("MIDuplicate");
        host.click("BTConfirm");
        host.awaitBackground();

        // The copy is named with " (1)" before the extension and holds the same bytes as the
        // original.
        File copy = new File(gallery, "Tower (1).brk");
        assertArrayEquals(FileUtils.read(new File(gallery, "Tower.brk")), FileUtils.read(copy));
        assertTrue(shown().contains("Tower (1)"));
    }

    @Test
    public void removeDeletesTheFileOnceConfirmed() {
        openGallery("MIOpen");
        select("Tower.brk");
        galleryMenu("MIRemove");
        // Cancel leaves the file in place; after a confirm it is deleted and only Cars remains.
        host.click("BTCancel");
        assertTrue(new File(gallery, "Tower.brk").isFile());

        galleryMenu("MIRemove");
        host.click("BTConfirm");
        assertFalse(new File(gallery, "Tower.brk").exists());
        assertEquals(Arrays.asList("Cars"), shown());
    }

    @Test
    public void aNewFolderTakesAFileAndTheFileMovesBackHome() {
        openGallery("MIOpen");
        galleryMenu("MINewFolder");
        answer("Houses");
        assertTrue(new File(gallery, "Houses").isDirectory());
        assertTrue(shown().contains("Houses"));

        select("Tower.brk");
        galleryMenu("MIMove");
        // In move mode the title asks for a folder and the menu button is hidden. Only folders are
        // listed, compared as a set because their order is not checked.
        assertEquals(activity.getString(R.string.select_a_folder), title());
        assertEquals(View.GONE, host.view("LLMenuButton").getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("Cars", "Houses")), new HashSet<>(shown()));
        select("Houses");
        // Confirming inside Houses moves the file there, off the top level.
        host.click("BTConfirm");
        host.awaitBackground();
        assertTrue(new File(gallery, "Houses/Tower.brk").isFile());
        assertFalse(new File(gallery, "Tower.brk").exists());

        select("Houses");
        // Entering Houses lists the moved Tower.
        assertEquals(Arrays.asList("Tower"), shown());
        select("Tower.brk");
        galleryMenu("MIMove");
        // Confirming at once, without picking a folder, moves the file back to the gallery's top
        // folder.
        host.click("BTConfirm");
        host.awaitBackground();
        assertTrue(new File(gallery, "Tower.brk").isFile());
        assertEquals(View.VISIBLE, host.view("LLWarning").getVisibility());
        host.click("BTBack");
        host.awaitBackground();
        // Back leaves Houses, and the top level lists Tower again.
        assertTrue(shown().contains("Tower"));
    }

    @Test
    public void importWritesThePickedDocumentAsANewFile() {
        byte[] data = FileUtils.read(new File(gallery, "Tower.brk"));
        Uri document = Uri.parse("content://com.example.documents/document/tower");
        // Registers the URI with the shadow resolver and queues it as the answer to the next
        // ACTION_OPEN_DOCUMENT, so the picker returns these bytes with no UI.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(data));
        host.answerExternal(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(document));
        openGallery("MIOpen");
        galleryMenu("MIImport");

        Intent picker = host.externalStarts().get(host.externalStarts().size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker asks only for octet-stream documents.
        assertArrayEquals(new String[]{"application/octet-stream"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The import gets a generated name, so it is found as the one entry that is neither
        // Tower.brk nor Cars.
        File[] imported = gallery.listFiles((dir, name) -> !name.equals("Tower.brk") && !name.equals("Cars"));
        assertEquals(1, imported.length);
        assertArrayEquals(data, FileUtils.read(imported[0]));
        // The grid now shows Cars, Tower and the imported file.
        assertEquals(3, shown().size());
    }

    @Test
    public void exportCopiesTheFileIntoTheCreatedDocument() {
        // The document is a file, as the start's picker answer gives.
        File document = new File(activity.getCacheDir(), "export.brk");
        // The creator answers with a file URI in the cache dir, so the test can read the written
        // bytes back.
        host.answerExternal(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(document)));
        openGallery("MIOpen");
        select("Tower.brk");
        // The chosen file's cell shows as selected.
        GridView grid = (GridView) host.view("GridView");
        // Uses the label's index as the child index, which holds while the grid shows its first
        // items from position 0.
        assertTrue(grid.getChildAt(shown().indexOf("Tower")).findViewById(R.id.LLContainer).isSelected());
        galleryMenu("MIExport");

        Intent creator = host.externalStarts().get(host.externalStarts().size() - 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.getAction());
        // The suggested title is the full file name with its extension, and the document receives
        // Tower.brk's exact bytes.
        assertEquals("Tower.brk", creator.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(FileUtils.read(new File(gallery, "Tower.brk")), FileUtils.read(document));
        assertEquals(activity.getString(R.string.successfully_saved_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void duplicatesImportsRenamesAndFoldersNeverTakeAnExistingName() {
        openGallery("MIOpen");
        // Duplicating Tower twice and then Tower (1) must give Tower (1), (2) and (3); the count
        // below shows no other name was made.
        for (String name : new String[]{"Tower.brk", "Tower.brk", "Tower (1).brk"}) {
            select(name);
            galleryMenu("MIDuplicate");
            host.click("BTConfirm");
            host.awaitBackground();
        }
        for (String name : new String[]{"Tower (1).brk", "Tower (2).brk", "Tower (3).brk"}) {
            assertTrue(name, new File(gallery, name).isFile());
        }

        // Two documents imported within the same second get two names.
        for (int i = 0; i < 2; i++) {
            Uri document = Uri.parse("content://com.example.documents/document/" + i);
            // Each pass registers a distinct URI holding "{}" and queues it as the picker's
            // answer.
            shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[]{'{', '}'}));
            host.answerExternal(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(document));
            galleryMenu("MIImport");
        }
        // A cancelled picker imports nothing.
        galleryMenu("MIImport");
        // Seven entries: Cars, Tower, three copies and two imports.
        assertEquals(7, gallery.list().length);

        select("Tower (3).brk");
        galleryMenu("MIRename");
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Renaming to an existing name keeps the prompt open, shows a toast and leaves Tower
        // (3).brk as it is.
        answer("Tower");
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.there_already_file_with_that_name), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(gallery, "Tower (3).brk").isFile());
        // Closes the refused prompt before the next menu action.
        host.click("BTCancel");

        galleryMenu("MINewFolder");
        prompt = ShadowDialog.getLatestDialog();
        // A folder named like the existing Cars is refused as well, and Cars still holds only
        // Car.brk.
        answer("Cars");
        assertTrue(prompt.isShowing());
        assertEquals(1, new File(gallery, "Cars").list().length);
    }

    @Test
    public void appendListsNoFileWithTerrain() {
        // A hand-written file with has_terrain set in its metadata and no pieces.
        FileUtils.write(new File(gallery, "Island.brk"),
                "{\"metadata\":{\"version\":3,\"type\":\"building\",\"has_terrain\":true,\"piece_count\":0},\"pieces\":[]}".getBytes(StandardCharsets.UTF_8));
        openGallery("MIOpen");
        assertTrue(shown().contains("Island"));
        // Closes the gallery so it can be reopened in append mode.
        host.click("BTBack");

        openGallery("MIAppend");
        // In append mode the terrain file is left out while ordinary buildings are still listed.
        assertFalse(shown().contains("Island"));
        assertTrue(shown().contains("Tower"));
        assertNotEquals(0, shown().size());
    }
}
