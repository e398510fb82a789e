/*
 * A path that also owns a list of hole shapes: scaling is applied to every hole too, and toShapes
 * hands each hole to the outline that contains it.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

public class Shape extends Path {

    private ArrayList<Shape> holes = new ArrayList<>();

    public Shape() {
        super();
    }

    public Shape(ArrayList<Vector2> points) {
        super();
        setPoints(points);
    }

    public Shape addHole(Shape shape) {
        this.holes.add(shape);
        return this;
    }

    public ArrayList<Shape> getHoles() {
        return holes;
    }

    /**
     * The list is stored by reference, so later addHole calls append to the caller's list.
     */
    public void setHoles(ArrayList<Shape> holes) {
        this.holes = holes;
    }

    /**
     * Each hole is sampled on its own with the same division count; the no-argument form below
     * uses 12.
     */
    public ArrayList<ArrayList<Vector2>> getHolesPoints(int divisions) {
        ArrayList<ArrayList<Vector2>> list = new ArrayList<>();

        for (Shape hole : holes) {
            list.add(hole.getPoints(divisions));
        }

        return list;
    }

    public ArrayList<ArrayList<Vector2>> getHolesPoints() {
        return getHolesPoints(12);
    }


    /**
     * The tolerance of the triangulation's orientation and inside tests.
     */
    public static final float EPSILON = 1e-10f;

    @Override
    public Shape scale(float x, float y) {
        super.scale(x, y);
        for (Shape hole : holes) {
            hole.scale(x, y);
        }
        return this;
    }

    /**
     * Like Path.toShapes, and this shape's own holes go to the outline that holds them.
     */
    @Override
    public ArrayList<Shape> toShapes() {
        ArrayList<Shape> shapes = super.toShapes();
        for (Shape hole : holes) {
            ArrayList<Vector2> points = hole.getPoints();
            // Falls back to the first shape, so a hole lying in no outline still gets placed; with
            // no shapes at all, the hole is dropped.
            Shape target = shapes.isEmpty() ? null : shapes.get(0);
            for (Shape shape : shapes) {
                // Only the hole's first point is tested; an empty hole never matches and goes to
                // the fallback.
                if (!points.isEmpty() && ShapeUtils.isPointInPolygon(points.get(0), shape.getPoints())) {
                    target = shape;
                    break;
                }
            }
            if (target != null) {
                target.addHole(hole);
            }
        }
        return shapes;
    }
}
