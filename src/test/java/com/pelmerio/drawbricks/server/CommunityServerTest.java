package com.pelmerio.drawbricks.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.BZip2Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;

public class CommunityServerTest {
    private static final String PURCHASES = "{\"no_ads\":{\"data\":\"\",\"signature\":\"\"}}";

    private final TestClock clock = new TestClock();
    private CommunityServer server;

    private static class TestClock extends Clock {
        long now = 1_000_000_000_000L;

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return Instant.ofEpochMilli(now);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = CommunityServer.start(0, null, clock);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadIsReadBackAndRefusedWhereTheAppExpects() throws Exception {
        String ana = register("ana@example.org", "ana");
        assertEquals(124, post("create_user_account.php", "username", "ANA", "id_token", "local:bob@example.org").getInt("code"));
        assertEquals(120, get("verify_user_account.php?id_token=nobody").getInt("code"));

        String json = building(0, 2, 5);
        String data = BZip2Utils.compress(json);
        byte[] image = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P', 1, 2, 3};
        JSONObject response = post("upload_building.php", "name", " Tower ", "app_version", "83", "id_token", ana,
                "image_data", Base64.getEncoder().encodeToString(image), "building_data", data, "purchases", PURCHASES);
        assertEquals(0, response.getInt("code"));
        assertEquals("", response.getString("msg"));

        JSONObject item = list("&page=1&filter=NEWEST&appvs=83").getJSONArray("data").getJSONObject(0);
        JSONObject loaded = get("load_building.php?id=" + item.getString("id")).getJSONObject("data");
        assertEquals("Tower", loaded.getString("name"));
        assertEquals("ana", loaded.getString("username"));
        assertEquals("2", loaded.getString("piece_count"));
        assertEquals("", loaded.getString("vehicle_class"));
        assertFalse(loaded.has("predecessor"));
        String files = "buildings/" + loaded.getString("user_id") + "/" + loaded.getString("id");
        assertEquals(data, new String(fetch(files + ".brk"), StandardCharsets.UTF_8));
        assertEquals(json, BZip2Utils.decompress(data));
        assertArrayEquals(image, fetch(files + ".webp"));
        // Buildings made by a newer app stay out of an older app's list.
        assertEquals(0, list("&page=1&filter=NEWEST&appvs=82").getJSONArray("data").length());

        // The same building moved and grown by another user names it as its predecessor.
        String bob = register("bob@example.org", "bob");
        assertEquals(0, upload(bob, "Tower 2", building(64, 3, 5)).getInt("code"));
        JSONObject predecessor = list("&page=1&filter=NEWEST").getJSONArray("data").getJSONObject(0).getJSONObject("predecessor");
        assertEquals(item.getString("id"), predecessor.getString("id"));
        assertEquals("ana", predecessor.getString("username"));

        assertEquals(102, post("upload_building.php", "name", "A", "id_token", ana, "image_data", "AA==",
                "building_data", data, "purchases", PURCHASES).getInt("code"));
        assertEquals(130, upload("local:carl@example.org", "A", json).getInt("code"));
        assertEquals(121, post("upload_building.php", "name", "A", "app_version", "83", "id_token", ana,
                "image_data", "AA==", "building_data", data, "purchases", "{}").getInt("code"));
        assertEquals(122, upload(ana, " ", json).getInt("code"));
        assertEquals(125, post("upload_building.php", "name", "A", "app_version", "83", "id_token", ana,
                "image_data", "AA==", "building_data", json, "purchases", PURCHASES).getInt("code"));
        // 124 is a piece of premium pack 1, which the purchases do not hold.
        JSONObject premium = upload(ana, "A", building(0, 2, 124));
        assertEquals(126, premium.getInt("code"));
        assertEquals("124", premium.getString("msg"));
        assertEquals(2, list("&page=1&filter=NEWEST").getJSONArray("data").length());
    }

    @Test
    public void listsPageOrderAndFilter() throws Exception {
        String ana = register("ana@example.org", "ana");
        String bob = register("bob@example.org", "bob");
        String carl = register("carl@example.org", "carl");
        for (int i = 1; i <= 24; i++) {
            upload(ana, "House " + i, building(0, 1, 1));
        }
        upload(bob, "Red car", building(0, 1, 1));

        JSONObject page1 = list("&page=1&filter=NEWEST");
        JSONObject page2 = list("&page=2&filter=NEWEST");
        assertTrue(page1.getBoolean("has_more_items"));
        assertFalse(page2.getBoolean("has_more_items"));
        assertEquals(20, page1.getJSONArray("data").length());
        assertEquals(5, page2.getJSONArray("data").length());
        assertEquals("Red car", page1.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("House 1", page2.getJSONArray("data").getJSONObject(4).getString("name"));

        // House 3 has two old likes, House 7 one recent like.
        like(bob, id("House 3"));
        like(carl, id("House 3"));
        clock.now += 8L * 24 * 60 * 60 * 1000;
        like(bob, id("House 7"));
        assertEquals("House 3", first(list("&page=1&filter=BEST")));
        assertEquals("House 7", first(list("&page=1&filter=TRENDING")));
        assertEquals("House 3", list("&page=1&filter=TRENDING").getJSONArray("data").getJSONObject(1).getString("name"));

        JSONArray found = list("&page=1&filter=NEWEST&s=house%202").getJSONArray("data");
        assertEquals(6, found.length());
        assertEquals("House 24", found.getJSONObject(0).getString("name"));
        String bobId = list("&page=1&filter=NEWEST").getJSONArray("data").getJSONObject(0).getString("user_id");
        JSONArray bobs = list("&page=1&filter=BEST&uid=" + bobId).getJSONArray("data");
        assertEquals(1, bobs.length());
        assertEquals("Red car", bobs.getJSONObject(0).getString("name"));
        assertEquals(1, list("&page=1&filter=NEWEST&id_token=" + bob).getJSONArray("data").length());
    }

    @Test
    public void likesRemovalAndReportsFollowTheAccount() throws Exception {
        String ana = register("ana@example.org", "ana");
        String bob = register("bob@example.org", "bob");
        String carl = register("carl@example.org", "carl");
        String dora = register("dora@example.org", "dora");
        upload(ana, "Tower", building(0, 1, 1));
        String id = id("Tower");

        JSONObject like = like(bob, id);
        assertTrue(like.getBoolean("liked"));
        assertEquals(1, like.getInt("upvotes"));
        // A second like of the same account takes it back.
        like = like(bob, id);
        assertFalse(like.getBoolean("liked"));
        assertEquals(0, like.getInt("upvotes"));
        like(bob, id);
        assertEquals(2, like(carl, id).getInt("upvotes"));
        assertEquals("2", get("load_building.php?id=" + id).getJSONObject("data").getString("upvotes"));

        assertEquals(100, post("report_building.php", "id_token", bob, "building_id", id, "type", "0",
                "description", "").getInt("code"));
        for (String account : new String[]{bob, bob, carl}) {
            assertEquals(0, post("report_building.php", "id_token", account, "building_id", id, "type", "2",
                    "description", "rude").getInt("code"));
        }
        assertEquals(1, list("&page=1&filter=NEWEST").getJSONArray("data").length());
        post("report_building.php", "id_token", dora, "building_id", id, "type", "1", "description", "");
        assertEquals(0, list("&page=1&filter=NEWEST").getJSONArray("data").length());
        assertEquals(1, list("&page=1&filter=NEWEST&id_token=" + ana).getJSONArray("data").length());

        JSONObject loaded = get("load_building.php?id=" + id).getJSONObject("data");
        String brk = "buildings/" + loaded.getString("user_id") + "/" + id + ".brk";
        assertEquals(103, post("remove_building.php", "id_token", bob, "building_id", id).getInt("code"));
        assertEquals(0, get("load_building.php?id=" + id).getInt("code"));
        assertEquals(0, post("remove_building.php", "id_token", ana, "building_id", id).getInt("code"));
        assertEquals(101, get("load_building.php?id=" + id).getInt("code"));
        assertEquals(404, connect(brk).getResponseCode());
    }

    /**
     * A building file's JSON: count bricks of the given piece id in a row from x, the first a
     * plain brick.
     */
    private static String building(int x, int count, int pieceId) throws Exception {
        JSONArray pieces = new JSONArray();
        for (int i = 0; i < count; i++) {
            pieces.put(new JSONObject().put("id", i == 0 ? 1 : pieceId).put("color", -1)
                    .put("pos", new JSONArray().put(x + i * 64).put(32).put(0)).put("rot", new JSONArray("[0,0,0,1]")));
        }
        return new JSONObject().put("metadata", new JSONObject().put("version", 3).put("type", "building")
                .put("piece_count", count)).put("pieces", pieces).toString();
    }

    private String register(String email, String username) throws Exception {
        String idToken = "local:" + email;
        assertEquals(130, get("verify_user_account.php?id_token=" + idToken).getInt("code"));
        assertEquals(0, post("create_user_account.php", "username", username, "id_token", idToken).getInt("code"));
        assertEquals(0, get("verify_user_account.php?id_token=" + idToken).getInt("code"));
        return idToken;
    }

    private JSONObject upload(String idToken, String name, String json) throws Exception {
        return post("upload_building.php", "name", name, "app_version", "83", "id_token", idToken,
                "image_data", "AA==", "building_data", BZip2Utils.compress(json), "purchases", PURCHASES);
    }

    private JSONObject like(String idToken, String id) throws Exception {
        return post("like_building.php", "id_token", idToken, "building_id", id);
    }

    private JSONObject list(String params) throws Exception {
        JSONObject response = get("load_buildings.php?" + params);
        assertEquals(0, response.getInt("code"));
        return response;
    }

    private static String first(JSONObject list) throws Exception {
        return list.getJSONArray("data").getJSONObject(0).getString("name");
    }

    private String id(String name) throws Exception {
        JSONArray data = list("&page=1&filter=NEWEST&s=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("name").equals(name))
                return data.getJSONObject(i).getString("id");
        }
        throw new AssertionError(name);
    }

    private HttpURLConnection connect(String path) throws IOException {
        return (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    }

    private byte[] fetch(String path) throws IOException {
        HttpURLConnection connection = connect(path);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(new String(fetch(path), StandardCharsets.UTF_8));
    }

    /**
     * A form POST as loopj's RequestParams sends it; params are name, value pairs.
     */
    private JSONObject post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = connect(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
