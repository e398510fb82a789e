package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.curves.CubicBezierCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;

import java.util.ArrayList;

/**
 * A chain of sub-curves drawn with a pen. t in getPoint is a fraction of the whole path's length.
 */
public class Path extends Curve {

    protected ArrayList<Curve> curves = new ArrayList<>();
    private Vector2 currentPoint = new Vector2();

    /**
     * An empty list throws IndexOutOfBoundsException at get(0).
     */
    public void setPoints(ArrayList<Vector2> points) {
        this.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            this.lineTo(points.get(i).x, points.get(i).y);
        }
    }

    /**
     * Only moves the pen and adds no curve, so no segment joins the previous curve to the next
     * one.
     */
    public Path moveTo(float x, float y) {
        this.currentPoint.set(x, y);
        return this;
    }

    public Path lineTo(float x, float y) {
        // The start point is cloned because currentPoint is changed by every later call. Sharing
        // it would move this curve's start.
        LineCurve curve = new LineCurve(this.currentPoint.clone(), new Vector2(x, y));
        this.curves.add(curve);
        this.currentPoint.set(x, y);
        return this;
    }

    public Path bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        CubicBezierCurve curve = new CubicBezierCurve(this.currentPoint.clone(),
                new Vector2(cp1x, cp1y),
                new Vector2(cp2x, cp2y),
                new Vector2(x, y));
        this.curves.add(curve);
        this.currentPoint.set(x, y);
        return this;
    }

    public Path quadraticCurveTo(float cpx, float cpy, float x, float y) {
        QuadraticBezierCurve curve = new QuadraticBezierCurve(this.currentPoint.clone(),
                new Vector2(cpx, cpy),
                new Vector2(x, y));
        this.curves.add(curve);
        this.currentPoint.set(x, y);
        return this;
    }

    public Path arc(float x, float y, float radius, float startAngle, float endAngle, boolean clockwise) {
        return this.absellipse(x, y, radius, radius, 0, startAngle, endAngle, clockwise);
    }

    public Path ellipse(float x, float y, float xRadius, float yRadius, float rotation, float startAngle, float endAngle,
            boolean clockwise) {
        return this.absellipse(x, y, xRadius, yRadius, rotation, startAngle, endAngle, clockwise);
    }

    /**
     * Joins with a straight line only when earlier curves exist and the ellipse start differs from
     * the pen. The pen then moves to the ellipse end.
     */
    private Path absellipse(float x, float y, float xRadius, float yRadius, float rotation, float startAngle, float endAngle,
            boolean clockwise) {
        Curve curve = new EllipseCurve(x, y, xRadius, yRadius, rotation, startAngle, endAngle, clockwise);

        if (this.curves.size() > 0) {
            // if a previous curve is present, attempt to join
            Vector2 firstPoint = (Vector2) curve.getPoint(0);

            if (!firstPoint.equals(this.currentPoint)) {
                this.lineTo(firstPoint.x, firstPoint.y);
            }
        }

        this.curves.add(curve);
        Vector2 lastPoint = (Vector2) curve.getPoint(1);
        this.currentPoint.copy(lastPoint);
        return this;
    }

    /**
     * Four lines that end back at (x, y), closing the outline.
     */
    public Path rect(float x, float y, float x2, float y2) {
        this.moveTo(x, y);
        this.lineTo(x2, y);
        this.lineTo(x2, y2);
        this.lineTo(x, y2);
        this.lineTo(x, y);
        return this;
    }

    /**
     * The radius is cut to half the width or height if it is too large. For example, a width of
     * 10, a height of 4 and a radius of 3 give a radius of 2. The corner centres sit radius inside
     * each corner. The arcs sweep 3π/2→2π, 0→π/2, π/2→π and π→3π/2 in turn.
     */
    public Path roundRect(float x, float y, float x2, float y2, float radius) {
        float x3 = x2 - x;
        if (x3 - radius * 2 < 0) {
            radius = x3 / 2;
        }
        float y3 = y2 - y;
        if (y3 - radius * 2 < 0) {
            radius = y3 / 2;
        }
        float x1 = x + radius;
        float y1 = y;
        float x4 = x2 - radius;
        float y4 = y2 - radius;
        float y5 = y + radius;
        float x5 = x;
        this.moveTo(x1, y1);
        this.lineTo(x4, y1);
        this.arc(x4, y1 + radius, radius, (float) Math.PI * 3 / 2, (float) Math.PI * 2, false);
        this.lineTo(x2, y4);
        this.arc(x4, y4, radius, 0, (float) Math.PI / 2, false);
        this.lineTo(x1, y2);
        this.arc(x1, y4, radius, (float) Math.PI / 2, (float) Math.PI, false);
        this.lineTo(x5, y5);
        this.arc(x1, y5, radius, (float) Math.PI, (float) Math.PI * 3 / 2, false);
        return this;
    }

    /**
     * Picks the first sub-curve whose cumulative length reaches d. u is the arc-length fraction
     * inside it, and a zero-length curve uses 0. For example, with lengths [3, 7] and t = 0.5, d =
     * 3.5, i = 1, and u = 1 − 3.5/4 = 0.125.
     */
    @Override
    public Vector2 getPoint(float t) {
        float d = t * this.getLength();
        float[] curveLengths = getCurveLengths();
        int i = 0;
        while (i < curveLengths.length) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = this.curves.get(i);

                float segmentLength = curve.getLength();
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;
                return (Vector2) curve.getPointAt(u);
            }
            i++;
        }
        // Reached when no cumulative length reaches d, for example when float rounding puts d past
        // the total.
        return null;
    }

    @Override
    public float getLength() {
        // A path with no curves has an empty array here, so this throws
        // ArrayIndexOutOfBoundsException.
        float[] lens = this.getCurveLengths();
        return lens[lens.length - 1];
    }

    private float[] curveLengths;

    /**
     * The cache is rebuilt only when the number of curves changes. Adding a curve invalidates it,
     * but changing an existing curve does not.
     */
    private float[] getCurveLengths() {
        // We use cache values if curves and cache array are same length
        if (this.curveLengths != null && this.curveLengths.length == this.curves.size()) {
            return this.curveLengths;
        }

        // Get length of sub-curve
        // Push sums into cached array
        this.curveLengths = new float[this.curves.size()];
        float l = 0;
        for (int i = 0; i < this.curveLengths.length; i++) {
            l += this.curves.get(i).getLength();
            this.curveLengths[i] = l;
        }

        return this.curveLengths;
    }

    @Override
    public ArrayList<Vector2> getPoints(int divisions) {
        ArrayList<Vector2> points = new ArrayList<>();

        Vector2 last = null;

        for (Curve curve : this.curves) {
            // Lines need only their two endpoints, and ellipses get double resolution. Here
            // divisions is per sub-curve, not for the whole path.
            int resolution = curve instanceof LineCurve ? 1 : curve instanceof EllipseCurve ? divisions * 2 : divisions;
            ArrayList<Vector2> pts = curve.getPoints(resolution);

            for (Vector2 point : pts) {
                // Drops a point equal to the previous one, such as the shared end and start of
                // consecutive curves.
                if (last != null && last.equals(point)) {
                    continue; // ensures no consecutive points are duplicates
                }

                points.add(point);
                last = point;
            }
        }

        return points;
    }

    @Override
    public ArrayList<Vector2> getPoints() {
        return this.getPoints(12);
    }
}
