package com.pelmerio.drawbricks.file;

import com.pelmerio.bricks3dengine.core.JSONUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.exporters.OBJExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.billing.BillingProvider;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, saves, exports and shares scenes as JSON files (.brk) in the app's storage. The keys
 * written by generateJSONObject must match the keys read back by open, by Building.load and by
 * FileInfo/FileReader: a "metadata" object first (version, type, piece_count, vehicle_class,
 * has_terrain), then "sample", "scene_theme", "buoyancy_factor", "terrain", "vehicles" and
 * "pieces" (id, color, color2, pos, rot, scl, config, decals, uid, buildingID, bone).
 */
public class FileManager {
    /**
     * Written into each file's metadata as "version".
     */
    public static final short VERSION = 3;
    public static final String EXTENSION = ".brk";

    final MainActivity activity;
    File currentFile;
    private boolean savingAllBuildings = false;
    /**
     * The last name generateName gave and how often it was given, so two names asked for in the
     * same second differ.
     */
    private static String lastGeneratedName;
    private static int lastGeneratedNameCount = 0;

    public FileManager(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File value) {
        currentFile = value;
    }

    /**
     * Adds the scene in jsonObject to the current one (callers clear it first when it is to be
     * replaced). Any exception stops the load at that point and is only printed, so the scene can
     * be left partly built and unrendered.
     */
    public void open(JSONObject jsonObject) {
        try {
            PieceHelper pieceHelper = activity.getPieceHelper();
            Vector3 position = new Vector3();
            Quaternion quaternion = new Quaternion();
            BillingProvider billingProvider = activity.billingProvider;
            FileOpenHelper fileOpenHelper = new FileOpenHelper(jsonObject, pieceHelper);
            JSONArray piecesArray = fileOpenHelper.getPieceList();
            ArrayList<PieceView> pieceViews = new ArrayList<>();
            JSONObject pieceJSONObject;
            JSONObject vehicleJSONObject;
            ControllableVehicle controllableVehicle;
            Piece piece;
            PieceView pieceView;
            String id;
            String[] idSplit;
            int buildingID;
            // Opened into a scene that may hold pieces already (a stage around a vehicle), so
            // building ids go on from the activity's counter.
            int nextBuildingID = activity.getNextBuildingID();

            // Terrain
            if (jsonObject.has("terrain")) {
                openTerrain(jsonObject.getJSONObject("terrain"));
            }

            // Controllable Vehicles
            if (jsonObject.has("vehicles")) {
                JSONArray vehiclesJSONArray = jsonObject.getJSONArray("vehicles");

                // Vehicles are read before pieces, so vehicle pieces below find their vehicle by
                // id instead of creating a new one without a class.
                for (int i = 0; i < vehiclesJSONArray.length(); i++) {
                    vehicleJSONObject = vehiclesJSONArray.getJSONObject(i);

                    controllableVehicle = activity.getControllableVehicleById(vehicleJSONObject.getString("id"));

                    if (controllableVehicle == null) {
                        controllableVehicle = new ControllableVehicle(vehicleJSONObject.getString("id"));
                        activity.controllableVehicles.add(controllableVehicle);
                    }

                    controllableVehicle.setVehicleClass(FileOpenHelper.parseVehicleClass(vehicleJSONObject.optString("class", null)));
                    controllableVehicle.setBuoyancyFactor((float) vehicleJSONObject.optDouble("buoyancy_factor", 1));
                }
            }

            synchronized (activity) {
                for (int i = 0; i < piecesArray.length(); i++) {
                    pieceJSONObject = piecesArray.getJSONObject(i);
                    piece = fileOpenHelper.getPiece(pieceJSONObject);

                    // Unknown pieces, and premium pack pieces the user has not bought, are dropped
                    // silently. They are therefore lost if the scene is saved again.
                    if (piece == null || (BillingConstants.premiumPack1Ids.contains((int) piece.getId()) && !billingProvider.isPremiumPack1Purchased())
                            || (BillingConstants.premiumPack2Ids.contains((int) piece.getId()) && !billingProvider.isPremiumPack2Purchased()))
                        continue;

                    // Read as Building.load reads bundled buildings.
                    ContentValues config = pieceJSONObject.has("config") ?
                            JSONUtils.jsonObjectToContentValues(pieceJSONObject.getJSONObject("config")) : null;
                    JSONUtils.jsonArrayToVector3(pieceJSONObject.getJSONArray("pos"), position);
                    JSONUtils.jsonArrayToQuaternion(pieceJSONObject.getJSONArray("rot"), quaternion);
                    Vector3 scale = pieceJSONObject.has("scl") ?
                            new Vector3().fromJSONArray(pieceJSONObject.getJSONArray("scl")) : null;
                    // "color2" is optional, so the array holds one or two colors.
                    int[] colors = pieceJSONObject.has("color2") ?
                            new int[]{pieceJSONObject.getInt("color"), pieceJSONObject.getInt("color2")} :
                            new int[]{pieceJSONObject.getInt("color")};

                    pieceView = new PieceView(piece, colors, position, quaternion, scale, config);

                    if (pieceJSONObject.has("decals"))
                        DecalUtils.fromJSONArray(pieceView, pieceJSONObject.getJSONArray("decals"));

                    if (pieceJSONObject.has("uid"))
                        pieceView.setAttribute("uid", pieceJSONObject.getString("uid"));

                    if (pieceJSONObject.has("bone"))
                        pieceView.setAttribute("bone", pieceJSONObject.getString("bone"));

                    // Instanced pieces are queued and added together after the loop.
                    pieceHelper.addToScene(pieceView, true);
                    pieceViews.add(pieceView);

                    // Building ID
                    if (pieceJSONObject.has("buildingID")) {
                        id = pieceJSONObject.getString("buildingID");
                        pieceView.setAttribute("buildingID", id);

                        // The building number is the part after the last "-". For example, "x-7" gives
                        // 7 and makes the next id at least 8. A non-numeric tail throws and aborts the
                        // rest of the load.
                        idSplit = id.split("\\-");
                        buildingID = Integer.parseInt(idSplit[idSplit.length - 1]);

                        if (buildingID >= nextBuildingID)
                            nextBuildingID = buildingID + 1;

                        // The piece belongs to the controllable vehicle
                        if (pieceView.isVehiclePiece()) {
                            controllableVehicle = activity.getControllableVehicleById(id);

                            if (controllableVehicle == null) {
                                controllableVehicle = new ControllableVehicle(id);
                                activity.controllableVehicles.add(controllableVehicle);
                                // A file without "vehicles" names only bundled vehicles, whose class
                                // the bundled building list gives.
                                controllableVehicle.setVehicleClass(getBundledVehicleClass(id));
                            }
                        }
                    }

                    activity.objects.add(pieceView.colliderMesh);
                }

                // Runs once after all pieces are added rather than once per piece.
                pieceHelper.addPendingMeshesToScene();

                for (PieceView view : pieceViews) {
                    view.piece.onCreate(view);
                    view.piece.reset();
                }
            }

            activity.setNextBuildingID(nextBuildingID);

            if (activity.isVehicleCreatorMode()) {
                // Files of version 3 or later keep vehicle_class under "metadata", older files at
                // the top level.
                String vehicleClass = fileOpenHelper.getVersion() >= 3 && jsonObject.has("metadata") ?
                        jsonObject.getJSONObject("metadata").optString("vehicle_class", null) :
                        jsonObject.optString("vehicle_class", null);
                VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
                if (vehicleClass != null)
                    vehicleCreatorManager.setCurrentVehicleClass(FileOpenHelper.parseVehicleClass(vehicleClass));
                if (jsonObject.has("buoyancy_factor"))
                    vehicleCreatorManager.setBuoyancyFactor((float) jsonObject.getDouble("buoyancy_factor"));
            } else if (jsonObject.has("scene_theme")) {
                // An unknown theme id keeps the current theme, but the theme is still refreshed.
                SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
                sceneThemeHelper.setCurrentSceneTheme(jsonObject.getString("scene_theme"));
                sceneThemeHelper.requestUpdate();
            }

            activity.getVisualGrid().expand();
            activity.render();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The class of a bundled vehicle from its building id, "vehicle-<id>-<n>"; null for others.
     */
    private String getBundledVehicleClass(String buildingID) {
        if (!buildingID.startsWith("vehicle-")) return null;
        JSONObject buildingJSONObject = BuildingUtils.getBuildingJSONObject(activity, buildingID.substring(0, buildingID.lastIndexOf('-')));
        return buildingJSONObject != null ? FileOpenHelper.parseVehicleClass(buildingJSONObject.optString("vehicleClass", null)) : null;
    }

    /**
     * Replaces the terrain, if any, by the one saved in the file.
     */
    private void openTerrain(JSONObject terrainJSONObject) throws JSONException {
        if (activity.hasTerrain()) {
            activity.getTerrainManager().destroy();
        }
        JSONArray scatterMeshes = terrainJSONObject.optJSONArray("scatter_meshes");
        activity.setTerrainManager(new TerrainManager(activity,
                JSONUtils.jsonArrayToIntArray(terrainJSONObject.getJSONArray("height_map")),
                JSONUtils.jsonArrayToIntArray(terrainJSONObject.getJSONArray("colors")),
                terrainJSONObject.optInt("element_size", TerrainManager.ELEMENT_SIZE),
                terrainJSONObject.optInt("max_height", TerrainManager.MAX_HEIGHT),
                terrainJSONObject.optBoolean("show_water", true),
                scatterMeshes));
    }

    /**
     * Replaces the scene with the file's. A path that is not a regular file is ignored and
     * currentFile is left unchanged.
     */
    public void open(String filename) {
        File file = new File(filename);
        if (!file.isFile())
            return;
        activity.clear();
        // Read the data from file
        open(FileUtils.readJSONObjectFile(file));
        // Set even if the load failed, because open(JSONObject) swallows its errors.
        currentFile = file;
    }

    /**
     * Opens the file off the UI thread while the preloader shows. The listener, called on the UI
     * thread, closes the preloader.
     */
    public void openAsync(String filename, OnFileOperationTaskListener listener) {
        openAsync(filename, false, listener);
    }

    /**
     * With fromAssets the file is read from the app's assets (a bundled building) and does not
     * become the current file, so saving makes a new file.
     */
    public void openAsync(String filename, boolean fromAssets, OnFileOperationTaskListener listener) {
        new FileOperationTask(fromAssets ? FileOperation.OPEN_ASSET : FileOperation.OPEN, listener).execute(filename);
    }

    public void saveAsync(OnFileOperationTaskListener listener) {
        new FileOperationTask(FileOperation.SAVE, listener).execute();
    }

    /**
     * Exports the scene's pieces as one model to the temp folder, as name.obj or (fileType "JSON")
     * name.json.
     */
    public void exportSceneAsync(String name, String fileType, OnFileActionTaskListener listener) {
        new FileOperationTask(FileOperation.EXPORT, listener::onPostExecute).execute(name, fileType);
    }

    /**
     * Exports the scene, a character built from the bundled character building that is the
     * current file, as a skinned model (see CharacterExporter).
     */
    public void exportCharacterAsync(OnFileActionTaskListener listener) {
        new FileOperationTask(FileOperation.EXPORT_CHARACTER, listener::onPostExecute).execute();
    }

    /**
     * Writes all pieces as one merged model to the temp folder. Returns false on any exception.
     */
    public boolean export(String name, String fileType) {
        PieceHelper pieceHelper = activity.getPieceHelper();
        boolean useInstancedMesh = pieceHelper.isUseInstancedMesh();
        try {
            ArrayList<Object3D> objects;
            synchronized (activity.objects) {
                objects = new ArrayList<>(activity.objects);
            }
            // Each piece's own geometry is built, not the batch it is drawn in.
            pieceHelper.setUseInstancedMesh(false);

            OBJExporter objExporter = new OBJExporter();
            Geometry pieceGeometry;
            Geometry finalGeometry = new Geometry();
            float[] matrix = Matrix4.getInstance();

            for (Object3D object : objects) {
                // Only pieces are exported, not the grid or the terrain.
                if (!PieceHelper.isPiece(object))
                    continue;

                PieceView pieceView = (PieceView) object.getTag();
                // A configurable piece's geometry depends on its saved config.
                if (pieceView.piece instanceof ConfigurablePiece)
                    ((ConfigurablePiece) pieceView.piece).saveState().load((ContentValues) pieceView.getAttribute("config"));
                // A copy, since a non-indexed geometry would be moved in place by applyMatrix4 below.
                pieceGeometry = (pieceView.viewMesh != null ? pieceView.viewMesh.getGeometry() : pieceView.piece.getGeometry()).clone().toNonIndexed();
                if (pieceView.piece instanceof ConfigurablePiece)
                    ((ConfigurablePiece) pieceView.piece).restoreState();

                Vector3 scale = pieceView.viewMesh != null ? pieceView.viewMesh.scale : Vector3.one;
                Matrix4.compose(matrix, pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, scale);
                pieceGeometry.applyMatrix4(matrix);

                finalGeometry.merge(pieceGeometry);
            }

            finalGeometry.center();
            Box3 boundingBox = finalGeometry.computeBoundingBox();

            File file = new File(getTempDir(activity), name + ("JSON".equals(fileType) ? ".json" : ".obj"));
            if (file.exists())
                file.delete();

            if ("JSON".equals(fileType)) {
                JSONExporter.export(finalGeometry, file);
                return true;
            }

            Mesh mesh = new Mesh(finalGeometry, null);
            mesh.setName("Model");
            // Scales the model to a height of 96 units. For example, a model 12 units tall gets a
            // scale of 8.
            mesh.scale.set(96.0f / boundingBox.getSize().y);

            objExporter.export(mesh, file);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            pieceHelper.setUseInstancedMesh(useInstancedMesh);
        }
    }

    private String generateSample() {
        try {
            Bitmap bitmap = activity.getGLView().generateBitmap(320, 0);
            return ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the file content. Returns null if anything fails. With sample set, it also embeds a
     * base64 WEBP preview 320 wide.
     */
    public JSONObject generateJSONObject(boolean sample) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject metadata;
            PieceView pieceView;
            JSONArray array;
            JSONObject pieceJSON;
            JSONArray vehiclesJSONArray;
            JSONObject vehicleJSON;
            ArrayList<Object3D> objects;
            HashSet<String> buildingIDs = new HashSet<>();
            VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();

            synchronized (activity.objects) {
                objects = new ArrayList<>(activity.objects);
            }

            array = new JSONArray();

            for (Object3D object : objects) {
                if (!PieceHelper.isPiece(object))
                    continue;

                pieceJSON = new JSONObject();
                pieceView = (PieceView) object.getTag();

                pieceJSON.put("id", pieceView.piece.getId());
                pieceJSON.put("color", pieceView.colors[0]);
                if (pieceView.colors.length > 1)
                    pieceJSON.put("color2", pieceView.colors[1]);
                pieceJSON.put("pos", pieceView.colliderMesh.position.toJSONArray());
                pieceJSON.put("rot", pieceView.colliderMesh.quaternion.toJSONArray());

                if (pieceView.hasAttribute("scale"))
                    pieceJSON.put("scl", ((Vector3) pieceView.getAttribute("scale")).toJSONArray());

                if (pieceView.getAttribute("config") instanceof ContentValues)
                    pieceJSON.put("config", ((ContentValues) pieceView.getAttribute("config")).toJSONObject());

                JSONArray decals = DecalUtils.toJSONArray(pieceView);
                if (decals != null)
                    pieceJSON.put("decals", decals);

                if (pieceView.hasAttribute("uid"))
                    pieceJSON.put("uid", pieceView.getAttribute("uid").toString());

                if (pieceView.hasAttribute("buildingID")) {
                    pieceJSON.put("buildingID", pieceView.getAttribute("buildingID").toString());
                    buildingIDs.add(pieceView.getAttribute("buildingID").toString());
                }

                if (pieceView.hasAttribute("bone"))
                    pieceJSON.put("bone", pieceView.getAttribute("bone").toString());

                array.put(pieceJSON);
            }

            // The metadata goes first: readers of version 3 files stop after it.
            metadata = new JSONObject();
            metadata.put("version", VERSION);
            metadata.put("modified", System.currentTimeMillis());
            metadata.put("type", vehicleCreatorManager != null ? "vehicle" : "building");
            if (vehicleCreatorManager != null && vehicleCreatorManager.getCurrentVehicleClass() != null)
                metadata.put("vehicle_class", vehicleCreatorManager.getCurrentVehicleClass().className);
            metadata.put("has_terrain", activity.hasTerrain());
            metadata.put("piece_count", array.length());

            jsonObject.put("metadata", metadata);

            // Next to the metadata, so a thumbnail is found without reading the pieces.
            if (sample)
                jsonObject.put("sample", generateSample());

            if (vehicleCreatorManager != null)
                jsonObject.put("buoyancy_factor", vehicleCreatorManager.getBuoyancyFactor());
            else
                jsonObject.put("scene_theme", activity.getSceneThemeHelper().getCurrentSceneTheme().getId());

            if (activity.hasTerrain())
                jsonObject.put("terrain", activity.getTerrainManager().toJSONObject());

            // "vehicles" is written only when at least one vehicle still has pieces; open accepts
            // files without it.
            ArrayList<ControllableVehicle> vehicles = new ArrayList<>(activity.controllableVehicles);
            vehiclesJSONArray = new JSONArray();
            for (ControllableVehicle vehicle : vehicles) {
                if (!buildingIDs.contains(vehicle.uniqueId))
                    continue;
                vehicleJSON = new JSONObject();
                vehicleJSON.put("id", vehicle.uniqueId);
                if (vehicle.getVehicleClass() != null)
                    vehicleJSON.put("class", vehicle.getVehicleClass().className);
                vehicleJSON.put("buoyancy_factor", vehicle.getBuoyancyFactor());
                vehiclesJSONArray.put(vehicleJSON);
            }
            if (vehiclesJSONArray.length() > 0)
                jsonObject.put("vehicles", vehiclesJSONArray);

            jsonObject.put("pieces", array);

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when there is nothing to save. A file is created only on the first save; later
     * saves overwrite the same file.
     */
    public boolean save() {
        try {
            if (!activity.hasObjects())
                return false;

            if (currentFile == null) {
                currentFile = new File(getGalleryDir(activity), generateName());
            }

            // If this returns null, nothing is written and save returns false.
            JSONObject jsonObject = generateJSONObject(true);
            if (jsonObject == null)
                return false;

            try (FileWriter filewriter = new FileWriter(currentFile)) {
                filewriter.write(jsonObject.toString());
                filewriter.flush();
            }

            activity.render();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Names a new file after the current time to the second, in the form yyyy-MM-dd_HH-mm-ss.brk;
     * a name asked for again within the same second gets " (2)", " (3)" and so on.
     */
    public static synchronized String generateName() {
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        if (name.equals(lastGeneratedName)) {
            lastGeneratedNameCount++;
            return name + " (" + lastGeneratedNameCount + ")" + EXTENSION;
        }
        lastGeneratedName = name;
        lastGeneratedNameCount = 1;
        return name + EXTENSION;
    }

    /**
     * The app's folder in its own external storage (no permission needed), or in its internal
     * storage when there is none.
     */
    public static File getRootDir(Context context) {
        File file = context.getExternalFilesDir(null);
        if (file == null)
            file = context.getFilesDir();
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    public static File getGalleryDir(Context context) {
        File file = new File(getRootDir(context), "gallery");
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    /**
     * Where the piece image generator writes the piece images.
     */
    public static File getPieceImageDir(Context context) {
        File file = new File(getRootDir(context), "piece_image");
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    public static File getTempDir(Context context) {
        File file = new File(getRootDir(context), "temp");
        // mkdir is enough here because getRootDir has already created the parent.
        if (!file.isDirectory())
            file.mkdir();
        return file;
    }

    /**
     * Offers the picture to other apps through the share chooser.
     */
    public static void shareImage(Activity activity, Bitmap bitmap) {
        File temp = getTempDir(activity);
        // Removes earlier shares and any exported model.obj, so temp holds only this image.
        deleteAllFiles(temp);

        File file = new File(temp, "shared-" + System.currentTimeMillis() + ".png");
        if (file.isFile())
            file.delete();

        ImageUtils.savePNG(bitmap, file);

        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, "com.pelmerio.drawbricks.fileprovider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        // Lets the receiving app read the file through the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_image_using)));
    }

    /**
     * Deletes only plain files; subdirectories are kept. listFiles returns null when the path is
     * not a readable directory, and then nothing happens.
     */
    public static void deleteAllFiles(File directory) {
        File[] filesArray = directory.listFiles();
        if (filesArray != null) {
            for (File file : filesArray) {
                if (file.isFile())
                    file.delete();
            }
        }
    }

    public boolean isSavingAllBuildings() {
        return savingAllBuildings;
    }

    /**
     * Re-saves every gallery file into the "buildings" directory on a background thread, reusing
     * the live scene for each one. The screen is kept on and a preloader is shown meanwhile.
     */
    public void saveAllBuildings() {
        savingAllBuildings = true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.preloaderDialog.show();

        new Thread(new Runnable() {
            public void run() {
                int total = 0;
                String message = "";

                try {
                    File[] files = getGalleryDir(activity).listFiles();

                    // Re-save every gallery file into the buildings directory
                    if (files != null) {
                        File dirTo = new File(getRootDir(activity), "buildings");
                        if (!dirTo.isDirectory())
                            dirTo.mkdirs();

                        // The destination is emptied first, so it ends up holding only this run's
                        // output.
                        deleteAllFiles(dirTo);

                        for (File file : files) {
                            // Folders are left out; open would keep the previous scene for them.
                            if (!file.isFile())
                                continue;
                            open(file.getPath());
                            // Redirects save() to the copy with the same name. currentFile is left
                            // pointing at the last copy.
                            currentFile = new File(dirTo, file.getName());
                            save();
                            // Counts every entry tried, including those that open ignored or save
                            // rejected.
                            total++;
                        }

                        message = activity.getString(R.string.successfully_saved_file);
                    }
                } catch (Exception e) {
                    message = e.getMessage();
                } finally {
                    // Always clears the flag and the scene, even after a failure. The message is
                    // empty when the gallery could not be listed.
                    savingAllBuildings = false;
                    activity.clear();

                    final String finalMessage = message + System.getProperty("line.separator") + activity.getString(R.string.processed_files) + ": " + total;
                    // Dialogs must be touched on the UI thread, not on this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.preloaderDialog.close();
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs a save, open or export off the UI thread while a preloader is shown. onPreExecute and
     * onPostExecute run on the UI thread.
     */
    private class FileOperationTask extends AsyncTask<String, Void, Boolean> {
        private final FileOperation fileOperation;
        private OnFileOperationTaskListener onFileOperationTaskListener;

        private FileOperationTask(FileOperation operation, OnFileOperationTaskListener listener) {
            fileOperation = operation;
            onFileOperationTaskListener = listener;
        }

        protected Boolean doInBackground(String... params) {
            try {
                switch (fileOperation) {
                    case SAVE:
                        return save();
                    case OPEN:
                        open(params[0]);
                        // Always reports success, because open gives no result and swallows its
                        // errors.
                        return true;
                    case OPEN_ASSET:
                        activity.clear();
                        open(FileUtils.readJSONObjectFile(activity, params[0]));
                        return true;
                    case EXPORT:
                        return export(params[0], params[1]);
                    case EXPORT_CHARACTER:
                        return currentFile != null && new CharacterExporter(FileManager.this).export();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPreExecute() {
            activity.preloaderDialog.show();
        }

        /**
         * The listener closes the preloader, when it sees fit (an opened scene is first drawn).
         */
        protected void onPostExecute(Boolean result) {
            if (onFileOperationTaskListener != null)
                onFileOperationTaskListener.onPostExecute(result);
            else
                activity.preloaderDialog.close();
        }
    }

    private enum FileOperation {
        SAVE, OPEN, OPEN_ASSET, EXPORT, EXPORT_CHARACTER
    }

    /**
     * Fetches a building shared on the community server (a .brk, as uploaded: bzip2 in base64 or
     * plain JSON) and places it in the scene like an appended file.
     */
    public void download(String url) {
        activity.preloaderDialog.show();
        new AsyncHttpClient().get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                activity.preloaderDialog.close();
                String data = responseString != null ? responseString.trim() : "";
                if (!data.startsWith("{"))
                    data = BZip2Utils.decompress(data);
                try {
                    JSONObject jsonObject = new JSONObject(data != null ? data : "");
                    // Apart from the temp files a shared picture clears away.
                    File dir = new File(getTempDir(activity), "downloads");
                    if (!dir.isDirectory())
                        dir.mkdirs();
                    File file = new File(dir, "download-" + System.currentTimeMillis() + EXTENSION);
                    if (!FileUtils.write(file, jsonObject.toString().getBytes(StandardCharsets.UTF_8)))
                        throw new IOException("Cannot write " + file);
                    activity.appendFile(file.getPath(), "vehicle".equals(FileInfo.getMetadata(file).getString("type")));
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    AppUtils.showToast(activity, R.string.something_went_wrong);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                activity.preloaderDialog.close();
                AppUtils.showToast(activity, R.string.something_went_wrong);
            }
        });
    }

    /**
     * Exports every bundled character building (assets buildings/character-*.brk) in turn, on a
     * background thread, and leaves the scene empty.
     */
    public void exportAllCharacters() {
        activity.preloaderDialog.show();
        new Thread(() -> {
            int total = 0;
            try {
                String[] filenames = activity.getAssets().list("buildings");
                if (filenames != null) {
                    for (String filename : filenames) {
                        if (!filename.startsWith("character-"))
                            continue;
                        activity.clear();
                        open(FileUtils.readJSONObjectFile(activity, "buildings/" + filename));
                        // The exporter finds the character's specs by the current file's name.
                        currentFile = new File(filename);
                        if (new CharacterExporter(this).export())
                            total++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                activity.clear();
                final int exported = total;
                activity.runOnUiThread(() -> {
                    activity.preloaderDialog.close();
                    AppUtils.showToast(activity, activity.getString(R.string.processed_files) + ": " + exported);
                });
            }
        }).start();
    }

    /**
     * Told when an export ends, on the UI thread; it closes the preloader.
     */
    public interface OnFileActionTaskListener {
        void onPostExecute(boolean result);
    }

    public interface OnFileOperationTaskListener {
        void onPostExecute(boolean result);
    }
}
