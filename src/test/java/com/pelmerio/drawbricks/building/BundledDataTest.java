/*
 * Checks the app's bundled JSON lists against each other and against its assets, using Robolectric
 * only to get a Context. setUp indexes the raw pieces list by id into the pieces map. assertBrk
 * checks a saved file's metadata and that each piece id in it is in that map. assertAsset checks
 * that an asset opens and has at least one byte. The tests run the buildings, stages, pieces,
 * equipment, character, sticker, pattern and floor lists through these helpers.
 */
package com.pelmerio.drawbricks.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The bundled catalogue, stages and piece lists resolve to each other and to their assets.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledDataTest {
    private Context context;
    /**
     * Keyed by piece id. If an id were listed twice, the later entry would replace the earlier
     * one.
     */
    private final HashMap<Integer, JSONObject> pieces = new HashMap<>();

    @Before
    public void setUp() throws JSONException {
        context = RuntimeEnvironment.getApplication();
        JSONArray array = new JSONArray(FileUtils.readString(context, R.raw.pieces));
        for (int i = 0; i < array.length(); i++) {
            pieces.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
        }
    }

    private void assertAsset(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // read returns −1 at the end of the stream, so an empty file fails just as a missing
            // one does.
            assertTrue(path, in.read() != -1);
        } catch (IOException e) {
            // A file that cannot be opened fails the test with its path, instead of leaving an
            // unexpected IOException.
            throw new AssertionError("missing asset " + path, e);
        }
    }

    /**
     * A saved file: metadata first, and every piece id known to the pieces list.
     */
    private void assertBrk(String path) throws JSONException {
        JSONObject data = new JSONObject(FileUtils.readString(context, path));
        JSONArray list = data.getJSONArray("pieces");
        // The file's format version must be 3 or higher.
        assertTrue(path, data.getJSONObject("metadata").getInt("version") >= 3);
        // The declared piece_count must equal the number of entries in the file's pieces array.
        assertEquals(path, list.length(), data.getJSONObject("metadata").getInt("piece_count"));
        for (int i = 0; i < list.length(); i++) {
            assertTrue(path + " piece " + i, pieces.containsKey(list.getJSONObject(i).getInt("id")));
        }
    }

    @Test
    public void catalogueAndStagesOpenTheirFiles() throws JSONException {
        JSONArray buildings = new JSONArray(FileUtils.readString(context, R.raw.buildings));
        for (int i = 0; i < buildings.length(); i++) {
            // Named as Building names them: "<category>-<id>".
            JSONObject building = buildings.getJSONObject(i);
            // For example, category "house" with id 3 gives "house-3". The same name, plus the
            // .brk extension, is used both for the catalogue lookup and for the file under
            // buildings/.
            String name = building.getString("category") + "-" + building.getInt("id");
            JSONObject entry = BuildingUtils.getBuildingJSONObject(context, name + ".brk");
            assertNotNull(name, entry);
            assertEquals(building.getString("category"), entry.getString("category"));
            assertBrk("buildings/" + name + ".brk");
        }
        JSONArray stages = new JSONArray(FileUtils.readString(context, R.raw.stages));
        for (int i = 0; i < stages.length(); i++) {
            assertBrk("stages/" + stages.getJSONObject(i).getString("id") + ".brk");
        }
    }

    @Test
    public void piecesNamedByTheCodeExistWithTheirAssets() throws JSONException {
        // Scatter elements of the terrain generator and the maze wall of the development menu.
        for (int id : new int[]{1264, 7924, 5733, 5231, 6043, 7136, 7741, 3648, 7151, 6193}) {
            // Each of these ids must be in the pieces list with a .obj model file.
            assertTrue("model " + id, pieces.get(id).getString("filename").endsWith(".obj"));
        }
        assertEquals("transformable-box", pieces.get(9160).getString("type"));
        for (JSONObject piece : pieces.values()) {
            assertAsset("piece_image/" + piece.getInt("id") + ".png");
            // Only pieces of type "model" are checked for a model file; every piece is checked for
            // an image.
            if (piece.getString("type").equals("model")) {
                assertAsset("models/model/" + piece.getString("filename"));
            }
        }
        JSONArray equipments = new JSONArray(FileUtils.readString(context, R.raw.equipments));
        for (int i = 0; i < equipments.length(); i++) {
            assertAsset("models/equipment/" + equipments.getJSONObject(i).getString("filename"));
        }
        JSONArray skins = new JSONArray(FileUtils.readString(context, R.raw.character_textures));
        for (int i = 0; i < skins.length(); i++) {
            assertAsset("textures/character/" + skins.getJSONObject(i).getString("id") + ".png");
        }
    }

    @Test
    public void decalAndFloorListsNameExistingImages() throws JSONException {
        int[] lists = {R.raw.sticker_textures, R.raw.pattern_textures, R.raw.floor_textures};
        String[] dirs = {"textures/sticker/", "textures/pattern/", "textures/floor/"};
        for (int i = 0; i < lists.length; i++) {
            JSONArray names = new JSONArray(FileUtils.readString(context, lists[i]));
            // An empty list fails here. The loop below would otherwise pass without checking
            // anything.
            assertTrue(dirs[i], names.length() > 0);
            for (int j = 0; j < names.length(); j++) {
                assertAsset(dirs[i] + names.getString(j) + ".png");
            }
        }
    }
}
