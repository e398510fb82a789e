package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

/**
 * Draws the vertices of its geometry as separate segments (pairs of vertices), or as one
 * connected strip when lineStrip is set.
 */
public class Line extends Object3D {

    private boolean lineStrip = false;

    public Line(Geometry geometry, Material material) {
        super(geometry, material);
    }

    /**
     * Builds the geometry from the points, three floats each.
     */
    public Line(List<Vector3> vertices, Material material) {
        super(createGeometry(vertices), material);
    }

    /**
     * Builds the geometry from flat points: the x, y and z of each in turn.
     */
    public Line(float[] points, Material material) {
        super(new Geometry().setVertices(points), material);
    }

    private static Geometry createGeometry(List<Vector3> vertices) {
        float[] array = new float[vertices.size() * 3];
        for (int i = 0, n = vertices.size(); i < n; i++) {
            Vector3 vertex = vertices.get(i);
            array[i * 3] = vertex.x;
            array[i * 3 + 1] = vertex.y;
            array[i * 3 + 2] = vertex.z;
        }
        return new Geometry().setVertices(array);
    }

    public boolean isLineStrip() {
        return lineStrip;
    }

    public void setLineStrip(boolean lineStrip) {
        this.lineStrip = lineStrip;
    }

    /**
     * setLineStrip under its older name; returns this line.
     */
    public Line setConnectedLines(boolean connectedLines) {
        setLineStrip(connectedLines);
        return this;
    }

    @Override
    public Line copy(Object3D source, boolean recursive) {
        super.copy(source, recursive);
        if (source instanceof Line) lineStrip = ((Line) source).lineStrip;
        return this;
    }

    @Override
    public Line clone() {
        return new Line(geometry, material).copy(this, true);
    }
}
