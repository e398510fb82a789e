/*
 * Launches MainActivity under Robolectric through the shared AppHost and checks the editor's first
 * state and its two start-up prompts. The first test reads the scene, tools, camera and views
 * straight after start. The second seeds app_used_count in the default shared preferences before
 * each launch. It also fakes an older SDK level by rewriting Build.VERSION.SDK_INT through
 * reflection, and restores the real value in a finally block so later tests are not affected.
 * tearDown finishes the host after each test; the second test also finishes it between its two
 * launches.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.support.AppHost;
import com.pelmerio.drawbricks.tool.PencilTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The editor's start-up (jobs A1): what MainActivity shows on launch, and when it asks for the
 * storage permission or for a rating.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MainActivityStartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void launchOpensTheEditorWithAnEmptySceneTheGridThePencilAndTheDefaultPiece() {
        MainActivity activity = host.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbarRight).getVisibility());
        // The grid is in the scene; the only object is its tappable ghost, no piece.
        Geometry grid = activity.getVisualGrid().ghostMesh.getGeometry();
        // Matched by geometry identity, so the check needs the grid's own mesh in the scene, not
        // just any mesh.
        assertTrue(activity.getScene().getChildren().stream().anyMatch(child -> child instanceof Mesh && ((Mesh) child).getGeometry() == grid));
        // The ghost mesh is in the activity's tappable objects, while getPieceCount stays 0, so
        // the ghost is not counted as a piece.
        assertTrue(activity.objects.contains(activity.getVisualGrid().ghostMesh));
        assertEquals(0, activity.getPieceCount());
        assertTrue(activity.getActiveTool() instanceof PencilTool);
        assertTrue(activity.findViewById(R.id.LLToolbar).findViewWithTag("tool_pencil").isSelected());
        assertEquals("brick-2x2x2", activity.getCurrentPiece().getName());
        assertTrue(((ImageView) activity.findViewById(R.id.IVPiece)).getDrawable() != null);
        assertSame(activity.getCamera(), activity.getRenderer().getCamera());
        assertEquals(80000f, activity.getCamera().getFar(), 0f);
        // The expected aspect assumes a 1280 by 720 display, the size whose centre (640, 360) the
        // other editor tests tap.
        assertEquals(1280f / 720f, activity.getCamera().getAspect(), 1e-4f);
        // Android 15 is not asked for storage, and a first launch is not asked for a rating.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTenthLaunchAsksForARatingUnlessItAsksForStorage() {
        // commit writes the value synchronously, so the stored count of 9 is in place before this
        // launch, the tenth, reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("app_used_count", 9).commit();
        host.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ContentDialog && dialog.isShowing());
        // Finished before the second launch, so that launch starts a fresh activity.
        host.finish();

        // Before Android 13 a launch without storage permission asks for it, and no rating prompt
        // comes with it; a denial is told in a toast.
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is below the level at which storage permission is no longer requested, so this
        // launch takes the request path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            // Seeded again, because the first launch may have changed the stored count.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("app_used_count", 49).commit();
            // Clears the first launch's rating dialog, so getLatestDialog reports only what this
            // launch shows.
            ShadowDialog.reset();
            MainActivity activity = host.start();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertNull(ShadowDialog.getLatestDialog());
            // Answers the request as the system would, with the activity's own request code and a
            // denial. This must produce the denial toast.
            activity.onRequestPermissionsResult(MainActivity.PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.msg_permission_denied_write_external_storage), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even if an assertion fails, because SDK_INT is a static field shared with
            // every later test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
