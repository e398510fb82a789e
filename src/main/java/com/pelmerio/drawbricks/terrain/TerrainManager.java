/*
 * Builds, keeps and tears down the terrain in the renderer's scene. The first constructor sets up
 * the meshes, materials and map generator defaults but leaves the terrain mesh without geometry;
 * generate or the second constructor, which restores saved data and registers the terrain with the
 * editor, gives it one. Element size and highest height scale the water and ground through
 * updateHeights, and the scatter description kept by createScatterMeshes is what toJSONObject
 * saves. update must run each frame for the water and the underwater effect, and destroy undoes
 * the second constructor's registration.
 */
package com.pelmerio.drawbricks.terrain;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.animation.CubicBezierInterpolator;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.MapGenerator;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.TerrainMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dengine.postprocessing.UnderwaterPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.VisualGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generated landscape of a scene: the height field with its layered colours, a ground plane
 * around it, the water and the scenery scattered over it (ScatterElement). The terrain generator
 * makes one, and the editor gets it back with the generator's result or from a saved file
 * (toJSONObject).
 */
public class TerrainManager {
    /**
     * Default distance between height samples; updateHeights scales the water and ground by
     * elementSize over this.
     */
    public static final int ELEMENT_SIZE = 512;
    /**
     * Samples per side of the height map, giving 128 cells per side.
     */
    public static final int HEIGHT_MAP_SIZE = 129;
    public static final int MAX_HEIGHT = 12000;
    /**
     * Default terrain width, 512 * 128 = 65536; the water mesh and ground plane are built twice
     * this wide so they reach past the terrain.
     */
    public static final int WORLD_SIZE = ELEMENT_SIZE * 128;
    /**
     * Water level at the default highest height; updateHeights scales it by maxHeight /
     * MAX_HEIGHT.
     */
    public static final int WATER_HEIGHT = 1200;
    /**
     * Ground plane height at the default highest height, scaled the same way as the water.
     */
    public static final int BASIS_MESH_POSITION_Y = 530;
    /**
     * The most elements of one kind scattered over a terrain, at amount 1.
     */
    public static final int MAX_SCATTER_COUNT = 512;
    /**
     * Water colour used when the colors passed in have no sixth entry.
     */
    public static final int DEFAULT_WATER_COLOR = 0x6bbee8;

    /**
     * Public so callers can tune generation; the constructor sets its defaults and generate resets
     * the height multiplier to maxHeight.
     */
    public final MapGenerator mapGenerator = new MapGenerator();
    private final ArrayList<Mesh> scatterMeshList = new ArrayList<>();
    /**
     * Description of the current scatter, null when none; createScatterMeshes sets it and
     * toJSONObject saves it.
     */
    private JSONArray scatterMeshesJSONArray;
    private int elementSize = ELEMENT_SIZE;
    private int maxHeight = MAX_HEIGHT;
    /**
     * Set by destroy and never reset.
     */
    private boolean destroyed = false;

    /**
     * Reused every frame by update to hold the camera's world position.
     */
    private final Vector3 cameraPosition = new Vector3();
    private final AppCompatActivity activity;
    private final GLRenderer renderer;
    private final Mesh terrainMesh;
    private final TerrainMaterial terrainMaterial;
    private final Mesh groundMesh;
    private final WaterMesh waterMesh;
    private final UnderwaterPass underwaterPass;
    /**
     * Shares the ground plane's geometry but sits at water height; it is never added to the scene
     * here, only put in the activity's objects list by the second constructor.
     */
    private final Object3D waterSurface;

    private Body body;

    /**
     * colors holds the five layer colours from low to high, then optionally the water colour.
     */
    public TerrainManager(AppCompatActivity activity, GLRenderer renderer, int[] colors, boolean showWater) {
        // colors needs at least five entries, the layer colours; a sixth sets the water colour.
        this.activity = activity;
        this.renderer = renderer;

        Scene scene = renderer.getScene();

        // Terrain mesh
        terrainMesh = new Mesh();
        // Frustum culling is turned off for the terrain mesh.
        terrainMesh.setFrustumCulling(false);
        scene.addChild(terrainMesh);

        // Generation defaults; generate later sets the height multiplier to maxHeight.
        mapGenerator.setHeightMultiplier(MAX_HEIGHT);
        mapGenerator.setHeightMod(32);
        mapGenerator.setEasing(Easing.quartEaseIn);
        mapGenerator.setInterpolator(new CubicBezierInterpolator(0.66f, 0.28f, 0.69f, 0.16f));

        // Water mesh
        WaterMaterial waterMaterial = new WaterMaterial(activity, true);
        waterMaterial.setFaceCulling(Material.FaceCulling.NONE);
        waterMaterial.setColor(colors.length > 5 ? colors[5] : DEFAULT_WATER_COLOR);
        waterMaterial.setTextureScale(16);
        waterMaterial.setOpacity(0.9f);
        waterMaterial.setFoamStrength(0.004f);
        waterMaterial.setFoamScale(192);

        // WORLD_SIZE * 2 makes the water as wide as the ground plane.
        waterMesh = new WaterMesh(WORLD_SIZE * 2f, waterMaterial, renderer);
        waterMesh.setWaveHeight(96);
        waterMesh.position.y = WATER_HEIGHT;
        waterMesh.addFoamObject(terrainMesh);
        waterMesh.setVisible(showWater);
        scene.addChild(waterMesh);

        // Underwater pass
        underwaterPass = new UnderwaterPass();
        underwaterPass.setColor(waterMaterial.getColor());

        // Material
        terrainMaterial = new TerrainMaterial();
        terrainMaterial.setFlatShading(true);
        // Six layers are added but only the first five have their own colours; the sixth reuses
        // colors[3], so getColors reads just layers 0 to 4.
        terrainMaterial.addLayer(colors[0], 0.00f, 0.08f);
        terrainMaterial.addLayer(colors[1], 0.14f, 0.08f);
        terrainMaterial.addLayer(colors[2], 0.22f, 0.08f);
        terrainMaterial.addLayer(colors[3], 0.38f, 0.08f);
        terrainMaterial.addLayer(colors[4], 0.68f, 0.08f);
        // The highest peaks are bare like layer 3; the colour options keep the two the same.
        terrainMaterial.addLayer(colors[3], 0.9f, 0.08f);
        terrainMaterial.setFaceCulling(Material.FaceCulling.NONE);
        terrainMesh.setMaterial(terrainMaterial);

        // This one Texture object is handed to the terrain material as its mask and to the ground
        // material below.
        Texture texture = new Texture(activity, R.drawable.terrain_mask);
        texture.setWrapMode(WrapMode.REPEAT);
        terrainMaterial.setTextureScale(8f);
        terrainMaterial.setMaskTexture(texture);

        // Ground mesh
        MeshLambertMaterial groundMaterial = new MeshLambertMaterial(colors[0]);
        texture.scale.set(16);
        groundMaterial.setTexture(texture);

        // Turning by -π/2 about x lays the plane flat; the same geometry also serves waterSurface.
        PlaneGeometry groundGeometry = new PlaneGeometry(WORLD_SIZE * 2, WORLD_SIZE * 2);
        groundGeometry.rotateX(-1.5707964f);
        groundMesh = new Mesh(groundGeometry, groundMaterial);
        groundMesh.position.y = BASIS_MESH_POSITION_Y;
        scene.addChild(groundMesh);
        
        waterSurface = new Object3D();
        waterSurface.setGeometry(groundGeometry);
        waterSurface.position.y = WATER_HEIGHT;
        waterSurface.setVisible(showWater);
    }

    /**
     * data holds HEIGHT_MAP_SIZE² heights in one flat array in the layout getHeightMapAsIntArray
     * writes; x varies fastest, so (x=2, y=1) is at 2 + 1 * 129 = 131.
     */
    public TerrainManager(MainActivity activity, int[] data, int[] colors, int elementSize, int maxHeight,
                          boolean showWater, JSONArray scatterMeshes) {
        this(activity, activity.getRenderer(), colors, showWater);
        this.elementSize = elementSize;
        this.maxHeight = maxHeight;
        // Runs after both fields are set, so the water and ground fit the restored size and
        // height.
        updateHeights();

        // Converts heightMap data from 1D to 2D
        float[][] heightMap = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];
        for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
            for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                heightMap[x][y] = data[x + y * HEIGHT_MAP_SIZE];
            }
        }

        VisualGrid visualGrid = activity.getVisualGrid();
        // The grid leaves the scene and is fixed to the terrain's width, for example 512 * 128 =
        // 65536; destroy frees it and adds it back.
        visualGrid.removeFromScene();
        visualGrid.setFixedSize(true);
        visualGrid.setSize(getWorldSize());
        visualGrid.update();

        // The controls exist once the view has its size; a file opened before that keeps the view.
        if (activity.getOrbitControls() != null)
            activity.getOrbitControls().reset();

        HeightfieldGeometry geometry = new HeightfieldGeometry(heightMap, elementSize);
        // Minimum comes from the actual geometry, while the maximum stays fixed at maxHeight.
        terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        terrainMaterial.setMaxHeight(maxHeight);
        terrainMesh.setGeometry(geometry);

        List<Object3D> objects = activity.objects;
        // Registers the terrain and water surface with the activity; destroy removes both.
        objects.add(terrainMesh);
        objects.add(waterSurface);

        // Null when the saved terrain had no scattered scenery.
        if (scatterMeshes != null) {
            createScatterMeshes(scatterMeshes);
        }

        activity.render();

        // Shows the sculpt tool for a terrain; destroy hides it again.
        setTerrainSculptToolVisibility(true);
    }

    /**
     * Makes a new random height map at the current maxHeight and elementSize, then refits the
     * water and ground to them.
     */
    public void generate() {
        this.mapGenerator.setHeightMultiplier(maxHeight);
        float[][] heightMap = this.mapGenerator.generateHeightMap(HEIGHT_MAP_SIZE);
        HeightfieldGeometry geometry = new HeightfieldGeometry(heightMap, elementSize);
        terrainMaterial.setMinHeight(geometry.helper.getMinHeight());
        terrainMaterial.setMaxHeight(maxHeight);
        terrainMesh.setGeometry(geometry);
        updateHeights();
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

    /**
     * Called per frame: the underwater pass is removed first, then re-added only in character
     * control mode while the camera is above 1e-5 and below the water, so it is present at most
     * once and drops off as soon as the camera leaves the water.
     */
    public void update(float elapsed) {
        if (activity instanceof MainActivity) {
            GLRenderer renderer = ((MainActivity) activity).getRenderer();
            renderer.getPostProcessing().removePass(underwaterPass);

            if (((MainActivity) activity).isCharacterControlMode()) {
                try {
                    renderer.getCamera().getWorldPosition(cameraPosition);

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
     * Returns 1 when the water is hidden or the box's bottom is at or above it. Otherwise it maps
     * the bottom between water level minus box height and the water level, clamped to 0.5..1:
     * water 1200 and a box from 1000 to 1400 gives (1000 - 800) / 400 = 0.5, a bottom at 1100
     * gives 0.75, and a box wholly under water stays at 0.5.
     */
    public float getSubmergedFactor(Box3 boundingBox) {
        if (waterMesh.isVisible() && boundingBox.min.y < waterMesh.position.y) {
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
        int[] data = null;

        try {
            // Vertices are three floats each in row order, so the height of sample (x, y) is the y
            // component at index (y * 129 + x) * 3 + 1; the int cast drops the fraction.
            float[] geometryData = terrainMesh.getGeometry().vertices.array();
            data = new int[HEIGHT_MAP_SIZE * HEIGHT_MAP_SIZE];

            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                    int index = y * HEIGHT_MAP_SIZE + x;
                    data[index] = (int) geometryData[index * 3 + 1];
                }
            }
        } catch (Exception e) {
            // Any failure, such as the mesh having no geometry yet, yields null instead of a
            // partial array.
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
        // Same reading as getHeightMapAsIntArray but indexed [x][y] as the second constructor
        // builds its map; the int cast still cuts each height to a whole number.
        float[][] data = null;

        try {
            float[] geometryData = terrainMesh.getGeometry().vertices.array();
            data = new float[HEIGHT_MAP_SIZE][HEIGHT_MAP_SIZE];

            for (int x = 0; x < HEIGHT_MAP_SIZE; x++) {
                for (int y = 0; y < HEIGHT_MAP_SIZE; y++) {
                    int index = y * HEIGHT_MAP_SIZE + x;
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
     * Gets the colors of the terrain: the five layer colours, then the water colour, as the
     * constructors take them.
     *
     * @return An int[] of six colours.
     */
    public int[] getColors() {
        int count = 5;
        int[] colors = new int[count + 1];

        for (int i = 0; i < count; i++) {
            colors[i] = terrainMaterial.getLayerColor(i);
        }
        // The water colour goes last, so the array can be passed back as a constructor's colors.
        colors[count] = getWaterMaterial().getColor();

        return colors;
    }
    
    /**
     * The toolbar change is posted with runOnUiThread; a missing toolbar or tool is skipped.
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
     * Marks the manager destroyed for any activity, but the scene, post-processing, objects list,
     * scatter and grid are undone only when it is a MainActivity.
     */
    public void destroy() {
        destroyed = true;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            setTerrainSculptToolVisibility(false);

            Scene scene = mainActivity.getScene();
            scene.removeChild(waterMesh);
            scene.removeChild(groundMesh);
            scene.removeChild(terrainMesh);
            mainActivity.getRenderer().getPostProcessing().removePass(underwaterPass);

            List<Object3D> objects = mainActivity.objects;
            objects.remove(terrainMesh);
            objects.remove(waterSurface);
            removeScatterMeshes();

            VisualGrid visualGrid = mainActivity.getVisualGrid();
            
            // Outside vehicle creator mode the grid is freed and expanded, while in that mode it
            // is set to one element's size; in both cases it goes back into the scene.
            if (!mainActivity.isVehicleCreatorMode()) {
                visualGrid.setFixedSize(false);
                visualGrid.expand();
            } else {
                visualGrid.setSize(TerrainManager.ELEMENT_SIZE);
            }
            
            visualGrid.addToScene();
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public int getElementSize() {
        return elementSize;
    }

    /**
     * The distance between height samples, used from the next generation on.
     */
    public void setElementSize(int elementSize) {
        this.elementSize = elementSize;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The height of the highest terrain, used from the next generation on.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * The terrain's width: HEIGHT_MAP_SIZE - 1 cells of elementSize.
     */
    public int getWorldSize() {
        return elementSize * (HEIGHT_MAP_SIZE - 1);
    }

    public WaterMaterial getWaterMaterial() {
        return (WaterMaterial) waterMesh.getMaterial();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Fits the water, the water surface and the ground plane to the element size and the
     * height, which the constructor built for the defaults.
     */
    private void updateHeights() {
        // Example: elementSize 256 and maxHeight 6000 give both scales 0.5, water at 600 and
        // ground at 265, and the water mesh then spans 65536, still twice the 32768 terrain width.
        float sizeScale = elementSize / (float) ELEMENT_SIZE;
        float heightScale = maxHeight / (float) MAX_HEIGHT;
        waterMesh.scale.set(sizeScale, 1, sizeScale);
        waterMesh.position.y = WATER_HEIGHT * heightScale;
        waterSurface.scale.set(sizeScale, 1, sizeScale);
        waterSurface.position.y = waterMesh.position.y;
        groundMesh.scale.set(sizeScale, 1, sizeScale);
        groundMesh.position.y = BASIS_MESH_POSITION_Y * heightScale;
    }

    /**
     * Scatters the elements over the terrain anew, each where the terrain is above the water (when
     * shown) and not higher than its elevation, as a part of the highest height.
     */
    public void scatterMeshes(ScatterElement[] scatterElements) {
        // Needs a height field geometry, so it runs after generate or the second constructor; the
        // unseeded Random places things differently on each call.
        HeightfieldGeometry geometry = (HeightfieldGeometry) terrainMesh.getGeometry();
        Random random = new Random();
        JSONArray jsonArray = new JSONArray();
        // Places are drawn from a square of the terrain's width centred on the origin; with the
        // water hidden, the water level is negative infinity and only the elevation limit rejects
        // places.
        float halfSize = getWorldSize() / 2f;
        float waterLevel = waterMesh.isVisible() ? waterMesh.position.y : Float.NEGATIVE_INFINITY;
        try {
            for (ScatterElement element : scatterElements) {
                // Amount 0.25 gives round(0.25 * 512) = 128 copies, tried up to 1024 times;
                // elevation 0.5 with maxHeight 12000 allows places up to 6000.
                int count = Math.round(element.amount * MAX_SCATTER_COUNT);
                float highest = element.elevation * maxHeight;
                JSONArray transforms = new JSONArray();
                // A few tries per element, so a terrain with little room gets fewer of them.
                for (int i = 0, tries = 0; i < count && tries < count * 8; tries++) {
                    float x = (random.nextFloat() * 2f - 1f) * halfSize;
                    float z = (random.nextFloat() * 2f - 1f) * halfSize;
                    float y = geometry.helper.getHeightAt(x, z);
                    if (y <= waterLevel || y > highest) continue;
                    // Each accepted place adds five values: rounded x, y and z, a turn in radians
                    // in [0, 2π) or 0, and a scale in [0.75, 1.25) or 1.
                    transforms.put(Math.round(x)).put(Math.round(y)).put(Math.round(z));
                    transforms.put(element.randomRotation ? random.nextFloat() * (float) Math.PI * 2f : 0);
                    transforms.put(element.randomScale ? 0.75f + random.nextFloat() * 0.5f : 1f);
                    i++;
                }
                // A kind that found no place at all is left out of the description.
                if (transforms.length() == 0) continue;
                jsonArray.put(new JSONObject()
                        .put("id", element.id)
                        .put("name", element.name)
                        .put("colors", new JSONArray().put(element.primaryColor).put(element.secondaryColor))
                        .put("transforms", transforms));
            }
        } catch (JSONException e) {
            // On a JSON error the kinds already collected are still built below.
            e.printStackTrace();
        }
        createScatterMeshes(jsonArray);
    }

    /**
     * Builds the scattered scenery from its description, getScatterMeshesAsJSONArray's: one mesh
     * per kind, its model ("models/model/<name>.obj") copied to each place, turned about y and
     * scaled.
     */
    private void createScatterMeshes(JSONArray jsonArray) {
        // Clearing first also nulls the stored description, so the new one must be assigned after
        // it.
        removeScatterMeshes();
        scatterMeshesJSONArray = jsonArray;
        Scene scene = renderer.getScene();
        Vector3 position = new Vector3();
        Quaternion quaternion = new Quaternion();
        Vector3 scale = new Vector3();
        float[] matrix = Matrix4.getInstance();
        try {
            // Every kind becomes one mesh whose geometry merges a transformed copy of its model
            // for each place.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Geometry model = OBJLoader.load(activity, "models/model/" + jsonObject.getString("name") + ".obj").getGeometry();
                JSONArray transforms = jsonObject.getJSONArray("transforms");
                Geometry geometry = new Geometry();
                // Reads the five-value groups scatterMeshes writes; a trailing group shorter than
                // five values is ignored.
                for (int j = 0; j + 4 < transforms.length(); j += 5) {
                    position.set((float) transforms.getDouble(j), (float) transforms.getDouble(j + 1), (float) transforms.getDouble(j + 2));
                    quaternion.setFromAxisAngle(Vector3.up, (float) transforms.getDouble(j + 3));
                    scale.set((float) transforms.getDouble(j + 4));
                    Matrix4.compose(matrix, position, quaternion, scale);
                    geometry.merge(model.clone().applyMatrix4(matrix));
                }
                MeshLambertMaterial material = new MeshLambertMaterial();
                material.setColors(JSONUtils.jsonArrayToIntArray(jsonObject.getJSONArray("colors")));
                Mesh mesh = new Mesh(geometry, material);
                mesh.setFrustumCulling(false);
                scatterMeshList.add(mesh);
                scene.addChild(mesh);
            }
        } catch (JSONException e) {
            // Kinds built before a JSON error stay in the scene, while the stored description is
            // the whole input.
            e.printStackTrace();
        }
    }

    private void removeScatterMeshes() {
        for (Mesh mesh : scatterMeshList) {
            // Each mesh is detached, then the list and the description are cleared, so
            // getScatterMeshesAsJSONArray returns null until the next scatter.
            mesh.remove();
        }
        scatterMeshList.clear();
        scatterMeshesJSONArray = null;
    }

    /**
     * The scattered scenery as a JSON array of {id, name, colors, transforms}, where transforms
     * holds x, y, z, turn about y and scale of each copy; null when nothing is scattered.
     */
    public JSONArray getScatterMeshesAsJSONArray() {
        return scatterMeshesJSONArray;
    }

    /**
     * The terrain as save files keep it: height_map, colors, element_size, max_height, show_water
     * and scatter_meshes.
     */
    public JSONObject toJSONObject() throws JSONException {
        // The keys match the second constructor's parameters; height_map is the flat layout from
        // getHeightMapAsIntArray and colors the six from getColors.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("height_map", JSONUtils.intArrayToJSONArray(getHeightMapAsIntArray()));
        jsonObject.put("colors", JSONUtils.intArrayToJSONArray(getColors()));
        jsonObject.put("element_size", elementSize);
        jsonObject.put("max_height", maxHeight);
        jsonObject.put("show_water", waterMesh.isVisible());
        // The scatter_meshes key is left out when nothing is scattered.
        if (scatterMeshesJSONArray != null) {
            jsonObject.put("scatter_meshes", scatterMeshesJSONArray);
        }
        return jsonObject;
    }
}
