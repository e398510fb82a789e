/*
 * Starts a CommunityServer for one test and sets the drawbricks.server_url system property to its
 * base URL, then sends it requests that create accounts and upload buildings the way other users
 * would. stop stops the server and clears the property again. post and bytes both build their URL
 * by appending a path to the server's base URL. post sends form-encoded name and value pairs and
 * parses each reply as one JSON object.
 */
package com.pelmerio.drawbricks.community;

import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.drawbricks.server.CommunityServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The community server stand-in, started for one test with the app pointed at it, and the
 * requests that put other users' buildings on it.
 */
class CommunityFixture {
    /**
     * Has the same local:<email> form that register builds for an account's token.
     */
    static final String PLAYER_TOKEN = "local:player@localhost";
    private static final String PURCHASES = "{\"no_ads\":{\"data\":\"\",\"signature\":\"\"}}";
    /**
     * Sent base64-encoded as the image_data of every upload, so a test can compare the picture the
     * app keeps with these exact bytes.
     */
    static final byte[] IMAGE = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P', 1, 2, 3};

    /**
     * Visible to the tests so they can read its base URL or stop it partway through a test.
     */
    final CommunityServer server;

    CommunityFixture() throws IOException {
        server = CommunityServer.start(0, null);
        System.setProperty("drawbricks.server_url", server.getBaseUrl());
    }

    void stop() {
        server.stop();
        System.clearProperty("drawbricks.server_url");
    }

    /**
     * Creates the account of email and returns its id token.
     */
    String register(String email, String username) throws IOException {
        String token = "local:" + email;
        post("create_user_account.php", "username", username, "id_token", token);
        return token;
    }

    /**
     * Uploads a building of count bricks in a row, starting at x.
     */
    JSONObject upload(String token, String name, int x, int count) throws IOException {
        StringBuilder pieces = new StringBuilder();
        // Each brick sits 64 units further along x than the one before. With x 0 and count 3 the
        // positions are 0, 64 and 128, all at y 32 and z 0.
        for (int i = 0; i < count; i++) {
            pieces.append(i > 0 ? "," : "").append("{\"id\":1,\"color\":-3135160,\"pos\":[")
                    .append(x + 64 * i).append(",32,0],\"rot\":[0,0,0,1]}");
        }
        // piece_count repeats count, and the whole JSON is compressed with BZip2Utils before it is
        // sent as building_data.
        String json = "{\"metadata\":{\"version\":3,\"type\":\"building\",\"piece_count\":" + count + "},\"pieces\":[" + pieces + "]}";
        return post("upload_building.php", "name", name, "app_version", "83", "id_token", token,
                "image_data", Base64.getEncoder().encodeToString(IMAGE), "building_data", BZip2Utils.compress(json),
                "purchases", PURCHASES);
    }

    /**
     * The list of newest buildings as the server gives it (first page).
     */
    JSONArray newest() throws IOException, JSONException {
        // Returns the data array from the first page of the NEWEST filter. A JSONException from
        // this parse is not wrapped, unlike the ones in read.
        return new JSONObject(new String(bytes("load_buildings.php?page=1&filter=NEWEST"), StandardCharsets.UTF_8)).getJSONArray("data");
    }

    byte[] bytes(String path) throws IOException {
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * params alternate name and value, so an odd count makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    JSONObject post(String path, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Only values are URL-encoded; names go in as they are. For example, "name", "50% off"
            // becomes name=50%25+off.
            body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        // Turning on output makes HttpURLConnection send the body as a POST request.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static JSONObject read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
