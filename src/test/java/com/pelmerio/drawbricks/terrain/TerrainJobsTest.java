/*
 * Drives MainActivity through AppHost, started before each test and finished after it, to check
 * the terrain generator and the terrain sculpt tool: the generator's settings reaching the scene,
 * sculpt strokes in each mode, undo, and the colour options. The helpers open the generator from
 * the menu, hand the activity a level height map in the same Intent the generator returns, pick
 * the sculpt tool and close its help, and find the height sample under a touch by raycasting from
 * the camera. Work done off the main thread is awaited by calling host.frame() in loops bounded at
 * 200 frames, which fail or fall through rather than hang.
 */
package com.pelmerio.drawbricks.terrain;

import static com.pelmerio.drawbricks.settings.SettingsJobsTest.plus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.TerrainGeneratorActivity;
import com.pelmerio.drawbricks.support.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The terrain jobs (main menu terrain generator, terrain sculpt tool) through MainActivity as the
 * program starts it, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class TerrainJobsTest {
    /**
     * The height map is square with SIZE * SIZE samples in rows, so a sample index i sits at
     * column i % SIZE and row i / SIZE, as the tests below use it.
     */
    private static final int SIZE = TerrainManager.HEIGHT_MAP_SIZE;
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void aGeneratedTerrainOfTheChosenSizeLandsInTheScene() {
        // A tap at the screen centre places one piece; the zero count after the generator returns
        // shows the terrain replaces the scene's pieces.
        host.tap(640, 360);
        assertEquals(1, activity.getPieceCount());
        TerrainGeneratorActivity generator = openGenerator();
        ImageView preview = generator.findViewById(R.id.IVMapView);
        // Passing null accepts any first picture; that picture is then passed back so only a
        // redrawn preview ends the next wait.
        Drawable first = awaitPreview(preview, null);
        // Element size 2 x 512, maximum height 2 x 12000, no water.
        host.click("BTSettings");
        plus(host, (NumberPicker) host.view("NPScaleX"));
        plus(host, (NumberPicker) host.view("NPScaleY"));
        host.click("CBShowWater");
        host.click("BTConfirm");
        host.click("BTGenerate");
        awaitPreview(preview, first);
        host.click("BTDone");

        assertSame(activity, host.front());
        TerrainManager terrain = activity.getTerrainManager();
        assertEquals(0, activity.getPieceCount());
        assertEquals(1024, terrain.getElementSize());
        assertEquals(24000, terrain.getMaxHeight());
        HeightfieldGeometry geometry = (HeightfieldGeometry) terrain.getTerrainMesh().getGeometry();
        assertEquals(SIZE, geometry.getWidth());
        // The half extent doubled is the full width: SIZE samples span SIZE - 1 elements of 1024
        // each.
        assertEquals(1024 * (SIZE - 1), 2 * geometry.helper.halfExtents.x, 0);
        assertSame(activity.getScene(), terrain.getTerrainMesh().getParent());
        assertTrue(activity.objects.contains(terrain.getTerrainMesh()));
        assertFalse(terrain.getWaterMesh().isVisible());
        assertTrue(terrain.getScatterMeshesAsJSONArray().length() > 0);
        assertEquals(1, activity.historyManager.getCount());
        assertEquals(R.string.terrain_generator, activity.historyManager.getItemAt(0).textResId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLToolbar).findViewWithTag("tool_terrain_sculpt").getVisibility());
    }

    @Test
    public void aSculptStrokeChangesTheHeightsUnderIt() {
        // A known height of 320 lets the raise stroke be checked as an exact 320 + 160 = 480.
        HeightfieldGeometry geometry = levelTerrain(320);
        selectSculptTool();
        host.click("MODE_RAISE");
        // Taken before the stroke, while the surface is still level, and used as the sample index.
        int vertex = vertexAt(640, 360);
        host.holdAndDrag(640, 360, 680, 360, 600);

        // Each step raises the sample by 32, at most 160 in one stroke.
        assertEquals(480, geometry.getHeightAt(vertex % SIZE, vertex / SIZE), 0);
        // Every sample but the one hit keeps 320, so the stroke edits a single sample.
        for (int i = 0; i < SIZE * SIZE; i++) {
            assertEquals(i == vertex ? 480 : 320, geometry.vertices.getY(i), 0);
        }
        assertEquals(2, activity.historyManager.getCount());
        assertEquals(R.string.terrain_sculpt_tool, activity.historyManager.getItemAt(1).textResId);
    }

    @Test
    public void theGeneratorKeepsTheMapSizeTheMaximumHeightAndTheWaterLevel() {
        // Back returns nothing.
        openGenerator();
        // Leaving with Back hands no terrain to the activity.
        host.click("BTBack");
        assertSame(activity, host.front());
        assertFalse(activity.hasTerrain());

        openGenerator();
        host.click("BTSettings");
        plus(host, (NumberPicker) host.view("NPScaleY"));
        host.click("BTConfirm");
        host.click("BTGenerate");
        host.click("BTDone");

        TerrainManager terrain = activity.getTerrainManager();
        int[] heights = terrain.getHeightMapAsIntArray();
        assertEquals(SIZE * SIZE, heights.length);
        assertEquals(TerrainManager.WORLD_SIZE, terrain.getWorldSize());
        assertEquals(TerrainManager.WORLD_SIZE, activity.getVisualGrid().getSize());
        // The heights span 0 to the new maximum.
        assertEquals(0, Arrays.stream(heights).min().getAsInt());
        assertEquals(24000, Arrays.stream(heights).max().getAsInt());
        // Water, ground and scattered scenery follow the maximum height.
        assertTrue(terrain.getWaterMesh().isVisible());
        // The water sits at a tenth of the maximum height: 24000 / 10 = 2400.
        assertEquals(2400, terrain.getWaterMesh().position.y, 0);
        assertEquals(1060, terrain.getGroundMesh().position.y, 0);
        JSONArray scatter = terrain.getScatterMeshesAsJSONArray();
        for (int i = 0; i < scatter.length(); i++) {
            JSONArray transforms = scatter.optJSONObject(i).optJSONArray("transforms");
            // The loop reads every fifth number from index 1 as an instance's height, so each
            // transform takes five numbers.
            for (int j = 1; j < transforms.length(); j += 5) {
                double y = transforms.optDouble(j);
                // Scenery lies between the water level and 0.6 of the maximum, 14400, with 1 of
                // slack for rounding.
                assertTrue("scattered at " + y, y >= 2400 && y <= 0.6 * 24000 + 1);
            }
        }
    }

    @Test
    public void sculptModesStayWithinZeroAndTheMaximumAndUndoRestoresTheHeights() {
        HeightfieldGeometry geometry = levelTerrain(320);
        selectSculptTool();
        int vertex = vertexAt(640, 360);
        int col = vertex % SIZE, row = vertex / SIZE;
        // Without a mode a long press orbits the camera and leaves the terrain.
        host.holdAndDrag(640, 360, 680, 360, 600);
        assertEquals(320, geometry.getHeightAt(col, row), 0);
        assertEquals(1, activity.historyManager.getCount());
        // The orbit drag moved the camera; resetting it puts the same sample back under the centre
        // for the strokes that follow.
        activity.getOrbitControls().reset();

        host.click("MODE_LOWER");
        // Each lowering stroke removes 160: 320 to 160, then 0, then a third stroke stays at 0
        // since heights do not go below zero.
        for (float expected : new float[]{160, 0, 0}) {
            host.holdAndDrag(640, 360, 680, 360, 600);
            assertEquals(expected, geometry.getHeightAt(col, row), 0);
        }
        host.click("MODE_RAISE");
        host.holdAndDrag(640, 360, 680, 360, 600);
        // Raising from the floor of 0 gives 160.
        assertEquals(160, geometry.getHeightAt(col, row), 0);
        // Smoothing, step by step, brings the sample to the level of its neighbours.
        host.click("MODE_BLUR");
        host.holdAndDrag(640, 360, 680, 360, 600);
        // The neighbours are still 320; the 0.5 tolerance allows for the blur's fractional steps.
        assertEquals(320, geometry.getHeightAt(col, row), 0.5f);

        // One history step per stroke; undo brings back the height before the last.
        assertEquals(6, activity.historyManager.getCount());
        // Kept to tell the undone terrain, which comes as a new manager, from the sculpted one.
        TerrainManager sculpted = activity.getTerrainManager();
        host.click("BTMenu");
        host.click("BTUndo");
        // The snapshot opens on a thread of the history's own.
        for (int i = 0; i < 200 && (activity.getTerrainManager() == sculpted || !activity.hasTerrain()); i++) {
            host.frame();
        }
        HeightfieldGeometry restored = (HeightfieldGeometry) activity.getTerrainManager().getTerrainMesh().getGeometry();
        // 160 is the height after the raise, before the blur that undo removed.
        assertEquals(160, restored.getHeightAt(col, row), 0);
    }

    @Test
    public void theColourOptionsSetTheLayerAndWaterColours() {
        levelTerrain(0);
        selectSculptTool();
        TerrainManager terrain = activity.getTerrainManager();
        host.click("BTColorOptions");
        // Entry 0 sets both layer 0 and the ground's colour.
        pickColour(0, "ff0000");
        assertEquals(0xffff0000, terrain.getTerrainMaterial().getLayerColor(0));
        assertEquals(0xffff0000, terrain.getGroundMesh().getMaterial().getColor());
        // The bare peaks follow layer 4.
        pickColour(3, "00ff00");
        // Entry 3 also drives layer 5, the bare peaks.
        assertEquals(0xff00ff00, terrain.getTerrainMaterial().getLayerColor(5));
        // Entry 5 is the water colour.
        pickColour(5, "0000ff");
        assertEquals(0xff0000ff, terrain.getWaterMaterial().getColor());
        assertEquals(0xffff0000, terrain.getColors()[0]);
        // Closes the colour options before the generator is opened.
        host.back();

        // In the generator the colours show in the map preview.
        TerrainGeneratorActivity generator = openGenerator();
        ImageView preview = generator.findViewById(R.id.IVMapView);
        Drawable first = awaitPreview(preview, null);
        host.click("BTColorOptions");
        pickColour(0, "ff0000");
        Bitmap map = ((BitmapDrawable) awaitPreview(preview, first)).getBitmap();
        boolean red = false;
        // The scan stops at the first pure red pixel; one is enough to show entry 0 reached the
        // preview.
        for (int x = 0; x < map.getWidth() && !red; x++) {
            for (int y = 0; y < map.getHeight() && !red; y++) {
                red = map.getPixel(x, y) == 0xffff0000;
            }
        }
        assertTrue(red);
    }

    private TerrainGeneratorActivity openGenerator() {
        host.click("BTMenu");
        host.click("MITerrainGenerator");
        // Fails at once if the menu item did not bring the generator to the front.
        assertTrue(host.front() instanceof TerrainGeneratorActivity);
        return (TerrainGeneratorActivity) host.front();
    }

    /**
     * A level terrain, handed to the editor the way the generator returns one, so that the
     * strokes meet known heights.
     */
    private HeightfieldGeometry levelTerrain(int height) {
        int[] heightMap = new int[SIZE * SIZE];
        Arrays.fill(heightMap, height);
        // Six colours, one per colour options entry 0 to 5, with water hidden so only the terrain
        // is hit.
        Intent result = new Intent().putExtra("heightMap", heightMap)
                .putExtra("colors", new int[]{0xECD07B, 0x7E9624, 0xA1A94A, 0xC89750, 0xFEEBC9, 0x25AEE4})
                .putExtra("showWater", false);
        activity.createTerrainManager(result);
        // One frame lets the activity's posted work run before the mesh's geometry is read.
        host.frame();
        return (HeightfieldGeometry) activity.getTerrainManager().getTerrainMesh().getGeometry();
    }

    private void selectSculptTool() {
        host.click("tool_terrain_sculpt");
        // The tool's first use shows its help.
        if (host.window() != activity.getWindow().getDecorView()) {
            host.back();
        }
    }

    /**
     * The height sample the touch at x, y edits.
     */
    private int vertexAt(float x, float y) {
        // Only the position matters for the ray; the times and meta state are zero.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        Raycaster raycaster = new Raycaster();
        raycaster.setFromMotionEventAndCamera(event, activity.getCamera());
        RaycastHit hit = raycaster.intersectObject(activity.getTerrainManager().getTerrainMesh());
        assertTrue(hit.hasHit);
        // The hit face index is taken as the index of the sample the stroke edits.
        return hit.faceIndex;
    }

    /**
     * Picks a colour for an entry of the colour options popup, which stays open.
     */
    private void pickColour(int entry, String hex) {
        host.popupItem(entry);
        host.text("ETHexColor", hex);
        host.click("BTOK");
    }

    /**
     * Waits for the map preview, drawn on a thread of its own, to show a picture other than old.
     */
    private Drawable awaitPreview(ImageView preview, Drawable old) {
        // Bounded at 200 frames, after which the wait fails instead of hanging the test.
        for (int i = 0; i < 200; i++) {
            Drawable drawable = preview.getDrawable();
            if (drawable != null && drawable != old) {
                return drawable;
            }
            host.frame();
        }
        throw new AssertionError("the map preview did not change");
    }
}
