package com.pelmerio.drawbricks.terrain;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.easing.QuartEaseIn;
import com.pelmerio.bricks3dengine.core.MapGenerator;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.postprocessing.UnderwaterPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;

public class TerrainManager {
    public static final int ELEMENT_SIZE = 512;
    public static final int HEIGHT_MAP_SIZE = 129;
    public static final int MAX_HEIGHT = 12000;
    /**
     * 512 * 128 = 65536 units: 129 height samples give 128 cells of ELEMENT_SIZE each.
     */
    public static final int WORLD_SIZE = ELEMENT_SIZE * 128;
    public static final int WATER_HEIGHT = 1200;
    public static final int BASIS_MESH_POSITION_Y = 530;

    private final MapGenerator mapGenerator = new MapGenerator();

    private final Vector3 cameraPosition = new Vector3();
    private final AppCompatActivity activity;
    private final Mesh terrainMesh;
    private final TerrainMaterial terrainMaterial;
    private final Mesh groundMesh;
    private final WaterMesh waterMesh;
    private final UnderwaterPass underwaterPass;
    private final Object3D waterSurface;

    private Body body;

    public TerrainManager(AppCompatActivity activity, GLRenderer renderer, int[] colors) {
        this.activity = activity;

        Scene scene = renderer.getScene();

        // Terrain mesh
        terrainMesh = new Mesh();
        terrainMesh.setFrustumCulling(false);
        scene.addChild(terrainMesh);

        mapGenerator.setHeightMultiplier(MAX_HEIGHT);
        mapGenerator.setHeightMod(32);
        mapGenerator.setEasing(new QuartEaseIn());
        mapGenerator.setInterpolator(new CubicBezierInterpolator(0.66f, 0.28f, 0.69f, 0.16f));

        // Water mesh
        WaterMaterial waterMaterial = new WaterMaterial(activity, true);
        waterMaterial.setFaceCulling(Material.FaceCulling.NONE);
        waterMaterial.setColor(0x6bbee8);
        waterMaterial.setTextureScale(16);
        waterMaterial.setOpacity(0.9f);
        waterMaterial.setFoamStrength(0.004f);
        waterMaterial.setFoamScale(192);

        // The plane is WORLD_SIZE * 2 = 131072 units across.
        waterMesh = new WaterMesh(WORLD_SIZE * 2f, waterMaterial, renderer);
        waterMesh.setWaveHeight(96);
        waterMesh.position.y = WATER_HEIGHT;
        waterMesh.addFoamObject(terrainMesh);
        scene.addChild(waterMesh);

        // Underwater pass
        underwaterPass = new UnderwaterPass();
        // Underwater tint matches the water colour.
        underwaterPass.setColor(waterMaterial.getColor());

        // Material
        terrainMaterial = new TerrainMaterial();
        terrainMaterial.setFlatShading(true);
        // Layer start heights ascend from 0.00 to 0.68; colors must hold at least five entries or
        // this throws.
        terrainMaterial.addLayer(colors[0], 0.00f, 0.08f);
        terrainMaterial.addLayer(colors[1], 0.14f, 0.08f);
        terrainMaterial.addLayer(colors[2], 0.22f, 0.08f);
        terrainMaterial.addLayer(colors[3], 0.38f, 0.08f);
        terrainMaterial.addLayer(colors[4], 0.68f, 0.08f);
        terrainMaterial.setFaceCulling(Material.FaceCulling.NONE);
        terrainMesh.setMaterial(terrainMaterial);

        Texture texture = new Texture(activity, R.drawable.terrain_mask);
        texture.setWrapMode(Texture.WrapMode.REPEAT);
        terrainMaterial.setTextureScale(8f);
        terrainMaterial.setMaskTexture(texture);

        // Ground mesh
        MeshLambertMaterial groundMaterial = new MeshLambertMaterial(colors[0]);
        // This Texture instance is the same one set as the terrain mask, so its scale applies to
        // both materials.
        texture.scale.set(16);
        groundMaterial.setTexture(texture);

        PlaneGeometry groundGeometry = new PlaneGeometry(WORLD_SIZE * 2, WORLD_SIZE * 2);
        // -1.5707964 is -π/2; rotating about X lays the plane flat.
        groundGeometry.rotateX(-1.5707964f);
        groundMesh = new Mesh(groundGeometry, groundMaterial);
        groundMesh.position.y = BASIS_MESH_POSITION_Y;
        scene.addChild(groundMesh);
        
        // Never added to the scene; it exists only as an entry in the activity's objects list, a
        // flat plane at water level sharing the ground geometry.
        waterSurface = new Object3D();
        waterSurface.setGeometry(groundGeometry);
        waterSurface.position.y = WATER_HEIGHT;
    }

    /**
     * data must hold at least 129 * 129 = 16641 heights, stored row by row (index x + y * 129);
     * colors needs at least five entries.
     */
    public TerrainManager(MainActivity activity, int[] data, int[] colors) {
        this(activity, activity.getRenderer(), colors);

        // Converts heightMap data from 1D to 2D
        float[][] heightMap = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];
        for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
            for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                // Same layout that getHeightMapAsIntArray writes, so saved data loads back
                // unchanged.
                heightMap[x][y] = data[x + y * HEIGHT_MAP_SIZE];
            }
        }

        VisualGrid visualGrid = activity.getVisualGrid();
        visualGrid.removeFromScene();
        visualGrid.setFixedSize(true);
        visualGrid.setSize(WORLD_SIZE);
        visualGrid.update();

        activity.getOrbitControls().reset();

        HeightfieldGeometry geometry = new HeightfieldGeometry(heightMap, ELEMENT_SIZE);
        // Minimum comes from the actual geometry, while the maximum stays fixed at MAX_HEIGHT.
        terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        terrainMaterial.setMaxHeight(MAX_HEIGHT);
        terrainMesh.setGeometry(geometry);

        ArrayList<Object3D> objects = activity.getObjects();
        objects.add(terrainMesh);
        objects.add(waterSurface);

        activity.render();

        setTerrainSculptToolVisibility(true);
    }

    public void generate() {
        // Replaces only the geometry; the objects list keeps pointing at the same terrainMesh.
        float[][] heightMap = this.mapGenerator.generateHeightMap(HEIGHT_MAP_SIZE);
        HeightfieldGeometry geometry = new HeightfieldGeometry(heightMap, ELEMENT_SIZE);
        terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        terrainMaterial.setMaxHeight(MAX_HEIGHT);
        terrainMesh.setGeometry(geometry);
    }

    public TerrainMaterial getTerrainMaterial() {
        return terrainMaterial;
    }

    public Mesh getTerrainMesh() {
        return terrainMesh;
    }

    public Mesh getGroundMesh() {
        return groundMesh;
    }

    public WaterMesh getWaterMesh() {
        return waterMesh;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public void update(float elapsed) {
        if (activity instanceof MainActivity) {
            GLRenderer renderer = ((MainActivity) activity).getRenderer();
            // Removed every frame and re-added only while the camera is under water, so the pass
            // is never added twice and disappears as soon as the camera surfaces.
            renderer.getPostProcessing().removePass(underwaterPass);

            if (((MainActivity) activity).isCharacterControlMode()) {
                try {
                    // Any exception here is swallowed, leaving the pass off for this frame.
                    renderer.getCamera().getWorldPosition(cameraPosition);

                    // Camera heights at or below 1e-5 never get the underwater effect.
                    if (cameraPosition.y > 1e-5f && cameraPosition.y < waterMesh.position.y) {
                        renderer.getPostProcessing().addPass(underwaterPass);
                    }
                } catch (Exception e) {

                }
            }
        }

        waterMesh.update(elapsed);
    }

    /**
     * Returns a factor in [0.5, 1]. Example: water at 1200, box y from 600 to 1400 gives height
     * 800, min 400, v = (600 - 400) / 800 = 0.25, clamped to 0.5; box y from 1000 to 1800 gives v
     * = 0.75. A box whose bottom is at or above the water returns 1.
     */
    public float getTimeScale(Box3 boundingBox) {
        if (boundingBox.min.y < waterMesh.position.y) {
            float height = boundingBox.max.y - boundingBox.min.y;
            float min = waterMesh.position.y - height;
            float v = Mathf.inverseLerp(min, waterMesh.position.y, boundingBox.min.y);
            return Mathf.clamp(v, 0.5f, 1);
        }
        return 1f;
    }

    /**
     * Gets heightMap data as 1D array containing all the heights of the terrain.
     *
     * @return An int[] 1D array with HeightMapResolution*HeightMapResolution length value.
     */
    public int[] getHeightMapAsIntArray() {
        // Reads the y of vertex y * 129 + x (every third float, offset 1), assuming 129 vertices
        // per row. Heights are truncated to int. Returns null if anything fails, for example too
        // few vertices.
        int[] data = null;

        try {
            float[] geometryData = terrainMesh.getGeometry().vertices.array();
            data = new int[HEIGHT_MAP_SIZE * HEIGHT_MAP_SIZE];

            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                    int index = y * HEIGHT_MAP_SIZE + x;
                    data[index] = (int) geometryData[index * 3 + 1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Gets heightMap data as 2D array containing all the heights of the terrain.
     *
     * @return An float[][] 2D array with HeightMapResolution*HeightMapResolution length value.
     */
    public float[][] getHeightMapAsFloatArray() {
        float[][] data = null;

        try {
            float[] geometryData = terrainMesh.getGeometry().vertices.array();
            data = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];

            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                    int index = y * HEIGHT_MAP_SIZE + x;
                    // Values are truncated to whole units, matching getHeightMapAsIntArray.
                    data[x][y] = (int) geometryData[index * 3 + 1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Gets the colors used in the layers of the terrain material.
     *
     * @return An int[] with the same length as the amount of layers used.
     */
    public int[] getColors() {
        int count = terrainMaterial.getLayerCount();
        int[] colors = new int[count];

        for (int i = 0; i < count; i++) {
            colors[i] = terrainMaterial.getLayerColor(i);
        }

        return colors;
    }
    
    /**
     * View changes are posted to the UI thread; a missing toolbar or tool is silently ignored.
     */
    private void setTerrainSculptToolVisibility(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout toolBar = activity.findViewById(R.id.LLToolbar);

                if (toolBar != null) {
                    View view = toolBar.findViewWithTag("tool_terrain_sculpt");

                    if (view != null) {
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless the activity is a MainActivity.
     */
    public void destroy() {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            setTerrainSculptToolVisibility(false);

            Scene scene = mainActivity.getScene();
            scene.removeChild(waterMesh);
            scene.removeChild(groundMesh);
            scene.removeChild(terrainMesh);

            ArrayList<Object3D> objects = mainActivity.getObjects();
            objects.remove(terrainMesh);
            objects.remove(waterSurface);

            VisualGrid visualGrid = mainActivity.getVisualGrid();
            
            // Outside vehicle creator mode the grid goes back to a free size; inside it, the grid
            // takes a single ELEMENT_SIZE.
            if (!mainActivity.isVehicleCreatorMode()) {
                visualGrid.setFixedSize(false);
                visualGrid.expand();
            } else {
                visualGrid.setSize(TerrainManager.ELEMENT_SIZE);
            }
            
            visualGrid.addToScene();
        }
    }
}
