/*
 * Keeps a fixed list of scene themes and the one currently chosen, and turns a theme into scene
 * state: a background, a fog colour and a fresh pair of lights. Choosing a theme only records it;
 * requestUpdate queues the actual change for the start of the next frame on the render thread, so
 * the scene is never altered from the UI thread. createBackground picks the background kind from
 * the theme type, and animate advances a sky background once per frame. CubeBackground draws the
 * six images of a cubemap theme on a box that turns with the camera but stays centred on it.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.SkydomeBackground;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.BaseActivity;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the scene themes the scene theme dialog offers and applies the current one to the scene
 * of an activity: its background, the fog colour and the lights.
 */
public class SceneThemeHelper {
    private final BaseActivity activity;
    private final SceneTheme[] sceneThemes;
    private SceneTheme currentSceneTheme;

    public SceneThemeHelper(BaseActivity activity) {
        this.activity = activity;
        this.sceneThemes = createSceneThemes();
        // The first theme of the list, "color-1", is the default until another is chosen.
        this.currentSceneTheme = sceneThemes[0];
    }

    private static SceneTheme[] createSceneThemes() {
        // If building the JSON fails, nebula stays null; the starfield theme then has no material
        // properties, and createBackground leaves the nebula settings alone.
        JSONObject nebula = null;
        try {
            nebula = new JSONObject()
                    .put("nebulaVisible", true)
                    .put("nebulaColors", new JSONArray().put("#3B1F5C").put("#1F3B5C"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The order here is the order the list is offered in, and the first entry is the default.
        // The three-argument themes get a one-colour gradient, a white light and the shared
        // default light position.
        return new SceneTheme[]{
                new SceneTheme("color-1", SceneTheme.Type.COLOR, 0xFFD3D3D3),
                new SceneTheme("color-2", SceneTheme.Type.COLOR, 0xFFFFFFFF),
                new SceneTheme("color-3", SceneTheme.Type.COLOR, 0xFF9FC5E8),
                new SceneTheme("color-4", SceneTheme.Type.COLOR, 0xFFB6D7A8),
                new SceneTheme("color-5", SceneTheme.Type.COLOR, 0xFFFFE599),
                new SceneTheme("color-6", SceneTheme.Type.COLOR, 0xFFEA9999),
                new SceneTheme("color-7", SceneTheme.Type.COLOR, 0xFF434343),
                new SceneTheme("texture-1", SceneTheme.Type.TEXTURE, 0xFFFFFFFF),
                new SceneTheme("cubemap-1", SceneTheme.Type.CUBEMAP, 0xFFB0C4DE),
                // Day, sunset and night skies; a light colour darker than half marks a night sky.
                new SceneTheme("sky-1", SceneTheme.Type.SKY, 0xFFFFFFFF,
                        new int[]{0xFF8FB3D0, 0xFFD6EAF8, 0xFF4A90D9}, 0xFFFFFF, new Vector3(0.5f, 1f, 0.3f), null),
                new SceneTheme("sky-2", SceneTheme.Type.SKY, 0xFFFFD6A5,
                        new int[]{0xFF4B3B5B, 0xFFF4A261, 0xFF6A5ACD}, 0xFFC89A, new Vector3(1f, 0.25f, 0f), null),
                new SceneTheme("sky-3", SceneTheme.Type.SKY, 0xFF3A4A6B,
                        new int[]{0xFF0B1026, 0xFF1B2A4A, 0xFF050814}, 0x6F7FA8, new Vector3(-0.5f, 1f, 0.5f), null),
                new SceneTheme("starfield-1", SceneTheme.Type.STARFIELD, 0xFF000000,
                        new int[]{0xFF000000, 0xFF0B0B2B, 0xFF000000}, 0xAAAACC, SceneUtils.lightPosition, nebula)
        };
    }

    public SceneTheme[] getSceneThemes() {
        return sceneThemes;
    }

    public SceneTheme getCurrentSceneTheme() {
        return currentSceneTheme;
    }

    public void setCurrentSceneTheme(SceneTheme sceneTheme) {
        // A null theme is ignored, so the current theme can never become null.
        if (sceneTheme != null) {
            currentSceneTheme = sceneTheme;
        }
    }

    /**
     * An unknown id keeps the current theme.
     */
    public void setCurrentSceneTheme(String id) {
        // The first theme whose id matches wins; a null id matches nothing.
        for (SceneTheme sceneTheme : sceneThemes) {
            if (sceneTheme.id.equals(id)) {
                currentSceneTheme = sceneTheme;
                return;
            }
        }
    }

    /**
     * Applies the current theme at the start of the next frame, on the render thread, and asks
     * for that frame.
     */
    public void requestUpdate() {
        // The theme is captured now, so the queued task applies the theme chosen at request time
        // even if the choice changes before the frame runs.
        final SceneTheme sceneTheme = currentSceneTheme;
        GLRenderer renderer = activity.getRenderer();
        renderer.runOnBeginDrawFrame(() -> update(sceneTheme));
        GLView glView = activity.getGLView();
        // Asks for a frame so the queued change is run and drawn.
        if (glView != null) {
            glView.requestRender();
        }
    }

    /**
     * Moves the clouds of a sky theme on; other themes stand still.
     */
    public void animate(float deltaTime) {
        // The background is read from the scene on every call, so this follows whatever background
        // the last update installed.
        Background background = activity.getRenderer().getScene().getBackground();
        if (background instanceof SkydomeBackground && background.getMaterial() instanceof SkyMaterial) {
            ((SkyMaterial) background.getMaterial()).update(deltaTime);
        }
    }

    private void update(SceneTheme sceneTheme) {
        Scene scene = activity.getRenderer().getScene();
        // Each update builds a new background object that replaces the previous one.
        scene.setBackground(createBackground(sceneTheme));

        Fog fog = scene.getFog();
        if (fog != null) {
            // The fog takes the horizon colour without its alpha byte: for sky-1 the middle
            // gradient colour 0xFF D6EAF8 gives 0xD6EAF8, and for color-3 the theme colour
            // 0xFF9FC5E8 gives 0x9FC5E8.
            fog.setColor(sceneTheme.getHorizonColor() & 0xFFFFFF);
        }

        // Lights are replaced rather than added, so repeated updates do not pile up lights.
        SceneUtils.createLights(scene, sceneTheme.lightColor, sceneTheme.lightPosition);
    }

    private Background createBackground(SceneTheme sceneTheme) {
        switch (sceneTheme.type) {
            case TEXTURE: {
                // For texture-1 this loads "textures/scene_theme/texture-1.png", repeated across
                // the background.
                Texture texture = new Texture(activity, "textures/scene_theme/" + sceneTheme.id + ".png");
                texture.setWrapMode(WrapMode.REPEAT);
                return new TextureBackground(texture);
            }
            case CUBEMAP: {
                // For cubemap-1 the six faces are nx, px, ny, py, nz and pz .png under
                // "textures/scene_theme/cubemap-1/".
                String dir = "textures/scene_theme/" + sceneTheme.id;
                CubeTexture texture = new CubeTexture();
                texture.setFlipX(true);
                texture.setImageNegativeX(activity, dir + "/nx.png");
                texture.setImagePositiveX(activity, dir + "/px.png");
                texture.setImageNegativeY(activity, dir + "/ny.png");
                texture.setImagePositiveY(activity, dir + "/py.png");
                texture.setImageNegativeZ(activity, dir + "/nz.png");
                texture.setImagePositiveZ(activity, dir + "/pz.png");
                return new CubeBackground(texture);
            }
            case SKY: {
                SkydomeBackground background = new SkydomeBackground(activity, SkydomeBackground.Type.SKY);
                // As the theme dialog draws it: a light colour below half lightness is a night sky
                // with stars and a smaller sun.
                float lightness = ColorUtils.getLightness(sceneTheme.lightColor);
                SkyMaterial skyMaterial = (SkyMaterial) background.getMaterial();
                skyMaterial.setCloudScale(4.0f);
                skyMaterial.setStarDistance(20.0f);
                skyMaterial.setNightMode(lightness < 0.5f);
                skyMaterial.setSunPosition(sceneTheme.lightPosition);
                skyMaterial.setColor(sceneTheme.color);
                skyMaterial.setSunScale(lightness < 0.5f ? 0.0125f : 0.025f);
                // Three colours get the stops 0.325, 0.5 and 0.675, so the gradient sits around
                // the horizon.
                skyMaterial.setColors(sceneTheme.colors, getStops(sceneTheme.colors.length));
                return background;
            }
            case STARFIELD: {
                SkydomeBackground background = new SkydomeBackground(activity, SkydomeBackground.Type.STARFIELD);
                StarfieldMaterial starfieldMaterial = (StarfieldMaterial) background.getMaterial();
                starfieldMaterial.setStarDistance(20.0f);
                starfieldMaterial.setColors(sceneTheme.colors, getStops(sceneTheme.colors.length));
                if (sceneTheme.materialProperties != null) {
                    // A properties object without "nebulaVisible" hides the nebula.
                    starfieldMaterial.setNebulaVisible(sceneTheme.materialProperties.optBoolean("nebulaVisible", false));
                    JSONArray nebulaColors = sceneTheme.materialProperties.optJSONArray("nebulaColors");
                    if (nebulaColors != null) {
                        // The first and second entries of "nebulaColors" are parsed as colour
                        // strings and set as the nebula's two colours.
                        starfieldMaterial.setNebulaColors(Color.parseColor(nebulaColors.optString(0)),
                                Color.parseColor(nebulaColors.optString(1)));
                    }
                }
                return background;
            }
            default:
                // COLOR is the only type left to reach here; the alpha byte is dropped, e.g.
                // color-7 0xFF434343 gives 0x434343.
                return new ColorBackground(sceneTheme.color & 0xFFFFFF);
        }
    }

    /**
     * Gradient stops spread evenly around the horizon, from 0.325 to 0.675.
     */
    private static float[] getStops(int count) {
        float[] stops = new float[count];
        for (int i = 0; i < count; i++) {
            // For count 3: i = 0 gives 0.325, i = 1 gives 0.5, i = 2 gives 0.675. A single colour
            // gets one stop at 0.5, which also avoids dividing by zero; a count of 0 gives an
            // empty array.
            stops[i] = count > 1 ? (i / (count - 1.0f)) * 0.35f + 0.325f : 0.5f;
        }
        return stops;
    }

    /**
     * A box with the theme's six images around the viewer; like the sky dome it turns with the
     * camera but never moves.
     */
    private static class CubeBackground extends Background {
        private final CubeMaterial material;

        CubeBackground(CubeTexture texture) {
            material = new CubeMaterial(texture);
            // Seen from inside: front faces are culled, and it never hides anything.
            material.setFaceCulling(Material.FaceCulling.FRONT);
            material.setDepthTest(false);
            material.setDepthWrite(false);
        }

        @Override
        public Material getMaterial() {
            return material;
        }

        @Override
        public void update(GLRenderer renderer, Scene scene, Camera camera, float viewportWidth, float viewportHeight) {
            // The private camera and the unit box mesh are made on the first update and reused on
            // every later frame.
            if (this.camera == null) {
                this.camera = new PerspectiveCamera();
                BoxGeometry geometry = new BoxGeometry(1, 1, 1);
                geometry.normals.clear();
                mesh = new Mesh(geometry, material);
            }
            mesh.updateMatrixWorld();
            // The scene camera's projection is copied so the box is seen through the same lens.
            Matrix4.copy(camera.projectionMatrix, this.camera.projectionMatrix);
            // Only the rotation of the scene camera is taken, so the box turns with the view but
            // stays centred on the viewer, whatever the camera's position.
            Matrix4.extractRotation(this.camera.matrixWorld, camera.matrixWorld);
            // The view matrix has to be inverted after the rotation is written, or it would
            // describe the previous frame's orientation.
            Matrix4.getInverse(this.camera.matrixWorldInverse, this.camera.matrixWorld);
            // Drawn with the private camera and with depth test and depth write off, so the box
            // appears behind everything the scene draws later.
            renderer.renderObject(scene, this.camera, mesh, material);
        }
    }
}
