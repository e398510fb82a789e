/*
 * Renders one thumbnail image per piece known to the piece builder and saves each image as a PNG.
 * generate() clears the samples folder, starts a timer and registers this object for the
 * surface-changed callback before it initialises the view. That callback builds the camera and
 * lights, then on the UI thread adds one piece at a time to the scene, frames it with a zoom and
 * camera position chosen from its dimension and type, captures a 144×144 bitmap, saves it and
 * removes the piece. When the loop completes, the listener receives the elapsed milliseconds.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.file.FileManager;
import android.app.Activity;
import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.material.texture.TextureUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceBuilder;

import java.io.File;

public class SampleGenerator implements GLRenderer.OnSurfaceChangedListener {

    public interface OnFinishListener {
        void onFinish(long elapsedTime);
    }

    private Activity activity;
    private final GLView glView;
    private final Scene scene;
    private PerspectiveCamera camera;
    private final GLRenderer renderer;
    private PieceBuilder pieceBuilder;
    /**
     * Default viewpoint, about 1855 units from the origin. updateCameraProperties copies it back
     * before each piece, so one piece's adjustments do not carry over to the next.
     */
    private Vector3 cameraPosition = new Vector3(1200, 748, 1200);

    private OnFinishListener onFinishListener;
    private long startTime;

    /**
     * The view draws on demand with 4-sample antialiasing, and instanced meshes are switched off
     * in the builder before any piece is built.
     */
    public SampleGenerator(Activity activity, GLView glView) {
        this.glView = glView;
        this.glView.setRenderContinuously(false);
        this.glView.setAntialiasing(true);
        this.glView.setAntialiasingSamples(4);

        this.renderer = glView.getRenderer();
        this.scene = this.renderer.getScene();

        this.pieceBuilder = new PieceBuilder(activity);
        this.pieceBuilder.getPieceManager().setUseInstancedMesh(false);

        this.activity = activity;
    }

    @Override
    public void onSurfaceChanged(float width, float height) {
        // The aspect ratio comes from the surface, so the camera is rebuilt whenever the surface
        // size changes.
        camera = new PerspectiveCamera(6, width / height, 1, 10000);
        camera.position.copy(cameraPosition);
        camera.lookAt(scene.position);

        TextureUtils.uploadTexture(pieceBuilder.getBricksTexture(), 0);
        SceneUtils.createLights(scene);

        renderer.setCamera(camera);

        // All pieces are handled in one pass on the UI thread; each one is added, framed, captured
        // and removed before the next is built.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < pieceBuilder.getCount(); i++) {
                    Piece piece = pieceBuilder.getPieceAt(i);

                    // A piece with ID -1 ends the run with an exception, so later thumbnails are
                    // not written and onFinish is never called.
                    if (piece.getId() == -1)
                        throw new RuntimeException("Invalid piece ID\n\n" + piece.getName());

                    // Light grey is the default colour passed to getMaterial; the two named models
                    // get a darker grey.
                    int backgroundHex = 0xFFD0D0D0;
                    String name = piece.getName();
                    if (name.equals("model-umbrella") || name.equals("model-table")) {
                        backgroundHex = 0xFFB0B0B0;
                    }

                    Object3D object3D = piece.buildMesh(piece.getMaterial(backgroundHex));

                    if (piece instanceof CharacterPiece) {
                        if (((CharacterPiece) piece).hasAccessory()) {
                            // Characters that carry an accessory are lowered by 8 units.
                            object3D.position.y = -8;
                        }
                    }

                    scene.addChild(object3D);

                    // Framing happens after the piece is in the scene and before the capture.
                    updateCameraProperties(piece);

                    Bitmap bitmap = glView.generateBitmap(144, 144);

                    // The ID is cast to int for the file name, so ID 42 is saved as "42.png".
                    String filename = (int) piece.getId() + ".png";
                    ImageUtils.savePNG(bitmap, new File(FileManager.getSamplesDir(), filename));

                    // Removing the piece keeps each thumbnail limited to a single piece.
                    scene.removeChild(object3D);
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish(System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Zoom comes from the dimension string, and a dimension that is not listed keeps 1. Larger
     * pieces get smaller values, from 2.4 for "1x1x1" down to 0.28 for "16x16x1".
     */
    private void updateCameraProperties(Piece piece) {
        float zoom = 1;

        String dimension = piece.getDimension();
        switch (dimension) {
            case "1x1x1":
                zoom = 2.4f;
                break;
            case "2x1x1":
            case "2x1x2":
            case "3x1x1":
            case "2x2x1":
            case "1x2x1":
            case "1x3x1":
                zoom = 1.8f;
                break;
            case "1x2x2":
            case "2x2x2":
                zoom = 1.6f;
                break;
            case "1x1x3":
            case "2x2x3":
            case "4x1x1":
                zoom = 1.4f;
                break;
            case "1x4x3":
            case "1x3x3":
            case "2x4x2":
            case "4x1x2":
                zoom = 1.3f;
                break;
            case "2x3x3":
            case "4x2x2":
            case "3x1x3":
            case "3x2x3":
            case "4x2x1":
            case "1x1x4":
            case "5x1x1":
            case "5x1x3":
            case "4x1x3":
            case "3x4x2":
            case "2x4x1":
            case "2x3x4":
            case "3x2x2":
            case "2x1x4":
                zoom = 1.2f;
                break;
            case "5x4x1":
            case "6x3x3":
                zoom = 0.9f;
                break;
            case "5x1x6":
            case "3x3x6":
            case "6x1x6":
            case "3x1x6":
            case "4x1x6":
            case "4x2x6":
            case "7x2x3":
            case "3x6x1":
            case "4x6x3":
                zoom = 0.8f;
                break;
            case "4x8x1":
            case "8x2x4":
            case "6x1x7":
            case "5x1x7":
                zoom = 0.7f;
                break;
            case "6x8x3":
            case "2x2x7":
                zoom = 0.6f;
                break;
            case "6x6x12":
            case "12x12x6":
            case "8x8x1":
                zoom = 0.5f;
                break;
            case "16x16x1":
                zoom = 0.28f;
                break;
        }

        String type = piece.getType();
        String filename = piece.getFilename();

        Vector3 adjPos = new Vector3();
        camera.position.copy(cameraPosition);

        // Only the first matching branch applies. Flowers take a fixed position and zoom 2, which
        // overrides the table value.
        if (type.startsWith("flower")) {
            camera.position.set(0, 840, 1200);
            zoom = 2;
        } else if (type.startsWith("slope-corner-left") || type.startsWith("curved-corner-left")) {
            // Left corner pieces are viewed from the mirrored side, (-1200, 748, 1200).
            camera.position.x *= -1;
        } else if (type.startsWith("slope-right") && piece.getWidth() != piece.getDepth()) {
            // Right slopes whose width and depth differ are viewed from (1200, 748, -1200).
            camera.position.z *= -1;
        } else if (type.equals("slope-double-invert")) {
            camera.position.y = 600;
        } else if (type.equals("model")) {
            if (filename.startsWith("palm_tree")) {
                camera.position.set(800);
                zoom = 0.75f;
            } else if (filename.startsWith("main_rotor")) {
                camera.position.y = 1000;
                zoom = 0.6f;
            } else if (filename.startsWith("propeller")) {
                adjPos.y = 16;
                zoom = 0.98f;
            } else if (filename.startsWith("conical_roof")) {
                adjPos.y = -16;
            }
        }

        // Zoom is applied and the camera is aimed at the scene origin before the projection matrix
        // is rebuilt.
        camera.setZoom(zoom);
        camera.lookAt(scene.position);
        camera.updateProjectionMatrix();

        // The translation comes after lookAt, so it shifts the camera that has already been aimed;
        // only propellers and conical roofs set it.
        if (!adjPos.isZero()) {
            camera.translate(adjPos.x, adjPos.y, adjPos.z);
        }
    }

    /**
     * The listener is registered before init, so the surface change that init causes starts the
     * rendering.
     */
    public void generate() {
        FileManager.deleteAllFiles(FileManager.getSamplesDir());
        this.startTime = System.currentTimeMillis();

        renderer.setClearColor(0x404040);
        renderer.setOnSurfaceChangedListener(this);
        glView.init();
    }
}
