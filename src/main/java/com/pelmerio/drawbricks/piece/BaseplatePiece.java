/*
 * Implements a configurable baseplate: a flat cube of the piece's width and depth and height 32,
 * textured on its top face from a fixed image list and scaled by an integer factor. Its settings
 * are the config values "id" (image name) and "scl" (scale), with defaults set by reset().
 * createContentDialog builds an editor with a GL preview, an image grid and a scale picker. These
 * edit a separate ConfigValues that is written back into values only on confirm. getMaterial,
 * getGeometry, buildMesh, getWidth and getDepth read the committed values to build and size the
 * piece in the scene.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.CubeGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.CubeFaceMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.widget.ImageAdapter;
import com.pelmerio.bricks3dengine.widget.NumberPicker;

import java.util.Arrays;
import java.util.List;

public class BaseplatePiece extends ConfigurablePiece {

    /**
     * Texture paths are IMAGE_DIR + id + ".png", for example "textures/baseplate/road-1.png".
     */
    private final String IMAGE_DIR = "textures/baseplate/";
    /**
     * The list order is the order of cells in the dialog's image grid.
     */
    private final List<String> images = Arrays.asList("road-1", "road_c-1", "road_t-1", "road_x-1", "road-2", "road-3",
            "helipad-1", "helipad-2", "road-4", "road_c-2", "tile-1", "road-5");

    public BaseplatePiece(final PieceBuilder builder) {
        super(builder);
    }

    @Override
    protected void init() {
        reset();
    }

    @Override
    protected ContentDialog createContentDialog(final MainActivity activity) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.baseplate_piece_dialog);
        final GLTextureView glTextureView = dialog.findViewById(R.id.GLTextureView);
        glTextureView.setAntialiasing(true);
        glTextureView.setAntialiasingSamples(2);
        // The preview renders only on demand, so every change below calls render itself.
        glTextureView.setRenderContinuously(false);

        final GLRenderer renderer = glTextureView.getRenderer();
        renderer.setClearColor(0xFF535353);

        final Scene scene = renderer.getScene();
        SceneUtils.createLights(scene);

        final PerspectiveCamera camera = new PerspectiveCamera(40, 1, 1, 4000);
        // The tag works as a flag: false until the first surface change has handed this camera to
        // the renderer.
        camera.setTag(false);

        final CubeFaceMaterial material = new CubeFaceMaterial(CubeGeometry.Side.UP);
        material.setBaseColor(0x535353);

        final Mesh mesh = new Mesh(new CubeGeometry(width, 32, depth), material);
        // Raises the preview mesh by half its height of 32.
        mesh.position.y = 16;
        scene.addChild(mesh);
        new GridHelper(512, 16).create(scene);

        // Both branches set the aspect from the new size and re-render. Only the first change also
        // installs the camera on the renderer and flips the tag to true.
        renderer.setOnSurfaceChangedListener(new GLRenderer.OnSurfaceChangedListener() {
            @Override
            public void onSurfaceChanged(float width, float height) {
                if ((boolean) camera.getTag()) {
                    camera.setAspect(width / height);
                    camera.updateProjectionMatrix();
                    glTextureView.render(scene, camera);
                } else {
                    camera.setAspect(width / height);
                    camera.updateProjectionMatrix();
                    renderer.setCamera(camera);
                    camera.setTag(true);
                    glTextureView.render(scene, camera);
                }
            }
        });

        glTextureView.init();

        // All edits go to editValues. values receives them only through putAll in the confirm
        // listener, so cancelling leaves the piece unchanged.
        final ConfigValues editValues = new ConfigValues(values);
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                // Scales X and Z by scl and leaves the height alone. For example, scl 3 gives a
                // plate three times wider and deeper but still 32 high.
                mesh.scale.set(editValues.getInt("scl"), 1, editValues.getInt("scl"));
                material.setColor(0x969696);
                Texture texture = new Texture(builder.getContext(), IMAGE_DIR + editValues.getString("id") + ".png");
                texture.setFilter(Texture.Filter.NEAREST);
                material.setTexture(texture);
                // The camera is refitted on each update so a rescaled plate stays framed.
                camera.fitToObject(mesh, 0.68f, 30);
                glTextureView.render(scene, camera);
            }
        };

        final ImageAdapter imageAdapter = new ImageAdapter(builder.getContext(), images, IMAGE_DIR);
        imageAdapter.setBackgroundColor(0xFF969696);
        final GridView gridView = dialog.findViewById(R.id.GridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imageAdapter.setSelectedPosition(position);
                editValues.put("id", imageAdapter.getItem(position));
                update.run();
                glTextureView.render(scene, camera);
            }
        });
        // Pre-selects the grid cell of the committed image so the grid opens on the current
        // choice.
        imageAdapter.setSelectedPosition(imageAdapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(imageAdapter);

        dialog.setOnConfirmListener(new ContentDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(final Object value) {
                values.putAll(editValues);

                // Returning true lets ContentDialog dismiss after committing.
                return true;
            }
        });

        final NumberPicker scalePicker = dialog.findViewById(R.id.NPScale);
        scalePicker.setOnValueChangeListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final int value, final View picker) {
                editValues.put("scl", value);
                update.run();
            }
        });
        scalePicker.setValue(editValues.getInt("scl"));

        // Draws the preview once with the starting values before the dialog is returned.
        update.run();

        return dialog;
    }

    @Override
    public Material getMaterial(final int... colors) {
        // The first call runs init(), which resets values to "road-1" and scale 1 before the
        // material is built.
        if (!initialized) {
            init();
            initialized = true;
        }

        final CubeFaceMaterial material = new CubeFaceMaterial(CubeGeometry.Side.UP);
        final Texture texture = new Texture(builder.getContext(), IMAGE_DIR + values.getString("id") + ".png");
        texture.setFilter(Texture.Filter.NEAREST);
        material.setTexture(texture);
        material.setBaseColor(0x535353);
        // colors must hold at least one entry. The first tints the texture, and the whole array is
        // kept as the tag.
        material.setColor(colors[0]);
        material.setTag(colors);

        return material;
    }

    @Override
    public Geometry getGeometry() {
        // The geometry is built once from the unscaled width and depth and cached. The scale is
        // applied per mesh in buildMesh instead.
        if (cacheObject == null) {
            cacheObject = new CubeGeometry(width, 32, depth);
        }
        return (Geometry) cacheObject;
    }

    @Override
    public void reset() {
        if (values == null) {
            values = new ConfigValues();
        }
        values.put("id", "road-1");
        values.put("scl", 1);
    }

    @Override
    public Object3D buildMesh(final Material material) {
        final Object3D mesh = super.buildMesh(material);
        final int scl = values.getInt("scl");
        mesh.scale.set(scl, 1, scl);

        return mesh;
    }

    @Override
    public short getWidth() {
        // The footprint grows with the scale. For example, width 32 with scl 3 gives 96. The cast
        // to short wraps results above 32767.
        return (short) (width * values.getInt("scl"));
    }

    @Override
    public short getDepth() {
        return (short) (depth * values.getInt("scl"));
    }
}
