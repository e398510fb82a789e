package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings of pieces give their shape, scale and look; a photo survives the text a saved file
 * holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PieceSettingsTest {
    private PieceHelper helper;

    @Before
    public void setUp() {
        helper = new PieceHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Through the text a saved file holds.
     */
    private static ContentValues reload(ContentValues values) {
        return new ContentValues().fromString(values.toString());
    }

    @Test
    public void transformableSettingsGiveTheirShapeAndScale() {
        TransformablePiece piece = (TransformablePiece) helper.getPieceById(9160);
        ContentValues config = piece.getValues().clone();
        config.put("width", new float[]{3, 1});
        config.put("height", new float[]{2, 4});
        config.put("depth", 5f);

        piece.load(config);
        assertEquals(96, piece.getWidth());
        assertEquals(128, piece.getHeight());
        assertEquals(160, piece.getDepth());
        // A tapered piece cannot be an instance of the untapered default shape.
        assertFalse(piece.isUseInstancedMesh());
        // Its own mesh is built with instancing off, from the loaded values.
        helper.setUseInstancedMesh(false);
        Box3 box = piece.getGeometry().computeBoundingBox();
        helper.setUseInstancedMesh(true);
        assertEquals(96, box.getSize().x, 0.01f);
        assertEquals(128, box.getSize().y, 0.01f);
        assertEquals(160, box.getSize().z, 0.01f);

        // Scaling doubles the width at both ends and halves the depth.
        ContentValues scaled = piece.onScaleChange(config, new Vector3(2, 1, 0.5f));
        piece.load(scaled);
        assertEquals(192, piece.getWidth());
        assertEquals(80, piece.getDepth());
        // An instance of the default piece is scaled by the largest sizes: 6 / 2, 4 / 2, 2.5 / 2.
        Vector3 scale = piece.getScale(scaled, new Vector3());
        assertEquals(3, scale.x, 1e-4f);
        assertEquals(2, scale.y, 1e-4f);
        assertEquals(1.25f, scale.z, 1e-4f);
    }

    @Test
    public void photoFrameKeepsItsPhotoAndFrame() {
        PhotoFramePiece piece = (PhotoFramePiece) helper.getPieceById(10);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ContentValues config = new ContentValues();
        config.put("frame", 3);
        config.put("photo", ImageUtils.base64Encode(photo, Bitmap.CompressFormat.PNG, 100));

        piece.load(reload(config));
        Bitmap reloaded = ImageUtils.base64Decode(piece.getValues().getString("photo"));
        assertEquals(40, reloaded.getWidth());
        assertEquals(30, reloaded.getHeight());
        assertEquals(3, piece.getValues().getInt("frame"));
        // The board takes the piece's color, the front the framed photo.
        MultiMaterial material = (MultiMaterial) piece.createMaterial(0xff0000);
        assertEquals(2, material.getMaterials().size());
        assertNotNull(((MeshMaterial) material.get(1)).getTexture());
    }
}
