/*
 * Boolean operations on solids given as triangle meshes, worked in double precision. The
 * constructor turns each triangle that has an area into a polygon with its plane, vertex normals
 * and UVs. union, subtract and intersect each deep-copy both polygon lists and build a Node tree
 * from each. They clip the trees against each other, inverting where needed, then merge the
 * surviving polygons into one tree. toGeometry fans each resulting polygon back into triangles.
 * Trees are built and walked with explicit stacks, and the result takes the hasUVs value of the
 * solid the method is called on.
 */
package com.pelmerio.bricks3dengine.extras.csg;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Boolean operations on closed meshes with binary space partitioning trees: each solid's polygons
 * are sorted into a tree of their planes, and each side keeps the parts of the other that lie
 * outside (or inside) it. Normals and UVs are carried along and interpolated where polygons are
 * split. Operations leave both inputs unchanged.
 */
public class CSG {

    /**
     * Points this close to a plane count as lying in it.
     */
    private static final double EPSILON = 1e-4;

    /**
     * Bit flags: OR-ing the classes of a polygon's vertices gives FRONT | BACK = SPANNING when it
     * crosses a plane, and COPLANAR only when every vertex lies in the plane.
     */
    private static final int COPLANAR = 0, FRONT = 1, BACK = 2, SPANNING = 3;

    private ArrayList<Polygon> polygons = new ArrayList<>();
    /**
     * Decides whether toGeometry writes a UV buffer.
     */
    private boolean hasUVs;

    private CSG() {
    }

    public CSG(Geometry geometry) {
        hasUVs = !geometry.uvs.isEmpty();
        boolean hasNormals = !geometry.normals.isEmpty();
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3 na = new Vector3(), nb = new Vector3(), nc = new Vector3();
        Vector2 ta = new Vector2(), tb = new Vector2(), tc = new Vector2();
        // Takes each triangle's corners, normals and UVs through the index values the geometry
        // yields.
        for (int index : geometry) {
            geometry.getVerticesAt(index, a, b, c);
            Vector3 faceNormal = new Vector3().subVectors(b, a).cross(new Vector3().subVectors(c, a));
            // A triangle without area has no plane to split by, so it is dropped.
            if (faceNormal.lengthSq() < 1e-12f) {
                continue; // no area, no plane
            }
            faceNormal.normalize();
            if (hasNormals) {
                geometry.getNormalsAt(index, na, nb, nc);
            } else {
                na.copy(faceNormal);
                nb.copy(faceNormal);
                nc.copy(faceNormal);
            }
            if (hasUVs) {
                geometry.getUVsAt(index, ta, tb, tc);
            }
            // Vertex copies the coordinates, so reusing the scratch vectors across triangles is
            // fine.
            ArrayList<Vertex> vertices = new ArrayList<>(3);
            vertices.add(new Vertex(a, na, ta));
            vertices.add(new Vertex(b, nb, tb));
            vertices.add(new Vertex(c, nc, tc));
            polygons.add(new Polygon(vertices));
        }
    }

    /**
     * Deep, because the tree operations flip and split polygons in place; this keeps both operands
     * unchanged.
     */
    private CSG copy() {
        CSG csg = new CSG();
        csg.hasUVs = hasUVs;
        for (Polygon polygon : polygons) {
            csg.polygons.add(polygon.copy());
        }
        return csg;
    }

    private static CSG fromPolygons(List<Polygon> polygons, boolean hasUVs) {
        CSG csg = new CSG();
        // The list is new, but the polygons are the ones passed in.
        csg.polygons = new ArrayList<>(polygons);
        csg.hasUVs = hasUVs;
        return csg;
    }

    /**
     * Everything in either solid.
     */
    public CSG union(CSG csg) {
        // a keeps what lies outside b, and b keeps what lies outside a. The invert, clip, invert
        // step drops b's faces that lie in a face of a and face the same way, so shared surfaces
        // appear once.
        Node a = new Node(copy().polygons);
        Node b = new Node(csg.copy().polygons);
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        return fromPolygons(a.allPolygons(), hasUVs);
    }

    /**
     * This solid without the other.
     */
    public CSG subtract(CSG csg) {
        // A - B is computed as the inverse of (inverse of A) union B.
        Node a = new Node(copy().polygons);
        Node b = new Node(csg.copy().polygons);
        a.invert();
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        a.invert();
        return fromPolygons(a.allPolygons(), hasUVs);
    }

    /**
     * What both solids hold.
     */
    public CSG intersect(CSG csg) {
        // A ∩ B is computed as the inverse of (inverse of A) union (inverse of B).
        Node a = new Node(copy().polygons);
        Node b = new Node(csg.copy().polygons);
        a.invert();
        b.clipTo(a);
        b.invert();
        a.clipTo(b);
        b.clipTo(a);
        a.build(b.allPolygons());
        a.invert();
        return fromPolygons(a.allPolygons(), hasUVs);
    }

    /**
     * A triangle list with vertex normals, and UVs when this solid's geometry had them.
     */
    public Geometry toGeometry() {
        int triangles = 0;
        for (Polygon polygon : polygons) {
            // A polygon with n corners fans into n - 2 triangles; a quad produced by a split gives
            // 2.
            triangles += polygon.vertices.size() - 2;
        }
        float[] positions = new float[triangles * 9];
        float[] normals = new float[triangles * 9];
        float[] uvs = hasUVs ? new float[triangles * 6] : null;
        int t = 0;
        for (Polygon polygon : polygons) {
            List<Vertex> vertices = polygon.vertices;
            // Fans from the first corner, keeping the polygon's winding.
            for (int i = 1; i + 1 < vertices.size(); i++, t++) {
                Vertex[] corners = {vertices.get(0), vertices.get(i), vertices.get(i + 1)};
                for (int k = 0; k < 3; k++) {
                    Vertex v = corners[k];
                    int p = t * 9 + k * 3;
                    positions[p] = (float) v.x;
                    positions[p + 1] = (float) v.y;
                    positions[p + 2] = (float) v.z;
                    normals[p] = (float) v.nx;
                    normals[p + 1] = (float) v.ny;
                    normals[p + 2] = (float) v.nz;
                    if (uvs != null) {
                        uvs[t * 6 + k * 2] = (float) v.u;
                        uvs[t * 6 + k * 2 + 1] = (float) v.v;
                    }
                }
            }
        }
        Geometry geometry = new Geometry();
        geometry.setVertices(positions);
        geometry.setNormals(normals);
        if (uvs != null) {
            geometry.setUVs(uvs);
        }
        return geometry;
    }

    private static final class Vertex {
        /**
         * Doubles limit the error that builds up over repeated splits.
         */
        double x, y, z, nx, ny, nz, u, v;

        Vertex(Vector3 position, Vector3 normal, Vector2 uv) {
            x = position.x;
            y = position.y;
            z = position.z;
            nx = normal.x;
            ny = normal.y;
            nz = normal.z;
            u = uv.x;
            v = uv.y;
        }

        Vertex(Vertex o) {
            x = o.x; y = o.y; z = o.z;
            nx = o.nx; ny = o.ny; nz = o.nz;
            u = o.u; v = o.v;
        }

        void flip() {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }

        /**
         * Linear in every field: t = 0 gives a copy of this vertex, and t = 1 gives o.
         */
        Vertex interpolate(Vertex o, double t) {
            Vertex r = new Vertex(this);
            r.x += (o.x - x) * t;
            r.y += (o.y - y) * t;
            r.z += (o.z - z) * t;
            r.nx += (o.nx - nx) * t;
            r.ny += (o.ny - ny) * t;
            r.nz += (o.nz - nz) * t;
            r.u += (o.u - u) * t;
            r.v += (o.v - v) * t;
            return r;
        }
    }

    private static final class Plane {
        /**
         * The plane is n·p = w, with n of unit length.
         */
        double nx, ny, nz, w;

        static Plane fromPoints(Vertex a, Vertex b, Vertex c) {
            double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
            double acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
            Plane plane = new Plane();
            // (b - a) × (c - a): a counter-clockwise triangle faces its normal. The constructor
            // skips triangles without area, so length is not zero for them.
            plane.nx = aby * acz - abz * acy;
            plane.ny = abz * acx - abx * acz;
            plane.nz = abx * acy - aby * acx;
            double length = Math.sqrt(plane.nx * plane.nx + plane.ny * plane.ny + plane.nz * plane.nz);
            plane.nx /= length;
            plane.ny /= length;
            plane.nz /= length;
            plane.w = plane.nx * a.x + plane.ny * a.y + plane.nz * a.z;
            return plane;
        }

        Plane copy() {
            Plane plane = new Plane();
            plane.nx = nx;
            plane.ny = ny;
            plane.nz = nz;
            plane.w = w;
            return plane;
        }

        void flip() {
            nx = -nx;
            ny = -ny;
            nz = -nz;
            w = -w;
        }

        /**
         * Signed: positive in front of the plane, that is on the side the normal points to.
         */
        double distance(Vertex v) {
            return nx * v.x + ny * v.y + nz * v.z - w;
        }

        /**
         * Puts polygon, or its pieces on each side, into the lists; a polygon in the plane goes to
         * coplanarFront or coplanarBack by the way it faces.
         */
        void splitPolygon(Polygon polygon, List<Polygon> coplanarFront, List<Polygon> coplanarBack,
                          List<Polygon> front, List<Polygon> back) {
            int polygonType = 0;
            int n = polygon.vertices.size();
            int[] types = new int[n];
            for (int i = 0; i < n; i++) {
                double t = distance(polygon.vertices.get(i));
                int type = t < -EPSILON ? BACK : t > EPSILON ? FRONT : COPLANAR;
                polygonType |= type;
                types[i] = type;
            }
            switch (polygonType) {
                case COPLANAR:
                    double facing = nx * polygon.plane.nx + ny * polygon.plane.ny + nz * polygon.plane.nz;
                    (facing > 0 ? coplanarFront : coplanarBack).add(polygon);
                    break;
                case FRONT:
                    front.add(polygon);
                    break;
                case BACK:
                    back.add(polygon);
                    break;
                default:
                    ArrayList<Vertex> f = new ArrayList<>();
                    ArrayList<Vertex> b = new ArrayList<>();
                    // Walks each edge. Corners in the plane go into both pieces, and the back
                    // piece gets a copy so the pieces share no Vertex.
                    for (int i = 0; i < n; i++) {
                        int j = (i + 1) % n;
                        int ti = types[i], tj = types[j];
                        Vertex vi = polygon.vertices.get(i), vj = polygon.vertices.get(j);
                        if (ti != BACK) f.add(vi);
                        if (ti != FRONT) b.add(ti != BACK ? new Vertex(vi) : vi);
                        if ((ti | tj) == SPANNING) {
                            // Where the edge crosses the plane. For the plane z = 0 with vi.z = -1
                            // and vj.z = 3, t = 1 / 4 = 0.25, which lands at z = 0.
                            double t = (w - (nx * vi.x + ny * vi.y + nz * vi.z))
                                    / (nx * (vj.x - vi.x) + ny * (vj.y - vi.y) + nz * (vj.z - vi.z));
                            Vertex v = vi.interpolate(vj, t);
                            f.add(v);
                            b.add(new Vertex(v));
                        }
                    }
                    // Both pieces keep a copy of the original plane instead of computing a new one
                    // from their corners.
                    if (f.size() >= 3) front.add(new Polygon(f, polygon.plane.copy()));
                    if (b.size() >= 3) back.add(new Polygon(b, polygon.plane.copy()));
                    break;
            }
        }
    }

    private static final class Polygon {
        final ArrayList<Vertex> vertices;
        final Plane plane;

        Polygon(ArrayList<Vertex> vertices) {
            this(vertices, Plane.fromPoints(vertices.get(0), vertices.get(1), vertices.get(2)));
        }

        Polygon(ArrayList<Vertex> vertices, Plane plane) {
            this.vertices = vertices;
            this.plane = plane;
        }

        Polygon copy() {
            ArrayList<Vertex> copies = new ArrayList<>(vertices.size());
            for (Vertex v : vertices) {
                copies.add(new Vertex(v));
            }
            return new Polygon(copies, plane.copy());
        }

        void flip() {
            java.util.Collections.reverse(vertices);
            for (Vertex v : vertices) {
                v.flip();
            }
            plane.flip();
        }
    }

    /**
     * A node of the tree: a splitting plane, the polygons in it, and the subtrees in front of and
     * behind it. Built and walked without recursion, so deep trees cannot overflow the stack.
     */
    private static final class Node {
        /**
         * A null plane marks a node that has received no polygons.
         */
        Plane plane;
        Node front, back;
        final ArrayList<Polygon> polygons = new ArrayList<>();

        Node(List<Polygon> polygons) {
            build(polygons);
        }

        Node() {
        }

        /**
         * Every node in breadth-first order, parents before children, so whole-tree walks need no
         * recursion.
         */
        private List<Node> nodes() {
            ArrayList<Node> nodes = new ArrayList<>();
            nodes.add(this);
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (node.front != null) nodes.add(node.front);
                if (node.back != null) nodes.add(node.back);
            }
            return nodes;
        }

        /**
         * Solid space becomes empty space and the other way round.
         */
        void invert() {
            // The node list is collected before any children are swapped, so the swaps do not
            // disturb the walk.
            for (Node node : nodes()) {
                for (Polygon polygon : node.polygons) {
                    polygon.flip();
                }
                if (node.plane != null) {
                    node.plane.flip();
                }
                Node front = node.front;
                node.front = node.back;
                node.back = front;
            }
        }

        /**
         * The parts of polygons that lie outside the solid of this tree.
         */
        List<Polygon> clipPolygons(List<Polygon> input) {
            // Two parallel lists form a stack of (node, polygons) pairs.
            ArrayList<Polygon> result = new ArrayList<>();
            ArrayList<Node> stackNodes = new ArrayList<>();
            ArrayList<List<Polygon>> stackPolygons = new ArrayList<>();
            stackNodes.add(this);
            stackPolygons.add(input);
            while (!stackNodes.isEmpty()) {
                Node node = stackNodes.remove(stackNodes.size() - 1);
                List<Polygon> polygons = stackPolygons.remove(stackPolygons.size() - 1);
                // A node without a plane clips nothing; everything that reaches it is kept.
                if (node.plane == null) {
                    result.addAll(polygons);
                    continue;
                }
                ArrayList<Polygon> front = new ArrayList<>();
                ArrayList<Polygon> back = new ArrayList<>();
                for (Polygon polygon : polygons) {
                    // Faces in the plane follow their facing: a same-facing one goes front, an
                    // opposite-facing one goes back.
                    node.plane.splitPolygon(polygon, front, back, front, back);
                }
                if (node.front != null) {
                    stackNodes.add(node.front);
                    stackPolygons.add(front);
                } else {
                    // In front of a plane with no front subtree is outside, so these parts are
                    // kept.
                    result.addAll(front);
                }
                if (node.back != null) {
                    stackNodes.add(node.back);
                    stackPolygons.add(back);
                }
                // Behind a leaf plane is inside the solid: those parts are dropped.
            }
            return result;
        }

        /**
         * Removes from this tree every polygon part that lies inside the other tree's solid.
         */
        void clipTo(Node other) {
            // Each node's own polygons are replaced by their parts outside the other solid.
            for (Node node : nodes()) {
                List<Polygon> kept = other.clipPolygons(node.polygons);
                node.polygons.clear();
                node.polygons.addAll(kept);
            }
        }

        List<Polygon> allPolygons() {
            ArrayList<Polygon> result = new ArrayList<>();
            for (Node node : nodes()) {
                result.addAll(node.polygons);
            }
            return result;
        }

        /**
         * Also adds polygons into an existing tree, splitting them by the planes already there.
         */
        void build(List<Polygon> input) {
            ArrayList<Node> stackNodes = new ArrayList<>();
            ArrayList<List<Polygon>> stackPolygons = new ArrayList<>();
            stackNodes.add(this);
            stackPolygons.add(input);
            while (!stackNodes.isEmpty()) {
                Node node = stackNodes.remove(stackNodes.size() - 1);
                List<Polygon> polygons = stackPolygons.remove(stackPolygons.size() - 1);
                // Stops empty lists here so no child node is created without polygons.
                if (polygons.isEmpty()) {
                    continue;
                }
                if (node.plane == null) {
                    // A copy, because invert flips node planes and polygon planes separately and a
                    // shared object would be flipped twice.
                    node.plane = polygons.get(0).plane.copy();
                }
                ArrayList<Polygon> front = new ArrayList<>();
                ArrayList<Polygon> back = new ArrayList<>();
                for (Polygon polygon : polygons) {
                    // Faces in the node's plane stay at this node whichever way they face; the
                    // others go down to the children.
                    node.plane.splitPolygon(polygon, node.polygons, node.polygons, front, back);
                }
                if (!front.isEmpty()) {
                    if (node.front == null) node.front = new Node();
                    stackNodes.add(node.front);
                    stackPolygons.add(front);
                }
                if (!back.isEmpty()) {
                    if (node.back == null) node.back = new Node();
                    stackNodes.add(node.back);
                    stackPolygons.add(back);
                }
            }
        }
    }
}
