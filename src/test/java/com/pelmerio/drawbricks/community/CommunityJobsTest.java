/*
 * Drives the app through its community screens against a CommunityServer started for each test,
 * with no_ads marked bought in setUp and unmarked in tearDown. Each test first seeds the server
 * through CommunityFixture with accounts, uploads and likes. It then starts MainActivity and acts
 * only through AppHost clicks, typed text, touches and frames. After each action that loads from
 * the server, waitFor advances frames until that screen's preloader dialog is hidden, so the
 * asserts see the loaded state. Outcomes are checked both on screen and, through the fixture, in
 * what the server holds afterwards.
 */
package com.pelmerio.drawbricks.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.TestPurchases;
import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.building.CommunityBuildingDialog;
import com.pelmerio.drawbricks.contentdialog.RegisterDialog;
import com.pelmerio.drawbricks.support.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The community jobs (28, 29, 68, 73-80) against the server stand-in, with the no-ads product
 * marked bought (the community is behind a purchase).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.QUALIFIERS)
public class CommunityJobsTest {
    private final AppHost host = new AppHost();
    private CommunityFixture fixture;
    private MainActivity activity;
    private String ana;

    @Before
    public void setUp() throws Exception {
        fixture = new CommunityFixture();
        // Ana's account exists before any test starts the app, so her token can upload the
        // buildings each test seeds.
        ana = fixture.register("ana@example.org", "ana");
        TestPurchases.setPurchased("no_ads", true);
    }

    @After
    public void tearDown() {
        // The app is finished before the purchase is reset and before the server is stopped and
        // its URL property is cleared.
        host.finish();
        TestPurchases.setPurchased("no_ads", false);
        fixture.stop();
    }

    private void start() {
        // Kept so tests can compare the editor with host.front() and read its piece count.
        activity = host.start();
    }

    private void waitFor(BaseActivity screen) {
        // Advances frames until the given screen's preloader dialog is no longer showing.
        host.frameUntil(() -> !screen.simplePreloaderDialog.isShowing());
    }

    private BuildingsActivity openCommunity() {
        // Waits twice: once for the buildings screen's first load, and again after switching to
        // the tab named tab-1.
        host.click("BTBuildings");
        BuildingsActivity buildings = (BuildingsActivity) host.front();
        waitFor(buildings);
        host.click("tab-1");
        waitFor(buildings);
        return buildings;
    }

    private GridView grid(BuildingsActivity buildings) {
        return buildings.findViewById(R.id.GVCommunityBuildings);
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private String alert() {
        // Reads the text of the most recently shown dialog, which is where the validation and
        // server messages appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView)).getText().toString();
    }

    /**
     * Types a search and taps the field's search icon (its right end).
     */
    private void search(String query) {
        host.text("SearchEditText", query);
        // A finger on the search icon at the field's end.
        View field = host.view("SearchEditText");
        // The down and the up land at the same point, 2 pixels inside the field's right edge and
        // top, which makes a tap on the icon at its right end.
        host.touch(field, MotionEvent.ACTION_DOWN, field.getWidth() - 2, 2);
        host.touch(field, MotionEvent.ACTION_UP, field.getWidth() - 2, 2);
    }

    @Test
    public void browsingPagesLoadsMoreSearchesFiltersAndKeepsItsPlace() throws Exception {
        // With 21 uploads of 2 bricks each, House 21 is the newest and House 1 the oldest.
        for (int i = 1; i <= 21; i++) {
            fixture.upload(ana, "House " + i, 0, 2);
        }
        String bob = fixture.register("bob@example.org", "bob");
        // Bob's like on building id 3 is why House 3 is expected first after the filter is chosen
        // below.
        fixture.post("like_building.php", "id_token", bob, "building_id", "3");
        start();
        BuildingsActivity buildings = openCommunity();
        GridView grid = grid(buildings);
        // A full page and the "load more" cell.
        assertEquals(21, grid.getCount());
        assertNull(grid.getItemAtPosition(20));
        host.item("GVCommunityBuildings", 20);
        waitFor(buildings);
        // After loading more, all 21 buildings are listed and the load-more cell is gone, so House
        // 1 takes position 20.
        assertEquals(21, grid.getCount());
        assertEquals("House 1", ((JSONObject) grid.getItemAtPosition(20)).getString("name"));

        search("house 1");
        waitFor(buildings);
        // The search ignores case: "house 1" matches House 1 and House 10 to House 19, which makes
        // 11 cells.
        assertEquals(11, grid.getCount());
        host.click("CBFilter");
        host.popupItem(1);
        waitFor(buildings);
        // Choosing the filter at popup index 1 empties the search field.
        assertEquals("", text("SearchEditText"));
        assertEquals("House 3", ((JSONObject) grid.getItemAtPosition(0)).getString("name"));

        // Reopened, the screen shows the community list where it was, from its cache.
        host.click("BTBack");
        // The server is stopped before the screen is reopened, so the 21 cells and their order can
        // only come from what the app kept.
        fixture.server.stop();
        host.click("BTBuildings");
        buildings = (BuildingsActivity) host.front();
        assertEquals(21, grid(buildings).getCount());
        assertEquals("House 3", ((JSONObject) grid(buildings).getItemAtPosition(0)).getString("name"));
        // Without the server the list says so.
        search("house");
        waitFor(buildings);
        // With the server gone, a new search shows the warning row instead of a list.
        assertEquals(View.VISIBLE, host.view("LLWarning").getVisibility());
        assertEquals(buildings.getString(R.string.something_went_wrong), text("TVWarning"));
    }

    @Test
    public void aSearchWithAPercentSignListsTheBuildingsNamedWithIt() throws Exception {
        fixture.upload(ana, "Tower", 0, 2);
        // Tower is listed too, so a single result shows the search left it out; only the second
        // name contains the percent sign.
        fixture.upload(ana, "50% off shop", 0, 2);
        start();
        BuildingsActivity buildings = openCommunity();
        search("50%");
        waitFor(buildings);
        assertEquals(1, grid(buildings).getCount());
        assertEquals("50% off shop", ((JSONObject) grid(buildings).getItemAtPosition(0)).getString("name"));
    }

    @Test
    public void aBuildingsDetailsDownloadItIntoTheEditor() throws Exception {
        // Three bricks, so the details read 3 pieces and the editor later holds 3.
        fixture.upload(ana, "Tower", 0, 3);
        start();
        BuildingsActivity buildings = openCommunity();
        host.item("GVCommunityBuildings", 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommunityBuildingDialog);
        assertEquals("Tower", text("TVName"));
        assertEquals("ana", text("TVUsername"));
        assertEquals("3 pieces", text("TVPieceCount"));
        assertEquals(View.GONE, host.view("LLPredecessorInfo").getVisibility());
        // The picture comes from the server and is kept in the cache.
        File image = new File(buildings.getCacheDir(), "buildingImg-1.webp");
        host.frameUntil(image::isFile);
        assertArrayEquals(CommunityFixture.IMAGE, Files.readAllBytes(image.toPath()));

        // The first confirm, in the details dialog, brings MainActivity forward with its building
        // HUD. The second confirm, made once that HUD is shown, leaves the editor holding the 3
        // downloaded bricks.
        host.click("BTConfirm");
        host.frameUntil(() -> activity.findViewById(R.id.FLBuildingHUD) != null && activity.findViewById(R.id.FLBuildingHUD).isShown());
        assertSame(activity, host.front());
        host.click("BTConfirm");
        assertEquals(3, activity.getPieceCount());
    }

    @Test
    public void likingSignsInRegistersAndTogglesTheLike() throws Exception {
        fixture.upload(ana, "Tower", 0, 3);
        start();
        BuildingsActivity buildings = openCommunity();
        host.item("GVCommunityBuildings", 0);
        // The account has not been registered yet, so the like leads to sign-in and then to the
        // register dialog.
        host.click("BTLike");
        waitFor(buildings);
        // A new account: the sign-in screen, then the register dialog with the account's email.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterDialog);
        assertEquals("player@localhost", text("ETEmail"));
        host.text("ETUsername", "a");
        // A one-letter name is below the 3 to 20 character range, so the dialog shows that
        // message.
        host.click("BTConfirm");
        assertEquals(buildings.getString(R.string.username_must_be_3_to_20_characters), alert());
        host.back();
        host.text("ETUsername", "Ana");
        host.click("BTConfirm");
        waitFor(buildings);
        // The server refuses Ana, and the dialog shows the message for response code 124.
        assertEquals(buildings.getString(R.string.msg_response_code_124), alert());
        host.back();

        // The like waits on its sign-in until the details open again.
        assertFalse(host.view("BTLike").isEnabled());
        host.back();
        host.item("GVCommunityBuildings", 0);
        host.click("BTLike");
        waitFor(buildings);
        host.text("ETUsername", "player_1");
        host.click("BTConfirm");
        waitFor(buildings);
        // A successful like selects the button, raises the count to 1, adds id 1 to the
        // liked_buildings preference and adds 1 to the server's upvotes.
        host.frameUntil(() -> host.view("BTLike").isSelected());
        assertEquals("Like 1", text("TVUpvote"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(buildings).getStringSet("liked_buildings", null).contains("1"));
        assertEquals(1, fixture.newest().getJSONObject(0).getInt("upvotes"));

        // Signed in and registered now, a second like takes it back.
        host.click("BTLike");
        waitFor(buildings);
        host.frameUntil(() -> !host.view("BTLike").isSelected());
        assertEquals("Like 0", text("TVUpvote"));
    }

    @Test
    public void theMenuSharesTheBuildingsLinkAndReportsIt() throws Exception {
        // player@localhost already has an account, so no register dialog is expected before the
        // menu actions.
        fixture.register("player@localhost", "player");
        fixture.upload(ana, "Tower", 0, 3);
        start();
        BuildingsActivity buildings = openCommunity();
        host.item("GVCommunityBuildings", 0);
        host.click("BTMenu");
        host.popupItem(0);
        Intent chooser = host.externalStarts().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the base URL followed by building/1, the id of the only upload.
        assertEquals(fixture.server.getBaseUrl() + "building/1", share.getStringExtra(Intent.EXTRA_TEXT));

        host.click("BTMenu");
        host.popupItem(1);
        // A reason must be chosen first.
        host.click("BTConfirm");
        assertEquals(buildings.getString(R.string.you_need_to_select_the_reason_for_reporting), alert());
        host.back();
        // Reason index 2 is picked and free text is added before the report is sent.
        host.click("ComboBox");
        host.popupItem(2);
        host.text("EditText", "rude words");
        host.click("BTConfirm");
        waitFor(buildings);
        host.frameUntil(() -> buildings.getString(R.string.thank_you_for_reporting).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oneUsersBuildingsAndAPredecessorOpenFromTheDetails() throws Exception {
        String bob = fixture.register("bob@example.org", "bob");
        // Tower's bricks are at x 0 and 64. Bigger tower's bricks at 64, 128 and 192 include 64.
        // Car's single brick at 1000 shares no position with either. The details then name Tower
        // as the predecessor.
        fixture.upload(ana, "Tower", 0, 2);
        fixture.upload(bob, "Car", 1000, 1);
        fixture.upload(bob, "Bigger tower", 64, 3);
        start();
        BuildingsActivity buildings = openCommunity();
        assertEquals("Bigger tower", ((JSONObject) grid(buildings).getItemAtPosition(0)).getString("name"));
        host.item("GVCommunityBuildings", 0);
        assertEquals(View.VISIBLE, host.view("LLPredecessorInfo").getVisibility());
        // The predecessor text starts with a space and shows the name, then the owner in brackets.
        assertEquals(" Tower (ana)", text("TVPredecessor"));
        host.click("TVPredecessor");
        waitFor(buildings);
        assertEquals("Tower", text("TVName"));

        // Tapping the owner lists only that user's buildings. The title shows the name, the filter
        // is hidden, and the single cell is Tower.
        host.click("LLUsername");
        waitFor(buildings);
        assertEquals("ana", text("TVTitleBar1"));
        assertEquals(View.GONE, host.view("CBFilter").getVisibility());
        assertEquals(1, grid(buildings).getCount());
        // Back leaves the user's list for the whole list.
        host.click("BTBack");
        waitFor(buildings);
        assertSame(buildings, host.front());
        assertEquals(buildings.getString(R.string.buildings), text("TVTitleBar1"));
        assertEquals(3, grid(buildings).getCount());
    }

    @Test
    public void uploadingFromTheEditorSendsTheBuildingAndListsItAmongMyUploads() throws Exception {
        fixture.upload(ana, "Tower", 0, 3);
        start();
        // Two taps on the editor view place the two bricks counted below.
        host.tap(640, 360);
        host.tap(500, 300);
        assertEquals(2, activity.getPieceCount());
        host.click("BTMenu");
        host.click("MIShareBuilding");
        assertEquals("2 pieces", text("TVPieceCount"));
        // Confirming is checked in order: first the missing name, then the missing screenshot,
        // each with its own message.
        host.click("BTConfirm");
        assertEquals(activity.getString(R.string.you_need_to_provide_a_name), alert());
        host.back();
        host.text("ETName", "My tower");
        host.click("BTConfirm");
        assertEquals(activity.getString(R.string.you_need_to_provide_a_screenshot), alert());
        host.back();
        host.click("FLScreenshot");
        // Taking the screenshot opens another window over the editor, whose picture must be set.
        host.frameUntil(() -> host.window() != activity.getWindow().getDecorView());
        assertTrue(((ImageView) host.view("ImageView")).getDrawable() != null);
        host.click("BTConfirm");
        waitFor(activity);
        // This account has no username yet, so registering as player_1 finishes the upload.
        host.text("ETUsername", "player_1");
        host.click("BTConfirm");
        host.frameUntil(() -> activity.getString(R.string.your_building_has_been_successfully_shared).equals(ShadowToast.getTextOfLatestToast()));

        // The server holds the name, the account and the editor's building as bzip2 data.
        JSONObject item = fixture.newest().getJSONObject(0);
        assertEquals("My tower", item.getString("name"));
        assertEquals("player_1", item.getString("username"));
        assertEquals(2, item.getInt("piece_count"));
        // The stored file sits at buildings/<user_id>/<id>.brk. Its text is decompressed and its
        // pieces compared with the editor's own JSON for the same building.
        String data = new String(fixture.bytes("buildings/" + item.getInt("user_id") + "/" + item.getInt("id") + ".brk"), StandardCharsets.UTF_8);
        JSONArray sent = new JSONObject(BZip2Utils.decompress(data)).getJSONArray("pieces");
        assertEquals(activity.fileManager.generateJSONObject(true).getJSONArray("pieces").toString(), sent.toString());

        // My uploads: only this account's buildings, which it may remove.
        host.click("BTMenu");
        host.click("MIShareBuilding");
        host.click("BTUploadedBuildings");
        BuildingsActivity buildings = (BuildingsActivity) host.front();
        waitFor(buildings);
        assertEquals(buildings.getString(R.string.uploaded_buildings), text("TVTitleBar1"));
        // The uploads list has no tab bar, and it shows the one building of this account out of
        // the two on the server.
        assertEquals(View.GONE, host.view("LLTabBar").getVisibility());
        assertEquals(1, grid(buildings).getCount());
        host.item("GVCommunityBuildings", 0);
        host.click("BTMenu");
        // Menu entry 2 removes the building after the confirm.
        host.popupItem(2);
        host.click("BTConfirm");
        // The list loads again after the removal.
        host.frameUntil(() -> buildings.findViewById(R.id.LLWarning).getVisibility() == View.VISIBLE);
        assertEquals(buildings.getString(R.string.your_building_has_been_successfully_removed), ShadowToast.getTextOfLatestToast());
        // The building's menu went with its dialog: the list takes touches again.
        assertSame(buildings.getWindow().getDecorView(), host.window());
        assertEquals(0, grid(buildings).getCount());
        assertEquals(buildings.getString(R.string.no_item_found), ((TextView) buildings.findViewById(R.id.TVWarning)).getText().toString());
        // On the server only Ana's Tower remains.
        JSONArray left = fixture.newest();
        assertEquals(1, left.length());
        assertEquals("Tower", left.getJSONObject(0).getString("name"));
        assertFalse(left.getJSONObject(0).getString("username").equals("player_1"));
    }
}
