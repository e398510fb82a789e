/*
 * Shows a rigged character on the right half of the screen and a keyframe timeline panel on the
 * left half, letting the user pick a character and an animation, scrub frames and play. onCreate
 * gathers character names and wires the GL view, and onSurfaceChanged builds the camera, lights,
 * ground plane and shadow once. onDrawFrame then services pending selections by calling
 * loadCharacter and createUI, poses or advances the skinned mesh, and draws the widget panel at
 * the end of each frame. The request fields pass selections from UI callbacks to the render loop:
 * a selection is recorded only while no request is pending, and onDrawFrame consumes and clears
 * them. currentTime, a fraction of the animation from 0 to 1, is shared by the timeline cells,
 * their click handlers and the playback code.
 */
package com.pelmerio.drawbricks;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.BoxWidget;
import com.pelmerio.bricks3dengine.widget.FlexLayout;
import com.pelmerio.bricks3dengine.widget.ImageWidget;
import com.pelmerio.bricks3dengine.widget.TextWidget;
import com.pelmerio.bricks3dengine.widget.TouchEvent;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.contentdialog.CharacterEditorDialog;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.tool.BoneSelectTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterAnimationActivity extends BaseActivity implements View.OnTouchListener, GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    private Scene scene;
    private GLCanvas canvas;
    private PerspectiveCamera camera;
    private OrbitControls orbitControls;
    private final TouchEvent<FlexLayout> touchEvent = new TouchEvent<>();
    private BoxWidget container;
    private PieceHelper pieceHelper;
    private SkinnedMesh skinnedMesh;
    private Mesh planeMesh;
    private Mesh shadowMesh;
    /**
     * Full surface size from the first onSurfaceChanged; the 3D viewport uses the right half and
     * the widget panel the left half.
     */
    private short screenWidth;
    private short screenHeight;
    /**
     * Position on the timeline as a fraction of the animation length, 0 to 1; each timeline cell
     * compares its own fraction against it to decide whether to highlight.
     */
    private float currentTime = 0;
    private boolean playing = false;

    private String currentCharacterName = "character";
    private String currentAnimationName = "idle";
    /**
     * Starting non-null makes the first onDrawFrame load the character and build the UI;
     * afterwards null means no selection is pending.
     */
    private String requestCharacterName = "character";
    private String requestAnimationName = "idle";
    private final ArrayList<String> characterNames = new ArrayList<>();

    /**
     * Swapped onto the play button each time playback is toggled.
     */
    private final Texture playTexture = new Texture(this, R.drawable.icon_play);
    private final Texture pauseTexture = new Texture(this, R.drawable.icon_pause);
    private Animation currentAnimation;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.character_animation_activity);

        // Restores the character last chosen in the combo box, whose listener saves under the same
        // key; both current and requested names are set so the first frame loads it.
        requestCharacterName = currentCharacterName = getPreferences(MODE_PRIVATE).getString("char_name", "character");

        try {
            // The built-in character is always the first entry; a JSON error stops the loop and
            // keeps the names read so far.
            characterNames.add("character");
            JSONArray jsonArray = new JSONArray(FileUtils.readString(this, R.raw.buildings));
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Only entries in the character category that also carry animation data are
                // offered.
                if (obj.getString("category").equals("character") && obj.has("animation")) {
                    characterNames.add(obj.getString("name"));
                }
            }
        } catch (JSONException ignore) {
        }

        pieceHelper = new PieceHelper(this);

        glView = findViewById(R.id.GLView);
        // Continuous rendering keeps onDrawFrame running, so playback and timeline highlighting
        // advance without touch input.
        glView.setRenderContinuously(true);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);

        renderer = glView.getRenderer();
        scene = renderer.getScene();
        renderer.setClearColor(0xff373737);
        renderer.setOnSurfaceChangedListener(this);
        renderer.setOnDrawFrameListener(this);
        glView.setOnTouchListener(this);

        glView.init();
    }

    /**
     * Builds a text widget that acts as a drop-down: a hidden popup listing the items is added to
     * the shared container and anchored to the box, and choosing an item shows it in the box,
     * calls selectListener with the item widget and hides the popup. container must already exist,
     * and selectedIndex must be a valid index, since items.get is called with it directly and
     * indexOf returns -1 for an absent name.
     */
    private BoxWidget createComboBoxWidget(ArrayList<String> items, int selectedIndex, boolean customStyle, FlexLayout.OnClickListener selectListener) {
        TextWidget comboBox = new TextWidget(this, UnitUtils.dpToPx(72), "auto");
        comboBox.setPadding(UnitUtils.dpToPx(2));
        comboBox.setText(items.get(selectedIndex));
        comboBox.setTextSize(UnitUtils.dpToPx(12));

        // Scale for nine-slice border images relative to a 240 dpi baseline, so a 480 dpi screen
        // gives 2.0.
        float pixelScale = Resources.getSystem().getDisplayMetrics().densityDpi / 240f;
        // Non-custom boxes get a larger fixed size and a bordered look; the custom box used for
        // character names keeps the compact 72 dp width.
        if (!customStyle) {
            comboBox.setWidth(UnitUtils.dpToPx(190));
            comboBox.setHeight(UnitUtils.dpToPx(44));
            comboBox.setAlignContent(FlexLayout.Alignment.CENTER);
            comboBox.setPaddingLeft(UnitUtils.dpToPx(12));
            comboBox.style.setColor(0xffffff);
            comboBox.setTextSize(UnitUtils.dpToPx(16));
            comboBox.style.setBorderImage(new Texture(this, R.drawable.combo_box_normal), new short[]{15, 17}, new short[]{15, 23, 40, 46}, pixelScale, 0x636363);
        }

        BoxWidget popUp = new BoxWidget(this, UnitUtils.dpToPx(170), "auto");
        popUp.style.setBorderImage(new Texture(this, R.drawable.content_dialog_background), new short[]{16, 62}, new short[]{16, 62}, pixelScale);
        popUp.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        popUp.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        popUp.setAlignSelf(FlexLayout.AlignSelf.CENTER);
        popUp.setBorderWidth(UnitUtils.dpToPx(2));
        popUp.setPadding(UnitUtils.dpToPx(8));
        popUp.setVisible(false);
        popUp.setAlignSelf(FlexLayout.AlignSelf.RIGHT_BOTTOM);
        // Read after any width change above, so the negative margin shifts the popup left by the
        // box's final width.
        popUp.setMarginLeft(-comboBox.getWidth());

        // Added to the root container rather than beside the box, so the popup can overlay the
        // timeline and bringToFront can raise it above the rows.
        container.addChild(popUp);
        popUp.setAnchor(comboBox);

        BoxWidget itemsContainer = new BoxWidget(this, "100%", "auto");
        itemsContainer.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        itemsContainer.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        popUp.addChild(itemsContainer);

        for (String item : items) {
            TextWidget itemWidget = new TextWidget(this, "100%", "auto");
            itemWidget.setMargin(UnitUtils.dpToPx(5));
            itemWidget.setText(item);
            itemWidget.setTextSize(UnitUtils.dpToPx(16));
            itemWidget.style.setColor(0xffffff);
            itemWidget.setOnClickListener(widget -> {
                comboBox.setText(item);
                selectListener.onClick(itemWidget);
                popUp.setVisible(false);
            });
            itemsContainer.addChild(itemWidget);
        }

        comboBox.setOnClickListener(widget -> {
            // Uses the position from the previous layout; when the bottom-aligned popup would run
            // past the screen bottom it is switched to open upward, and that alignment stays for
            // later openings.
            if (popUp.getY() + popUp.getHeight() > screenHeight) {
                popUp.setAlignSelf(FlexLayout.AlignSelf.RIGHT_TOP);
            }
            container.requestLayoutUpdate();
            popUp.bringToFront();
            popUp.setVisible(true);
        });

        return comboBox;
    }

    private void createUI() {
        if (container == null) {
            // The panel covers the left half of the screen at full height; on later calls the same
            // container is emptied and refilled, which also drops popups added by earlier combo
            // boxes.
            container = new BoxWidget(this, screenWidth * 0.5f, screenHeight);
            container.setContentDirection(FlexLayout.ContentDirection.COLUMN);
            container.style.setBackgroundColor(0x424242);
        } else {
            container.removeAllChildren();
        }

        BoxWidget scrollableArea = new BoxWidget(this, "100%", "100%");
        scrollableArea.setOverflow(FlexLayout.Overflow.SCROLL_Y);
        container.addChild(scrollableArea);

        BoxWidget boneNamesContainer = new BoxWidget(this, "100%", "auto");
        boneNamesContainer.setContentDirection(FlexLayout.ContentDirection.COLUMN);
        boneNamesContainer.setOverflow(FlexLayout.Overflow.SCROLL_X);
        scrollableArea.addChild(boneNamesContainer);

        float cellSize = UnitUtils.dpToPx(24);
        BoxWidget keyframeNumberLabels = new BoxWidget(this, "auto", cellSize);
        keyframeNumberLabels.setAlignContent(FlexLayout.Alignment.CENTER);
        keyframeNumberLabels.style.setBackgroundColor(0x616161);
        boneNamesContainer.addChild(keyframeNumberLabels);

        ArrayList<String> comboItems = characterNames;
        BoxWidget charComboBox = createComboBoxWidget(comboItems, comboItems.indexOf(currentCharacterName), true, (selectedItem) -> {
            // Ignored while an earlier request is still pending; the saved name is what onCreate
            // reads on the next launch.
            if (requestCharacterName == null) {
                requestCharacterName = ((TextWidget) selectedItem).getText();
                getPreferences(MODE_PRIVATE).edit().putString("char_name", requestCharacterName).apply();
            }
        });
        keyframeNumberLabels.addChild(charComboBox);

        // One column per frame at 24 fps, both ends included: a duration of 1.5 gives 36 frames
        // and 37 columns, column 18 having time 0.5. A zero duration gives totalFrames 0, and the
        // single column's time is 0/0f, which Java evaluates to NaN.
        int totalFrames = Mathf.round(currentAnimation.getDuration() * 24f);
        for (int j = 0; j <= totalFrames; j++) {
            float time = j / (float) totalFrames;
            TextWidget label = new TextWidget(this, cellSize, "100%") {
                @Override
                public synchronized void draw(float deltaTime, GLCanvas canvas) {
                    style.setBackgroundColor(0, 0);
                    if (Mathf.isAlmostEquals(time, CharacterAnimationActivity.this.currentTime)) {
                        style.setBackgroundColor(0xff0000, 0.3f);
                    }
                    super.draw(deltaTime, canvas);
                }
            };
            label.setJustifyContent(FlexLayout.Alignment.CENTER);
            label.setAlignContent(FlexLayout.Alignment.CENTER);
            label.setTextSize(UnitUtils.dpToPx(12));
            label.setText(Integer.valueOf(j));
            label.style.setColor(0);
            // Choosing a column while paused makes the next onDrawFrame pose the mesh at that
            // time; during playback the value is overwritten on the next frame.
            label.setOnClickListener(widget -> currentTime = time);
            keyframeNumberLabels.addChild(label);
        }

        AnimationObject[] animationObjects = currentAnimation.getAnimationObjects();
        for (AnimationObject animationObject : animationObjects) {
            // Each animated object maps to a bone through its index, giving one row per animated
            // bone.
            Bone bone = skinnedMesh.getBoneAt(animationObject.getIndex());

            BoxWidget boneNameContainer = new BoxWidget(this, "auto", cellSize);
            boneNameContainer.setAlignContent(FlexLayout.Alignment.CENTER);
            boneNamesContainer.addChild(boneNameContainer);

            TextWidget boneNameLabel = new TextWidget(this, UnitUtils.dpToPx(72), "auto");
            boneNameLabel.setPadding(UnitUtils.dpToPx(2));
            boneNameLabel.setTextSize(UnitUtils.dpToPx(12));
            boneNameLabel.setText(bone.getName());
            boneNameLabel.style.setColor(BoneSelectTool.getBoneColor(bone.getName()));
            boneNameLabel.setOverflow(FlexLayout.Overflow.HIDDEN);
            boneNameContainer.addChild(boneNameLabel);

            AnimationKeyframe[] keyframes = animationObject.getKeyframes();
            // Same column grid as the header row, so cells line up with the frame numbers.
            for (int i = 0; i <= totalFrames; i++) {
                float time = i / (float) totalFrames;
                boolean isKeyframe = false;
                // A cell shows a dot when any keyframe's normalized time rounds to its column;
                // with 36 frames, a keyframe at 0.51 rounds 18.36 to column 18.
                for (int j = 0, dl = keyframes.length; j < dl; j++) {
                    if (i == Mathf.round(keyframes[j].getTime() * totalFrames)) {
                        isKeyframe = true;
                        break;
                    }
                }

                BoxWidget keyframeContainer = new BoxWidget(this, cellSize, cellSize) {
                    @Override
                    public synchronized void draw(float deltaTime, GLCanvas canvas) {
                        style.setBackgroundColor(0, 0);
                        if (Mathf.isAlmostEquals(time, CharacterAnimationActivity.this.currentTime)) {
                            style.setBackgroundColor(0xff0000, 0.3f);
                        }
                        super.draw(deltaTime, canvas);
                    }
                };

                keyframeContainer.setJustifyContent(FlexLayout.Alignment.CENTER);
                keyframeContainer.setAlignContent(FlexLayout.Alignment.CENTER);
                keyframeContainer.style.setBorderColor(0x636363);
                keyframeContainer.setBorderWidth(UnitUtils.dpToPx(1));
                boneNameContainer.addChild(keyframeContainer);

                if (isKeyframe) {
                    float keyframeSize = UnitUtils.dpToPx(12);
                    BoxWidget keyframe = new BoxWidget(this, keyframeSize, keyframeSize);
                    keyframe.style.setBorderRadius(keyframeSize * 0.5f);
                    keyframe.style.setBackgroundColor(0xb7b7b7);
                    keyframe.style.setBorderColor(0x212121);
                    keyframe.setBorderWidth(UnitUtils.dpToPx(2));
                    keyframeContainer.addChild(keyframe);
                }
            }
        }

        BoxWidget animControlContainer = new BoxWidget(this, "100%", "auto");
        animControlContainer.setPadding(UnitUtils.dpToPx(5));
        container.addChild(animControlContainer);

        ArrayList<String> animComboItems = new ArrayList<>();
        Animation[] animations = skinnedMesh.animationSet.getAnimations();
        for (Animation animation : animations) animComboItems.add(animation.getName());
        // Animation names come from the current skinned mesh, so createUI must run after
        // loadCharacter; a selection is recorded only while no request is pending.
        BoxWidget animComboBox = createComboBoxWidget(animComboItems, animComboItems.indexOf(currentAnimationName), false, (selectedItem) -> {
            if (requestAnimationName == null) {
                requestAnimationName = ((TextWidget) selectedItem).getText();
            }
        });
        animControlContainer.addChild(animComboBox);

        ImageWidget playIcon = new ImageWidget(this, UnitUtils.dpToPx(44), UnitUtils.dpToPx(44));
        // The initial icon is a fresh play texture; later toggles swap between the shared
        // playTexture and pauseTexture fields.
        playIcon.setTexture(new Texture(this, R.drawable.icon_play));
        playIcon.setPositionType(FlexLayout.PositionType.ABSOLUTE);
        playIcon.setAlignSelf(FlexLayout.AlignSelf.RIGHT_CENTER);
        playIcon.setOnClickListener(widget -> {
            if (playing) {
                playing = false;
                playIcon.setTexture(playTexture);
            } else {
                playing = true;
                playIcon.setTexture(pauseTexture);
                // Starts the animation only if it is not already running; pausing only clears the
                // flag, and onDrawFrame then holds the pose at currentTime.
                if (currentAnimation != null && !currentAnimation.isPlaying()) {
                    currentAnimation.play();
                }
            }
        });
        animControlContainer.addChild(playIcon);
    }

    /**
     * Replaces the displayed character with currentCharacterName and looks up currentAnimationName
     * on it. planeMesh, shadowMesh and camera are created in onSurfaceChanged, so that must have
     * run first.
     */
    private void loadCharacter() {
        CharacterPiece characterPiece = new CharacterPiece(pieceHelper);
        // The built-in character is assembled from fixed skin parts; any other name loads a JSON
        // file named after the character.
        if (currentCharacterName.equals("character")) {
            characterPiece.setSkin(new String[]{"head-1", "body-1"});
        } else {
            characterPiece.setFilename(currentCharacterName + ".json");
        }
        Geometry geometry = characterPiece.getGeometry();
        Box3 boundingBox = geometry.computeBoundingBox();
        // The ground sits one unit below the character's lowest point, and the shadow sits at the
        // feet, scaled to the wider horizontal extent: a box 2 wide and 3 deep gives scale 3 on
        // both x and z.
        planeMesh.position.y = boundingBox.min.y - 1f;
        Vector3 size = boundingBox.getSize();
        shadowMesh.scale.x = shadowMesh.scale.z = Math.max(size.x, size.z);
        shadowMesh.position.y = boundingBox.min.y;

        // The previous mesh is destroyed and detached before its replacement is added, so only one
        // character is in the scene.
        if (skinnedMesh != null) {
            skinnedMesh.onDestroy();
            skinnedMesh.remove();
        }
        Material material = characterPiece.createMaterial(0xb7b7b7);

        skinnedMesh = new SkinnedMesh(geometry, material);
        // currentAnimation becomes whatever the animation set returns for this name; onDrawFrame
        // and createUI call methods on it directly.
        currentAnimation = skinnedMesh.animationSet.get(currentAnimationName);
        scene.addChild(skinnedMesh);

        Bone[] bones = skinnedMesh.getBones();
        // Matrices must be current before bone world positions are read for the labels.
        skinnedMesh.updateMatrix();

        for (Bone bone : bones) {
            String boneName = bone.getName();
            Vector3 worldPosition = new Vector3();
            bone.getWorldPosition(worldPosition);

            Sprite label = BoneSelectTool.createLabelSprite(boneName, BoneSelectTool.getBoneColor(boneName), worldPosition);
            label.setWidth(24f);
            label.setHeight(12f);
            bone.attachObject(label);

            // The label is created at the bone's world position; this converts that position into
            // the skinned mesh's local space before the label is parented to the mesh.
            Transform.worldPointToLocal(skinnedMesh.position, skinnedMesh.quaternion, label.position);
            skinnedMesh.addChild(label);
        }

        camera.fitToObject(skinnedMesh, 0.7f, 11.25f, 45f, false);
    }

    /**
     * Setup runs only on the first call; later surface changes return early, keeping the original
     * screen size and camera aspect.
     */
    public void onSurfaceChanged(Viewport viewport) {
        if (camera != null) {
            return;
        }

        screenWidth = viewport.width;
        screenHeight = viewport.height;
        // The 3D scene uses the right half, and the camera aspect is taken from this half-width
        // viewport.
        viewport.set(screenWidth / 2, 0, screenWidth / 2, screenHeight);
        camera = new PerspectiveCamera(45, viewport.aspect(), 1, 10000);
        camera.lookAt(scene.position);
        orbitControls = new OrbitControls(camera);

        // Lights and fog.
        scene.setFog(new Fog(0x373737, 250, 500));
        scene.addChild(new AmbientLight(SceneUtils.AMBIENT_LIGHT_COLOR));

        HemisphereLight hemiLight = new HemisphereLight(0xffffff, 0, SceneUtils.HEMISPHERE_LIGHT_INTENSITY);
        hemiLight.position.copy(SceneUtils.lightPosition);
        scene.addChild(hemiLight);

        MeshMaterial material = new MeshMaterial(0x575757);
        material.setFog(true);
        // A quarter turn about X lays the plane flat as the ground.
        planeMesh = new Mesh(new PlaneGeometry(1000, 1000).rotateX(-1.5707964f), material);
        scene.addChild(planeMesh);

        shadowMesh = CharacterEditorDialog.createShadowMesh(renderer);
        scene.addChild(shadowMesh);

        // Full-screen 2D canvas that the widget panel draws into each frame.
        canvas = new GLCanvas(screenWidth, screenHeight, false);
        canvas.clear(0);

        renderer.setCamera(camera);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The widget panel sees each touch first, and the camera orbits only when the panel did
        // not consume it. Returning true keeps the view receiving the whole gesture.
        touchEvent.update(event);
        boolean dragging = container != null && container.dispatchTouchEvent(touchEvent);
        if (orbitControls != null && !dragging) {
            orbitControls.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onDrawFrame(Clock clock) {
        // Pending selections are applied here, in the render callback. A character change resets
        // the animation to idle even if an animation was also requested.
        if (requestCharacterName != null || requestAnimationName != null) {
            if (requestAnimationName != null) {
                currentAnimationName = requestAnimationName;
            }
            if (requestCharacterName != null) {
                currentAnimationName = "idle";
                currentCharacterName = requestCharacterName;
            }
            // Any change stops playback and rewinds to the first frame.
            currentTime = 0;
            playing = false;
            // loadCharacter must come before createUI, which reads the new skinned mesh and
            // animation to build its rows and animation list. Clearing both requests last lets the
            // combo boxes accept new selections.
            loadCharacter();
            createUI();
            requestCharacterName = requestAnimationName = null;
        }

        // Restores the right-half viewport each frame, because the end-of-frame callback below
        // switches it to full screen.
        renderer.viewport.set(screenWidth / 2, 0, screenWidth / 2, screenHeight);
        orbitControls.update();

        // Draw the UI widgets over the full screen after the scene.
        final float deltaTime = clock.getDeltaTime();
        // Runs after the scene is drawn, so the panel renders on top in full-screen coordinates.
        renderer.runOnEndDrawFrame(() -> {
            renderer.viewport.set(0, 0, screenWidth, screenHeight);
            renderer.state.viewport(renderer.viewport);
            container.update();
            container.requestDraw();
            container.draw(deltaTime, canvas);
            canvas.render(renderer);
        });

        // While paused, the mesh is reset to its rest pose and the animation is set to
        // currentTime, and update(0) applies that pose without advancing time. Non-looping
        // animations are held at time 0 instead, so a chosen column is not used for them.
        if (!playing) {
            skinnedMesh.pose();
            if (currentAnimation.isLoop()) {
                currentAnimation.play(currentTime);
            } else {
                currentAnimation.play(currentTime = 0);
            }
            skinnedMesh.animationSet.update(0);
        } else {
            // Snaps elapsed time to the 24 fps grid so it equals one column's fraction and that
            // column lights up: with duration 1.5 (36 frames), elapsed 0.51 gives round(18.36)/36
            // = 0.5.
            float fps = 24f;
            float duration = currentAnimation.getDuration() * fps;
            currentTime = Mathf.round(currentAnimation.getElapsedTime() * duration) / duration;
            skinnedMesh.animationSet.update(deltaTime);
        }
    }
}
