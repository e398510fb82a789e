// Stand-in for the game's community server (the base URL of app/RestClient), which is not rebuilt
// here: a plain HTTP server on 127.0.0.1 that answers the paths the app calls with the JSON fields
// and codes the app reads, and serves the stored buildings/<user_id>/<id>.brk and .webp files.
// Start: CommunityServer [port, default 8080] [data folder; without one it keeps its data in
// memory]. The app calls it when started with -Ddrawbricks.server_url=http://127.0.0.1:<port>/.
package com.pelmerio.drawbricks.server;

import com.pelmerio.drawbricks.billing.BillingConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommunityServer {
    public static final int OK = 0;
    public static final int INVALID_PARAMETER = 100;
    public static final int BUILDING_NOT_FOUND = 101;
    /**
     * The upload came without app_version, as from an app too old to share.
     */
    public static final int APP_TOO_OLD = 102;
    public static final int NOT_OWNER = 103;
    /**
     * The id token is not one this server can read ("local:<email>").
     */
    public static final int NOT_VERIFIED = 120;
    /**
     * Sharing needs some purchase, as the app's share button does.
     */
    public static final int CANNOT_SHARE = 121;
    public static final int NAME_NOT_ACCEPTED = 122;
    public static final int USERNAME_TAKEN = 124;
    public static final int BUILDING_REFUSED = 125;
    /**
     * The building uses a piece of a premium pack the purchases do not hold; msg is the piece id.
     */
    public static final int PIECE_NOT_SHAREABLE = 126;
    /**
     * The id token is readable but names no account yet: the app opens its register dialog.
     */
    public static final int NO_ACCOUNT = 130;

    public static final int PAGE_SIZE = 20;
    public static final int MAX_NAME_LENGTH = 40;
    /**
     * TRENDING counts the likes of this last period.
     */
    public static final long TRENDING_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;

    private static final Pattern FILE_PATH = Pattern.compile("buildings/(\\d+)/(\\d+)\\.(brk|webp)");
    private static final Pattern SHARE_PATH = Pattern.compile("building/(\\d+)");

    private final HttpServer httpServer;
    /**
     * Null: everything stays in memory.
     */
    private final File dataDir;
    private final Clock clock;
    private final Store store;
    private final Map<String, byte[]> memoryFiles = new HashMap<>();

    private static class Account implements Serializable {
        int id;
        String email;
        String username;
    }

    private static class Report implements Serializable {
        String type;
        String description;
        long time;
    }

    private static class Building implements Serializable {
        int id;
        int userId;
        String username;
        String name;
        int appVersion;
        int pieceCount;
        String vehicleClass;
        int predecessorId;
        /**
         * Each piece as {id, x, y, z} (positions rounded), to find the buildings a later upload
         * grew from.
         */
        int[][] pieces;
        /**
         * Account id to the time of the like.
         */
        final Map<Integer, Long> likes = new LinkedHashMap<>();
        final Map<Integer, Report> reports = new LinkedHashMap<>();
    }

    private static class Store implements Serializable {
        int nextAccountId = 1;
        int nextBuildingId = 1;
        final Map<String, Account> accountsByEmail = new HashMap<>();
        final Map<Integer, Building> buildings = new TreeMap<>();
    }

    /**
     * A request the server turns down with code and msg.
     */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private CommunityServer(int port, File dataDir, Clock clock) throws IOException {
        this.dataDir = dataDir;
        this.clock = clock;
        this.store = loadStore();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    /**
     * Starts a server; port 0 takes a free port. dataDir null keeps the data in memory.
     */
    public static CommunityServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, Clock.systemUTC());
    }

    public static CommunityServer start(int port, File dataDir, Clock clock) throws IOException {
        return new CommunityServer(port, dataDir, clock);
    }

    public void stop() {
        httpServer.stop(0);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * The value for the app's drawbricks.server_url setting.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = args.length > 1 ? new File(args[1]) : null;
        CommunityServer server = start(port, dataDir);
        System.out.println("Community server stand-in on " + server.getBaseUrl() + ", data "
                + (dataDir != null ? "in " + dataDir.getAbsolutePath() : "in memory")
                + "; start the app with -Ddrawbricks.server_url=" + server.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.endsWith(".php") && !path.equals("help.php")) {
                JSONObject response;
                try {
                    response = answer(path, readParams(exchange));
                } catch (Refused e) {
                    response = new JSONObject().put("code", e.code).put("msg", e.getMessage());
                }
                if (response == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveFile(exchange, path);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> params) throws Refused, JSONException, IOException {
        switch (path) {
            case "verify_user_account.php":
                account(params);
                return ok();
            case "create_user_account.php":
                return createUserAccount(params);
            case "upload_building.php":
                return uploadBuilding(params);
            case "load_buildings.php":
                return loadBuildings(params);
            case "load_building.php":
                return ok().put("data", item(building(params.get("id"))));
            case "like_building.php":
                return likeBuilding(params);
            case "report_building.php":
                return reportBuilding(params);
            case "remove_building.php":
                return removeBuilding(params);
            default:
                return null;
        }
    }

    private JSONObject createUserAccount(Map<String, String> params) throws Refused, JSONException, IOException {
        String email = email(params.get("id_token"));
        String username = params.getOrDefault("username", "").trim();
        // The app's own rules (RegisterDialog).
        if (!username.matches("[a-zA-Z0-9_]{3,20}") || username.startsWith("_") || username.endsWith("_")
                || username.indexOf('_') != username.lastIndexOf('_')) {
            throw new Refused(INVALID_PARAMETER, "username");
        }
        if (store.accountsByEmail.containsKey(email)) {
            throw new Refused(INVALID_PARAMETER, "already registered");
        }
        for (Account other : store.accountsByEmail.values()) {
            if (other.username.equalsIgnoreCase(username)) {
                throw new Refused(USERNAME_TAKEN, username);
            }
        }
        Account account = new Account();
        account.id = store.nextAccountId++;
        account.email = email;
        account.username = username;
        store.accountsByEmail.put(email, account);
        saveStore();
        return ok();
    }

    private JSONObject uploadBuilding(Map<String, String> params) throws Refused, JSONException, IOException {
        int appVersion = parseInt(params.get("app_version"), -1);
        if (appVersion < 0) {
            throw new Refused(APP_TOO_OLD, "");
        }
        Account account = account(params);
        JSONObject purchases = parseObject(params.get("purchases"));
        if (purchases == null || purchases.length() == 0) {
            throw new Refused(CANNOT_SHARE, "");
        }
        String name = params.getOrDefault("name", "").trim();
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            throw new Refused(NAME_NOT_ACCEPTED, name.isEmpty() ? "empty" : "longer than " + MAX_NAME_LENGTH + " characters");
        }
        byte[] image = decodeBase64(params.get("image_data"));
        if (image == null || image.length == 0) {
            throw new Refused(BUILDING_REFUSED, "no image");
        }
        String buildingData = params.getOrDefault("building_data", "");
        JSONObject json = readBuildingData(buildingData);
        JSONArray pieces = json != null ? json.optJSONArray("pieces") : null;
        if (pieces == null || pieces.length() == 0) {
            throw new Refused(BUILDING_REFUSED, json == null ? "unreadable building data" : "no pieces");
        }

        int[][] pieceKeys = new int[pieces.length()][];
        for (int i = 0; i < pieces.length(); i++) {
            JSONObject piece = pieces.getJSONObject(i);
            int id = piece.getInt("id");
            if (BillingConstants.premiumPack1Ids.contains(id) && !purchases.has(BillingConstants.PRODUCT_PREMIUM_PACK_1)
                    || BillingConstants.premiumPack2Ids.contains(id) && !purchases.has(BillingConstants.PRODUCT_PREMIUM_PACK_2)) {
                throw new Refused(PIECE_NOT_SHAREABLE, String.valueOf(id));
            }
            JSONArray pos = piece.optJSONArray("pos");
            pieceKeys[i] = new int[]{id,
                    pos != null ? (int) Math.round(pos.optDouble(0, 0)) : 0,
                    pos != null ? (int) Math.round(pos.optDouble(1, 0)) : 0,
                    pos != null ? (int) Math.round(pos.optDouble(2, 0)) : 0};
        }

        Building building = new Building();
        building.id = store.nextBuildingId++;
        building.userId = account.id;
        building.username = account.username;
        building.name = name;
        building.appVersion = appVersion;
        building.pieceCount = pieces.length();
        JSONObject metadata = json.optJSONObject("metadata");
        building.vehicleClass = metadata != null ? metadata.optString("vehicle_class", "") : "";
        building.predecessorId = findPredecessor(pieceKeys);
        building.pieces = pieceKeys;
        writeFile(filePath(building, "brk"), buildingData.getBytes(StandardCharsets.UTF_8));
        writeFile(filePath(building, "webp"), image);
        store.buildings.put(building.id, building);
        saveStore();
        return ok();
    }

    private JSONObject loadBuildings(Map<String, String> params) throws Refused, JSONException {
        int page = Math.max(1, parseInt(params.get("page"), 1));
        String search = params.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
        int appVersion = parseInt(params.get("appvs"), Integer.MAX_VALUE);
        int userId = parseInt(params.get("uid"), 0);
        // With an id token the list is the account's own uploads ("my uploaded buildings").
        Account owner = params.containsKey("id_token") ? account(params) : null;
        Comparator<Building> order = order(params.getOrDefault("filter", "TRENDING"));

        List<Building> found = new ArrayList<>();
        for (Building building : store.buildings.values()) {
            if (owner != null && building.userId != owner.id)
                continue;
            if (userId != 0 && building.userId != userId || building.appVersion > appVersion)
                continue;
            if (!search.isEmpty() && !building.name.toLowerCase(Locale.ROOT).contains(search)
                    && !building.username.toLowerCase(Locale.ROOT).contains(search))
                continue;
            found.add(building);
        }
        found.sort(order);

        JSONArray data = new JSONArray();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(found.size(), from + PAGE_SIZE); i++) {
            data.put(item(found.get(i)));
        }
        return ok().put("has_more_items", found.size() > from + PAGE_SIZE).put("data", data);
    }

    private Comparator<Building> order(String filter) throws Refused {
        Comparator<Building> newest = Comparator.comparingInt((Building b) -> b.id).reversed();
        Comparator<Building> best = Comparator.comparingInt((Building b) -> b.likes.size()).reversed().thenComparing(newest);
        switch (filter) {
            case "NEWEST":
                return newest;
            case "BEST":
                return best;
            case "TRENDING":
                long since = clock.millis() - TRENDING_PERIOD_MS;
                return Comparator.comparingLong((Building b) -> b.likes.values().stream().filter(t -> t >= since).count())
                        .reversed().thenComparing(best);
            default:
                throw new Refused(INVALID_PARAMETER, "filter");
        }
    }

    private JSONObject likeBuilding(Map<String, String> params) throws Refused, JSONException, IOException {
        Account account = account(params);
        Building building = building(params.get("building_id"));
        // A second like by the same account takes the first back.
        boolean liked = building.likes.remove(account.id) == null;
        if (liked) {
            building.likes.put(account.id, clock.millis());
        }
        saveStore();
        return ok().put("liked", liked).put("upvotes", building.likes.size());
    }

    private JSONObject reportBuilding(Map<String, String> params) throws Refused, JSONException, IOException {
        Account account = account(params);
        Building building = building(params.get("building_id"));
        // The reasons of ReportBuildingDialog: 1 sexual content, 2 offensive.
        String type = params.getOrDefault("type", "");
        if (!type.equals("1") && !type.equals("2")) {
            throw new Refused(INVALID_PARAMETER, "type");
        }
        Report report = new Report();
        report.type = type;
        report.description = params.getOrDefault("description", "");
        report.time = clock.millis();
        building.reports.put(account.id, report);
        saveStore();
        return ok();
    }

    private JSONObject removeBuilding(Map<String, String> params) throws Refused, JSONException, IOException {
        Account account = account(params);
        Building building = building(params.get("building_id"));
        if (building.userId != account.id) {
            throw new Refused(NOT_OWNER, "");
        }
        store.buildings.remove(building.id);
        deleteFile(filePath(building, "brk"));
        deleteFile(filePath(building, "webp"));
        saveStore();
        return ok();
    }

    /**
     * The newest of the largest earlier buildings whose pieces all stand in the new one, moved as a
     * whole; 0 if none. Only buildings of at least half the new one's size count, so that a few
     * bricks do not make every later building their successor.
     */
    private int findPredecessor(int[][] pieces) {
        Set<String> keys = new HashSet<>();
        for (int[] piece : pieces) {
            keys.add(key(piece, 0, 0, 0));
        }
        Building found = null;
        for (Building earlier : store.buildings.values()) {
            if (earlier.pieces.length * 2 < pieces.length || found != null && earlier.pieces.length < found.pieces.length)
                continue;
            int[] first = earlier.pieces[0];
            for (int[] piece : pieces) {
                if (piece[0] == first[0] && containsMoved(keys, earlier.pieces,
                        piece[1] - first[1], piece[2] - first[2], piece[3] - first[3])) {
                    found = earlier;
                    break;
                }
            }
        }
        return found != null ? found.id : 0;
    }

    private static boolean containsMoved(Set<String> keys, int[][] pieces, int dx, int dy, int dz) {
        for (int[] piece : pieces) {
            if (!keys.contains(key(piece, dx, dy, dz)))
                return false;
        }
        return true;
    }

    private static String key(int[] piece, int dx, int dy, int dz) {
        return piece[0] + ":" + (piece[1] + dx) + ":" + (piece[2] + dy) + ":" + (piece[3] + dz);
    }

    /**
     * A list entry as CommunityBuildingAdapter and CommunityBuildingDialog read it.
     */
    private JSONObject item(Building building) throws JSONException {
        JSONObject item = new JSONObject()
                .put("id", building.id)
                .put("user_id", building.userId)
                .put("name", building.name)
                .put("username", building.username)
                .put("vehicle_class", building.vehicleClass)
                .put("upvotes", building.likes.size())
                .put("piece_count", building.pieceCount);
        Building predecessor = store.buildings.get(building.predecessorId);
        if (predecessor != null) {
            item.put("predecessor", new JSONObject()
                    .put("id", predecessor.id)
                    .put("name", predecessor.name)
                    .put("username", predecessor.username));
        }
        return item;
    }

    private Account account(Map<String, String> params) throws Refused {
        Account account = store.accountsByEmail.get(email(params.get("id_token")));
        if (account == null) {
            throw new Refused(NO_ACCOUNT, "");
        }
        return account;
    }

    /**
     * The email an id token of the sign-in stand-in names ("local:<email>").
     */
    private static String email(String idToken) throws Refused {
        if (idToken == null || !idToken.startsWith("local:") || idToken.length() == "local:".length()) {
            throw new Refused(NOT_VERIFIED, "");
        }
        return idToken.substring("local:".length()).toLowerCase(Locale.ROOT);
    }

    private Building building(String id) throws Refused {
        Building building = store.buildings.get(parseInt(id, 0));
        if (building == null) {
            throw new Refused(BUILDING_NOT_FOUND, "");
        }
        return building;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", OK).put("msg", "");
    }

    /**
     * The building file as the app sends it (core/BZip2Utils.compress): base64 text of the bzip2
     * of the JSON's UTF-8 bytes. Null if it is not that.
     */
    private static JSONObject readBuildingData(String data) {
        byte[] bytes = decodeBase64(data);
        if (bytes == null)
            return null;
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(bytes))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static byte[] decodeBase64(String data) {
        try {
            return data != null ? Base64.getMimeDecoder().decode(data) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject parseObject(String text) {
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return text != null ? Integer.parseInt(text.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The query's parameters and, for a POST, the form's (loopj RequestParams sends
     * application/x-www-form-urlencoded).
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null)
            return;
        // The app's queries start with "&" ("load_buildings.php?&page=1..."): empty parts are skipped.
        for (String part : encoded.split("&")) {
            if (part.isEmpty())
                continue;
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Matcher file = FILE_PATH.matcher(path);
        Matcher share = SHARE_PATH.matcher(path);
        Building building = null;
        synchronized (this) {
            if (file.matches() || share.matches()) {
                building = store.buildings.get(parseInt(file.matches() ? file.group(2) : share.group(1), 0));
            }
        }
        if (file.matches() && building != null && building.userId == parseInt(file.group(1), 0)) {
            byte[] bytes = readFile(path);
            if (bytes != null) {
                send(exchange, 200, file.group(3).equals("brk") ? "text/plain" : imageType(bytes), bytes);
                return;
            }
        } else if (share.matches() && building != null) {
            String files = "buildings/" + building.userId + "/" + building.id;
            sendPage(exchange, escape(building.name), "<p>" + escape(building.username) + ", " + building.pieceCount
                    + " pieces</p><p><img src=\"/" + files + ".webp\"></p><p><a href=\"/" + files
                    + ".brk\">Building file</a></p>");
            return;
        } else if (path.equals("help.php")) {
            sendPage(exchange, "Help",
                    "<p>Build with bricks in the editor: pick a piece, then tap the grid to place it.</p>"
                    + "<p>The buildings screen lists the built-in buildings, and with a purchase the community"
                    + " buildings: open one to like, share, report or download it into the editor.</p>"
                    + "<p>Share your own building from the editor's menu: give it a name and a screenshot."
                    + " Sharing asks you to sign in and, the first time, to choose a username.</p>");
            return;
        } else if (path.equals("terms_of_use.html")) {
            sendPage(exchange, "Terms of use", "<p>Shared buildings are public. Do not share sexual or offensive"
                    + " content.</p>");
            return;
        } else if (path.equals("privacy_policy.html")) {
            sendPage(exchange, "Privacy policy", "<p>This server keeps your email, your username, your shared"
                    + " buildings, your likes and your reports, and nothing else.</p>");
            return;
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String imageType(byte[] bytes) {
        if (bytes.length >= 12 && new String(bytes, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP"))
            return "image/webp";
        if (bytes.length >= 4 && new String(bytes, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG"))
            return "image/png";
        return "application/octet-stream";
    }

    private static void sendPage(HttpExchange exchange, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String filePath(Building building, String extension) {
        return "buildings/" + building.userId + "/" + building.id + "." + extension;
    }

    private synchronized byte[] readFile(String path) throws IOException {
        if (dataDir == null)
            return memoryFiles.get(path);
        File file = new File(dataDir, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void writeFile(String path, byte[] bytes) throws IOException {
        if (dataDir == null) {
            memoryFiles.put(path, bytes);
        } else {
            File file = new File(dataDir, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
    }

    private void deleteFile(String path) {
        if (dataDir == null) {
            memoryFiles.remove(path);
        } else {
            new File(dataDir, path).delete();
        }
    }

    /**
     * Accounts, buildings, likes and reports are kept in dataDir/state.ser.
     */
    private Store loadStore() throws IOException {
        File file = dataDir != null ? new File(dataDir, "state.ser") : null;
        if (file == null || !file.isFile())
            return new Store();
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
            return (Store) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private void saveStore() throws IOException {
        if (dataDir == null)
            return;
        dataDir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(dataDir, "state.ser").toPath()))) {
            out.writeObject(store);
        }
    }
}
