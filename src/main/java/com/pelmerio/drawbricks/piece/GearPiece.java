/*
 * A gear piece whose tooth count and tooth radius come from its size through getGearInfo. The same
 * numbers drive the mesh, the chain snapping points and the rotation step, so all three agree. A
 * small box at one face of the gear, switchable to the other face with setUseBackMarker, serves as
 * the connector collider. A matching triangle marker is added at construction.
 */
package com.pelmerio.drawbricks.piece;

import android.util.Pair;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.GearGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

import java.util.ArrayList;

public class GearPiece extends Piece implements ConnectorPiece {

    /**
     * Chooses the +Z face instead of the default -Z face for the connector shape.
     */
    private boolean useBackMarker = false;

    public GearPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.GEAR;
        scaleMode = ScaleMode.XY_UNIFORM;
        minScale = new Vector3(2, 2, 0.5f);
        maxScale = new Vector3(4, 4, 0.5f);
        // The depth is fixed at 16 and must be set before createConnectorMarker, which places the
        // marker at -depth/2.
        depth = 16;

        createConnectorMarker();
    }

    private void createConnectorMarker() {
        if (this.markers == null) {
            this.markers = new ArrayList<>();
        }
        // Negative Z offset.
        short halfDepth = (short) (-this.depth / 2);
        // A small triangle lying on the gear's back face at z = -8 for the depth of 16.
        Marker marker = new Marker("Marker-Connector-Gear", new FloatList(
                // Vector 1
                0, 2, halfDepth,
                // Vector 2
                -2, -2, halfDepth,
                // Vector 3
                2, -2, halfDepth
        ));
        this.markers.add(marker);
    }

    @Override
    public Geometry createGeometry() {
        GearInfo gearInfo = getGearInfo(this.width, this.height);
        final Geometry geometry = new GearGeometry(gearInfo.innerRadius, gearInfo.teethHeight, gearInfo.numTeeth, this.depth);
        // UVs are dropped, so the gear mesh carries no texture coordinates.
        geometry.uvs.clear();

        return geometry;
    }

    public static GearInfo getGearInfo(short width, short height) {
        GearInfo gearInfo = new GearInfo();
        // One tooth per 4 units of radius. Width 128 gives outerRadius 64 and 64 / 32 * 8 = 16
        // teeth.
        gearInfo.outerRadius = Math.max(width, height) / 2f;
        gearInfo.numTeeth = (int) (gearInfo.outerRadius / 32 * 8);
        gearInfo.teethHeight = 8;
        // The starting tooth height of 8 is only a first guess; findBestInnerRadius adjusts it
        // until the spacing between tooth contact points is close to 24.
        gearInfo.innerRadius = findBestInnerRadius(gearInfo, gearInfo.teethHeight, 24f);

        return gearInfo;
    }

    private static float findBestInnerRadius(GearInfo gearInfo, float teethHeight, float idealAttachContactWidth) {
        // Calculate (guess) the radius of the inner circle (the teeth) by testing slopes one by one.
        float radius = gearInfo.outerRadius + teethHeight * 0.5f;
        // Half a tooth pitch: the circle is split into numTeeth * 2 equal steps, 2π / 32 ≈ 0.196
        // rad for 16 teeth.
        float attachmentPointAngleStep = 6.2831855f / (gearInfo.numTeeth * 2);
        // Reads the fixed tooth height from gearInfo, while radius above uses the teethHeight
        // argument; only the argument changes between recursive calls.
        float innerRadius = radius - (gearInfo.teethHeight * 0.5f);
        float attachContactWidth = 0;
        innerRadius = Math.max(0, innerRadius);
        Vector3 attachmentPoint1 = null;
        // Only the first two teeth are needed. Each pass takes the midpoint of one tooth's arc
        // chord, and the loop breaks on the second pass once it can measure the distance between
        // two consecutive midpoints.
        for (int i = 0; i < gearInfo.numTeeth; i++) {
            float xStartAngle = (i * attachmentPointAngleStep * 2) - attachmentPointAngleStep * 0.5f;
            Vector3 point1 = new Vector3(
                    (float) (innerRadius * Math.cos(xStartAngle + attachmentPointAngleStep)),
                    (float) (innerRadius * Math.sin(xStartAngle + attachmentPointAngleStep)),
                    0
            );
            Vector3 point2 = new Vector3(
                    (float) (innerRadius * Math.cos(xStartAngle + attachmentPointAngleStep * 2)),
                    (float) (innerRadius * Math.sin(xStartAngle + attachmentPointAngleStep * 2)),
                    0
            );
            Vector3 attachmentPoint2 = point1.add(point2).multiply(0.5f);
            if (attachmentPoint1 != null) {
                attachContactWidth = attachmentPoint1.distanceTo(attachmentPoint2);
                break;
            }
            attachmentPoint1 = attachmentPoint2;
        }
        // Recurses with an adjusted teeth height until the contact width is almost the ideal 24. The
        // radius returned is the one from the last call.
        if (!Mathf.isAlmostEquals(attachContactWidth, idealAttachContactWidth)) {
            // Example with 16 teeth and height 8: radius 68 and inner radius 64 give a contact
            // width of about 24.85. That is above 24, so the next call uses height 24 / 24.85 * 8
            // ≈ 7.73, which lowers the radius. A width below 24 scales the height up instead.
            if (attachContactWidth > idealAttachContactWidth) {
                float inc = idealAttachContactWidth / attachContactWidth * teethHeight;
                radius = findBestInnerRadius(gearInfo, inc, idealAttachContactWidth);
            } else if (attachContactWidth < idealAttachContactWidth) {
                float dec = teethHeight * (idealAttachContactWidth / attachContactWidth);
                radius = findBestInnerRadius(gearInfo, dec, idealAttachContactWidth);
            }
        }

        return radius;
    }

    @Override
    public float getScaleStep() {
        return 1;
    }

    @Override
    public boolean isBackPieceOptional() {
        return true;
    }

    public static class GearInfo {

        public float teethHeight;

        public int numTeeth;

        public float innerRadius;

        public float outerRadius;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // With the depth of 16 the connector box sits at z = -8 on the front face, or z = +8 when
        // the back marker is in use.
        Vector3 offset = this.useBackMarker ? new Vector3(0, 0, this.depth / 2) : new Vector3(0, 0, -this.depth / 2);

        PolyhedronShape.Builder shape = BoxShape.getBuilder(4f, 4f, 4f);
        Transform.translate(shape.getVertices(), offset.x, offset.y, offset.z);

        return new PolyhedronShape[]{new PolyhedronShape(shape)};
    }

    @Override
    public void setUseBackMarker(boolean use) {
        this.useBackMarker = use;
    }

    @Override
    public ArrayList<Pair<Vector3, Vector3>> getSnappingPoints(PieceView pieceView, ArrayList<Class> skipPieceClasses) {
        // Gear numbers come from the placed view's size, not this piece's defaults, so scaled
        // gears snap on their own tooth spacing.
        GearInfo gearInfo = getGearInfo(pieceView.width, pieceView.height);

        ArrayList<Pair<Vector3, Vector3>> snappingPoints = new ArrayList<>();

        ArrayList<Vector3> pieceSnapPoints = GearGeometry.getChainAttachmentPoints(gearInfo.innerRadius, gearInfo.teethHeight, gearInfo.numTeeth, null);

        for (Vector3 point : pieceSnapPoints) {
            // Points are moved into world space with the collider mesh's position and rotation
            // before any direction is taken.
            point.transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
        }

        for (int i = 0; i < pieceSnapPoints.size(); i++) {
            // Index 0 wraps to the last point, so every point is paired with a unit direction
            // toward its predecessor around the closed loop.
            Vector3 before = pieceSnapPoints.get(i == 0 ? pieceSnapPoints.size() - 1 : i - 1);
            Vector3 point = pieceSnapPoints.get(i);
            Vector3 direction = new Vector3().subVectors(before, point).normalize();
            snappingPoints.add(new Pair<>(point, direction));
        }

        return snappingPoints;
    }

    @Override
    public float getRotationStep(final Vector3 axis, final PieceView pieceView) {
        final Vector3 worldDirection = pieceView.colliderMesh.getWorldDirection();
        // The tooth-based step is used only when turning about the forward axis while the gear
        // faces forward or back; every other case uses the base step.
        if (!axis.equals(Vector3.forward) || !(worldDirection.isAlmostEquals(Vector3.forward) || worldDirection.isAlmostEquals(Vector3.back))) {
            return super.getRotationStep(axis, pieceView);
        }
        GearInfo gearInfo = GearPiece.getGearInfo(pieceView.width, pieceView.height);
        // A quarter of one tooth pitch, for example 2π / 32 * 0.5 ≈ 0.098 rad with 16 teeth.
        return 6.2831855f / (gearInfo.numTeeth * 2) * 0.5f;
    }
}
