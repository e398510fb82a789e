/*
 * Lets the user pick a scene theme from a grid, and renders preview thumbnails for themes that
 * have no ready image. create lays out one item per theme in rows of five. COLOR themes get a
 * background color and TEXTURE themes get a bitmap from assets. Every other type gets a
 * placeholder image, carries its theme as the view's tag, and is queued for loadImageViews. That
 * method renders each queued theme into a 128x128 offscreen GL buffer on a worker thread and posts
 * the bitmap back to the UI thread. Clicking an item stores the theme id under "scene_theme" in
 * the default shared preferences, makes it current on the helper, requests an update and closes
 * the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneTheme;
import com.pelmerio.drawbricks.app.SceneThemeHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SceneThemeDialog extends ContentDialog {
    private final SceneThemeHelper sceneThemeHelper;

    public SceneThemeDialog(AppCompatActivity activity, SceneThemeHelper sceneThemeHelper) {
        super(activity, R.layout.scene_theme_dialog);
        this.sceneThemeHelper = sceneThemeHelper;
    }

    /**
     * Rendering runs as one task on a single-thread executor, off the UI thread. The tag that
     * create put on each view is how a theme reaches this loop, and the tag is cleared once the
     * thumbnail is shown.
     */
    private void loadImageViews(final ArrayList<ImageView> imageViews) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Initialization.
            GLPixelBuffer pixelBuffer = new GLPixelBuffer(128, 128);
            GLRenderer renderer = new GLRenderer(activity);
            Scene scene = renderer.getScene();

            // An aspect ratio of 1 matches the square 128x128 buffer. The far plane of 10 covers
            // the box and sphere built below, which are both of size 1.
            PerspectiveCamera camera = new PerspectiveCamera(65, 1, 0.1f, 10);
            renderer.setCamera(camera);
            pixelBuffer.setRenderer(renderer);

            // One renderer, scene and camera are reused for every thumbnail. The scene is emptied
            // and the camera reset on each pass, because rotateY is applied again below; otherwise
            // rotations would pile up and earlier meshes would appear in later images.
            for (ImageView imageView : imageViews) {
                // Remove scene objects.
                scene.removeAllChildren();

                // Reset camera orientation.
                camera.quaternion.identity();

                SceneTheme sceneTheme = (SceneTheme) imageView.getTag();

                Mesh sceneThemeMesh;

                // A CUBEMAP theme loads six PNG faces from an asset folder named after the theme
                // id when that folder exists. Otherwise it reads a single deflated ".pkmd" file at
                // the same path.
                if (sceneTheme.type == SceneTheme.Type.CUBEMAP) {
                    String dir = "textures/scene_theme/" + sceneTheme.id;
                    CubeTexture texture;

                    if (FileUtils.isDirectory(activity, dir)) {
                        texture = new CubeTexture();
                        texture.setFlipX(true);
                        texture.setImageNegativeX(activity, dir + "/nx.png");
                        texture.setImagePositiveX(activity, dir + "/px.png");
                        texture.setImageNegativeY(activity, dir + "/ny.png");
                        texture.setImagePositiveY(activity, dir + "/py.png");
                        texture.setImageNegativeZ(activity, dir + "/nz.png");
                        texture.setImagePositiveZ(activity, dir + "/pz.png");
                    }
                    else {
                        texture = CompressedCubeTexture.createFromDeflatedFile(activity, dir + ".pkmd");
                    }

                    BoxGeometry geometry = new BoxGeometry(1, 1, 1);
                    geometry.normals.clear();

                    CubeMaterial material = new CubeMaterial(texture);
                    // The box is seen from the inside, so front faces are culled to leave the
                    // inner faces visible. With depth test and depth write off, the backdrop
                    // neither hides nor is hidden by depth values.
                    material.setFaceCulling(Material.FaceCulling.FRONT);
                    material.setDepthTest(false);
                    material.setDepthWrite(false);

                    sceneThemeMesh = new Mesh(geometry, material);
                    // A half turn (π radians) about Y points the camera at the opposite side of
                    // the cube.
                    camera.rotateY((float) Math.PI);
                }
                else {
                    ShaderMaterial shaderMaterial = null;

                    final int numColors = sceneTheme.colors.length;
                    final float[] stops = new float[numColors];

                    for (int i = 0; i < numColors; i++) {
                        // Spreads the gradient stops evenly across 0.325 to 0.675. For example,
                        // three colors give stops 0.325, 0.5 and 0.675.
                        stops[i] = (i / (numColors - 1.0f)) * 0.35f + 0.325f;
                    }

                    if (sceneTheme.type == SceneTheme.Type.SKY) {
                        // If the light color's lightness is below 0.5, the sky switches to night
                        // mode and the sun is drawn at half size: 0.0125 instead of 0.025.
                        float lightness = ColorUtils.getLightness(sceneTheme.lightColor);
                        SkyMaterial skyMaterial = new SkyMaterial(activity);
                        skyMaterial.setCloudScale(4.0f);
                        skyMaterial.setStarDistance(20.0f);
                        skyMaterial.setNightMode(lightness < 0.5f);
                        skyMaterial.setSunPosition(sceneTheme.lightPosition);
                        skyMaterial.setColor(sceneTheme.color);
                        skyMaterial.setSunScale(lightness < 0.5f ? 0.0125f : 0.025f);
                        skyMaterial.setColors(sceneTheme.colors, stops);
                        shaderMaterial = skyMaterial;
                    }
                    else if (sceneTheme.type == SceneTheme.Type.STARFIELD) {
                        StarfieldMaterial starfieldMaterial = new StarfieldMaterial(activity);
                        starfieldMaterial.setStarDistance(20.0f);
                        starfieldMaterial.setColors(sceneTheme.colors, stops);
                        // Nebula settings are optional JSON properties, and visibility defaults to
                        // false. The two nebula colors are parsed from the first two entries of
                        // "nebulaColors", and only when that array is present.
                        if (sceneTheme.materialProperties != null) {
                            boolean nebulaVisible = sceneTheme.materialProperties.optBoolean("nebulaVisible", false);
                            starfieldMaterial.setNebulaVisible(nebulaVisible);
                            JSONArray nebulaColorsArray = sceneTheme.materialProperties.optJSONArray("nebulaColors");
                            if (nebulaColorsArray != null) {
                                starfieldMaterial.setNebulaColors(Color.parseColor(nebulaColorsArray.optString(0)),
                                        Color.parseColor(nebulaColorsArray.optString(1)));
                            }
                        }
                        shaderMaterial = starfieldMaterial;
                    }

                    SphereGeometry geometry = new SphereGeometry(1, 64, 64);
                    geometry.normals.clear();

                    sceneThemeMesh = new Mesh(geometry, shaderMaterial);
                    // The sphere uses 64 segments each way. The camera is turned -110 degrees
                    // about Y, which is about -1.92 radians.
                    camera.rotateY(Mathf.toRadians(-110));
                }

                // Frustum culling is turned off so that no bounds check can skip the backdrop
                // mesh.
                sceneThemeMesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
                scene.addChild(sceneThemeMesh);

                // Generate the bitmap.
                final Bitmap bitmap = pixelBuffer.generateBitmap();

                // Free texture memory.
                for (Object3D child : scene.getChildren()) {
                    // This runs after the bitmap has been read and before the next pass removes
                    // the children, so each theme's textures are released before the next theme
                    // loads its own.
                    child.onDestroy();
                }

                // ImageView may only be touched on the UI thread, so the bitmap captured for this
                // pass is handed over with runOnUiThread.
                activity.runOnUiThread(() -> {
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(null);
                });
            }

            // Free OpenGL memory.
            renderer.onDestroy();
            // The buffer and renderer are released once, after every queued view has been handled,
            // on the same worker thread that created them.
            pixelBuffer.onDestroy();
        });
        // shutdown only stops new tasks from being queued. The rendering task already submitted
        // still runs to the end, and then the thread exits.
        executor.shutdown();
    }

    @Override
    public void create() {
        final SceneTheme[] sceneThemes = sceneThemeHelper.getSceneThemes();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Items container.
        final LinearLayout contentListView = findViewById(R.id.LLContentList);
        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final ArrayList<ImageView> imageViews = new ArrayList<>();
        final LinearLayout.LayoutParams llpRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Add views in rows of five.
        int i = 0;
        LinearLayout currentRow = null;
        for (final SceneTheme sceneTheme : sceneThemes) {
            // The check uses i before it is incremented, so a new row starts at items 0, 5, 10 and
            // so on. Because the first item always creates a row, currentRow is never null when
            // items are added to it.
            if (i++ % 5 == 0) {
                currentRow = new LinearLayout(activity);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                contentListView.addView(currentRow, llpRow);
            }

            // Add the scene theme view.
            final View view = layoutInflater.inflate(R.layout.scene_theme_list_item, contentListView, false);

            // Show the scene theme.
            final ImageView imageView = view.findViewById(R.id.ImageView);
            // Only themes that are neither COLOR nor TEXTURE are queued for GL rendering.
            if (sceneTheme.type == SceneTheme.Type.COLOR) {
                imageView.setBackgroundColor(sceneTheme.color);
            }
            else if (sceneTheme.type == SceneTheme.Type.TEXTURE) {
                final Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, "textures/scene_theme/" + sceneTheme.id + ".png");
                imageView.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            }
            else {
                imageView.setImageResource(R.drawable.unknown);
                imageView.setTag(sceneTheme);
                imageViews.add(imageView);
            }

            // This is a reference comparison: the selection mark appears only on the very instance
            // the helper returns as current.
            if (sceneThemeHelper.getCurrentSceneTheme() == sceneTheme) {
                final View imageViewSelected = view.findViewById(R.id.IVSelected);
                imageViewSelected.setVisibility(View.VISIBLE);
            }
            else {
                final View imageViewSelected = view.findViewById(R.id.IVSelected);
                imageViewSelected.setVisibility(View.GONE);
            }

            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(_view -> {
                // apply writes the preference asynchronously. The helper is updated right away, so
                // the new theme takes effect without waiting for the write.
                preferences.edit().putString("scene_theme", sceneTheme.id).apply();
                sceneThemeHelper.setCurrentSceneTheme(sceneTheme);
                sceneThemeHelper.requestUpdate();
                dismiss();
            });

            // The item was inflated against contentListView only to resolve its layout parameters.
            // It is attached to the current row here.
            currentRow.addView(view);
        }

        // Load the scene theme images asynchronously.
        loadImageViews(imageViews);
    }
}
