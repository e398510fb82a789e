/*
 * Builds a 2D outline from pen commands, as a canvas path does: each command appends a line,
 * Bezier or ellipse curve to curves and moves currentPoint, the pen, to where that curve ends.
 * Sampling runs by length: getPoint uses the running sums cached by getCurveLengths to find the
 * curve that holds a given share of the total length, then asks that curve for a point by arc
 * length. Sub-paths are not stored. closePath and toShapes find them where a curve does not start
 * at the previous curve's end, and toShapes then nests the sampled outlines into shapes with
 * holes.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.extras.shape.curves.CubicBezierCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve;

import java.util.ArrayList;

public class Path extends Curve {

    /**
     * Segments in drawing order; getPoint, getPoints, closePath and toShapes all walk this list,
     * and toShapes copies runs of it into new shapes.
     */
    protected ArrayList<Curve> curves = new ArrayList<>();
    /**
     * The pen: moveTo changes only this, so a moveTo adds no curve and the next command starts
     * from here.
     */
    private Vector2 currentPoint = new Vector2();

    public void setPoints(ArrayList<Vector2> points) {
        // Needs at least one point: the first only moves the pen and each later one adds a line,
        // so n points give n - 1 lines.
        this.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            this.lineTo(points.get(i).x, points.get(i).y);
        }
    }

    public Path moveTo(float x, float y) {
        this.currentPoint.set(x, y);
        return this;
    }

    public Path lineTo(float x, float y) {
        // The line's start is taken from the pen before set moves the pen on to (x, y).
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
        // A circular arc is an ellipse with equal radii and no rotation.
        return this.absellipse(x, y, radius, radius, 0, startAngle, endAngle, clockwise);
    }

    public Path ellipse(float x, float y, float xRadius, float yRadius, float rotation, float startAngle, float endAngle,
            boolean clockwise) {
        return this.absellipse(x, y, xRadius, yRadius, rotation, startAngle, endAngle, clockwise);
    }

    private Path absellipse(float x, float y, float xRadius, float yRadius, float rotation, float startAngle, float endAngle,
            boolean clockwise) {
        Curve curve = new EllipseCurve(x, y, xRadius, yRadius, rotation, startAngle, endAngle, clockwise);

        // On an empty path the ellipse is added with no joining line, so a moveTo before the first
        // arc leaves no trace.
        if (this.curves.size() > 0) {
            // if a previous curve is present, attempt to join
            Vector2 firstPoint = (Vector2) curve.getPoint(0);

            // Only a gap between the pen and the ellipse's point at t = 0 gets a straight line;
            // when they are equal, nothing is inserted.
            if (!firstPoint.equals(this.currentPoint)) {
                this.lineTo(firstPoint.x, firstPoint.y);
            }
        }

        this.curves.add(curve);
        Vector2 lastPoint = (Vector2) curve.getPoint(1);
        // The pen ends at the ellipse's point at t = 1, so the next command continues from the
        // arc's end.
        this.currentPoint.copy(lastPoint);
        return this;
    }

    public Path rect(float x, float y, float x2, float y2) {
        // Four lines run from (x, y) through (x2, y), (x2, y2) and (x, y2) and back; the last one
        // returns to the start, so the outline is closed without closePath.
        this.moveTo(x, y);
        this.lineTo(x2, y);
        this.lineTo(x2, y2);
        this.lineTo(x, y2);
        this.lineTo(x, y);
        return this;
    }

    public Path roundRect(float x, float y, float x2, float y2, float radius) {
        float width = x2 - x;
        // The radius is cut to half the width, then to half the height: width 10, height 4 and
        // radius 3 pass the first test (10 - 6 = 4) and fail the second (4 - 6 < 0), which gives
        // radius 2.
        if (width - radius * 2 < 0) {
            radius = width / 2;
        }
        float height = y2 - y;
        if (height - radius * 2 < 0) {
            radius = height / 2;
        }
        float x1 = x + radius;
        float x4 = x2 - radius;
        float y4 = y2 - radius;
        float y5 = y + radius;
        this.moveTo(x1, y);
        this.lineTo(x4, y);
        // Straight edges alternate with the four corner arcs. Their angles step a quarter turn
        // each, 3π/2 to 2π, 0 to π/2, π/2 to π and π to 3π/2, and all of them pass clockwise
        // false.
        this.arc(x4, y + radius, radius, (float) Math.PI * 3 / 2, (float) Math.PI * 2, false);
        this.lineTo(x2, y4);
        this.arc(x4, y4, radius, 0, (float) Math.PI / 2, false);
        this.lineTo(x1, y2);
        this.arc(x1, y4, radius, (float) Math.PI / 2, (float) Math.PI, false);
        this.lineTo(x, y5);
        this.arc(x1, y5, radius, (float) Math.PI, (float) Math.PI * 3 / 2, false);
        return this;
    }

    @Override
    public Vector2 getPoint(float t) {
        // Maps t to a distance d along the whole path, takes the first curve whose running sum
        // reaches d and turns the remainder into that curve's own fraction u. Example: curves of
        // length 3 and 5 give sums [3, 8]; t = 0.5 gives d = 4, which picks the second curve with
        // diff = 4 and u = 1 - 4 / 5 = 0.2.
        float d = t * this.getLength();
        float[] curveLengths = getCurveLengths();
        int i = 0;
        while (i < curveLengths.length) {
            if (curveLengths[i] >= d) {
                float diff = curveLengths[i] - d;
                Curve curve = this.curves.get(i);

                float segmentLength = curve.getLength();
                // A curve of length zero would divide by zero, so it yields its start point with u
                // = 0.
                float u = segmentLength != 0 ? 1 - diff / segmentLength : 0;
                // getPointAt goes through Curve's length mapping, so u is a share of the curve's
                // length, not its raw parameter.
                return (Vector2) curve.getPointAt(u);
            }
            i++;
        }
        // Reached only when d exceeds the last sum, as for t above 1.
        return null;
    }

    @Override
    public float getLength() {
        float[] lens = this.getCurveLengths();
        return lens[lens.length - 1];
    }

    /**
     * Running totals of the curves' lengths; entry i is the length of curves 0 through i together.
     */
    private float[] curveLengths;

    private float[] getCurveLengths() {
        // We use cache values if curves and cache array are same length
        if (this.curveLengths != null && this.curveLengths.length == this.curves.size()) {
            return this.curveLengths;
        }

        // Get length of sub-curve
        // Push sums into cached array
        this.curveLengths = new float[this.curves.size()];
        float l = 0;
        // Each sum adds one more curve, so lengths 3 and 5 give [3, 8]. The array is rebuilt when
        // the number of curves changes, and also after scale clears it.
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
            // A line needs only its two ends, an ellipse gets twice the divisions for its bend,
            // and the Bezier curves get divisions as given; with the default 12, an arc gives 25
            // points and a line gives 2.
            int resolution = curve instanceof LineCurve ? 1 : curve instanceof EllipseCurve ? divisions * 2 : divisions;
            ArrayList<Vector2> pts = curve.getPoints(resolution);

            for (Vector2 point : pts) {
                // Joined curves share an end point, so each later curve's first point is dropped
                // when it equals the last point kept.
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

    /**
     * A rounded corner, as a canvas draws it: a line from the pen towards the corner (x1, y1) and
     * an arc of the radius that turns onto the line towards (x2, y2). The pen stops where the arc
     * meets that line. Without a corner to round, a line to (x1, y1).
     */
    public Path arcTo(float x1, float y1, float x2, float y2, float radius) {
        float x0 = this.currentPoint.x, y0 = this.currentPoint.y;
        // a runs from the corner back to the pen, and b runs from the corner on to (x2, y2).
        float ax = x0 - x1, ay = y0 - y1, bx = x2 - x1, by = y2 - y1;
        float la = (float) Math.hypot(ax, ay), lb = (float) Math.hypot(bx, by);
        // turn is the cross product of the incoming leg and b. Its sign gives the side the path
        // turns to, and divided by la * lb it is the sine of the bend.
        float turn = (x1 - x0) * by - (y1 - y0) * bx;
        // A radius of zero or less, a leg of length zero, or legs in line (a sine below 1e-6)
        // leave no corner to round.
        if (radius <= 0 || la == 0 || lb == 0 || Math.abs(turn) < 1e-6f * la * lb) {
            return this.lineTo(x1, y1);
        }
        ax /= la;
        ay /= la;
        bx /= lb;
        by /= lb;
        // angle is the opening between the legs, clamped into acos's range against rounding. The
        // tangent points lie radius / tan(angle / 2) from the corner along each leg, and the
        // centre lies radius / sin(angle / 2) from the corner along the bisector m. Example: pen
        // (0, 0), corner (10, 0), end (10, 10) and radius 2 give angle π/2, tangent points (8, 0)
        // and (10, 2), and centre (8, 2).
        float angle = (float) Math.acos(Math.max(-1, Math.min(1, ax * bx + ay * by)));
        float tangent = radius / (float) Math.tan(angle / 2);
        float tx1 = x1 + ax * tangent, ty1 = y1 + ay * tangent;
        float tx2 = x1 + bx * tangent, ty2 = y1 + by * tangent;
        float mx = ax + bx, my = ay + by;
        float ml = (float) Math.hypot(mx, my);
        float distance = radius / (float) Math.sin(angle / 2);
        float cx = x1 + mx / ml * distance, cy = y1 + my / ml * distance;
        // A line joins the pen to the first tangent point unless the pen is already there, which
        // keeps a zero-length line out of curves.
        if (tx1 != x0 || ty1 != y0) {
            this.lineTo(tx1, ty1);
        }
        // The arc's angles as seen from the centre: in the example above, -π/2 and 0, and turn =
        // 100 > 0 gives clockwise false.
        float start = (float) Math.atan2(ty1 - cy, tx1 - cx);
        float end = (float) Math.atan2(ty2 - cy, tx2 - cx);
        // A left turn of the lines goes round counter-clockwise.
        return this.arc(cx, cy, radius, start, end, turn < 0);
    }

    /**
     * Draws a line back to the start of the current sub-path, unless the pen is already there or
     * the sub-path is still empty.
     */
    public Path closePath() {
        if (this.curves.isEmpty()) {
            return this;
        }
        // Walks back from the last curve while each curve starts where the one before it ends, to
        // find the first curve of the current sub-path.
        int first = this.curves.size() - 1;
        while (first > 0 && this.curves.get(first).getPoint(0).equals(this.curves.get(first - 1).getPoint(1))) {
            first--;
        }
        Vector2 start = (Vector2) this.curves.get(first).getPoint(0);
        Vector2 end = (Vector2) this.curves.get(this.curves.size() - 1).getPoint(1);
        if (!end.equals(this.currentPoint)) {
            return this; // the pen was moved away: the current sub-path has no curve yet
        }
        // The closing line is added only when the pen is elsewhere, so calling closePath twice
        // adds at most one line.
        if (!start.equals(this.currentPoint)) {
            this.lineTo(start.x, start.y);
        }
        return this;
    }

    /**
     * Scales every curve and the pen about the origin.
     */
    @Override
    public Path scale(float x, float y) {
        // Each curve is replaced by what its own scale returns, and the pen is scaled too so that
        // later commands continue in the scaled frame.
        for (int i = 0; i < this.curves.size(); i++) {
            this.curves.set(i, this.curves.get(i).scale(x, y));
        }
        this.currentPoint.set(this.currentPoint.x * x, this.currentPoint.y * y);
        // Clearing curveLengths forces a rebuild, because the count of curves has not changed;
        // super.scale marks Curve's own arc-length cache stale.
        this.curveLengths = null;
        super.scale(x, y);
        return this;
    }

    /**
     * The box of the points getPoints() gives.
     */
    public Box2 computeBoundingBox() {
        Box2 box = new Box2();
        // With no curves the new Box2 is returned as constructed. Otherwise each sampled point
        // widens min and max axis by axis, starting from the values a new Box2 holds.
        if (this.curves.isEmpty()) {
            return box;
        }
        for (Vector2 point : this.getPoints()) {
            box.min.set(Math.min(box.min.x, point.x), Math.min(box.min.y, point.y));
            box.max.set(Math.max(box.max.x, point.x), Math.max(box.max.y, point.y));
        }
        return box;
    }

    /**
     * One Shape per outline: each sub-path (split at every moveTo) becomes a shape, and a sub-path
     * lying inside another one becomes a hole of the smallest outline around it.
     */
    public ArrayList<Shape> toShapes() {
        ArrayList<ArrayList<Curve>> subPaths = new ArrayList<>();
        for (int i = 0; i < this.curves.size(); i++) {
            // A new sub-path starts at the first curve and wherever a curve's start differs from
            // the previous curve's end, as after a moveTo.
            if (i == 0 || !this.curves.get(i).getPoint(0).equals(this.curves.get(i - 1).getPoint(1))) {
                subPaths.add(new ArrayList<>());
            }
            subPaths.get(subPaths.size() - 1).add(this.curves.get(i));
        }

        int n = subPaths.size();
        ArrayList<ArrayList<Vector2>> outlines = new ArrayList<>();
        float[] areas = new float[n];
        for (int i = 0; i < n; i++) {
            // Each sub-path is sampled through a temporary Path, so its outline gets the same
            // point handling as getPoints; taking the absolute area makes the winding direction
            // irrelevant.
            Path path = new Path();
            path.curves.addAll(subPaths.get(i));
            ArrayList<Vector2> points = path.getPoints();
            outlines.add(points);
            areas[i] = Math.abs(ShapeUtils.area(points));
        }

        // The smallest outline around each one, and how deep it is nested.
        int[] parents = new int[n];
        int[] depths = new int[n];
        // Outline j contains outline i when j is larger and holds i's first point. depth counts
        // such containers, and the parent is the smallest one. Example: areas 100, 25 and 4 nested
        // in that order give depths 0, 1 and 2 and parents -1, 0 and 1.
        for (int i = 0; i < n; i++) {
            parents[i] = -1;
            for (int j = 0; j < n; j++) {
                if (i != j && areas[j] > areas[i] && !outlines.get(i).isEmpty()
                        && ShapeUtils.isPointInPolygon(outlines.get(i).get(0), outlines.get(j))) {
                    depths[i]++;
                    if (parents[i] < 0 || areas[j] < areas[parents[i]]) {
                        parents[i] = j;
                    }
                }
            }
        }

        ArrayList<Shape> shapes = new ArrayList<>();
        Shape[] byIndex = new Shape[n];
        for (int i = 0; i < n; i++) {
            // An even depth makes a shape, so in the example the outermost and innermost outlines
            // both become shapes.
            if (depths[i] % 2 == 0) {
                Shape shape = new Shape();
                shape.curves.addAll(subPaths.get(i));
                byIndex[i] = shape;
                shapes.add(shape);
            }
        }
        for (int i = 0; i < n; i++) {
            // An odd depth becomes a hole of its parent, but only when that parent is itself a
            // shape; otherwise the sub-path is dropped.
            if (depths[i] % 2 == 1 && byIndex[parents[i]] != null) {
                Shape hole = new Shape();
                hole.curves.addAll(subPaths.get(i));
                byIndex[parents[i]].addHole(hole);
            }
        }
        return shapes;
    }
}
