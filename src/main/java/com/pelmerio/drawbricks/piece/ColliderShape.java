/*
 * Builds the collision data for a piece: a Geometry, the physics Shapes made from it, and a mass
 * taken from the geometry's volume. The PieceView constructor picks a shape family from the
 * piece's collider type. While it builds, it turns off studs and halves curve segments on the
 * shared PieceHelper, and it puts both back afterwards. If building throws, it falls back to a box
 * of the view's size. Model pieces get their shapes from named markers through
 * createColliderShapesFromMarkers, which also merges each marker's geometry into the geometry
 * passed in.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.GeometrySimplifier;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.GearShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class ColliderShape {
    public final Piece.ColliderType type;
    public final Geometry geometry;
    public final Shape[] shapes;
    /**
     * Set by computeMass; zero when the geometry is null.
     */
    public final float mass;

    public ColliderShape(Piece.ColliderType type, Geometry geometry, Shape... shapes) {
        this.geometry = geometry;
        this.shapes = shapes;
        this.mass = computeMass(this.geometry);
        this.type = type;
    }

    /**
     * Wraps any geometry as one triangle-mesh shape typed TRIMESH.
     */
    public ColliderShape(Geometry geometry) {
        this.geometry = geometry;
        this.shapes = new Shape[]{new TrimeshShape(geometry)};
        this.mass = computeMass(this.geometry);
        this.type = Piece.ColliderType.TRIMESH;
    }

    public ColliderShape(PieceView view) {
        Geometry geometry = null;
        Shape[] shapes = null;
        this.type = view.piece.getColliderType();

        short width = view.width;
        short depth = view.depth;
        short height = view.height;

        // The helper belongs to the piece, so its settings are saved here and restored in finally,
        // even when building fails.
        PieceHelper helper = view.piece.helper;
        short helperCurveSegments = helper.curveSegments;
        boolean helperEnableStud = helper.enableStud;
        try {
            // Set helper properties to generate a geometry compatible with the shape.
            helper.enableStud = false;
            // Integer division on a short: 16 segments become 8, and 1 becomes 0.
            helper.curveSegments /= 2;
            switch (this.type) {
                case BOX:
                    geometry = new BoxGeometry(width, height, depth);
                    shapes = new Shape[]{
                            new BoxShape(width, height, depth)
                    };
                    break;
                case CAPSULE:
                    // When depth exceeds height the capsule lies along Z: the geometry is built
                    // upright and turned a quarter turn about X, and the shape uses axis index 2.
                    // For width 40, height 20, depth 80 the radius is 20 and the length is 80.
                    // Otherwise it stands along Y (axis 1), with its radius taken from width and
                    // depth.
                    if (depth > height) {
                        int radius = Math.max(width, height) / 2;
                        geometry = new CapsuleGeometry(radius, depth, 8).rotateX(1.5707964f);
                        shapes = new Shape[]{
                                new CapsuleShape(radius, depth, 2)
                        };
                    } else {
                        int radius = Math.max(width, depth) / 2;
                        geometry = new CapsuleGeometry(radius, height, 8);
                        shapes = new Shape[]{
                                new CapsuleShape(radius, height, 1)
                        };
                    }
                    break;
                case CYLINDER:
                    int radius = Math.max(width, depth) / 2;
                    geometry = new CylinderGeometry(radius, radius, height, 8);
                    shapes = new Shape[]{
                            new CylinderShape(radius, height, 8)
                    };
                    break;
                case WHEEL:
                    // The radius comes from the larger of height and depth, halved, minus 4:
                    // height 64 and depth 48 give 28. Turning about Z lays the axis along X, so
                    // width becomes the wheel's thickness.
                    int wheelRadius = Math.max(height, depth) / 2 - 4;
                    geometry = new CylinderGeometry(wheelRadius, wheelRadius, width, 12)
                            .rotateZ(1.5707964f);
                    // The physics shape is a convex polyhedron built from the same cylinder
                    // geometry, not a true cylinder.
                    shapes = new Shape[]{
                            new PolyhedronShape(geometry)
                    };
                    break;
                case SPHERE:
                    int sphereRadius = Mathf.max(width, height, depth) / 2;
                    geometry = new SphereGeometry(sphereRadius, 8, 4);
                    shapes = new Shape[]{
                            new SphereShape(sphereRadius)
                    };
                    break;
                case MODEL:
                    PieceHelper.loadModelGeometry(view.piece);
                    // The collider geometry starts empty and grows only from the marker shapes
                    // merged into it.
                    geometry = new Geometry();
                    // Null when the piece has no collider markers.
                    shapes = createColliderShapesFromMarkers(view, geometry);
                    break;
                case GEAR:
                    // A cylinder of the inner radius stands in for the visual geometry, with depth
                    // as its thickness along Z after the X turn. GearShape adds the teeth on the
                    // physics side.
                    GearPiece.GearInfo gearInfo = GearPiece.getGearInfo(width, height);
                    geometry = new CylinderGeometry(gearInfo.innerRadius, gearInfo.innerRadius, depth, 12)
                            .rotateX(1.5707964f);
                    shapes = new Shape[]{
                            new GearShape(gearInfo.innerRadius, gearInfo.teethHeight, gearInfo.numTeeth, depth)};
                    break;
                case NONE:
                    // Two crossed unit planes scaled to the view's size, with no physics shape, so
                    // shapes stays null.
                    geometry = new PlaneGeometry(1, 1)
                            .merge(new PlaneGeometry(1, 1)
                                    .rotateY(1.5707964f))
                            .scale(width, height, depth);
                    break;
                case POLYHEDRON:
                    if (view.piece instanceof TransformablePiece) {
                        // Instanced views rebuild the geometry from the piece, scaled by the
                        // config's scale. Other views clone the mesh's geometry so that the
                        // clearing below does not touch the rendered mesh.
                        if (view.useInstancedMesh) {
                            Vector3 scale = new Vector3();
                            ((TransformablePiece) view.piece)
                                    .getScale((ContentValues) view.getAttribute("config"), scale);
                            geometry = view.piece.createGeometry().scale(scale.x, scale.y, scale.z);
                        } else {
                            geometry = view.viewMesh.getGeometry().clone();
                        }

                        // Meshes of 100 to 200 vertices keep half their detail, and larger ones
                        // keep a quarter: 150 vertices give ratio 0.5, 300 give 0.25.
                        if (geometry.vertices.count() >= 100) {
                            float ratio = geometry.vertices.count() > 200 ? 0.25f : 0.50f;
                            geometry = new GeometrySimplifier().simplify(geometry, ratio);
                        }
                    } else if (view.piece instanceof FloorPiece) {
                        geometry = view.viewMesh.getGeometry().clone();
                    } else {
                        geometry = view.piece.createGeometry();

                        // Mirrored pieces are flipped on X so the collider matches what is drawn.
                        if (view.piece.isMirrored()) {
                            geometry = geometry.mirrorX();
                        }
                    }

                    shapes = new Shape[]{
                            new PolyhedronShape(geometry)
                    };
                    break;
                case TRIMESH:
                    geometry = view.piece.createGeometry();

                    if (view.piece.isMirrored()) {
                        geometry = geometry.mirrorX();
                    }
                    shapes = new Shape[]{
                            new TrimeshShape(geometry)
                    };
                    break;
            }
        } catch (Exception ex) {
            // There was a problem generating the collider shape, we apply a failsafe shape, a simple box.
            geometry = new BoxGeometry(width, height, depth);
            shapes = new Shape[]{
                    new BoxShape(width, height, depth)};
        } finally {
            helper.enableStud = helperEnableStud;
            helper.curveSegments = helperCurveSegments;
        }

        // Collision uses positions only, so normals and UVs are dropped before the geometry is
        // stored.
        if (geometry != null) {
            geometry.normals.clear();
            geometry.uvs.clear();
        }
        this.geometry = geometry;
        this.shapes = shapes;

        this.mass = computeMass(this.geometry);
    }

    /**
     * Works in two passes. The first counts the collider markers and numbers each by shapeIndex.
     * The second builds the shapes in that same order, so shapes[i] belongs to the marker with
     * shapeIndex i. Returns null when no marker matches.
     */
    public static Shape[] createColliderShapesFromMarkers(PieceView view, Geometry geometry) {
        ArrayList<Marker> markers = view.piece.getMarkers();
        QuickHull quickHull = new QuickHull();

        Vector3 scale = view.hasAttribute("scale") ? (Vector3) view.getAttribute("scale") : null;

        int count = 0;
        for (Marker marker : markers) {
            if (marker.name.equals("ColliderShape")
                    || marker.name.equals("ColliderTrimesh")
                    || marker.name.equals("ColliderCapsule")) {
                // The index is cast to byte, so counts above 127 wrap.
                marker.shapeIndex = (byte) count++;
            }
        }

        if (count == 0) {
            return null;
        }

        Shape[] shapes = new Shape[count];
        count = 0;

        for (Marker marker : markers) {
            float[] vertices = marker.vertices;
            if (scale != null) {
                // Scaling works on a copy, so the marker's own vertices stay unscaled for other
                // views.
                vertices = marker.vertices.clone();
                float[] matrix = Matrix4.makeScale(Matrix4.getInstance(), scale.x, scale.y, scale.z);
                Matrix4.applyToVector3Array(matrix, vertices, 0, vertices.length);
            }

            switch (marker.name) {
                case "ColliderShape": {
                    // The convex hull of the marker's points gives both the physics polyhedron and
                    // the display geometry, so the two agree.
                    quickHull.compute(vertices);

                    shapes[count] = new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false));
                    shapes[count].setTag(marker.tag);

                    geometry.merge(quickHull.getGeometry(false));
                    count++;
                }
                break;
                case "ColliderTrimesh":
                    shapes[count] = new TrimeshShape(vertices);
                    shapes[count].setTag(marker.tag);

                    geometry.merge(new Geometry().setVertices(vertices));
                    count++;
                    break;
                case "ColliderCapsule":
                    // A capsule is fitted to the bounding box. Height is the largest extent;
                    // direction is the axis holding it (the last one on ties); the radius is half
                    // the smallest positive extent. Size (10, 40, 12) gives height 40, direction
                    // 1, radius 5. The shape is then offset to the box center.
                    Box3 box = new Box3().setFromArray(vertices);
                    Vector3 size = box.getSize();
                    float height = Mathf.max(size.x, size.y, size.z);
                    float radius = Float.MAX_VALUE;
                    int direction = -1;
                    for (int i = 0; i < 3; i++) {
                        float value = size.getValueAt(i);
                        if (height == value) {
                            direction = i;
                        }
                        if (value > 0) {
                            radius = Math.min(radius, value);
                        }
                    }

                    CapsuleShape capsule = new CapsuleShape(radius * 0.5f, height, direction);
                    capsule.setLocalOffset(box.getCenter());

                    shapes[count] = capsule;
                    shapes[count].setTag(marker.tag);

                    geometry.merge(shapes[count].toGeometry());
                    count++;
                    break;
            }
        }
        return shapes;
    }

    /**
     * Divides the volume by 64² (4096): a 64×64×64 box weighs 64.
     */
    static private float computeMass(Geometry geometry) {
        if (geometry == null) {
            return 0;
        }
        float blockSize = 64;
        return (float) (geometry.getVolume() / Math.pow(blockSize, 2));
    }
}
