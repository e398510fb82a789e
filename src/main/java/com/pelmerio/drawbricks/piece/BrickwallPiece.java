/*
 * Builds a brick wall piece from a pattern image asset chosen by filename. It is either a straight
 * wall or, when corner is set, two walls meeting at a right angle. The face made from the image is
 * doubled, either into a back side or into a perpendicular half. It is then repeated according to
 * width / 32 and height / 32, closed with end faces, and centred. The corner flag also changes the
 * allowed scale and the name.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.extras.GeometryUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class BrickwallPiece extends Piece {
    /**
     * Set through setCorner. It changes the geometry, getMaxScale and getName, so it must be set
     * before those are used.
     */
    private boolean corner = false;

    public BrickwallPiece(PieceHelper pieceHelper) {
        super(pieceHelper);
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(1);
    }

    public void setCorner(boolean corner) {
        this.corner = corner;
    }

    @Override
    public Geometry createGeometry() {
        Bitmap bitmap = ImageUtils.getBitmapFromAsset(helper.context, "textures/brickwall/" + filename);
        Geometry geometry = GeometryUtils.generateFromPatternImage(bitmap, 2, -2);

        List<Vector3> paddings = null;
        // Integer half depth, e.g. depth 16 gives 8 and depth 15 gives 7.
        int halfDepth = depth / 2;
        geometry.alignTo(new Vector3(0, 0, halfDepth), null, null, Geometry.AlignMode.NEGATIVE);
        if (corner) {
            // geometry1 is the unrotated face; geometry2 is the face turned a quarter turn about Y
            // and aligned on x at 16.
            Geometry geometry1 = geometry.clone();
            Geometry geometry2 = geometry.rotateY((float) (Math.PI / 2)).alignTo(new Vector3(16, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);
            // Stretch the edge vertices of both halves so they meet at the corner
            for (int i = 0; i < geometry1.vertices.count(); i++) {
                // Each geometry1 vertex at x of about 14 or more takes the largest x among
                // geometry2's vertices at the same y in that range. The 13.99999 bound allows for
                // float error near 14.
                if (geometry1.vertices.getX(i) >= 13.99999F) {
                    float y = geometry1.vertices.getY(i);
                    float max = -Float.MAX_VALUE;
                    for (int j = 0; j < geometry2.vertices.count(); j++) {
                        if (Mathf.isAlmostEquals(geometry2.vertices.getY(j), y) && geometry2.vertices.getX(j) >= 13.99999F) {
                            max = Math.max(max, geometry2.vertices.getX(j));
                        }
                    }
                    geometry1.vertices.setX(i, max);
                }
            }
            // The same rule mirrored on z: each geometry2 edge vertex takes geometry1's largest z
            // at that height.
            for (int i = 0; i < geometry2.vertices.count(); i++) {
                if (geometry2.vertices.getZ(i) >= 13.99999F) {
                    float y = geometry2.vertices.getY(i);
                    float max = -Float.MAX_VALUE;
                    for (int j = 0; j < geometry1.vertices.count(); j++) {
                        if (Mathf.isAlmostEquals(geometry1.vertices.getY(j), y) && geometry1.vertices.getZ(j) >= 13.99999F) {
                            max = Math.max(max, geometry1.vertices.getZ(j));
                        }
                    }
                    geometry2.vertices.setZ(i, max);
                }
            }
            paddings = new ArrayList<>();
            paddings.add(new Vector3(-16, -16, -halfDepth));
            paddings.add(new Vector3(-16, 16, -halfDepth));
            geometry = geometry1.merge(geometry2);
        } else {
            // For a straight wall, a copy turned half a turn and aligned to -halfDepth forms the
            // back side.
            geometry.merge(geometry.clone().rotateY((float) Math.PI)
                    .alignTo(new Vector3(0, 0, -halfDepth), null, null, Geometry.AlignMode.POSITIVE));
        }
        // Normals are recomputed after the edge vertices have moved and the halves are merged.
        geometry.computeVertexNormals();

        // Corners are never repeated sideways. Here width 96 gives a count of 2 and 64 gives 1,
        // while 32 or less skips the call.
        if (!corner && this.width > 32) {
            geometry = GeometryUtils.repeat(geometry, this.width / 32 - 1, new Vector3(1, 0, 0));
        }

        Box3 box3 = geometry.computeBoundingBox();
        // End caps are placed from the bounding box. A corner closes its left and back ends using
        // the paddings; a straight wall closes its left and right ends.
        GeometryUtils.makeFace(geometry, new Plane(Vector3.left, new Vector3(box3.min.x, 0, 0)), paddings);
        if (corner) {
            GeometryUtils.makeFace(geometry, new Plane(Vector3.back, new Vector3(0, 0, box3.min.z)), paddings);
        } else {
            GeometryUtils.makeFace(geometry, new Plane(Vector3.right, new Vector3(box3.max.x, 0, 0)));
        }

        // The vertical repeat runs after the side caps, so the caps are repeated with the rows;
        // height 64 gives a count of 1. The top and bottom caps then use the box recomputed
        // afterwards.
        if (this.height > 32) {
            geometry = GeometryUtils.repeat(geometry, this.height / 32 - 1, new Vector3(0, 1, 0));
        }
        box3 = geometry.computeBoundingBox();
        GeometryUtils.makeFace(geometry, new Plane(Vector3.up, new Vector3(0, box3.max.y, 0)));
        GeometryUtils.makeFace(geometry, new Plane(Vector3.down, new Vector3(0, box3.min.y, 0)));

        return geometry.center();
    }

    @Override
    public Vector3 getMaxScale() {
        // A corner stays at scale 1 on x and z, while a straight wall may also grow to 16 in
        // width; both may grow to 16 in height. The constructor sets the minimum scale to 1.
        return corner ? new Vector3(1, 16, 1) : new Vector3(16, 16, 1);
    }

    @Override
    public String getName() {
        // The corner flag is the last part of the name (1 for a corner, 0 otherwise), so the two
        // shapes get different names.
        return type + "-" + getFilenameWithoutExtension() + "-" + getDimensionAsString() + "-" + (corner ? 1 : 0);
    }

    @Override
    public float getScaleStep() {
        return 1F;
    }

}
