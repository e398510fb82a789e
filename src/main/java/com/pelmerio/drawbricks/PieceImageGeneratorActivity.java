/*
 * Renders each piece into a 144 by 144 PNG named after its ID and fills a grid with the saved
 * files. onCreate sets up an on-demand GL view with an edge-detection pass and an SSAO pass, and
 * onSurfaceChanged builds the camera, uploads the piece textures and adds the lights once.
 * Pressing Generate starts a background loader that, for each piece, adds its mesh alone to the
 * shared scene, aims the camera at it, captures a bitmap, saves it and removes the mesh before the
 * next piece. The loop uses the camera set by onSurfaceChanged, so a surface change has to come
 * first.
 */
package com.pelmerio.drawbricks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.EdgeDetectionPass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.BallSoccerPiece;
import com.pelmerio.drawbricks.piece.CurvedSidePiece;
import com.pelmerio.drawbricks.piece.CurvedWedgePiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.FlowerPiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.SlopeSidePiece;
import com.pelmerio.drawbricks.piece.WingPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import java.io.File;
import java.util.ArrayList;

public class PieceImageGeneratorActivity extends BaseActivity implements GLRenderer.OnSurfaceChangedListener {
    private Scene scene;
    private PerspectiveCamera camera;
    private PieceHelper pieceHelper;
    /**
     * Starting position copied into every camera that onSurfaceChanged creates. It lies about 1966
     * units from the origin: the square root of 1280² + 768² + 1280².
     */
    private final Vector3 cameraPosition = new Vector3(1280.0f, 768.0f, 1280.0f);
    /**
     * Kept in a field so that the UI runnable reads the latest text when it runs, even if a newer
     * message was set after it was posted.
     */
    private String logMessage;
    /**
     * onSurfaceChanged can run more than once while the scene persists, so this flag keeps the
     * lights from being added again.
     */
    private boolean lightsAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.piece_image_generator_activity);

        pieceHelper = new PieceHelper(this);
        pieceHelper.setUseInstancedMesh(false);

        glView = findViewById(R.id.GLView);
        // No render loop; frames come from the explicit generateBitmap calls in the loader.
        glView.setRenderContinuously(false);
        glView.setAntialias(true);
        glView.setAntialiasSamples(4);
        renderer = glView.getRenderer();
        scene = renderer.getScene();
        renderer.setClearColor(0x474747);
        renderer.setOnSurfaceChangedListener(this);
        EdgeDetectionPass edgePass = new EdgeDetectionPass();
        edgePass.setColor(0x333333);
        edgePass.setLineWidth(0.25f);
        renderer.getPostProcessManager().addPass(edgePass);
        SSAOPass ssaoPass = new SSAOPass(32);
        ssaoPass.setDownsampleRatio(1);
        ssaoPass.setPower(0.4f);
        ssaoPass.setMinZ(0.0001f);
        renderer.getPostProcessManager().addPass(ssaoPass);
        glView.init();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        float near = 2.0f;
        float far = 50000.0f;
        // The 5-degree field of view, seen from far away, gives an almost flat projection. The 2
        // to 50000 clip range keeps pieces inside it at that distance.
        camera = new PerspectiveCamera(5.0f, viewport.aspect(), near, far);
        camera.position.copy(cameraPosition);
        camera.lookAt(scene.position);
        // Upload the piece helper textures before generating the images
        GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
        GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);
        // A new camera is built on every surface change, but the lights are added only the first
        // time.
        if (!lightsAdded) {
            scene.addChild(new AmbientLight(SceneUtils.AMBIENT_LIGHT_COLOR));
            HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0x000000, SceneUtils.HEMISPHERE_LIGHT_INTENSITY);
            hemisphereLight.position.copy(SceneUtils.lightPosition);
            scene.addChild(hemisphereLight);
            lightsAdded = true;
        }
        renderer.setCamera(camera);
    }

    /**
     * Picks the zoom, radius and theta for one piece and passes them to fitToObject. The defaults
     * are zoom 0.8, radius 22.5 and theta 45. The else-if chain is checked in order, so flower
     * pieces never reach the mirrored or model rules.
     */
    private void fitCameraToObject(Piece piece, Object3D object3D) {
        float zoom = 0.8f;
        // Any dimension above 32 raises the zoom. A 40 x 8 x 8 piece gets 0.95, while a 32 x 32 x
        // 32 piece keeps 0.8.
        if (piece.getWidth() > 32 || piece.getHeight() > 32 || piece.getDepth() > 32) {
            zoom = 0.95f;
        }
        float radius = 22.5f;
        float theta = 45.0f;
        if (piece instanceof FlowerPiece) {
            radius = 35f;
            theta = 0.0f;
        } else if (((piece instanceof SlopeSidePiece || piece instanceof CurvedSidePiece || piece instanceof CurvedWedgePiece || piece instanceof WingPiece) && piece.isMirrored())) {
            theta = -45.0f;
        } else if (piece instanceof ModelPiece) {
            // Model pieces are matched by file name; any name not listed keeps the defaults and
            // the size-based zoom.
            switch (piece.getFilenameWithoutExtension()) {
                case "tree3" -> {
                    theta = 0.0f;
                }
                case "palm_leaf", "aerial_vehicle_engine", "aerial_vehicle_engine2", "aerial_vehicle_engine3" -> {
                    zoom = 1.0f;
                    radius = 35f;
                }
                case "aerial_vehicle_engine4", "aerial_vehicle_engine5" -> {
                    zoom = 1.4f;
                    radius = 22.5f;
                }
                // This sets zoom back to 0.8 even when the size check had raised it to 0.95.
                case "vehicle_wheel3" -> {
                    zoom = 0.8f;
                    radius = 22.5f;
                }
                case "socket", "socket2", "socket3" -> {
                    theta = 135.0f;
                    radius = 22.5f;
                }
            }
        }
        camera.fitToObject(object3D, zoom, radius, theta, true);
    }

    /**
     * Safe to call from the loader thread, because the TextView update is posted to the UI thread.
     */
    private void setLogMessage(String message) {
        logMessage = message;
        runOnUiThread(() -> ((TextView) findViewById(R.id.TextView)).setText(logMessage));
    }

    public void onBTGenerateClick(View v) {
        simplePreloaderDialog.show();
        // Clear the images folder
        File datafolder = FileManager.getPieceImageDir(this);
        FileUtils.clear(datafolder);
        // The adapter starts with no items over the same folder, so the grid grows one file at a
        // time as images are saved.
        ImageAdapter imageAdapter = new ImageAdapter(this, new ArrayList<>(), datafolder);
        GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(imageAdapter);
        // Generate piece images
        new AsyncLoader<Void, Integer>() {
            @Override
            public Integer onLoad(Void... voids) {
                // Runs off the UI thread. Each iteration adds, captures and removes one piece, so
                // the shared scene holds at most one piece at a time.
                ArrayList<Piece> pieces = pieceHelper.getPieces();
                int processed = 0;
                for (int i = 0; i < pieces.size(); i++) {
                    // The index is zero-based and counts skipped pieces too, so with 500 pieces
                    // the last message reads "Processing piece 499 of 500".
                    setLogMessage("Processing piece " + i + " of " + pieces.size());
                    Piece piece = pieces.get(i);
                    short pieceId = piece.getId();
                    // Only pieces with an ID below 10000 get an image
                    if (pieceId >= 10000) {
                        continue;
                    }
                    // -1 is below 10000, so it passes the first check. It stops the whole run with
                    // the piece name in the message instead of writing a file for it.
                    if (pieceId == -1) {
                        throw new RuntimeException("Invalid piece ID\n\n" + piece.getName());
                    }
                    // Colors are ARGB. The file-name checks come before the FloorPiece check, so a
                    // FloorPiece whose name starts with "road" gets 0xFFF00101. Only the chess
                    // board gets two colors.
                    int[] colors = {0xFFD0D0D0}; // Default color
                    if (piece.getFilenameWithoutExtension().equals("umbrella") || piece.getFilenameWithoutExtension().equals("table") || piece instanceof BallSoccerPiece) {
                        colors[0] = 0xFFB0B0B0;
                    } else if (piece.getFilenameWithoutExtension().equals("chess_board")) {
                        colors = new int[] {0xFFD0D0D0, 0xFF474747};
                    } else if (piece.getFilenameWithoutExtension().startsWith("road")) {
                        colors[0] = 0xFFF00101;
                    } else if (piece instanceof FloorPiece) {
                        colors[0] = 0xFFE75351;
                    }
                    Object3D object = piece.createMesh(piece.createMaterial(colors));
                    scene.addChild(object);
                    // For a Sprite, the camera is fitted to a box with the piece's width, height
                    // and depth instead of the sprite. That box is never added to the scene.
                    if(object instanceof Sprite){
                        Mesh mesh = new Mesh(new BoxGeometry(piece.getWidth(), piece.getHeight(), piece.getDepth()), null);
                        fitCameraToObject(piece, mesh);
                    }else{
                        fitCameraToObject(piece, object);
                    }
                    // Captures the current scene at 144 x 144. A piece with ID 42 is saved as
                    // "42.png" in the cleared folder.
                    Bitmap bitmap = glView.generateBitmap(144, 144);
                    String filename = piece.getId() + ".png";
                    ImageUtils.savePNG(bitmap, new File(datafolder, filename));
                    // Must come before the next piece is added, or later images would also show
                    // this piece.
                    scene.removeChild(object);
                    imageAdapter.addItem(filename);
                    // The item is added on the loader thread, but the grid refresh is posted to
                    // the UI thread.
                    runOnUiThread(imageAdapter::notifyDataSetChanged);
                    // Counts only saved images, so pieces skipped for an ID of 10000 or more make
                    // the final total lower than pieces.size().
                    processed++;
                }
                return processed;
            }

            @Override
            public void onPostLoad(Integer processedPieces) {
                // Reports the count returned by onLoad and closes the dialog that was opened when
                // Generate was pressed.
                setLogMessage("Finished, " + processedPieces + " pieces processed");
                simplePreloaderDialog.close();
            }
        }.load();
    }
}
