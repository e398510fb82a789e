package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The area a pen of some width covers along a polyline, as a shape. A closed polyline (last point
 * equal to the first) gives a ring: an outline with the inner edge as a hole; an open one gives a
 * band with butt ends.
 */
public class PathStroke {

    /**
     * How the outer side of a corner is drawn: sharp, or cut off. A miter longer than the miter
     * limit times the half width is cut off too.
     */
    public enum JoinStyle {
        MITER, BEVEL
    }

    /**
     * The ends of an open stroke: cut square at the end points.
     */
    public enum CapStyle {
        BUTT
    }

    /**
     * Where the stroke lies: centred on the line, or wholly on its inner or outer side (the inner
     * side of a closed line is its inside; of an open one, its left).
     */
    public enum AlignStroke {
        CENTER, INSIDE, OUTSIDE
    }

    private final ArrayList<Vector2> outline;
    private final ArrayList<Vector2> hole;

    private PathStroke(ArrayList<Vector2> outline, ArrayList<Vector2> hole) {
        this.outline = outline;
        this.hole = hole;
    }

    public static PathStroke create(List<Vector2> points, float width, JoinStyle joinStyle, CapStyle capStyle,
                                    float miterLimit, AlignStroke alignStroke) {
        ArrayList<Vector2> line = new ArrayList<>();
        for (Vector2 point : points) {
            if (line.isEmpty() || !line.get(line.size() - 1).equals(point)) {
                line.add(point);
            }
        }
        boolean closed = line.size() > 2 && line.get(0).equals(line.get(line.size() - 1));
        if (closed) {
            line.remove(line.size() - 1);
        }
        // Distances of the two edges to the left of the line.
        float left, right;
        switch (alignStroke) {
            case INSIDE:
                left = width;
                right = 0;
                break;
            case OUTSIDE:
                left = 0;
                right = -width;
                break;
            default:
                left = width / 2;
                right = -width / 2;
                break;
        }
        if (closed) {
            // The inside of a counter-clockwise line is its left.
            float inward = ShapeUtils.area(line) >= 0 ? 1 : -1;
            ArrayList<Vector2> inner = offset(line, left * inward, true, joinStyle, miterLimit);
            ArrayList<Vector2> outer = offset(line, right * inward, true, joinStyle, miterLimit);
            return new PathStroke(outer, inner);
        }
        ArrayList<Vector2> band = offset(line, left, false, joinStyle, miterLimit);
        ArrayList<Vector2> other = offset(line, right, false, joinStyle, miterLimit);
        Collections.reverse(other);
        band.addAll(other);
        return new PathStroke(band, null);
    }

    /**
     * The line moved sideways by distance (to its left when positive). Corners on the outer side
     * get a miter, or a bevel when the miter is too long; corners on the inner side meet where the
     * moved edges cross.
     */
    private static ArrayList<Vector2> offset(List<Vector2> line, float distance, boolean closed, JoinStyle joinStyle,
                                             float miterLimit) {
        ArrayList<Vector2> result = new ArrayList<>();
        int n = line.size();
        if (distance == 0) {
            for (Vector2 point : line) {
                result.add(point.clone());
            }
            return result;
        }
        for (int i = 0; i < n; i++) {
            Vector2 point = line.get(i);
            boolean hasPrevious = closed || i > 0;
            boolean hasNext = closed || i < n - 1;
            float[] n1 = hasPrevious ? leftNormal(line.get((i + n - 1) % n), point) : null;
            float[] n2 = hasNext ? leftNormal(point, line.get((i + 1) % n)) : null;
            if (n1 == null) n1 = n2;
            if (n2 == null) n2 = n1;
            float dot = n1[0] * n2[0] + n1[1] * n2[1];
            // The turn, positive to the left: the outer side of the corner is right of a left turn.
            float turn = n1[0] * n2[1] - n1[1] * n2[0];
            boolean outer = turn * distance < 0;
            float miter = (float) Math.sqrt(2 / Math.max(1e-6f, 1 + dot));
            if (outer && (joinStyle == JoinStyle.BEVEL || miter > miterLimit) && dot < 0.9999f) {
                result.add(new Vector2(point.x + n1[0] * distance, point.y + n1[1] * distance));
                result.add(new Vector2(point.x + n2[0] * distance, point.y + n2[1] * distance));
            } else {
                float scale = distance / Math.max(1e-6f, 1 + dot);
                result.add(new Vector2(point.x + (n1[0] + n2[0]) * scale, point.y + (n1[1] + n2[1]) * scale));
            }
        }
        return result;
    }

    private static float[] leftNormal(Vector2 a, Vector2 b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            return new float[]{0, 0};
        }
        return new float[]{-dy / length, dx / length};
    }

    /**
     * The stroke's area: the outline, with the inner edge of a closed stroke as a hole.
     */
    public Shape toShape() {
        Shape shape = new Shape(outline);
        shape.closePath();
        if (hole != null) {
            Shape holeShape = new Shape(hole);
            holeShape.closePath();
            shape.addHole(holeShape);
        }
        return shape;
    }
}
