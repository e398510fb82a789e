package com.pelmerio.bricks3dengine.math;

/**
 * An axis-aligned 2D box. A new box is empty (min at +infinity, max at -infinity), so the first
 * union gives the other box.
 */
public class Box2 {

    public final Vector2 min = new Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    public final Vector2 max = new Vector2(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    /**
     * Grows this box to also hold box.
     */
    public Box2 union(Box2 box) {
        min.set(Math.min(min.x, box.min.x), Math.min(min.y, box.min.y));
        max.set(Math.max(max.x, box.max.x), Math.max(max.y, box.max.y));
        return this;
    }

    /**
     * Width and height; (0, 0) for an empty box.
     */
    public Vector2 getSize() {
        if (max.x < min.x || max.y < min.y) {
            return new Vector2();
        }
        return new Vector2(max.x - min.x, max.y - min.y);
    }
}
