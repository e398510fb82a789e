package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Grids to show, and snapping of positions to a grid. A piece is snapped by its lower corner:
 * along each axis its centre goes where the corner (centre minus half the size) lands on a
 * multiple of the grid step, so pieces of any size line up edge to edge.
 */
public class GridHelper {

    /**
     * The default grid step, one stud.
     */
    public static final float GRID_SIZE = 32f;

    /**
     * Colours (0xRRGGBB) and widths of a surface grid's lines; the centre lines cross at its
     * origin.
     */
    public static class Options {
        public int lineColor = 0xFFFFFF;
        public int centerLineColor = 0xFF0000;
        public float lineWidth = 1f;
        public float centerLineWidth = 2f;
    }

    private final int size;
    private final int divisions;

    /**
     * A floor grid in the XZ plane from -size to size on both axes, with divisions cells along
     * each side; create() makes its lines.
     */
    public GridHelper(int size, int divisions) {
        this.size = size;
        this.divisions = divisions;
    }

    /**
     * The grid's lines: [0] those off the centre, [1] the two centre lines, each with its own
     * material so that each can take its own colour.
     */
    public Line[] create() {
        ArrayList<Vector3> lines = new ArrayList<>();
        ArrayList<Vector3> centerLines = new ArrayList<>();
        float step = 2f * size / divisions;
        for (int i = 0; i <= divisions; i++) {
            float k = -size + i * step;
            ArrayList<Vector3> target = Math.abs(k) < step / 2f ? centerLines : lines;
            target.add(new Vector3(-size, 0, k));
            target.add(new Vector3(size, 0, k));
            target.add(new Vector3(k, 0, -size));
            target.add(new Vector3(k, 0, size));
        }
        return new Line[]{new Line(lines, new LineMaterial(0x888888, 1)),
                new Line(centerLines, new LineMaterial(0x444444, 1))};
    }

    /**
     * A square grid of size by size in the XZ plane, centred on the origin, with divisions cells
     * along each side; the centre lines are darker.
     */
    public static Object3D create(int size, int divisions) {
        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        float half = size / 2f;
        float step = (float) size / divisions;
        for (int i = 0; i <= divisions; i++) {
            float k = -half + i * step;
            int color = Math.abs(k) < step / 2f ? 0x444444 : 0x888888;
            vertices.add(new Vector3(-half, 0, k));
            vertices.add(new Vector3(half, 0, k));
            vertices.add(new Vector3(k, 0, -half));
            vertices.add(new Vector3(k, 0, half));
            for (int j = 0; j < 4; j++) colors.add(color);
        }
        LineMaterial material = new LineMaterial(0x888888, 1);
        material.setColors(colors);
        return new Line(vertices, material);
    }

    public static Object3D create(Vector3 position, Vector3 direction, int gridSize, List<Object3D> objects) {
        return create(position, direction, gridSize, objects, new Options());
    }

    /**
     * A grid over the surface through position facing direction: the faces of the objects that
     * lie on that plane and face the same way form the first child, a mesh in the grid's own
     * frame (origin at position, x and y along the surface, z along direction); the grid lines,
     * gridSize apart from the origin, cover its bounds.
     */
    public static Object3D create(Vector3 position, Vector3 direction, int gridSize, List<Object3D> objects,
                                  Options options) {
        Vector3 n = direction.clone().normalize();
        Vector3 u = axisU(n);
        Vector3 v = n.clone().cross(u).normalize();

        Object3D container = new Object3D();
        container.position.copy(position);
        container.quaternion.lookAt(n, v);

        ArrayList<Float> surface = new ArrayList<>();
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        Vector3 c = new Vector3();
        Vector3 edge1 = new Vector3();
        Vector3 edge2 = new Vector3();
        for (Object3D object : objects) {
            Geometry geometry = object.getGeometry();
            if (geometry == null || geometry.vertices.isEmpty()) continue;
            object.updateMatrixWorld();
            int step = geometry.isIndexed() ? 3 : 9;
            int end = geometry.isIndexed() ? geometry.indices.length() : geometry.vertices.length();
            for (int i = 0; i + step - 1 < end; i += step) {
                geometry.getTriangleAt(i, a, b, c, object.matrixWorld);
                edge1.subVectors(b, a);
                edge2.subVectors(c, a);
                Vector3 normal = edge1.cross(edge2).normalize();
                if (normal.dot(n) < 0.999f) continue;
                if (Math.abs(a.clone().sub(position).dot(n)) > 0.5f) continue;
                for (Vector3 p : new Vector3[]{a, b, c}) {
                    Vector3 d = p.clone().sub(position);
                    surface.add(d.dot(u));
                    surface.add(d.dot(v));
                    surface.add(0f);
                }
            }
        }

        float[] array = new float[surface.size()];
        for (int i = 0; i < array.length; i++) array[i] = surface.get(i);
        Geometry surfaceGeometry = new Geometry().setVertices(array);
        MeshMaterial surfaceMaterial = new MeshMaterial(options.lineColor);
        surfaceMaterial.setTransparent(true);
        surfaceMaterial.setOpacity(0.1f);
        container.addChild(new Mesh(surfaceGeometry, surfaceMaterial));

        if (array.length > 0) {
            Box3 bounds = surfaceGeometry.computeBoundingBox();
            container.addChild(createLines(bounds, gridSize, false, options.lineColor, options.lineWidth));
            container.addChild(createLines(bounds, gridSize, true, options.centerLineColor, options.centerLineWidth));
        }
        return container;
    }

    /**
     * Lines at multiples of the step within the bounds (in the plane z = 0.5, just off the
     * surface); only the two through the origin when center is set, all the others otherwise.
     */
    private static Line createLines(Box3 bounds, float step, boolean center, int color, float width) {
        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (int k = (int) Math.ceil(bounds.min.x / step); k * step <= bounds.max.x; k++) {
            if ((k == 0) != center) continue;
            vertices.add(new Vector3(k * step, bounds.min.y, 0.5f));
            vertices.add(new Vector3(k * step, bounds.max.y, 0.5f));
        }
        for (int k = (int) Math.ceil(bounds.min.y / step); k * step <= bounds.max.y; k++) {
            if ((k == 0) != center) continue;
            vertices.add(new Vector3(bounds.min.x, k * step, 0.5f));
            vertices.add(new Vector3(bounds.max.x, k * step, 0.5f));
        }
        for (int i = 0; i < vertices.size(); i++) colors.add(color);
        LineMaterial material = new LineMaterial(color, 1);
        material.setColors(colors);
        material.setLineWidth(width);
        return new Line(vertices, material);
    }

    /**
     * The surface's first axis: horizontal across it, or +X on floors and ceilings.
     */
    private static Vector3 axisU(Vector3 n) {
        if (Math.abs(n.y) > 0.99f) return new Vector3(1, 0, 0);
        return new Vector3(0, 1, 0).cross(n).normalize();
    }

    /**
     * Rounds the point's position on the surface (facing direction) to multiples of gridSize,
     * leaving its height above the surface as it is; returns the point.
     */
    public static Vector3 snapToGrid(Vector3 point, Vector3 direction, int gridSize) {
        Vector3 n = direction.clone().normalize();
        Vector3 u = axisU(n);
        Vector3 v = n.clone().cross(u).normalize();
        float a = Math.round(point.dot(u) / gridSize) * (float) gridSize;
        float b = Math.round(point.dot(v) / gridSize) * (float) gridSize;
        float c = point.dot(n);
        return point.set(u.x * a + v.x * b + n.x * c, u.y * a + v.y * b + n.y * c, u.z * a + v.z * b + n.z * c);
    }

    /**
     * The nearest multiple of size.
     */
    public static float snapToGrid(float value, float size) {
        return Math.round(value / size) * size;
    }

    /**
     * Snaps a piece of the given size to the default grid; returns the position.
     */
    public static Vector3 snapToGrid(Vector3 position, Vector3 size) {
        return snapToGrid(position, GRID_SIZE, size);
    }

    public static Vector3 snapToGrid(Vector3 position, float gridSize, Vector3 size) {
        return snapToGrid(position, new Vector3(gridSize, gridSize, gridSize), size);
    }

    /**
     * Snaps a piece of the given size with a grid step per axis; returns the position.
     */
    public static Vector3 snapToGrid(Vector3 position, Vector3 gridSize, Vector3 size) {
        return position.set(snapAxis(position.x, gridSize.x, size.x),
                snapAxis(position.y, gridSize.y, size.y),
                snapAxis(position.z, gridSize.z, size.z));
    }

    private static float snapAxis(float center, float step, float size) {
        if (step <= 0) return center;
        float half = size / 2f;
        return Math.round((center - half) / step) * step + half;
    }
}
