/*
 * Defines a configurable game character: default stats, a two-part skin, an equipment list and a
 * team held in fields, with per-piece overrides kept in the inherited working `values` under
 * "skin", "equipments", "team" and "enemy". Geometry either comes from a character model plus its
 * named animation set or, when a skin is set, from model geometry whose bones are renamed from
 * markers. createMesh and onConfigChanged both pass through updateSkinnedMesh, which attaches
 * equipment meshes and swaps idle/walk animations to match the weapons and any skirt. The editor
 * dialog writes overrides into `values`; onConfigChanged drops those equal to the defaults,
 * rebuilds texture and animations, saves the rest as the "config" attribute and clears `values`.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.AnimationLoader;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.contentdialog.CharacterEditorDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CharacterPiece extends ConfigurablePiece implements BaseModelPiece, SingleAxisRotationPiece  {

    /**
     * Both speeds are shorts; the setters cast from int, so a value outside the short range wraps
     * instead of being rejected.
     */
    private short moveSpeed = 2100;
    private short jumpSpeed = 1280;
    private String[] skin;
    private int[] equipments;
    /**
     * Held as a byte: setBaseHP keeps only the low 8 bits, so setBaseHP(200) stores -56.
     */
    private byte baseHP = 100;
    private Team team = Team.FRIEND;
    // cached data;
    private Texture texture;

    public CharacterPiece(PieceHelper helper) {
        super(helper);
        // Characters use a capsule collider, are excluded from vehicles, and do not open their
        // dialog when simply selected.
        colliderType = ColliderType.CAPSULE;
        canBeUsedInVehicle = false;
        showContentDialogOnPieceSelection = false;
    }

    public short getMoveSpeed() {
        return moveSpeed;
    }

    public void setMoveSpeed(int value) {
        moveSpeed = (short) value;
    }

    public short getJumpSpeed() {
        return jumpSpeed;
    }

    public void setJumpSpeed(int value) {
        jumpSpeed = (short) value;
    }

    public byte getBaseHP() {
        return baseHP;
    }

    public void setBaseHP(int value) {
        baseHP = (byte) value;
    }

    public String[] getSkin() {
        return skin;
    }

    public void setSkin(String[] value) {
        skin = value;
    }

    public int[] getEquipments() {
        return equipments;
    }

    /**
     * Normalises hand pairs: the first pass drops the first left-hand item that has a partner, and
     * the second appends the pairWith id of the first right-hand item that has one. For example,
     * with 9 a paired right-hand item whose pairWith is 10, [5, 9, 10] becomes [5, 9] and then [5,
     * 9, 10] again, so the partner appears once and comes last. Each pass stops at its first
     * match.
     */
    public void setEquipments(int[] value) {
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                Equipment equipment = helper.getEquipmentById(value[i]);
                if (equipment.pairWith > 0 && equipment.section == Equipment.Section.HAND_L) {
                    value = ArrayUtils.remove(value, i, 1);
                    break;
                }
            }
            for (int i = 0; i < value.length; i++) {
                Equipment equipment = helper.getEquipmentById(value[i]);
                if (equipment.pairWith > 0 && equipment.section == Equipment.Section.HAND_R) {
                    value = ArrayUtils.addAll(value, equipment.pairWith);
                    break;
                }
            }
        }
        equipments = value;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    @Override
    public Geometry getGeometry() {
        // Built once and cached; later calls reuse it whatever the skin or config becomes.
        if (cachedGeometry == null) {
            if (skin == null) {
                // Without a skin, the model comes from models/character, and animations are
                // attached only when a character JSON entry exists, using its "animation" name to
                // pick the set.
                cachedGeometry = JSONLoader.load(helper.context, "models/character/" + filename);
                JSONObject characterJSONObject = BuildingUtils.getCharacterJSONObject(helper.context, FileUtils.getBasename(filename));
                if (characterJSONObject != null) { // load animations
                    Bone[] bones = cachedGeometry.getBones();
                    cachedGeometry.setAnimations(AnimationLoader.load(helper.context, R.raw.character_animations, characterJSONObject.optString("animation"), bones));
                }
            } else {
                PieceHelper.loadModelGeometry(this);
                Bone[] bones = cachedGeometry.getBones();
                // Markers that reference a bone lend it their name before the shared "character"
                // animations are loaded against those bones.
                for (Marker marker : markers) {
                    if (marker.boneIndex != -1) {
                        bones[marker.boneIndex].setName(marker.name);
                    }
                }
                cachedGeometry.setAnimations(AnimationLoader.load(helper.context, R.raw.character_animations, "character", bones));
            }
        }
        return cachedGeometry;
    }

    @Override
    public Mesh createMesh(Material material) {
        // Skinned characters get equipment and animation setup; others just take the idle pose
        // from their own animation set.
        SkinnedMesh mesh = new SkinnedMesh(getGeometry(), material);
        if (skin != null) {
            updateSkinnedMesh(mesh);
        } else {
            mesh.pose("idle");
        }
        return mesh;
    }

    @Override
    public Material createMaterial(int... colors) {
        // The geometry tag chooses the look: a JSON array of colours, a base64 texture cached in
        // `texture`, or otherwise a skin texture tinted by colors[0], so that path needs at least
        // one colour.
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        Object tag = getGeometry().getTag();
        if (tag instanceof JSONArray) {
            material.setColors(JSONUtils.jsonArrayToIntArray((JSONArray) tag));
        } else if (tag instanceof String) {
            // textured object, texture stored as base64 in the geometry tag
            if (texture == null) {
                texture = new Texture(ImageUtils.base64Decode(tag.toString()));
                texture.setFilter(Filter.NEAREST);
            }
            material.setTexture(texture);
            material.setTransparent(true);
        } else {
            String[] skin = null;
            // A skin override in the config gets a new texture on every call, while the default
            // skin texture is created once and cached in `texture`.
            if (values.containsKey("skin")) {
                skin = values.getStringArray("skin");
            }
            if (skin != null) {
                material.setTexture(createSkinTexture(helper.context, skin));
            } else {
                if (texture == null)
                    texture = createSkinTexture(helper.context, this.skin);
                material.setTexture(texture);
            }
            material.setTextureCombine(Material.TextureCombine.MIX);
            material.setColor(colors[0]);
        }
        return material;
    }

    public void updateSkinnedMesh(final SkinnedMesh mesh) {
        // Previously attached equipment meshes are removed first; walking backwards keeps removals
        // from shifting indices still to be visited.
        for (int i = mesh.getChildCount() - 1; i >= 0; i--) {
            Object3D child = mesh.getChildAt(i);
            if (child.getTag() instanceof Equipment) {
                mesh.removeChild(child);
            }
        }
        mesh.pose();

        // The animation set is loaded anew on each call, so the renaming and keyframe changes
        // below start from fresh data every time.
        Animation[] animations = AnimationLoader.load(helper.context, R.raw.character_animations, "character", mesh.getBones());

        int[] equipments = null;
        // A config override wins over the default equipment list.
        if (values.containsKey("equipments")) {
            equipments = values.getIntArray("equipments");
        } else {
            equipments = this.equipments;
        }
        if (equipments != null && equipments.length > 0) {
            // the last weapon decides which idle/walk animations are used
            String poseType = null;
            boolean hasSkirt = false;

            // A later weapon overwrites poseType, so [sword, glove] ends as "glove" and [glove,
            // sword] as "weapon".
            for (int equipmentId : equipments) {
                Equipment equipment = helper.getEquipmentById(equipmentId);
                if (equipment != null) {
                    if (equipment.category == Equipment.Category.GUN || equipment.category == Equipment.Category.MELEE_WEAPON) {
                        if (equipment.isPunchWeapon()) {
                            poseType = "glove";
                        } else {
                            poseType = "weapon";
                        }
                    }
                    if (equipment.filename.startsWith("skirt"))
                        hasSkirt = true;

                    mesh.addChild(equipment.createMesh(mesh));
                }
            }

            // The "idle_with_<pose>" and "walk_with_<pose>" variants are found first, then the
            // plain idle and walk are removed and the variants renamed, so pose("idle") and
            // walking use the weapon versions.
            if (poseType != null) {
                Animation idleAnimation = null;
                Animation walkAnimation = null;
                int animationLength = animations.length;
                for (int i = 0; i < animationLength; i++) {
                    Animation animation = animations[i];
                    String animationName = animation.getName();
                    if (animationName.equals("idle_with_" + poseType)) {
                        idleAnimation = animation;
                    } else if (animationName.equals("walk_with_" + poseType)) {
                        walkAnimation = animation;
                    }
                }
                // Removing from the end keeps earlier indices valid while the array shrinks.
                for (int i = animations.length - 1; i >= 0; i--) {
                    String animationName = animations[i].getName();
                    if (animationName.equals("idle") || animationName.equals("walk")) {
                        animations = ArrayUtils.remove(animations, i, 1);
                    }
                }
                idleAnimation.setName("idle");
                walkAnimation.setName("walk");
            }

            // With a skirt, the x Euler angle of each walk keyframe on the four leg bones is
            // halved (a swing of 0.6 becomes 0.3), and the walk animation's weight is set to 0.5.
            if (hasSkirt) {
                Animation walkAnimation = null;
                int animationLength = animations.length;
                for (int i = 0; i < animationLength; i++) {
                    Animation animation = animations[i];
                    if (animation.getName().equals("walk")) {
                        walkAnimation = animation;
                        break;
                    }
                }
                AnimationObject[] animationObjects = walkAnimation.getAnimationObjects();
                Bone[] bones = mesh.getBones();
                for (AnimationObject animationObject : animationObjects) {
                    String boneName = bones[animationObject.getIndex()].getName();
                    if (boneName.equals("LegL") || boneName.equals("LegR") || boneName.equals("UpperLegL") || boneName.equals("UpperLegR")) {
                        for (AnimationKeyframe keyframe : animationObject.getKeyframes()) {
                            Vector3 euler = keyframe.quaternion.toEulerAngles();
                            euler.x *= 0.5f;
                            keyframe.quaternion.setFromEulerAngles(euler);
                        }
                    }
                }
                walkAnimation.setWeight(0.5f);
            }
        }

        // The edited set replaces the mesh's animations before the idle pose is applied.
        mesh.animationSet.setAnimations(animations);
        mesh.pose("idle");
    }

    @Override
    public boolean isUseSettingsTool() {
        // Only characters with a skin show the settings tool.
        return skin != null;
    }

    public Team getTeamFromConfig(ContentValues values) {
        if (values == null)
            return team;
        // An explicit "team" ordinal wins; otherwise a set "enemy" flag means ENEMY; otherwise the
        // default team. Null config means the default.
        return values.containsKey("team") ? Team.values()[values.getInt("team")] : values.getBoolean("enemy") ? Team.ENEMY : team;
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, PieceView pieceView, final Runnable onActionConfirm) {
        // The dialog is seeded with config overrides where present and with the defaults
        // otherwise.
        final CharacterEditorDialog dialog = new CharacterEditorDialog(activity);
        dialog.setColor(pieceView.colors[0]);
        dialog.setTeam(getTeamFromConfig(values));
        dialog.setSkin(values.containsKey("skin") ? values.getStringArray("skin") : skin);
        dialog.setEquipments(values.containsKey("equipments") ? values.getIntArray("equipments") : equipments);
        dialog.setOnConfirmListener(action -> {
            values.put("skin", dialog.getSkin());
            values.put("equipments", dialog.getEquipments());
            // "enemy" is dropped so only "team" decides from now on, and "team" is stored only
            // when it differs from the default, letting getTeamFromConfig fall back to the
            // default.
            values.remove("enemy");
            Team team = dialog.getTeam();
            if (team != this.team) {
                values.put("team", team.ordinal());
            } else {
                values.remove("team");
            }

            if (onActionConfirm != null)
                onActionConfirm.run();

            return true;
        });
        return dialog;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // Overrides equal to the defaults are removed, so the saved config holds only differences;
        // skins are compared by their first two entries.
        String[] newSkin = values.getStringArray("skin");
        int[] newEquipments = values.getIntArray("equipments");

        // remove attributes equal to current
        if (newSkin[0].equals(skin[0]) && newSkin[1].equals(skin[1]))
            values.remove("skin");
        if (Arrays.equals(newEquipments, equipments))
            values.remove("equipments");

        // update character
        SkinnedMesh mesh = (SkinnedMesh) pieceView.viewMesh;
        MeshMaterial material = (MeshMaterial) mesh.getMaterial();
        Texture oldTexture = material.getTexture();
        // The mesh's old texture is destroyed unless it is the shared default held in `texture`.
        if (oldTexture != texture)
            oldTexture.onDestroy();
        Texture newTexture = values.containsKey("skin") ? createSkinTexture(helper.context, newSkin) : texture;
        material.setTexture(newTexture);
        // Rebuilds equipment and animations from the config that remains after pruning.
        updateSkinnedMesh(mesh);

        // save config
        if (!values.isEmpty())
            pieceView.setAttribute("config", values.clone());
        else
            pieceView.removeAttribute("config");

        // render scene
        helper.getActivity().render();

        // Clearing the working values leaves nothing pending once the config is saved.
        values.clear();
    }

    @Override
    public ConfigurablePiece saveState() {
        // No copy is taken; restoreState simply discards the pending overrides.
        return this;
    }

    @Override
    public ConfigurablePiece restoreState() {
        values.clear();
        return this;
    }

    @Override
    public void setCanBeUsedInVehicle(boolean value) {
        // can not be used in vehicle
    }

    @Override
    public void setUseReflectionMaterial(boolean value) {

    }

    @Override
    public void setColors(Object[] colors) {

    }

    @Override
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    /**
     * Builds a 512 by 512 texture from two face images in assets under textures/character/. Each
     * table row is multiplied by faceSize, the height of the first image, to give the copy
     * offsets; the first image supplies six cells and the second ten. Each source bitmap is
     * recycled once its copies are done.
     */
    public static Texture createSkinTexture(Context context, String[] skin) {
        Bitmap[] faceBitmaps = new Bitmap[2];
        faceBitmaps[0] = ImageUtils.getBitmapFromAsset(context, "textures/character/" + skin[0] + ".png");
        faceBitmaps[1] = ImageUtils.getBitmapFromAsset(context, "textures/character/" + skin[1] + ".png");

        int textureSize = 512;
        Bitmap textureBitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);

        int faceSize = faceBitmaps[0].getHeight();
        byte[][] face1Positions = {
                {0, 0, 0}, {1, 1, 0}, {2, 2, 0}, {3, 3, 0}, {4, 0, 1}, {5, 3, 3}
        };
        // copy returns the bitmap to use next, so the result is reassigned on each step.
        for (byte[] i : face1Positions)
            textureBitmap = ImageUtils.copy(textureBitmap, faceBitmaps[0], i[0] * faceSize, 0, i[1] * faceSize, i[2] * faceSize, faceSize, faceSize);
        faceBitmaps[0].recycle();

        byte[][] face2Positions = {
                {0, 1, 1}, {1, 2, 1}, {2, 3, 1}, {3, 0, 2}, {4, 1, 2}, {5, 2, 2}, {6, 3, 2}, {7, 0, 3}, {8, 1, 3}, {9, 2, 3}
        };
        for (byte[] i : face2Positions)
            textureBitmap = ImageUtils.copy(textureBitmap, faceBitmaps[1], i[0] * faceSize, 0, i[1] * faceSize, i[2] * faceSize, faceSize, faceSize);
        faceBitmaps[1].recycle();

        Texture texture = new Texture(textureBitmap);
        texture.setFilter(Filter.NEAREST);

        return texture;
    }

    /**
     * Measures the bounding box of all vertices skinned to the bone named "Head". If no such bone
     * exists, headIndex stays -1 and only vertices whose bone index equals -1 are counted.
     */
    public Vector3 getHeadSize() {
        Geometry geometry = getGeometry();
        Bone[] bones = geometry.getBones();
        Box3 headBoundingBox = new Box3();

        int headIndex = -1;
        for (int i = 0; i < bones.length; i++) {
            if (bones[i].getName().equals("Head")) {
                headIndex = i;
                break;
            }
        }

        Vector3 v = new Vector3();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            if (geometry.boneIndices.get(i) == headIndex) {
                headBoundingBox.expand(v.fromArrayBuffer(geometry.vertices, i));
            }
        }
        return headBoundingBox.getSize();
    }

    @Override
    public String getName() {
        // Skinned names keep only the digits of both skin entries, so skin {"face12", "body3"}
        // gives type + "-12_3"; unskinned names use the filename without its extension.
        return type + "-" + (skin != null ? skin[0].replaceAll("[^0-9]+", "") + "_" + skin[1].replaceAll("[^0-9]+", "") : getFilenameWithoutExtension());
    }

    public boolean isDragonCharacter() {
        String filename = getFilenameWithoutExtension();
        return filename.equals("fire_dragon") || filename.equals("ice_dragon");
    }

    /**
     * Team ordinals are what the config stores under "team", so reordering the constants changes
     * the meaning of saved configs.
     */
    public enum Team {FRIEND, ENEMY, NEUTRAL}
}
