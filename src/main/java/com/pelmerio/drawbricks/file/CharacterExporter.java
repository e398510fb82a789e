/*
 * Merges every piece of the current building into one skinned character geometry, writes it as
 * JSON to the temp directory, and opens a 3D preview of the written file. export walks the
 * activity's objects, bakes each piece's transform into its vertices, gives each distinct "bone"
 * attribute its own bone and records a palette index per vertex. If any piece carries decals, the
 * palette tag is replaced by a base64 WEBP atlas of color swatches and sticker images. The merged
 * geometry is centered and scaled to the height listed for the matching CharacterPiece, and then
 * setupBones places and parents the joints. The preview reloads the file from disk instead of
 * reusing the in-memory geometry.
 */
package com.pelmerio.drawbricks.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.helpers.BoxHelper;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.building.BuildingUtils;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterExporter {
    /**
     * Supplies the activity, the scene objects and the current file name.
     */
    private final FileManager fileManager;
    /**
     * Loaded once in the constructor; its "name" picks both the CharacterPiece used for the height
     * and the output file name.
     */
    private final JSONObject buildingJSONObject;

    /**
     * Reads the building JSON right away, so fileManager.currentFile must already be set when the
     * exporter is built.
     */
    public CharacterExporter(final FileManager fileManager) {
        this.fileManager = fileManager;
        String filename = fileManager.currentFile.getName();
        buildingJSONObject = BuildingUtils.getBuildingJSONObject(fileManager.activity, filename);
    }

    /**
     * Linear search that returns the first bone with an equal name, or -1 when none matches.
     */
    private int getBoneIndexByName(final Bone[] bones, final String name) {
        short index;
        for (index = 0; index < bones.length; index++) {
            if (bones[index].getName().equals(name)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Collects sample points over a triangle: it adds the point Triangle.midpoint gives, then
     * recurses into the three sub-triangles formed with each pair of corners, stopping after depth
     * 2. One call from depth 0 adds 1 + 3 + 9 = 13 points.
     */
    private void subdivideTriangle(final Vector3 a, final Vector3 b, final Vector3 c,
                                   final ArrayList<Vector3> points, int depth) {
        Vector3 median = Triangle.midpoint(a, b, c);
        points.add(median);
        if (depth < 2) {
            depth++;
            subdivideTriangle(median, a, b, points, depth);
            subdivideTriangle(median, b, c, points, depth);
            subdivideTriangle(median, a, c, points, depth);
        }
    }

    /**
     * Places each bone at the center of the vertices skinned to it, with special cases for limbs,
     * upper arms and parts that attach to the body. It then parents every bone except Body to
     * Body, or a lower limb to its upper limb, and converts positions to parent space. It relies
     * on geometry bones and per-vertex bone indices already being set.
     */
    private void setupBones(final Geometry geometry, final boolean hasBody) {
        int vertexCount = geometry.vertices.count();
        Bone[] bones = geometry.getBones();
        Vector3 vector = new Vector3();
        // Holds only the Body and upper-limb indices, which the parenting loop below looks up by
        // name.
        ArrayAssoc<Short> boneIndices = new ArrayAssoc<>();
        short boneIndex;
        for (boneIndex = 0; boneIndex < bones.length; boneIndex++) {
            Bone bone = bones[boneIndex];
            String boneName = bone.getName();
            if (StringUtils.equalsAny(boneName, "Body", "UpperLegR1", "UpperLegL1",
                    "UpperLegR2", "UpperLegL2", "UpperArmL", "UpperArmR")) {
                boneIndices.put(boneName, boneIndex);
            }
            Box3 boundingBox = new Box3();
            // First pass: the center of all vertices of this bone. Bones that match none of the
            // cases below keep this position.
            for (int i = 0; i < vertexCount; i++) {
                if (geometry.boneIndices.get(i) == boneIndex) {
                    boundingBox.expand(vector.fromArrayBuffer(geometry.vertices, i));
                }
            }
            boundingBox.getCenter(bone.position);
            if (StringUtils.equalsAny(boneName, "UpperLegR1", "UpperLegL1", "UpperLegR2", "UpperLegL2", "LegR1", "LegL1", "LegR2", "LegL2", "ArmL", "ArmR")) {
                // Limbs keep only the vertices within 0.00001 of the highest Y, so the joint sits
                // on the top face. For a limb spanning y 0 to 40, only vertices at y 40 count.
                float limbFilterY = boundingBox.max.y - 0.00001f;
                boundingBox.makeEmpty();
                for (int i = 0; i < vertexCount; i++) {
                    if (geometry.boneIndices.get(i) == boneIndex && geometry.vertices.getY(i) >= limbFilterY) {
                        boundingBox.expand(vector.fromArrayBuffer(geometry.vertices, i));
                    }
                }
                boundingBox.getCenter(bone.position);
            } else if (boneName.equals("UpperArmR")) {
                // The right upper arm's joint is the center of its vertices at the largest X,
                // found first and then filtered with the same 0.00001 tolerance.
                float maxX = -Float.MAX_VALUE;
                for (int i = 0; i < vertexCount; i++) {
                    if (geometry.boneIndices.get(i) == boneIndex && geometry.vertices.getX(i) > maxX) {
                        maxX = geometry.vertices.getX(i);
                    }
                }
                float limbFilterX = maxX - 0.00001f;
                boundingBox.makeEmpty();
                for (int i = 0; i < vertexCount; i++) {
                    if (geometry.boneIndices.get(i) == boneIndex && geometry.vertices.getX(i) >= limbFilterX) {
                        boundingBox.expand(vector.fromArrayBuffer(geometry.vertices, i));
                    }
                }
                boundingBox.getCenter(bone.position);
            } else if (boneName.equals("UpperArmL")) {
                // The left upper arm mirrors the right one, using the smallest X.
                float minX = Float.MAX_VALUE;
                for (int i = 0; i < vertexCount; i++) {
                    if (geometry.boneIndices.get(i) == boneIndex && geometry.vertices.getX(i) < minX) {
                        minX = geometry.vertices.getX(i);
                    }
                }
                float limbFilterX = minX + 0.00001f;
                boundingBox.makeEmpty();
                for (int i = 0; i < vertexCount; i++) {
                    if (geometry.boneIndices.get(i) == boneIndex && geometry.vertices.getX(i) <= limbFilterX) {
                        boundingBox.expand(vector.fromArrayBuffer(geometry.vertices, i));
                    }
                }
                boundingBox.getCenter(bone.position);
            } else if ((boneName.equals("Head") && hasBody) || boneName.equals("Tail") || boneName.startsWith("WingL") || boneName.startsWith("WingR")) {
                // Place the joint at the center of this bone's triangles that touch the body surface
                int bodyIndex = getBoneIndexByName(bones, "Body");
                Triangle triangle = new Triangle();
                Triangle otherTriangle = new Triangle();
                float[] indices = new float[3];
                boundingBox.makeEmpty();
                // A sample point counts as touching when its ray hits a body triangle within 0.02
                // of it. Only body triangles whose normals are within 10 degrees of parallel or
                // antiparallel are tested, because angle holds cos 10°.
                float magnitude = 0.02f;
                float angle = (float) Math.cos(Mathf.toRadians(10f));
                Vector3 tempVector = new Vector3();
                ArrayList<Vector3> subdivideVertices = new ArrayList<>();
                // Iterating the geometry yields triangle indices. Each bone triangle is compared
                // against every body triangle, so the cost grows with the product of the two
                // counts.
                for (int triangleIndex : geometry) {
                    geometry.getBoneIndicesAt(triangleIndex, indices);
                    // Only triangles whose three vertices all belong to this bone are candidates.
                    if (indices[0] == boneIndex && indices[1] == boneIndex && indices[2] == boneIndex) {
                        geometry.getVerticesAt(triangleIndex, triangle.vA, triangle.vB, triangle.vC);
                        Vector3 normal = triangle.computeNormal();
                        subdivideVertices.clear();
                        subdivideTriangle(triangle.vA, triangle.vB, triangle.vC, subdivideVertices, 0);
                        for (Vector3 vertex : subdivideVertices) {
                            // The 13 samples are moved 0.01 behind the face and cast along the
                            // normal. A body face lying exactly on this triangle is then hit at
                            // distance 0.01, which is within the 0.02 limit.
                            vertex.multiplyAdd(-0.01f, normal);
                        }
                        bodyTriangles:
                        for (int otherTriangleIndex : geometry) {
                            geometry.getBoneIndicesAt(otherTriangleIndex, indices);
                            if (indices[0] != bodyIndex || indices[1] != bodyIndex || indices[2] != bodyIndex) {
                                continue;
                            }
                            geometry.getVerticesAt(otherTriangleIndex, otherTriangle.vA, otherTriangle.vB, otherTriangle.vC);
                            Vector3 otherNormal = otherTriangle.computeNormal();
                            float normalDot = normal.dot(otherNormal);
                            // Math.abs lets body faces pointing the opposite way still match,
                            // which is the usual case for two faces pressed together.
                            if (Math.abs(normalDot) >= angle) {
                                for (Vector3 vertex : subdivideVertices) {
                                    Vector3 intersect = Ray.intersectTriangle(vertex, normal, otherTriangle.vA, otherTriangle.vB, otherTriangle.vC, false, tempVector);
                                    // The first hit adds the whole bone triangle to the box. The
                                    // labelled break then moves on to the next bone triangle
                                    // without testing more body triangles.
                                    if (intersect != null && tempVector.distanceTo(vertex) <= magnitude) {
                                        boundingBox.expand(triangle.vA);
                                        boundingBox.expand(triangle.vB);
                                        boundingBox.expand(triangle.vC);
                                        break bodyTriangles;
                                    }
                                }
                            }
                        }
                    }
                }
                boundingBox.getCenter(bone.position);
            }
        }
        boolean hasRightUpperArm = boneIndices.containsKey("UpperArmR");
        boolean hasLeftUpperArm = boneIndices.containsKey("UpperArmL");
        boolean hasRightUpperLeg1 = boneIndices.containsKey("UpperLegR1");
        boolean hasLeftUpperLeg1 = boneIndices.containsKey("UpperLegL1");
        boolean hasRightUpperLeg2 = boneIndices.containsKey("UpperLegR2");
        boolean hasLeftUpperLeg2 = boneIndices.containsKey("UpperLegL2");
        for (Bone bone : bones) {
            String boneName = bone.getName();
            if (!boneName.equals("Body")) {
                // Every non-Body bone defaults to Body. export always appends a Body bone when
                // none exists, and the first loop records it, so this lookup finds an entry.
                short parentIndex = boneIndices.get("Body");
                if (boneName.equals("ArmL") && hasLeftUpperArm) {
                    parentIndex = boneIndices.get("UpperArmL");
                } else if (boneName.equals("ArmR") && hasRightUpperArm) {
                    parentIndex = boneIndices.get("UpperArmR");
                } else if (boneName.equals("LegL1") && hasLeftUpperLeg1) {
                    parentIndex = boneIndices.get("UpperLegL1");
                } else if (boneName.equals("LegL2") && hasLeftUpperLeg2) {
                    parentIndex = boneIndices.get("UpperLegL2");
                } else if (boneName.equals("LegR1") && hasRightUpperLeg1) {
                    parentIndex = boneIndices.get("UpperLegR1");
                } else if (boneName.equals("LegR2") && hasRightUpperLeg2) {
                    parentIndex = boneIndices.get("UpperLegR2");
                }
                bone.setParentIndex(parentIndex);
            }
        }
        // Positions were computed in geometry space. They can only be turned into parent-relative
        // values after every parent index is assigned.
        Transform.bonesToLocalSpace(bones);
    }

    /**
     * Finds the CharacterPiece whose filename without ".json" equals the building name and returns
     * its height. A missing match or a height of 0 throws with a message, which export shows in
     * its alert. A JSONException on "name" is only printed and also ends in that throw.
     */
    private int getCharacterHeight() {
        int height = 0;
        try {
            String name = buildingJSONObject.getString("name");
            PieceHelper pieceHelper = fileManager.activity.getPieceHelper();
            for (Piece piece : pieceHelper.getPieces()) {
                String filename = piece.getFilename();
                if (piece instanceof CharacterPiece &&
                        filename != null &&
                        filename.replace(".json", "").equals(name)) {
                    height = piece.getHeight();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (height != 0) {
            return height;
        }
        throw new RuntimeException("Error on get character height! You must to add the character specs in pieces.json.");
    }

    /**
     * Returns true after writing the file and queuing the preview, or false after showing the
     * error message. UI work goes through runOnUiThread and showOnUiThread.
     */
    public boolean export() {
        MainActivity activity = fileManager.activity;
        PieceHelper pieceHelper = activity.getPieceHelper();
        // The current instanced-mesh setting is saved here and restored in finally, even when the
        // export fails.
        boolean useInstancedMesh = pieceHelper.isUseInstancedMesh();
        try {
            // Matrices are refreshed before the collider and decal transforms are read below.
            activity.getScene().updateMatrix();
            pieceHelper.setUseInstancedMesh(false);
            ArrayList<Vector3> vertices = new ArrayList<>();
            ArrayList<Vector2> uvs = new ArrayList<>();
            FloatList groupIndices = new FloatList();
            FloatList boneIndices = new FloatList();
            float[] tempMatrix4 = Matrix4.getInstance();
            // The insertion-ordered set removes duplicate colors and keeps a stable order, so a
            // color's position in iteration is its palette and swatch index.
            Set<Integer> colors = new LinkedHashSet<>();
            // Keys "image-<id>" map to a sticker's atlas slot and "color-<n>" to a swatch's left
            // pixel.
            ArrayAssoc<Integer> uvInfo = new ArrayAssoc<>();
            // Texture atlas: a row of 24px color swatches on top, 128px sticker images below
            int width = 512;
            // 152 = 24 swatch rows + 128 sticker rows. A 512 width holds 21 swatches of 24px
            // (504px) and 4 sticker slots of 128px.
            int height = 152;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The canvas density matches the stickers' inDensity of 240, so Android draws the
            // sticker bitmaps without density rescaling.
            canvas.setDensity(240);
            ArrayList<Bone> bones = new ArrayList<>();
            boolean hasBody = false;
            boolean hasDecal = false;
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;
                PieceView pieceView = (PieceView) object.getTag();
                // Only a piece's first color is used for all of its vertices.
                int color = pieceView.colors[0];
                colors.add(color);
                // Pieces without a "bone" attribute share one bone whose name is the empty string.
                String boneName = pieceView.hasAttribute("bone")
                        ? pieceView.getAttribute("bone").toString()
                        : "";
                if (boneName.equals("Body")) {
                    hasBody = true;
                }
                // Bones are found by name or appended, so a bone's index is the order in which its
                // name first appears.
                int boneIndex = -1;
                for (int index = 0; index < bones.size(); index++) {
                    if (bones.get(index).getName().equals(boneName)) {
                        boneIndex = index;
                        break;
                    }
                }
                if (boneIndex == -1) {
                    Bone bone = new Bone();
                    bone.setName(boneName);
                    boneIndex = bones.size();
                    bones.add(bone);
                }
                if (pieceView.piece instanceof ConfigurablePiece) {
                    ConfigurablePiece piece = (ConfigurablePiece) pieceView.piece;
                    // A configurable piece's stored config is loaded so its geometry matches this
                    // instance. restoreState below undoes this once the vertices are copied.
                    piece.saveState().load((ContentValues) pieceView.getAttribute("config"));
                }
                // toNonIndexed gives every triangle its own vertices, which keeps the vertex, uv,
                // group and bone lists below in step one entry per vertex.
                Geometry geometry = (pieceView.viewMesh != null ? pieceView.viewMesh.getGeometry() : pieceView.piece.getGeometry()).toNonIndexed();
                Vector3 position = pieceView.colliderMesh.position;
                Quaternion quaternion = pieceView.colliderMesh.quaternion;
                // The scale is fixed at one, so only the collider's position and rotation are
                // baked in.
                Matrix4.compose(tempMatrix4, position, quaternion, Vector3.one);
                // The color's position in insertion order. If colors arrive red, blue, red, red
                // gets 0 and blue gets 1.
                int colorIndex = 0;
                for (int value : colors) {
                    if (value == pieceView.colors[0]) {
                        break;
                    }
                    colorIndex++;
                }
                int numVertices = geometry.vertices.count();
                for (int i = 0; i < numVertices; i++) {
                    vertices.add(new Vector3().fromArrayBuffer(geometry.vertices, i).applyMatrix4(tempMatrix4));
                    // U is the swatch center: index 2 gives (48 + 12) / 512 = 0.1171875. V is
                    // 140/152, which is 12px below the top edge when V runs upward.
                    uvs.add(new Vector2((colorIndex * 24 + 12f) / width, 0.92105263f));
                    groupIndices.add(colorIndex);
                    boneIndices.add(boneIndex);
                }
                if (pieceView.piece instanceof ConfigurablePiece) {
                    ((ConfigurablePiece) pieceView.piece).restoreState();
                }
                if (pieceView.hasAttribute("decals")) {
                    @SuppressWarnings({"unchecked"})
                    ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");
                    for (Object3D decalMesh : decals) {
                        // Decals use their own world transform rather than the piece collider's.
                        Vector3 decalPosition = new Vector3();
                        Quaternion decalQuaternion = new Quaternion();
                        decalMesh.getWorldPosition(decalPosition);
                        decalMesh.getWorldQuaternion(decalQuaternion);
                        Matrix4.compose(tempMatrix4, decalPosition, decalQuaternion, Vector3.one);
                        String stickerId = decalMesh.getTag().toString();
                        // Each sticker is drawn once. Its slot is the number of image keys already
                        // present, so the third distinct sticker lands at x 256, y 24.
                        if (!uvInfo.containsKey("image-" + stickerId)) {
                            int imageIndex = 0;
                            for (int i = 0; i < uvInfo.size(); i++) {
                                if (uvInfo.keyAt(i).startsWith("image-")) {
                                    imageIndex++;
                                }
                            }
                            uvInfo.put("image-" + stickerId, imageIndex);
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            bitmapOptions.inDensity = 240;
                            String imagePath = "textures/sticker/" + stickerId + ".png";
                            Bitmap imageBitmap = ImageUtils.getBitmapFromAsset(activity, imagePath, bitmapOptions);
                            canvas.drawBitmap(imageBitmap, imageIndex * 128, 24f, null);
                        }
                        Geometry decalGeometry = decalMesh.getGeometry();
                        decalGeometry = decalGeometry.clone();
                        // A clone is offset so the decal mesh in the scene is left unchanged.
                        decalGeometry.translateZ(1f);
                        UVMapping.Options uvMappingOptions = new UVMapping.Options();
                        // The decal's UVs are squeezed into its 128x128 cell: 128/512 = 0.25 wide
                        // and 128/152 tall, with slot 1 shifted to u 0.25.
                        uvMappingOptions.scale.set(0.25f, 0.84210527f);
                        uvMappingOptions.offset.set(uvInfo.get("image-" + stickerId) * 128 / (float) width, 0);
                        UVMapping.transform(decalGeometry, uvMappingOptions);
                        int decalLength = decalGeometry.vertices.count();
                        // Decal vertices add no group index, so groupIndices then covers only
                        // piece vertices. It is used as geometry groups only when there are no
                        // decals.
                        for (int i = 0; i < decalLength; i++) {
                            vertices.add(new Vector3().fromArrayBuffer(decalGeometry.vertices, i).applyMatrix4(tempMatrix4));
                            uvs.add(new Vector2().fromArrayBuffer(decalGeometry.uvs, i));
                            boneIndices.add(boneIndex);
                        }
                    }
                    // Set for any piece with a "decals" attribute, even an empty list, which
                    // switches the whole export to atlas mode.
                    hasDecal = true;
                }
            }
            Geometry geometry = new Geometry();
            geometry.vertices.fromList(vertices);
            if (!hasDecal) {
                // Without decals, each vertex's group index selects a palette color, and no UVs or
                // atlas are stored.
                geometry.setGroups(groupIndices.toArray());
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int i = 0; i < groupIndices.size(); i++) {
                    int groupIndex = (int) groupIndices.get(i);
                    // Each used color's swatch is painted once at groupIndex * 24. The "color-"
                    // key stops it being redrawn for every vertex.
                    if (!uvInfo.containsKey("color-" + groupIndex)) {
                        int colorIndex = 0;
                        for (int color : colors) {
                            if (colorIndex == groupIndex) {
                                paint.setColor(color);
                                int left = groupIndex * 24;
                                canvas.drawRect(left, 0, left + 24, 24f, paint);
                                uvInfo.put("color-" + groupIndex, left);
                                break;
                            }
                            colorIndex++;
                        }
                    }
                }
                geometry.uvs.fromList(uvs);
                // The atlas is stored as the tag string. The preview tells the two modes apart by
                // the tag's type.
                geometry.setTag(ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100));
            }
            geometry.setBoneIndices(boneIndices.toArray());
            geometry.center();
            Vector3 oldSize = geometry.computeBoundingBox().getSize();
            int characterHeight = getCharacterHeight();
            // Uniform scale that makes the Y size equal the character height. An old height of 80
            // with a character height of 40 gives 0.5. oldSize is kept for the preview text.
            float scale = characterHeight / oldSize.y;
            tempMatrix4 = Matrix4.makeScale(tempMatrix4, scale, scale, scale);
            geometry.applyMatrix4(tempMatrix4);
            geometry.center();
            // Normals are computed after the final transform so they match the scaled geometry.
            geometry.computeVertexNormals();
            if (!hasBody) {
                // A Body bone with no vertices is added so every other bone still has a parent.
                Bone bone = new Bone();
                bone.setName("Body");
                bones.add(bone);
            }
            geometry.setBones(bones.toArray(new Bone[0]));
            setupBones(geometry, hasBody);
            if (!hasDecal) {
                JSONArray jsonArray = new JSONArray();
                for (int color : colors) {
                    jsonArray.put(color);
                }
                // The palette tag lists colors in insertion order, which matches the group indices
                // written above.
                geometry.setTag(jsonArray);
            }
            File tempDir = FileManager.getTempDir(activity);
            File file = new File(tempDir, buildingJSONObject.getString("name") + ".json");
            JSONExporter.export(geometry, file);
            // The preview is built on the UI thread and receives the size from before scaling.
            activity.runOnUiThread(() -> showFilePreviewDialog(file, oldSize));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing character height, returns false. The alert appears
            // only when the exception has a non-empty message.
            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                ContentDialog.showOnUiThread(activity, ContentDialog.Type.ALERT, message);
            }
            return false;
        } finally {
            pieceHelper.setUseInstancedMesh(useInstancedMesh);
        }
        return true;
    }

    /**
     * Loads the written file and shows it as a skinned mesh. The view includes the palette or
     * atlas image, the old and new sizes, translucent red spheres at each joint, a box around the
     * head vertices and an orbit camera.
     */
    private void showFilePreviewDialog(final File file, final Vector3 oldSize) {
        ContentDialog dialog = new ContentDialog(fileManager.activity, R.layout.character_exporter_dialog);
        GLTextureView textureView = dialog.findViewById(R.id.GLTextureView);
        textureView.setAntialias(true);
        textureView.setAntialiasSamples(2);
        GLRenderer renderer = textureView.getRenderer();
        renderer.setClearColor(0xFF535353);
        Scene scene = renderer.getScene();
        Geometry geometry = JSONLoader.load(file);
        Box3 boundingBox = geometry.computeBoundingBox();
        Object3D gridHelper = GridHelper.create(256, 16);
        // The grid is placed at the model's lowest point.
        gridHelper.position.y = boundingBox.min.y;
        scene.addChild(gridHelper);
        MeshLambertMaterial material = new MeshLambertMaterial();
        Object tag = geometry.getTag();
        if (tag instanceof JSONArray) {
            int[] palette = JSONUtils.jsonArrayToIntArray((JSONArray) geometry.getTag());
            // The palette becomes a one-pixel-high bitmap with one pixel per color. Filtering is
            // off so the stretched swatches stay sharp.
            Bitmap bitmap = Bitmap.createBitmap(palette, palette.length, 1, Bitmap.Config.ARGB_8888);
            BitmapDrawable drawable = new BitmapDrawable(fileManager.activity.getResources(), bitmap);
            drawable.getPaint().setFilterBitmap(false);
            ImageView imageView = dialog.findViewById(R.id.ImageView);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
            material.setColors(palette);
        } else if (tag instanceof String) {
            // A string tag is decoded back into the atlas and used as a texture with nearest
            // filtering.
            Bitmap bitmap = ImageUtils.base64Decode(tag.toString());
            ImageView imageView = dialog.findViewById(R.id.ImageView);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            Texture texture = new Texture(bitmap);
            texture.setFilter(Filter.NEAREST);
            material.setTexture(texture);
            material.setTransparent(true);
        }
        Vector3 size = boundingBox.getSize();
        TextView textView = dialog.findViewById(R.id.TextView);
        // Sizes are truncated to whole numbers for display.
        String text =
                "Old Size: " +
                        (int) oldSize.x + "," + (int) oldSize.y + "," + (int) oldSize.z + " \n" +
                        "New Size: " +
                        (int) size.x + "," + (int) size.y + "," + (int) size.z;
        textView.setText(text);
        SkinnedMesh skinnedMesh = new SkinnedMesh(geometry, material);
        scene.addChild(skinnedMesh);
        Bone[] bones = skinnedMesh.getBones();
        SphereGeometry boneGeometry = new SphereGeometry(1f);
        MeshLambertMaterial boneMaterial = new MeshLambertMaterial(0xFF0000);
        // Without depth test or write, the spheres stay visible through the mesh at 60% opacity.
        boneMaterial.setDepthTest(false);
        boneMaterial.setDepthWrite(false);
        boneMaterial.setOpacity(0.6f);
        // If no bone is named "Head", this stays 0 and the box surrounds bone 0's vertices.
        int headIndex = 0;
        // The matrix is refreshed before bone world positions are read.
        skinnedMesh.updateMatrix();
        for (int i = 0; i < bones.length; i++) {
            Mesh mesh = new Mesh(boneGeometry, boneMaterial);
            bones[i].getWorldPosition(mesh.position);
            // The spheres are children of the skinned mesh, so each world position is converted
            // into its local space.
            Transform.worldPointToLocal(skinnedMesh.position, skinnedMesh.quaternion, mesh.position);
            skinnedMesh.addChild(mesh);
            if (bones[i].getName().equals("Head")) {
                headIndex = i;
            }
        }
        Box3 headBox = new Box3();
        Vector3 tempVector = new Vector3();
        // The box is built in geometry space from the vertices skinned to the head bone and added
        // as a child.
        for (int i = 0; i < geometry.vertices.count(); i++) {
            if (geometry.boneIndices.get(i) == headIndex) {
                headBox.expand(tempVector.fromArrayBuffer(geometry.vertices, i));
            }
        }
        skinnedMesh.addChild(new BoxHelper().create(headBox, 0xFFFF, 2f));
        SceneUtils.createLights(scene);
        // Aspect 1 is only a starting value; the surface listener sets the real aspect.
        PerspectiveCamera perspectiveCamera = new PerspectiveCamera(45f, 1f, 1f, 10000f);
        perspectiveCamera.fitToObject(skinnedMesh);
        OrbitControls orbitControls = new OrbitControls(perspectiveCamera);
        // Every touch is consumed and passed to the orbit controls.
        textureView.setOnTouchListener((v, event) -> {
            orbitControls.onTouchEvent(event);
            return true;
        });
        renderer.setOnSurfaceChangedListener((Viewport viewport) -> {
            perspectiveCamera.setAspect(viewport.aspect());
            perspectiveCamera.updateProjectionMatrix();
            renderer.setCamera(perspectiveCamera);
        });
        // The orbit controls are updated once per drawn frame.
        renderer.setOnDrawFrameListener((Clock clock) -> orbitControls.update());
        // The view is initialised before the dialog is shown.
        textureView.init();
        dialog.show();
    }
}
