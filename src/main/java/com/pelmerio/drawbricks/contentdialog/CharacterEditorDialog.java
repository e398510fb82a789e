/*
 * Lets the user edit a character in a dialog: pick head and body skins, toggle equipment, and
 * cycle the team, while a live 3D preview updates. UI click handlers change the CharacterPiece and
 * raise the requestUpdate flag. The renderer's frame callback reads that flag, rebuilds the skin
 * texture and skinned mesh, and crossfades between idle and walk animations. The scene is built
 * once, on the first surface change, and tab contents are built lazily on first selection.
 * Equipment thumbnails are drawn on a background thread with an off-screen renderer and posted
 * back to their image views.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog owns a private CharacterPiece and edits that copy, not the caller's. Callers seed it
 * through the setters before the dialog is shown and read the result back after confirm.
 */
public class CharacterEditorDialog extends CustomContentDialog {
    private final MainActivity activity;
    private final CharacterPiece characterPiece;

    /**
     * Set only after createScene has run. Until then, touches are swallowed and later surface
     * changes do not rebuild the scene.
     */
    private boolean initialized = false;
    /**
     * Written by UI click handlers and read and cleared by the frame callback, so volatile makes
     * the UI thread's writes visible to the render thread.
     */
    private volatile boolean requestUpdate = false;
    private Scene scene;
    /**
     * Used only when the character material is created in createScene, so it must be set before
     * the GL surface first reports its size.
     */
    private int color;

    public CharacterEditorDialog(MainActivity activity) {
        super(activity, R.layout.character_editor_dialog);
        this.activity = activity;

        characterPiece = new CharacterPiece(activity.getPieceHelper());
        // Default skin, so getSkin and the tab builders always have a head entry at index 0 and a
        // body entry at index 1.
        characterPiece.setSkin(new String[] {"head-1", "body-1"});
    }

    public CharacterPiece.Team getTeam() {
        return characterPiece.getTeam();
    }

    public void setTeam(CharacterPiece.Team team) {
        characterPiece.setTeam(team);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSkin(String[] skin) {
        // Clones the incoming array so that later changes by the caller cannot alter the piece's
        // skin.
        characterPiece.setSkin(skin.clone());
    }

    public void setEquipments(int[] equipments) {
        // A null argument becomes an empty array, so the rest of the dialog never sees null
        // equipment.
        characterPiece.setEquipments(equipments != null ? equipments.clone() : new int[0]);
    }

    public String[] getSkin() {
        // Returns a copy, so callers cannot change the dialog's state through the result.
        return characterPiece.getSkin().clone();
    }

    public int[] getEquipments() {
        return characterPiece.getEquipments().clone();
    }

    /**
     * The view's tag holds a Team ordinal. The drawable name is built from the lower-cased enum
     * name, for example "character_team_" followed by the team name.
     */
    private void updateCharacterTeamImage(ImageView teamImageView) {
        int teamIndex = (int) teamImageView.getTag();
        CharacterPiece.Team team = CharacterPiece.Team.values()[teamIndex];
        // Locale.ENGLISH keeps lower-casing independent of the device locale.
        int imageResourceId = ImageUtils.getImageResourceId(getContext(), "character_team_" + team.name().toLowerCase(Locale.ENGLISH));
        teamImageView.setImageResource(imageResourceId);
    }

    /**
     * The call order matters here. Listeners are registered before glTextureView.init(), and
     * playImageButton is looked up before the frame listener that captures it. The team is only
     * written to the piece when Confirm is pressed.
     */
    @Override
    public void create() {
        GLTextureView glTextureView = findViewById(R.id.GLTextureView);
        // Two-sample antialiasing, with continuous rendering so that animations and orbit damping
        // keep running without explicit redraw requests.
        glTextureView.setAntialias(true);
        glTextureView.setAntialiasSamples(2);
        glTextureView.setRenderContinuously(true);

        GLRenderer renderer = glTextureView.getRenderer();
        renderer.setClearColor(0xFF373737);
        scene = renderer.getScene();
        // Fog fades from distance 250 to 500, so the 1000-unit ground plane blends into the clear
        // colour at its edges.
        scene.setFog(new Fog(0x373737, 250, 500));

        // 45-degree field of view with near plane 2 and far plane 2000. The camera starts up and
        // to the side, aimed at the scene origin.
        PerspectiveCamera camera = new PerspectiveCamera(45, 1, 2, 2000);
        camera.position.set(150, 100, 200);
        camera.lookAt(scene.position);

        scene.addChild(new AmbientLight(SceneUtils.AMBIENT_LIGHT_COLOR));
        HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0,SceneUtils.HEMISPHERE_LIGHT_INTENSITY);
        hemisphereLight.position.copy(SceneUtils.lightPosition);
        scene.addChild(hemisphereLight);
        // The point light copies the camera position each time its matrix updates, so it acts as a
        // headlight that follows the orbiting view.
        PointLight pointLight = new PointLight((float) 0xFFFFFF, 0.2f) {
            @Override
            public void updateMatrix() {
                position.copy(camera.position);
                super.updateMatrix();
            }
        };
        // The huge range keeps distance falloff from dimming the light anywhere inside the fogged
        // area.
        pointLight.setDistance(1000000);
        scene.addChild(pointLight);

        OrbitControls controls = new OrbitControls(camera);
        // Zoom is off, so touches only orbit the camera around the character.
        controls.setEnableZoom(false);

        // Every touch is consumed, but none reaches the orbit controls until the scene exists.
        glTextureView.setOnTouchListener((view, event) -> {
            if (!initialized) {
                return true;
            }

            controls.onTouchEvent(event);

            return true;
        });

        // The scene is built here, not in create(), because the renderer and its surface only
        // exist at this point. The initialized guard keeps later size changes from adding a second
        // copy of the scene.
        renderer.setOnSurfaceChangedListener(viewport -> {
            if (initialized) {
                return;
            }

            createScene(renderer);

            renderer.setCamera(camera);

            initialized = true;
        });

        // AtomicBoolean lets the play button (UI thread) and the frame callback (render thread)
        // share the play state.
        AtomicBoolean isPlaying = new AtomicBoolean(false);
        ImageButton playImageButton = findViewById(R.id.BTPlay);
        renderer.setOnDrawFrameListener(clock -> {
            controls.update();

            // The mesh is found by the name set in createScene. Before the scene is built it is
            // null and the whole block is skipped.
            SkinnedMesh characterMesh = (SkinnedMesh) scene.getChildByName("CharacterMesh");
            if (characterMesh != null) {
                if (requestUpdate) {
                    // Clearing the flag before rebuilding means a request that arrives during the
                    // rebuild is kept and handled on the next frame.
                    requestUpdate = false;

                    MeshMaterial meshMaterial = (MeshMaterial) characterMesh.getMaterial();
                    // The old texture is destroyed before the new one is assigned, so each skin
                    // change does not leave its GPU texture behind.
                    meshMaterial.getTexture().onDestroy();
                    meshMaterial.setTexture(CharacterPiece.createSkinTexture(activity, characterPiece.getSkin()));

                    characterPiece.updateSkinnedMesh(characterMesh);

                    // Clicking play through the UI thread toggles playback off, so every skin or
                    // equipment change returns the character to idle.
                    if (isPlaying.get()) {
                        activity.runOnUiThread(playImageButton::callOnClick);
                    }
                }

                Animation idleAnimation = characterMesh.animationSet.get("idle");
                Animation walkAnimation = characterMesh.animationSet.get("walk");

                // The crossfade direction is re-applied on every frame, with a 0.3 duration, so
                // toggling play blends smoothly between walk and idle.
                if (isPlaying.get()) {
                    characterMesh.animationSet.crossFade(idleAnimation, walkAnimation, 0.3f);
                } else {
                    characterMesh.animationSet.crossFade(walkAnimation, idleAnimation, 0.3f);
                }
                characterMesh.animationSet.update(clock.getDeltaTime());
            }
        });

        glTextureView.init();

        // The tabs are built after the renderer is set up, because the equipment tab starts
        // thumbnail rendering and its buttons queue work on this view's renderer.
        setupTabs();

        playImageButton.setOnClickListener(v -> {
            if (isPlaying.get()) {
                playImageButton.setImageResource(R.drawable.icon_play);
                isPlaying.set(false);
            } else {
                playImageButton.setImageResource(R.drawable.icon_pause);
                isPlaying.set(true);
            }
        });

        ImageView teamImageView = findViewById(R.id.IVCharacterTeam);
        teamImageView.setTag(characterPiece.getTeam().ordinal());
        teamImageView.setOnClickListener(v -> {
            // Cycles through team ordinals with wraparound. With three teams, ordinal 2 goes back
            // to 0.
            teamImageView.setTag(((int) teamImageView.getTag() + 1) % CharacterPiece.Team.values().length);
            updateCharacterTeamImage(teamImageView);
        });
        updateCharacterTeamImage(teamImageView);

        findViewById(R.id.BTConfirm).setOnClickListener(view -> {
            // The team is only written to the piece on confirm. The onConfirm listener reads the
            // result through getTeam, getSkin and getEquipments.
            characterPiece.setTeam(CharacterPiece.Team.values()[(int) teamImageView.getTag()]);

            // If the listener returns false, the dialog stays open. With no listener set, the
            // dialog simply closes.
            if (onConfirmListener != null && !onConfirmListener.onConfirm(null)) {
                return;
            }

            dismiss();
        });
    }

    /**
     * Each tab-bar child whose tag starts with "tab" and contains a hyphen becomes a tab. The text
     * after the first hyphen names it, so "tab-head" becomes "head".
     */
    private void setupTabs() {
        ViewGroup tabBarViewGroup = findViewById(R.id.LLTabBar);
        ViewGroup tabFrameViewGroup = findViewById(R.id.LLTabFrame);

        ArrayList<View> tabViews = new ArrayList<>();
        // Content views are cached by tab name, so each tab's layout and thumbnails are built only
        // once per dialog.
        ArrayAssoc<View> tabContentViewMap = new ArrayAssoc<>();

        for (int i = 0; i < tabBarViewGroup.getChildCount(); i++) {
            View tabView = tabBarViewGroup.getChildAt(i);

            Object tab = tabView.getTag();
            if (tab == null || !tab.toString().startsWith("tab")) {
                continue;
            }

            // Requires a hyphen in the tag, or the [1] index throws.
            String tabName = tab.toString().split("\\-")[1];
            tabViews.add(tabView);
            tabView.setClickable(true);
            tabView.setFocusable(true);
            // Highlights the clicked tab, builds its content on first use, and swaps it into the
            // frame, replacing whatever tab was shown before.
            tabView.setOnClickListener(view -> {
                for (View tv : tabViews) {
                    tv.setBackgroundResource(R.drawable.tab_normal);
                }
                view.setBackgroundResource(R.drawable.tab_selected);

                View contentView = tabContentViewMap.get(tabName);
                if (contentView == null) {
                    try {
                        // Names other than head, body and equipment leave contentView null.
                        switch (tabName) {
                            case "head" -> contentView = createHeadTab();
                            case "body" -> contentView = createBodyTab();
                            case "equipment" -> contentView = createEquipmentTab();
                        }
                        tabContentViewMap.put(tabName, contentView);
                    } catch (JSONException ignored) {
                    }
                }

                tabFrameViewGroup.removeAllViews();
                tabFrameViewGroup.addView(contentView);
            });
        }

        // Opens the first tab, so the bar must contain at least one tab view.
        tabViews.get(0).performClick();
    }

    /**
     * A missing premiumPack field or a value of 0 means the item is free. Packs 1 and 2 depend on
     * the purchase state; any other value also counts as unlocked.
     */
    private boolean checkIfItemIsUnlocked(JSONObject object) {
        int premiumPack = object.optInt("premiumPack", 0);
        if (premiumPack == 1) return activity.billingProvider.isPremiumPack1Purchased();
        if (premiumPack == 2) return activity.billingProvider.isPremiumPack2Purchased();
        return true;
    }

    /**
     * Lists unlocked textures whose id contains "head" in rows of three buttons, each showing a
     * square crop of the texture. Picking one writes its id into skin slot 0 and requests a
     * preview update.
     */
    private View createHeadTab() throws JSONException {
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray jsonArray = new JSONArray(FileUtils.readString(activity, R.raw.character_textures));
        ArrayList<View> itemsView = new ArrayList<>();
        LinearLayout horizontalLinearLayout = null;
        // The items-per-row count. The counter c only grows for items that are shown, so items 0,
        // 3, 6 and so on start new rows.
        int maxItems = 3;

        // Captured once, so every button in this tab writes into this same array.
        String[] skin = characterPiece.getSkin();
        for (int i = 0, c = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);

            if (!checkIfItemIsUnlocked(object)) {
                continue;
            }

            String textureName = object.getString("id");
            if (!textureName.contains("head")) {
                continue;
            }

            if (c++ % maxItems == 0) {
                horizontalLinearLayout = new LinearLayout(activity);
                horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.addView(horizontalLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            Bitmap bitmapTexture = ImageUtils.getBitmapFromAsset(activity, "textures/character/" + textureName + ".png");
            // The preview is a square whose side equals the texture height. For example, a texture
            // 256 pixels high gives a 256 by 256 image.
            int width = bitmapTexture.getHeight();
            // A texture under 128 pixels high throws an unchecked exception, which the tab
            // builder's JSONException catch does not handle.
            if (width < 128) {
                throw new RuntimeException();
            }

            Bitmap bitmapImage = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            // The body tab passes three times the height in this argument instead of one height,
            // so each tab takes a different square from the same texture strip.
            bitmapImage = ImageUtils.copy(bitmapImage, bitmapTexture, width, 0, 0, 0, width, width);
            // The source bitmap is no longer needed once the crop is copied.
            bitmapTexture.recycle();

            View itemView = inflater.inflate(R.layout.character_editor_list_item, horizontalLinearLayout, false);
            ImageView imageView = itemView.findViewById(R.id.ImageView);
            imageView.setImageBitmap(bitmapImage);

            Button button = itemView.findViewById(R.id.Button);
            // Radio-style selection: every other item is re-enabled and deselected, and only the
            // chosen one is disabled and marked selected.
            button.setOnClickListener(buttonView -> {
                for (View v : itemsView) {
                    v.findViewById(R.id.Button).setEnabled(true);
                    v.findViewById(R.id.FLSelectionBox).setSelected(false);
                }
                itemView.findViewById(R.id.Button).setEnabled(false);
                itemView.findViewById(R.id.FLSelectionBox).setSelected(true);

                skin[0] = textureName;

                requestUpdate = true;
            });

            // Pre-selects the current head when the tab is built. This also sets requestUpdate, so
            // opening the tab triggers one preview rebuild.
            if (skin[0].equals(textureName)) {
                button.callOnClick();
            }

            // Added to the list after the optional pre-select, so that click only resets earlier
            // items, none of which can match the same id.
            itemsView.add(itemView);
            horizontalLinearLayout.addView(itemView);
        }

        return rootLayout;
    }

    private boolean onHeadItemLongClick(String name, View view) {
        AppUtils.showToast(activity, name);
        return true;
    }

    /**
     * Same layout as the head tab, but filtered on "body" and writing skin slot 1. The thumbnail
     * is drawn over the colour picker's current colour.
     */
    private View createBodyTab() throws JSONException {
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray jsonArray = new JSONArray(FileUtils.readString(activity, R.raw.character_textures));
        ArrayList<View> itemViews = new ArrayList<>();
        LinearLayout horizontalLinearLayout = null;
        int maxItems = 3;

        String[] skin = characterPiece.getSkin();
        for (int i = 0, c = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);

            if (!checkIfItemIsUnlocked(object)) {
                continue;
            }

            String textureName = object.getString("id");
            if (!textureName.contains("body")) {
                continue;
            }

            if (c++ % maxItems == 0) {
                horizontalLinearLayout = new LinearLayout(activity);
                horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.addView(horizontalLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            Bitmap bitmapTexture = ImageUtils.getBitmapFromAsset(activity, "textures/character/" + textureName + ".png");
            int width = bitmapTexture.getHeight();
            if (width < 128) {
                throw new RuntimeException();
            }

            // The square is first filled with the picked colour, and the texture is copied on top,
            // so transparent areas show the brick colour.
            Bitmap bitmapImage = ImageUtils.clear(Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888), activity.getColorPicker().getCurrentColor());
            bitmapImage = ImageUtils.copy(bitmapImage, bitmapTexture, width * 3, 0, 0, 0, width, width);
            bitmapTexture.recycle();

            View itemView = inflater.inflate(R.layout.character_editor_list_item, horizontalLinearLayout, false);
            ImageView imageView = itemView.findViewById(R.id.ImageView);
            imageView.setImageBitmap(bitmapImage);

            Button button = itemView.findViewById(R.id.Button);
            button.setOnClickListener(buttonView -> {
                for (View v : itemViews) {
                    v.findViewById(R.id.Button).setEnabled(true);
                    v.findViewById(R.id.FLSelectionBox).setSelected(false);
                }
                itemView.findViewById(R.id.Button).setEnabled(false);
                itemView.findViewById(R.id.FLSelectionBox).setSelected(true);

                skin[1] = textureName;

                requestUpdate = true;
            });

            // Pre-selects the current body when the tab is built, which also requests a preview
            // rebuild.
            if (skin[1].equals(textureName)) {
                button.callOnClick();
            }

            itemViews.add(itemView);
            horizontalLinearLayout.addView(itemView);
        }

        return rootLayout;
    }

    private boolean onBodyItemLongClick(String name, View view) {
        AppUtils.showToast(activity, name);
        return true;
    }

    /**
     * Lists unlocked equipment as toggle buttons. Removing an item happens at once on the UI
     * thread. Adding one first runs an intersection check on the render thread, then drops
     * same-section items that overlap it. Thumbnails start as a placeholder and are filled in
     * later by generateEquipmentImages.
     */
    private View createEquipmentTab() throws JSONException {
        final GLTextureView glTextureView = findViewById(R.id.GLTextureView);

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(activity);
        JSONArray jsonArray = new JSONArray(FileUtils.readString(activity, R.raw.equipments));
        ArrayList<View> itemViews = new ArrayList<>();
        // Kept parallel to itemViews: index i of both lists belongs to the same item.
        ArrayList<Button> equipButtons = new ArrayList<>();
        // Weak references let the background renderer skip image views that have already been
        // released.
        ArrayList<WeakReference<ImageView>> imageViewRefs = new ArrayList<>();
        LinearLayout horizontalLinearLayout = null;
        int maxItems = 3;

        PieceHelper pieceHelper = activity.getPieceHelper();
        // Syncs each item's selected state and button label with the piece's current equipment
        // list. It runs after every change and once after the list is built.
        Runnable updateButtonLabels = () -> {
            int[] equipments = characterPiece.getEquipments();
            for (int i = 0; i < itemViews.size(); i++) {
                View itemView = itemViews.get(i);
                Button equipButton = equipButtons.get(i);

                Equipment equipment = (Equipment) itemView.getTag();
                if (ArrayUtils.contains(equipments, equipment.id)) {
                    itemView.setSelected(true);
                    equipButton.setText(R.string.remove);
                } else {
                    itemView.setSelected(false);
                    equipButton.setText(R.string.equip);
                }
            }
        };

        for (int i = 0, c = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);

            if (!checkIfItemIsUnlocked(object)) {
                continue;
            }

            int equipmentId = object.getInt("id");
            Equipment equipment = pieceHelper.getEquipmentById(equipmentId);
            // Paired items are shown once. The left-hand half is skipped, and the other half's
            // thumbnail shows both halves side by side.
            if (equipment.pairWith > 0 && equipment.section == Equipment.Section.HAND_L) {
                continue;
            }

            if (c++ % maxItems == 0) {
                horizontalLinearLayout = new LinearLayout(activity);
                horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.addView(horizontalLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            View itemView = inflater.inflate(R.layout.character_editor_list_item, horizontalLinearLayout, false);
            // The item view and its image view both carry the Equipment in their tag, read back by
            // updateButtonLabels and by the thumbnail renderer.
            itemView.setTag(equipment);

            ImageView imageView = itemView.findViewById(R.id.ImageView);
            imageView.setTag(equipment);
            imageView.setImageResource(R.drawable.unknown);
            imageViewRefs.add(new WeakReference<>(imageView));

            Button equipButton = itemView.findViewById(R.id.Button);
            equipButton.setOnClickListener(buttonView -> {
                // The selected state comes from updateButtonLabels, so it tells whether this
                // equipment is currently worn.
                if (itemView.isSelected()) {
                    int[] equipments = characterPiece.getEquipments();
                    int indexOf = ArrayUtils.indexOf(equipments, equipment.id);
                    characterPiece.setEquipments(ArrayUtils.remove(equipments, indexOf, 1));
                    updateButtonLabels.run();

                    requestUpdate = true;
                } else {
                    activity.simplePreloaderDialog.show();
                    // The intersection test reads the live character mesh, so it runs at the start
                    // of the next frame on the render thread. The preloader covers the wait.
                    glTextureView.getRenderer().runOnBeginDrawFrame(() -> {
                        ArrayList<Short> conflictList = checkEquipmentIntersections(equipment);
                        // Each conflicting id is removed from the working array, which is then
                        // stored once.
                        if (!conflictList.isEmpty()) {
                            int[] equipments = characterPiece.getEquipments();
                            for (Short id : conflictList) {
                                int indexOf = ArrayUtils.indexOf(equipments, id);
                                equipments = ArrayUtils.remove(equipments, indexOf, 1);
                            }
                            characterPiece.setEquipments(equipments);
                        }

                        // Reads the equipment back after removing conflicts, and adds the new id
                        // only if it is missing, so the list never holds duplicates.
                        int[] equipments = characterPiece.getEquipments();
                        if (!ArrayUtils.contains(equipments, equipment.id)) {
                            characterPiece.setEquipments(ArrayUtils.addAll(equipments, equipment.id));
                        }

                        // View updates must happen on the UI thread. Setting requestUpdate there
                        // makes the next frame rebuild the mesh with the new equipment.
                        activity.runOnUiThread(() -> {
                            updateButtonLabels.run();
                            activity.simplePreloaderDialog.close();

                            requestUpdate = true;
                        });
                    });
                }
            });

            equipButtons.add(equipButton);
            itemViews.add(itemView);
            horizontalLinearLayout.addView(itemView);
        }

        // Sets the initial labels and selection from the equipment the piece already has.
        updateButtonLabels.run();

        if (!imageViewRefs.isEmpty()) {
            generateEquipmentImages(imageViewRefs);
        }

        return rootLayout;
    }

    private boolean onEquipmentItemLongClick(Equipment equipment, View view) {
        AppUtils.showToast(activity, String.valueOf(equipment.id));
        return true;
    }

    /**
     * Builds a mesh for the candidate equipment on the live character and compares its triangles
     * with every equipped child of the same section. It returns the ids of the children that touch
     * it. Each child is listed at most once, because the search stops at its first intersecting
     * triangle pair.
     */
    private ArrayList<Short> checkEquipmentIntersections(Equipment equipment) {
        // Without the scene's character mesh, the result is an empty list, so nothing is removed
        // when the item is added.
        SkinnedMesh characterMesh = (SkinnedMesh) scene.getChildByName("CharacterMesh");
        ArrayList<Short> intersectionList = new ArrayList<>();

        if (characterMesh != null) {
            // Add the equipment mesh temporarily to test possible intersections.
            Mesh equipmentMesh = equipment.createMesh(characterMesh);

            // Matrices are refreshed before reading them, so triangles are transformed with
            // current positions.
            characterMesh.updateMatrix();
            Geometry equipmentMeshGeometry = equipmentMesh.getGeometry();
            Triangle equipmentMeshTriangle = new Triangle();
            Triangle equippedTriangle = new Triangle();
            for (int c = 0; c < characterMesh.getChildCount(); c++) {
                Object3D equippedMesh = characterMesh.getChildAt(c);
                Equipment e = (Equipment) equippedMesh.getTag();
                // Skips untagged children, the candidate itself, and items of other sections,
                // since only same-section items can conflict.
                if (e == null || equipment == e || e.section != equipment.section) {
                    continue;
                }

                equippedMesh.updateMatrix();
                Geometry equippedMeshGeometry = equippedMesh.getGeometry();

                // The cost is the candidate's triangle count times the equipped mesh's count per
                // child, in the worst case where nothing intersects.
                loopTriangle:
                for (Integer i : equipmentMeshGeometry) {
                    equipmentMeshGeometry.getVerticesAt(i, equipmentMeshTriangle.vA, equipmentMeshTriangle.vB, equipmentMeshTriangle.vC);
                    equipmentMeshTriangle.applyMatrix4(equipmentMesh.matrix);

                    for (int equippedTriangleIndex : equippedMeshGeometry) {
                        equippedMeshGeometry.getVerticesAt(equippedTriangleIndex, equippedTriangle.vA, equippedTriangle.vB, equippedTriangle.vC);
                        equippedTriangle.applyMatrix4(equippedMesh.matrix);

                        // One hit is enough: the id is recorded and the labelled break moves on to
                        // the next equipped child.
                        if (equipmentMeshTriangle.intersects(equippedTriangle)) {
                            intersectionList.add(e.id);
                            break loopTriangle;
                        }
                    }
                }
            }

            // The candidate mesh is taken off every bone's attached list, so the check leaves the
            // character unchanged.
            Bone[] bones = characterMesh.getBones();
            for (Bone bone : bones) {
                ArrayList<Object3D> attachedObjects = bone.getAttachedObjects();
                if (attachedObjects != null) {
                    attachedObjects.remove(equipmentMesh);
                }
            }
        }

        return intersectionList;
    }

    /**
     * Builds the preview scene once: a large fogged ground plane, a soft shadow under the feet,
     * and the skinned character named so the frame callback can find it.
     */
    private void createScene(GLRenderer renderer) {
        Scene scene = renderer.getScene();

        // The character's bounds set the ground height and the shadow size.
        Box3 boundingBox = characterPiece.getGeometry().computeBoundingBox();

        // Create ground mesh.
        MeshMaterial material = new MeshMaterial(0x575757);
        material.setFog(true);
        // Rotating by minus a quarter turn about X lays the plane flat on the XZ ground.
        Mesh groundMesh = new Mesh(new PlaneGeometry(1000, 1000).rotateX(-1.5707964f), material);
        // The ground sits one unit below the feet, so it does not share a depth with the shadow
        // plane drawn at the feet.
        groundMesh.position.y = boundingBox.min.y - 1;
        scene.addChild(groundMesh);

        // Create shadow mesh.
        Mesh shadowMesh = createShadowMesh(renderer);
        Vector3 size = boundingBox.getSize();
        // The 1.25-unit plane is scaled by the larger horizontal extent. For example, a 40 by 30
        // footprint gives a shadow 50 units across.
        shadowMesh.scale.x = shadowMesh.scale.z = Math.max(size.x, size.z);
        shadowMesh.position.y = boundingBox.min.y;
        scene.addChild(shadowMesh);

        Material characterMaterial = characterPiece.createMaterial(color);
        // Each equipment child gets its own texture and geometry copy when attached. The onDestroy
        // in removeChild then acts on those copies, not on the objects the child arrived with.
        SkinnedMesh characterMesh = new SkinnedMesh(characterPiece.getGeometry(), characterMaterial) {
            @Override
            public void addChild(Object3D child) {
                Mesh childMesh = (Mesh) child;

                MeshMaterial material = (MeshMaterial) childMesh.getMaterial();
                material.setTexture(material.getTexture().clone(false));
                childMesh.setGeometry(childMesh.getGeometry().clone());
                childMesh.setMaterial(material);

                super.addChild(childMesh);
            }

            @Override
            public void removeChild(Object3D child) {
                child.onDestroy();
                super.removeChild(child);
            }
        };
        // The frame callback and checkEquipmentIntersections look the mesh up by this name.
        characterMesh.setName("CharacterMesh");
        // Applies the current skin and equipment before the first frame is drawn.
        characterPiece.updateSkinnedMesh(characterMesh);
        scene.addChild(characterMesh);
    }

    /**
     * Draws a 128-pixel radial gradient centred on a transparent canvas, turns it into a texture
     * on this renderer, and returns a transparent unit plane lying flat. The canvas is destroyed
     * once its texture exists.
     */
    public static Mesh createShadowMesh(GLRenderer renderer) {
        final GLCanvas canvas = new GLCanvas(128, 128);
        canvas.clear(0);
        canvas.setRadialGradient(64, 64, 48,
                64, 0, 0,
                0.2f, 0);
        canvas.drawRect(0, 0, 128, 128);

        Texture texture = canvas.generateTexture(renderer);
        canvas.onDestroy();

        MeshMaterial shadowMaterial = new MeshMaterial(texture);
        shadowMaterial.setTransparent(true);
        return new Mesh(new PlaneGeometry(1.25f, 1.25f).rotateX(-1.5707964f), shadowMaterial);
    }

    /**
     * Renders one 128-pixel thumbnail per equipment item on a single background thread, using its
     * own renderer, lights and narrow-angle camera. Each mesh is removed and its copies are
     * destroyed before the next item, and each bitmap is posted back to its image view on the UI
     * thread.
     */
    private void generateEquipmentImages(ArrayList<WeakReference<ImageView>> refs) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            GLPixelBuffer pixelBuffer = new GLPixelBuffer(128, 128);

            GLRenderer renderer = new GLRenderer(activity);
            renderer.setClearColor(0xFF535353);
            Scene scene = renderer.getScene();
            scene.addChild(new AmbientLight(SceneUtils.AMBIENT_LIGHT_COLOR));

            HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0, SceneUtils.HEMISPHERE_LIGHT_INTENSITY);
            hemisphereLight.position.copy(SceneUtils.lightPosition);
            scene.addChild(hemisphereLight);

            // The 5-degree field of view keeps perspective distortion low when the camera is
            // fitted to each object.
            PerspectiveCamera camera = new PerspectiveCamera(5, 1, 2, 2000);
            renderer.setCamera(camera);

            pixelBuffer.setRenderer(renderer);

            for (WeakReference<ImageView> ref: refs) {
                // Views that have already been released are skipped.
                ImageView imageView = ref.get();
                if (imageView == null) {
                    continue;
                }

                Equipment equipment = (Equipment) imageView.getTag();
                // The geometry is cloned so that translating, merging, mirroring or rotating it
                // does not touch the equipment's own geometry.
                Geometry geometry = equipment.createGeometry().clone();
                if (equipment.pairWith > 0) {
                    Equipment pairedEquipment = activity.getPieceHelper().getEquipmentById(equipment.pairWith);
                    Box3 boundingBox = geometry.computeBoundingBox();
                    // The two halves are spread apart by 0.55 of one half's width. For example, a
                    // width of 10 gives offsets of -5.5 and +5.5.
                    float distance = boundingBox.getSize().x * 0.55f;
                    geometry.translateX(-distance)
                            .merge(pairedEquipment.createGeometry().clone().translateX(distance));
                }

                MeshMaterial material = (MeshMaterial) equipment.createMaterial();
                material.setTexture(material.getTexture().clone(false));

                // Right-hand accessories are mirrored, and melee weapons are tilted 45 degrees
                // about X.
                if (equipment.category == Equipment.Category.ACCESSORY && equipment.section == Equipment.Section.HAND_R) {
                    geometry.mirrorX();
                } else if (equipment.category == Equipment.Category.MELEE_WEAPON) {
                    geometry.rotateX(Mathf.toRadians(45));
                }

                Mesh mesh = new Mesh(geometry, material);
                scene.addChild(mesh);

                // Frames the mesh before the bitmap is read from the pixel buffer.
                camera.fitToObject(mesh, 0.95f, 22.5f, 45f, true);

                Bitmap bitmap = pixelBuffer.generateBitmap();
                // The mesh is removed before the next item, so each thumbnail shows a single
                // object.
                mesh.remove();
                material.onDestroy();
                geometry.onDestroy();

                // ImageView may only be changed on the UI thread, so the bitmap is posted to the
                // view.
                imageView.post(() -> imageView.setImageBitmap(bitmap));
            }

            renderer.onDestroy();
            pixelBuffer.onDestroy();
        });
        // shutdown lets the queued task finish and then releases the worker thread, without
        // waiting here.
        executor.shutdown();
    }
}
