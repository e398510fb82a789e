package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * An outline path plus holes, where each hole is itself a Shape.
 */
public class Shape extends Path {

    private ArrayList<Shape> holes = new ArrayList<>();

    public Shape() {
        super();
    }

    /**
     * The first point becomes moveTo and the rest become lineTo. An empty list throws.
     */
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
     * Stores the caller's list itself, so later changes made through that reference show up here.
     */
    public void setHoles(ArrayList<Shape> holes) {
        this.holes = holes;
    }

    /**
     * One point list per hole, in insertion order. Each list is sampled with divisions per
     * sub-curve.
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

}
