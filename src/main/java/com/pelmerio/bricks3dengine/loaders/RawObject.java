package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * One object ("o" or "g") of an OBJ file as read: its faces as a plain triangle list, three
 * floats per corner in vertices and normals, two in uvs, and one group (material index) per
 * corner. Normals and uvs are empty when the faces carry none. An object without faces lists the
 * points of its lines, its points, or else the vertices declared under it (e.g. a marker).
 */
public class RawObject {

    public final String name;
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    public final FloatList groups = new FloatList();
    boolean hasFaces;

    public RawObject(String name) {
        this.name = name;
    }

    /**
     * Appends the object's triangles to the geometry (merged after what it holds), with flat
     * normals when the file gives none. Does nothing for an object without faces.
     */
    public Geometry createGeometry(Geometry target) {
        if (!hasFaces) {
            return target;
        }
        Geometry geometry = new Geometry();
        geometry.setVertices(vertices.toArray());
        if (normals.size() == vertices.size()) {
            geometry.setNormals(normals.toArray());
        } else {
            geometry.computeVertexNormals();
        }
        if (uvs.size() * 3 == vertices.size() * 2) {
            geometry.setUVs(uvs.toArray());
        }
        geometry.setGroups(groups.toArray());
        return target.merge(geometry);
    }
}
