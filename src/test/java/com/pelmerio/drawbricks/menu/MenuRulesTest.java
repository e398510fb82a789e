/*
 * Robolectric tests that drive a started MainActivity through its file manager and history
 * manager. The first builds a building JSON holding one piece of each configurable class and opens
 * it. It then confirms the settings dialog for the pieces that had no settings in the file, and
 * checks that the saved JSON keeps every setting and comes back unchanged from a second open. The
 * second grows the history past its limit one saved step at a time, then checks how far back it
 * reaches and that saving after an undo discards the undone steps.
 */
package com.pelmerio.drawbricks.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.support.AppHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The rules the menu's jobs rest on: the file format keeps every piece type's settings, and the
 * history's limit and branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class MenuRulesTest {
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

    /**
     * Wraps a pieces array in the top-level layout a building file has, with the current
     * FileManager.VERSION in its metadata.
     */
    private static JSONObject scene(JSONArray pieces) throws JSONException {
        return new JSONObject()
                .put("metadata", new JSONObject().put("version", FileManager.VERSION).put("type", "building"))
                .put("pieces", pieces);
    }

    /**
     * One file entry at (x, 32, 0) with no rotation and a fixed colour. Only a ConfigurablePiece
     * gets a config, which starts from its current values, so any other piece reads back from
     * configs() as "id null".
     */
    private static JSONObject piece(Piece piece, int x) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", piece.getId())
                .put("color", 0xff336699)
                .put("pos", new Vector3(x, 32, 0).toJSONArray())
                .put("rot", new Quaternion().toJSONArray());
        if (piece instanceof ConfigurablePiece) {
            ContentValues config = ((ConfigurablePiece) piece).getValues().clone();
            if (piece instanceof RawGeometryPiece) {
                // Made by the merge tool from the merged pieces' geometry.
                config.put("geo", RawGeometryPiece.packGeometry(new BoxGeometry(64, 64, 64)));
            }
            json.put("config", config.toJSONObject());
        }
        return json;
    }

    /**
     * A JSON value as text with the keys of its objects sorted.
     */
    private static String canonical(Object value) throws JSONException {
        // Equal content gives equal text whatever the key order: the TreeMap sorts object keys,
        // arrays keep their order, and numbers go through float. So {"b":1,"a":[2]} and
        // {"a":[2.0],"b":1} both become {a=[2.0], b=1.0}.
        if (value instanceof JSONObject) {
            TreeMap<String, String> entries = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                entries.put(key, canonical(((JSONObject) value).get(key)));
            }
            return entries.toString();
        } else if (value instanceof JSONArray) {
            List<String> elements = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                elements.add(canonical(((JSONArray) value).get(i)));
            }
            return elements.toString();
        } else if (value instanceof Number) {
            return Float.toString(((Number) value).floatValue());
        }
        // Strings, booleans, JSONObject.NULL and a plain null end here; the last two both print as
        // "null".
        return String.valueOf(value);
    }

    /**
     * Each piece's id and settings, in the order of the file.
     */
    private static List<String> configs(JSONObject scene) throws JSONException {
        List<String> configs = new ArrayList<>();
        JSONArray pieces = scene.getJSONArray("pieces");
        for (int i = 0; i < pieces.length(); i++) {
            // opt gives null for an entry without a config, so such a piece reads like "7 null";
            // the test uses that ending to find pieces without settings.
            configs.add(pieces.getJSONObject(i).getInt("id") + " " + canonical(pieces.getJSONObject(i).opt("config")));
        }
        return configs;
    }

    @Test
    public void everyConfigurablePieceTypeKeepsItsSettingsThroughSaveAndOpen() throws JSONException {
        // One piece of each configurable type side by side; the pieces set up through the
        // settings tool get their settings from their dialog.
        JSONArray pieces = new JSONArray();
        Set<Class<?>> types = new HashSet<>();
        for (Piece piece : activity.getPieceHelper().getPieces()) {
            // types.add runs only for configurable pieces and keeps the first piece of each class
            // in getPieces order; premium-pack pieces are not added.
            if (piece instanceof BaseConfigurablePiece && types.add(piece.getClass())
                    && !BillingConstants.premiumPack1Ids.contains((int) piece.getId())
                    && !BillingConstants.premiumPack2Ids.contains((int) piece.getId())) {
                // pieces.length() is the count already added, so the pieces sit 256 apart along x:
                // 0, 256, 512 and so on.
                pieces.put(piece(piece, 256 * pieces.length()));
            }
        }
        assertTrue(types.size() > 20);
        JSONObject original = scene(pieces);
        activity.fileManager.open(original);
        // Every entry must become one piece in the scene.
        assertEquals(pieces.length(), activity.getPieceCount());
        // Iterates a copy because confirming a dialog runs onConfigChanged, which may change
        // activity.objects.
        for (Object3D object : new ArrayList<>(activity.objects)) {
            // Only BaseConfigurablePiece classes that are not ConfigurablePiece reach this branch;
            // piece() wrote no config for them.
            if (PieceHelper.isPiece(object) && !(((PieceView) object.getTag()).piece instanceof ConfigurablePiece)) {
                PieceView pieceView = (PieceView) object.getTag();
                BaseConfigurablePiece piece = (BaseConfigurablePiece) pieceView.piece;
                // As the settings tool does.
                piece.load(null);
                ContentDialog dialog = piece.createContentDialog(activity, pieceView, () -> piece.onConfigChanged(pieceView));
                dialog.show();
                dialog.findViewById(R.id.BTConfirm).performClick();
            }
        }

        JSONObject saved = activity.fileManager.generateJSONObject(false);
        List<String> savedConfigs = configs(saved);
        // Every setting written to the file must come back unchanged; entries saved without
        // settings are skipped here.
        for (String config : configs(original)) {
            if (!config.endsWith(" null")) {
                assertTrue(config, savedConfigs.contains(config));
            }
        }
        // After the dialogs are confirmed, no piece may be saved without settings.
        for (String config : savedConfigs) {
            assertFalse(config, config.endsWith(" null"));
        }
        // Clearing first leaves only the saved pieces, so the second save must list the same
        // entries in the same order.
        activity.clear();
        activity.fileManager.open(saved);
        assertEquals(savedConfigs, configs(activity.fileManager.generateJSONObject(false)));
    }

    @Test
    public void theHistoryKeepsThirtyUndoStepsAndANewStepAfterUndoDropsTheUndoneOnes() throws JSONException {
        Piece brick = activity.getPieceHelper().getPieceByName("brick-2x2x2");
        // Each open adds one brick, 128 apart along x, so after step i the scene holds i + 1
        // bricks and each save records one more state.
        for (int i = 0; i < 35; i++) {
            activity.fileManager.open(scene(new JSONArray().put(piece(brick, 128 * i))));
            activity.historyManager.save(R.string.pencil_tool);
        }
        assertEquals(35, activity.getPieceCount());
        // 35 saves leave 31 states: the 30 undo steps plus the current one.
        assertEquals(31, activity.historyManager.getCount());

        // The oldest state kept holds 35 - 30 = 5 bricks. History moves finish as background work,
        // so awaitBackground comes before the count is read.
        activity.historyManager.go(0);
        host.awaitBackground();
        assertEquals(5, activity.getPieceCount());
        assertFalse(activity.historyManager.canUndo());

        // With the history full: two steps back, then a new step.
        activity.historyManager.go(30);
        host.awaitBackground();
        activity.historyManager.undo();
        host.awaitBackground();
        activity.historyManager.undo();
        host.awaitBackground();
        assertEquals(33, activity.getPieceCount());
        activity.fileManager.open(scene(new JSONArray().put(piece(brick, -512))));
        // Saving at index 28 drops the states at 29 and 30, leaving nothing to redo and 29 + 1 =
        // 30 entries.
        activity.historyManager.save(R.string.pencil_tool);
        assertFalse(activity.historyManager.canRedo());

        // Undo returns to the 33-brick state; redo returns to the new step, which is those 33
        // bricks plus the one at x = -512.
        activity.historyManager.undo();
        host.awaitBackground();
        assertEquals(33, activity.getPieceCount());
        activity.historyManager.redo();
        host.awaitBackground();
        assertEquals(34, activity.getPieceCount());
        assertEquals(30, activity.historyManager.getCount());
    }
}
