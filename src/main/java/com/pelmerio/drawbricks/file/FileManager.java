package com.pelmerio.drawbricks.file;

import com.pelmerio.bricks3dengine.core.JSONUtils;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.exporters.OBJExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.VehicleCreatorActivity;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.billing.BillingProvider;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceBuilder;
import com.pelmerio.drawbricks.piece.PieceManager;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads, saves, exports and shares scenes as JSON files under external storage. The keys written
 * by generateJSONObject must match the keys read back by open.
 */
public class FileManager {
    /**
     * Written into each file's metadata as "version".
     */
    public static final short VERSION = 2;

    private BaseActivity activity;
    private File currentFile;
    private boolean savingAllBuildings = false;

    public FileManager(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File value) {
        currentFile = value;
    }

    /**
     * Replaces the current scene with the one in jsonObject. Any exception stops the load at that
     * point and is only printed, so the scene can be left partly built and unrendered.
     */
    public void open(JSONObject jsonObject) {
        try {
            PieceBuilder pieceBuilder = activity.getPieceBuilder();
            PieceManager pieceManager = pieceBuilder.getPieceManager();
            Vector3 position = new Vector3();
            Quaternion quaternion = new Quaternion();
            BillingProvider billingProvider = activity.getBillingProvider();
            FileOpenHelper fileOpenHelper = new FileOpenHelper(jsonObject, pieceBuilder);
            JSONArray piecesArray = fileOpenHelper.getPieceList();
            Material sharedMaterial = new Material();
            JSONObject pieceJSONObject;
            JSONObject vehicleJSONObject;
            ControllableVehicle controllableVehicle;
            Piece piece;
            PieceView pieceView;
            Material material;
            String id;
            String[] idSplit;
            int buildingID;
            int color;
            int nextBuildingID = 1;

            // Clears first so the loaded pieces replace the scene rather than add to it.
            activity.clear();

            // Controllable Vehicles
            if (activity instanceof MainActivity &&
                    jsonObject.has("vehicles")) {
                MainActivity mainActivity = (MainActivity) activity;
                JSONArray vehiclesJSONArray = jsonObject.getJSONArray("vehicles");

                // Vehicles are read before pieces, so vehicle pieces below find their vehicle by
                // id instead of creating a new one without position or rotation.
                for (int i = 0; i < vehiclesJSONArray.length(); i++) {
                    vehicleJSONObject = vehiclesJSONArray.getJSONObject(i);

                    controllableVehicle = mainActivity.getControllableVehicleById(vehicleJSONObject.getString("id"));

                    if (controllableVehicle == null) {
                        controllableVehicle = new ControllableVehicle(vehicleJSONObject.getString("id"));
                        mainActivity.getControllableVehicles().add(controllableVehicle);
                    }

                    controllableVehicle.setVehicleClass(vehicleJSONObject.optString("class", null));
                    JSONUtils.jsonArrayToVector3(vehicleJSONObject.getJSONArray("pos"), controllableVehicle.position);
                    JSONUtils.jsonArrayToQuaternion(vehicleJSONObject.getJSONArray("rot"), controllableVehicle.quaternion);
                }
            }

            for (int i = 0; i < piecesArray.length(); i++) {
                pieceJSONObject = piecesArray.getJSONObject(i);
                piece = fileOpenHelper.getPiece(pieceJSONObject);

                // Unknown pieces, and premium pack items the user has not bought, are dropped
                // silently. They are therefore lost if the scene is saved again.
                if (piece == null || (BillingConstants.premiumPack1Items.contains(piece.getId()) && !billingProvider.isPremiumPack1Purchased()))
                    continue;

                // A configurable piece with no "config" entry is skipped entirely.
                if (piece instanceof ConfigurablePiece) {
                    if (pieceJSONObject.has("config"))
                        ((ConfigurablePiece) piece).fromJSONObject(pieceJSONObject.getJSONObject("config"));
                    else
                        continue;
                }

                JSONUtils.jsonArrayToVector3(pieceJSONObject.getJSONArray("pos"), position);
                JSONUtils.jsonArrayToQuaternion(pieceJSONObject.getJSONArray("rot"), quaternion);

                color = pieceJSONObject.getInt("color");
                // Instanced pieces all share this one Material and only take its colour as set
                // here. Other pieces get their own material per colour from the piece.
                sharedMaterial.setColor(color);

                material = piece.isUseInstancedMesh() ? sharedMaterial : piece.getMaterial(color);
                pieceView = new PieceView(piece, material, position, quaternion);
                pieceManager.addToScene(pieceView, true);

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
                    if (activity instanceof MainActivity
                            && pieceView.isVehiclePiece()) {
                        MainActivity mainActivity = (MainActivity) activity;
                        controllableVehicle = mainActivity.getControllableVehicleById(id);

                        if (controllableVehicle == null) {
                            controllableVehicle = new ControllableVehicle(id);
                            mainActivity.getControllableVehicles().add(controllableVehicle);
                        }

                        // A class already read from "vehicles", or a vehicle owned by the user, is
                        // left unchanged.
                        if (!controllableVehicle.belongsToUser() && controllableVehicle.getVehicleClass() == null)
                            controllableVehicle.setVehicleClass(activity.getVehicleClassById(id));
                    }
                }

                // Origin position
                if (pieceJSONObject.has("origin_pos"))
                    pieceView.setAttribute("originPosition", JSONUtils.jsonArrayToFloatArray(pieceJSONObject.getJSONArray("origin_pos")));

                // Origin quaternion
                if (pieceJSONObject.has("origin_rot"))
                    pieceView.setAttribute("originQuaternion", JSONUtils.jsonArrayToFloatArray(pieceJSONObject.getJSONArray("origin_rot")));

                piece.reset();

                activity.getObjects().add(pieceView.boxMesh);
            }

            // Runs once after all pieces are added rather than once per piece.
            pieceManager.addPendingMeshesToScene();

            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.setBuildingNextID(nextBuildingID);

                if (jsonObject.has("floor_size"))
                    mainActivity.updateFloor(jsonObject.getString("floor_size"));

                if (jsonObject.has("scene_theme")) {
                    id = jsonObject.getString("scene_theme");
                    SceneTheme sceneTheme;

                    // An unknown theme id keeps the current theme, but the theme is still
                    // refreshed.
                    for (SceneTheme value : mainActivity.getSceneThemes()) {
                        if (value.getId().equals(id)) {
                            sceneTheme = value;
                            mainActivity.setCurrentSceneTheme(sceneTheme);
                            break;
                        }
                    }

                    mainActivity.updateSceneTheme();
                }
            } else if (activity instanceof VehicleCreatorActivity)
                ((VehicleCreatorActivity) activity).setCurrentVehicleClass(jsonObject.getString("vehicle_class"));

            activity.render();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A path that is not a regular file is ignored and currentFile is left unchanged.
     */
    public void open(String filename) {
        File file = new File(filename);
        if (!file.isFile())
            return;
        // Read the data from file
        open(FileUtils.readJSONObjectFile(file));
        // Set even if the load failed, because open(JSONObject) swallows its errors.
        currentFile = file;
    }

    public void openAsync(String filename) {
        new FileOperationTask(FileOperation.OPEN, null).execute(filename);
    }

    public void saveAsync(OnFileOperationTaskListener listener) {
        new FileOperationTask(FileOperation.SAVE, listener).execute();
    }

    public void exportAsync(OnFileOperationTaskListener listener) {
        new FileOperationTask(FileOperation.EXPORT, listener).execute();
    }

    /**
     * Writes all pieces as one merged mesh to temp/model.obj. Returns false on any exception.
     */
    public boolean export() {
        try {
            ArrayList<Object3D> objects = activity.getObjects();
            PieceBuilder pieceBuilder = activity.getPieceBuilder();
            // Studs are left out of the exported geometry. They are switched back on only after a
            // successful export.
            pieceBuilder.setEnableStud(false);

            OBJExporter objExporter = new OBJExporter();
            Geometry pieceGeometry;
            Geometry finalGeometry = new Geometry();

            for (Object3D object : objects) {
                // PlaneGeometry objects are skipped. Every other object is expected to carry a
                // PieceView tag.
                if (object.getGeometry() instanceof PlaneGeometry)
                    continue;

                PieceView pieceView = (PieceView) object.getTag();
                pieceGeometry = pieceBuilder.createGeometryByType(pieceView.piece);

                pieceView.boxMesh.updateMatrixWorld();
                pieceGeometry.applyMatrix(pieceView.boxMesh.matrixWorld);

                finalGeometry.merge(pieceGeometry.toNonIndexed());
            }

            finalGeometry.center();
            Box3 boundingBox = finalGeometry.computeBoundingBox();

            Mesh mesh = new Mesh(finalGeometry, null);
            mesh.setName("Model");
            // Scales the model to a height of 96 units. For example, a model 12 units tall gets a
            // scale of 8.
            mesh.scale.set(96.0f / boundingBox.getSize().y);

            File file = new File(getTempDir(), "model.obj");
            if (file.exists())
                file.delete();

            objExporter.export(mesh, file);

            pieceBuilder.setEnableStud(true);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String generateSample() {
        try {
            activity.getCurrentFloor();
            activity.getScene();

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

            metadata = new JSONObject();
            metadata.put("version", VERSION);
            metadata.put("modified", System.currentTimeMillis());

            jsonObject.put("metadata", metadata);

            if (activity instanceof VehicleCreatorActivity)
                jsonObject.put("vehicle_class", ((VehicleCreatorActivity) activity).getCurrentVehicleClass().className);

            if (activity instanceof MainActivity)
                jsonObject.put("scene_theme", ((MainActivity) activity).getCurrentSceneTheme().getId());

            jsonObject.put("floor_size", activity.getCurrentFloor().id);

            array = new JSONArray();

            for (Object3D object : activity.getObjects()) {
                if (object.getGeometry() instanceof PlaneGeometry)
                    continue;

                pieceJSON = new JSONObject();
                pieceView = (PieceView) object.getTag();

                pieceJSON.put("id", pieceView.piece.getId());
                pieceJSON.put("color", pieceView.color);
                pieceJSON.put("pos", pieceView.boxMesh.position.toJSONArray());
                pieceJSON.put("rot", pieceView.boxMesh.quaternion.toJSONArray());

                if (pieceView.piece instanceof ConfigurablePiece)
                    pieceJSON.put("config", pieceView.getAttribute("config"));

                if (pieceView.hasAttribute("buildingID"))
                    pieceJSON.put("buildingID", pieceView.getAttribute("buildingID").toString());

                if (pieceView.hasAttribute("originPosition"))
                    pieceJSON.put("origin_pos", JSONUtils.floatArrayToJSONArray((float[]) pieceView.getAttribute("originPosition")));

                if (pieceView.hasAttribute("originQuaternion"))
                    pieceJSON.put("origin_rot", JSONUtils.floatArrayToJSONArray((float[]) pieceView.getAttribute("originQuaternion")));

                array.put(pieceJSON);
            }

            jsonObject.put("pieces", array);

            // "vehicles" is written only when there is at least one vehicle; open accepts files
            // without it.
            if (activity instanceof MainActivity) {
                ArrayList<ControllableVehicle> vehicles = ((MainActivity) activity).getControllableVehicles();
                if (vehicles.size() > 0) {
                    vehiclesJSONArray = new JSONArray();
                    for (ControllableVehicle vehicle : vehicles) {
                        vehicleJSON = new JSONObject();
                        vehicleJSON.put("id", vehicle.uniqueID);
                        vehicleJSON.put("pos", vehicle.position.toJSONArray());
                        vehicleJSON.put("rot", vehicle.quaternion.toJSONArray());
                        vehicleJSON.put("class", vehicle.getVehicleClass().className);
                        vehiclesJSONArray.put(vehicleJSON);
                    }
                    jsonObject.put("vehicles", vehiclesJSONArray);
                }
            }

            if (sample)
                jsonObject.put("sample", generateSample());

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
                // Names the file after the current time to the second, in the form
                // yyyy-MM-dd_HH-mm-ss.brk.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                currentFile = new File(getGalleryDir(), simpleDateFormat.format(new Date()) + ".brk");
            }

            // If this returns null, the write below throws, and save returns false.
            JSONObject jsonObject = generateJSONObject(true);

            FileWriter filewriter = new FileWriter(currentFile);
            filewriter.write(jsonObject.toString());
            filewriter.flush();
            filewriter.close();

            activity.render();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File getRootDir() {
        File file = new File(Environment.getExternalStorageDirectory(), "DrawBricks");
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    public static File getGalleryDir() {
        File file = new File(getRootDir(), "gallery");
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    public static File getSamplesDir() {
        File file = new File(getRootDir(), "samples");
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    public static File getTempDir() {
        File file = new File(getRootDir(), "temp");
        // mkdir is enough here because getRootDir has already created the parent.
        if (!file.isDirectory())
            file.mkdir();
        return file;
    }

    public void share() {
        Bitmap bitmap = activity.getGLView().generateBitmap();

        File temp = getTempDir();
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
        activity.render();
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

        PreloaderDialog.show(activity);

        new Thread(new Runnable() {
            public void run() {
                int total = 0;
                String message = "";

                try {
                    File[] files = getGalleryDir().listFiles();

                    // Re-save every gallery file into the buildings directory
                    if (files != null) {
                        File dirTo = new File(getRootDir(), "buildings");
                        if (!dirTo.isDirectory())
                            dirTo.mkdirs();

                        // The destination is emptied first, so it ends up holding only this run's
                        // output.
                        deleteAllFiles(dirTo);

                        for (File file : files) {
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
                            PreloaderDialog.close();
                            ContentDialog.show(activity, finalMessage, null, ContentDialog.Type.ALERT);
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
                    case EXPORT:
                        return export();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPreExecute() {
            PreloaderDialog.show(activity);
        }

        protected void onPostExecute(Boolean result) {
            PreloaderDialog.close();

            if (onFileOperationTaskListener != null)
                onFileOperationTaskListener.onPostExecute(result);
        }
    }

    private enum FileOperation {
        SAVE, OPEN, EXPORT
    }

    public interface OnFileOperationTaskListener {
        void onPostExecute(boolean result);
    }
}
