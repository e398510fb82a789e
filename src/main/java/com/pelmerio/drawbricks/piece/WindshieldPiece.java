/*
 * Windshield model piece that stretches its base mesh to the piece's size, can cut two window
 * holes out of it, and builds a three-part collider. getGeometry adjusts the mesh only when no
 * cached geometry existed, and the perforated variant stores its cut result in cachedGeometry
 * itself. getName appends the dimensions and perforation flag, so differently sized or cut
 * windshields get distinct names.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.GeometrySlicer;
import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

public class WindshieldPiece extends ModelPiece implements BaseCockpitPiece, CreateColliderShapeListener {
    private boolean perforated = false;

    public WindshieldPiece(PieceHelper helper) {
        super(helper);
        this.colliderType = ColliderType.MODEL;
    }

    public void setPerforated(boolean value) {
        perforated = value;
    }

    @Override
    public Geometry getGeometry() {
        // Checked before super.getGeometry so the vertex shifting below happens only on the call
        // that found nothing cached.
        boolean isCached = cachedGeometry != null;
        Geometry geometry = super.getGeometry();
        if (!isCached) {
            Vector3 geometrySize = new Box3().setFromArray(geometry.vertices.array()).getSize();
            // Each offset is half the gap between the piece size and the mesh bounds. For example,
            // width 100 over a mesh 80 wide gives offsetX 10, moving a vertex at x 40 to 50 and
            // one at x -40 to -50.
            float offsetX = (width - geometrySize.x) / 2f;
            float offsetY = (height - geometrySize.y) / 2f;
            float offsetZ = (depth - geometrySize.z) / 2f;
            Vector3 vertex = new Vector3();
            for (int i = 0; i < geometry.vertices.count(); i++) {
                vertex.fromArrayBuffer(geometry.vertices, i);
                vertex.x = vertex.x > -0.00001f ? vertex.x + offsetX : vertex.x < 0.00001f ? vertex.x - offsetX : vertex.x;
                // Z is tested against the vertex's original y, so it must be updated before y; a
                // vertex whose z and y are both at or above 0.00001 keeps its z.
                vertex.z = vertex.z > -0.00001f && vertex.y < 0.00001f ? vertex.z + offsetZ : vertex.z < 0.00001f ? vertex.z - offsetZ : vertex.z;
                vertex.y = vertex.y > -0.00001f ? vertex.y + offsetY : vertex.y < 0.00001f ? vertex.y - offsetY : vertex.y;
                geometry.vertices.set(i, vertex.x, vertex.y, vertex.z);
            }
            if (perforated) {
                // Perforated glass drops the reflection material.
                useReflectionMaterial = false;
                Shape shape = new Shape();
                // Each hole is a rounded rectangle (width / 2) - 32 wide and height - 28 tall,
                // extruded to twice the depth so it passes fully through; width 160 and height 60
                // give 48 by 32 holes.
                shape.roundRect(0f, 0f, (width / 2) - 32, height - 28, 4f);
                ShapeGeometry.Options options = new ShapeGeometry.Options(depth * 2, 4);
                options.useUVs = false;
                Geometry holeGeometry = new ShapeGeometry(shape, options).center().translateY(2f);
                holeGeometry = holeGeometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
                Geometry holesGeometry = new Geometry();
                // The two copies are aligned against x = 4 and x = -4, one on each side of the
                // centre, and subtracted together in a single CSG step.
                holesGeometry.merge(holeGeometry.clone().alignTo(new Vector3(4, 0, 0), Geometry.AlignMode.POSITIVE, null, null));
                holesGeometry.merge(holeGeometry.clone().alignTo(new Vector3(-4, 0, 0), Geometry.AlignMode.NEGATIVE, null, null));
                CSG csg = new CSG(geometry).subtract(new CSG(holesGeometry));
                geometry = csg.toGeometry();
                cachedGeometry = geometry;
            }
        }
        return geometry;
    }

    @Override
    public ColliderShape createColliderShape(PieceView pieceView) {
        // The closed profile runs from (depth - 32, 0) along the base to depth, up to height, back
        // to 0, down 10, then along a slope to its start.
        Shape colliderShape = new Shape();
        colliderShape.moveTo(depth - 32, 0);
        colliderShape.lineTo(depth, 0);
        colliderShape.lineTo(depth, height);
        colliderShape.lineTo(0, height);
        colliderShape.lineTo(0, height - 10);
        colliderShape.lineTo(depth - 32, 0);
        // Side walls are this profile extruded 32 units, turned and centred, then aligned against
        // either end of the half width.
        ShapeGeometry.Options options = new ShapeGeometry.Options(32, 1);
        options.useUVs = false;
        Geometry side1Geometry = new ShapeGeometry(colliderShape, options);
        side1Geometry.rotateY((float) (Math.PI / 2)).rotateZ((float) -Math.PI).center();
        short halfWidth = (short) (width / 2f);
        Geometry side1GeometryLeft = side1Geometry.clone().alignTo(new Vector3(-halfWidth, 0, 0), Geometry.AlignMode.POSITIVE, null, null);
        Geometry side1GeometryRight = side1Geometry.clone().alignTo(new Vector3(halfWidth, 0, 0), Geometry.AlignMode.NEGATIVE, null, null);
        options = new ShapeGeometry.Options(width, 1);
        options.useUVs = false;
        Geometry side2Geometry = new ShapeGeometry(colliderShape, options);
        side2Geometry.rotateY((float) (Math.PI / 2)).rotateZ((float) -Math.PI).center();
        // The cutting plane's tilt follows that slope, atan2(depth - 32, height - 10); depth 64
        // and height 42 give atan2(32, 32), 45 degrees. Slicing the full-width extrusion along it
        // yields the middle part.
        float angle = (float) Math.atan2(depth - 32, height - 10);
        Plane cuttingPlane = new Plane(Vector3.right, -angle, new Vector3(0, height / 2, -(depth / 2) + 16));
        Geometry side2GeometryCuttedByPlane = GeometrySlicer.slice(side2Geometry, cuttingPlane);
        Geometry mergedGeometry = new Geometry().merge(side1GeometryLeft).merge(side2GeometryCuttedByPlane).merge(side1GeometryRight);
        // Physics gets three separate polyhedra, while the merged mesh carries all three parts
        // together.
        return new ColliderShape(colliderType, mergedGeometry, new PolyhedronShape(side1GeometryLeft), new PolyhedronShape(side2GeometryCuttedByPlane), new PolyhedronShape(side1GeometryRight));
    }

    @Override
    public String getName() {
        return super.getName() + "-" + getDimensionAsString() + "-" + (perforated ? 1 : 0);
    }
}
