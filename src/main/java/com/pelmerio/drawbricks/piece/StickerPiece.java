/*
 * Builds a brick, slope or flag piece whose faces show a sticker image chosen from the bundled
 * sticker assets. getGeometry builds the mesh once and caches it. Its UVs send the sticker area of
 * the texture to the showing faces and a plain-colour column to the rest. getTexture paints that
 * texture, with the piece colour as background and the sticker centred on top. The sticker id
 * lives in values and is set by reset and by the picker dialog; onConfigChanged swaps in a fresh
 * material and queues the old one's release on the GL thread, and onDestroy queues the current
 * one's release.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.widget.ImageAdapter;

public class StickerPiece extends ConfigurablePiece {
    public StickerPiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
    }

    @Override
    public Geometry getGeometry() {
        // The brick and slope variants build their geometry only while cachedGeometry is null, so
        // later calls return the same object; a type matching no case just returns the current
        // cache.
        switch (type) {
            case "sticker-brick":
                if (cachedGeometry == null) {
                    BoxGeometry boxGeometry = new BoxGeometry(width, height, depth);
                    UVMapping.Options uvOptions = new UVMapping.Options();
                    Vector3[] directions = {Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back};
                    for (Vector3 direction : directions) {
                        // On the right and left faces u runs from 0.015151516 to 0.984848, which
                        // is columns 2 to 130 of the 132-pixel-wide bitmap from getTexture, where
                        // a 128-pixel sticker lands; the other four faces are squeezed into a thin
                        // column starting at 130/132, beside that area.
                        uvOptions.offset.x = direction == Vector3.right || direction == Vector3.left ? 0.015151516f : 0.9848485f;
                        uvOptions.scale.x = direction == Vector3.right || direction == Vector3.left ? 0.969697f : 0.015151516f;
                        UVMapping.transform(boxGeometry, direction, uvOptions);
                    }

                    uvOptions.reset();
                    // The reset options apply only from this vertex count on, so only the studs
                    // merged next get the second mapping, which shifts their u into the edge
                    // column.
                    uvOptions.vertexStart = boxGeometry.vertices.count();
                    uvOptions.offset.x = 0.9848485f;
                    helper.mergeStudGeometry(boxGeometry, width, height, depth);
                    UVMapping.transform(boxGeometry, uvOptions);
                    cachedGeometry = boxGeometry;
                }
                break;
            case "sticker-slope":
                if (cachedGeometry == null) {
                    Shape shape = new Shape();
                    // Side profile: a flat 32-unit base, a slope rising to 8 units below the top
                    // at the far side, a short vertical wall, then the flat top; e.g. width 64 and
                    // height 24 give (32,0) to (64,16).
                    shape.moveTo(0, 0);
                    shape.lineTo(32, 0);
                    shape.lineTo(width, height - 8);
                    shape.lineTo(width, height);
                    shape.lineTo(0, height);
                    shape.lineTo(0, 0);

                    Geometry shapeGeometry = new ShapeGeometry(shape, depth, helper.curveSegments);
                    // The half-turn about X is applied before the studs are merged and before the
                    // normal search, and both work in that flipped orientation.
                    shapeGeometry.center().rotateX(3.1415927f);
                    // Studs cover only a 32-wide strip, offset by half the width difference; e.g.
                    // width 64 gives -(32 - 64) / 2 = 16.
                    helper.mergeStudGeometry(shapeGeometry, (short) 32, height, depth, -(32 - width) / 2);

                    // Find the normal of the sloped face
                    Vector3 normal = new Vector3();
                    final int positionCount = shapeGeometry.normals.count();
                    // Stops at the first vertex normal lying 34 to 38 degrees from up and keeps it
                    // in normal as the projection axis for the sticker.
                    for (int i = 0; i < positionCount; i++) {
                        normal.fromArrayBuffer(shapeGeometry.normals, i);
                        float angleDegrees = Mathf.toDegrees(normal.angleTo(Vector3.up));
                        if (angleDegrees >= 34 && angleDegrees <= 38) {
                            break;
                        }
                    }

                    UVMapping.Options uvOptions = new UVMapping.Options();
                    uvOptions.offset.x = 0.015151516f;
                    uvOptions.scale.x = 0.969697f;
                    UVMapping.planeProjection(shapeGeometry, normal, uvOptions);

                    // Each vertex outside that angle band, studs and walls included, gets u fixed
                    // at the edge column, so only the sloped face shows the sticker.
                    for (int i = 0; i < positionCount; i++) {
                        normal.fromArrayBuffer(shapeGeometry.normals, i);
                        float angleDegrees = Mathf.toDegrees(normal.angleTo(Vector3.up));
                        if (angleDegrees >= 34 && angleDegrees <= 38) {
                            continue;
                        }
                        shapeGeometry.uvs.setX(i, 0.9848485f);
                    }
                    cachedGeometry = shapeGeometry;
                }
                break;
            case "sticker-flag":
                // The flag's geometry comes from PieceHelper.loadModelGeometry, and the method
                // returns whatever cachedGeometry holds afterwards.
                PieceHelper.loadModelGeometry(this);
                break;
        }
        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity mainActivity, PieceView pieceView, Runnable onChange) {
        // Tapping a thumbnail writes its name into values as the id right away, closes the dialog
        // and runs onChange; there is no separate confirm step.
        ContentDialog contentDialog = new ContentDialog(mainActivity, R.layout.simple_grid_6_columns_dialog);
        ImageAdapter imageAdapter = new ImageAdapter(helper.context, DecalUtils.getStickers(mainActivity), "textures/sticker/");
        GridView gridView = contentDialog.findViewById(R.id.GridView);
        gridView.setOnItemClickListener((adapter, view, position, id) -> {
            imageAdapter.setSelectedPosition(position);
            values.put("id", imageAdapter.getItem(position));
            contentDialog.dismiss();
            if (onChange != null) {
                onChange.run();
            }
        });
        // The current sticker is preselected before the adapter is attached.
        imageAdapter.setSelectedPosition(imageAdapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(imageAdapter);
        return contentDialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // colors needs at least one entry, since colors[0] becomes the background of the sticker
        // texture.
        MeshMaterial meshMaterial = (MeshMaterial) super.createMaterial();
        meshMaterial.setPremultipliedAlpha(true);
        meshMaterial.setTexture(getTexture(colors[0], values));
        return meshMaterial;
    }

    public Texture getTexture(int color, ContentValues values) {
        // The canvas is filled with the piece colour and the sticker is drawn along the top edge,
        // centred horizontally; e.g. a 128-pixel sticker lands at x = (132 - 128) / 2 = 2.
        Bitmap bitmap = Bitmap.createBitmap(132, 128, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Bitmap stickerBitmap = ImageUtils.getBitmapFromAsset(helper.context, "textures/sticker/" + values.getString("id") + ".png");
        canvas.drawBitmap(stickerBitmap, (132 - stickerBitmap.getWidth()) / 2f, 0, null);
        // Once drawn, the sticker bitmap is recycled, and only the composed bitmap becomes the
        // texture.
        stickerBitmap.recycle();
        Texture texture = new Texture(bitmap);
        // RGB8 keeps no alpha, and nearest filtering means texels are not interpolated, so the
        // thin edge column keeps its plain colour.
        texture.setFormat(Format.RGB8);
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The old material's onDestroy is bound before setMaterial replaces it, so the queued call
        // releases the old material, not the new one.
        Runnable destroyOldMaterial = pieceView.viewMesh.getMaterial()::onDestroy;
        ((Mesh) pieceView.viewMesh).setMaterial(createMaterial(pieceView.colors));
        GLView glView = helper.getGLView();
        if (glView != null) {
            // The replaced material's GL resources are released on the GL thread.
            glView.queueEvent(destroyOldMaterial);
        }
        super.onConfigChanged(pieceView);
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset, the sticker id falls back to "default".
        values.put("id", "default");
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Releasing the mesh's material is queued on the GL thread; with no GL view nothing is
        // queued.
        GLView glView = helper.getGLView();
        if (glView == null) {
            return;
        }
        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }
}
