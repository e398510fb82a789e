package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Base for parametric curves, where t runs from 0 to 1. Arc lengths are cached so that getPointAt
 * can space points evenly by length.
 */
public abstract class Curve {

    /**
     * Gets a point on the curve.
     * @param t A position on the curve, 0 &lt;= t &lt;= 1
     * @return A point on the curve.
     */
    public Object getPoint(float t) {
        // Subclasses supply the point. getAngle and Path cast the result to Vector2.
        return null;
    }

    /**
     * Gets a set of points on the curve.
     * @param divisions Number of points to divide the entire curve into.
     * @return A set of points of the curve.
     */
    public ArrayList getPoints(int divisions) {
        // Returns divisions + 1 points, including both ends. A divisions of 0 passes 0/0 = NaN as
        // t.
        ArrayList points = new ArrayList();
        for (int i = 0; i <= divisions; i++) {
            points.add(this.getPoint(i / (float) divisions));
        }
        return points;
    }

    /**
     * @return A set of points of the curve.
     */
    public ArrayList getPoints() {
        return this.getPoints(12);
    }

    /**
     * u is a fraction of arc length, not of t, so equal steps in u give evenly spaced points.
     */
    public Object getPointAt(float u) {
        return this.getPoint(this.getUtoTmapping(u));
    }

    /**
     * Samples 0.01 on each side, clamped to [0, 1]. Returns the angle in radians of pt1 − pt2,
     * which points from the later sample back toward the earlier one. Only valid for curves with
     * Vector2 points.
     */
    public float getAngle(float t) {
        final float delta = 0.01F;
        float t1 = Mathf.clamp01(t - delta);
        float t2 = Mathf.clamp01(t + delta);
        Vector2 pt1 = (Vector2) this.getPoint(t1);
        Vector2 pt2 = (Vector2) this.getPoint(t2);
        return (float) Math.atan2(pt1.y - pt2.y, pt1.x - pt2.x);
    }

    private float[] arcLengths;
    private int arcLengthDivisions = 12;
    private boolean needsUpdate = true;

    /**
     * Gets the total length of the curve.
     * @return The total length of the curve.
     */
    public float getLength() {
        float[] lengths = this.getLengths();
        return lengths[lengths.length - 1];
    }

    /**
     * Get list of cumulative segment lengths of the curve.
     * @param divisions Number of points to divide the curve.
     * @return list of segment lengths.
     */
    public float[] getLengths(int divisions) {
        // A cached array is returned whatever divisions is passed, so the first call fixes the
        // resolution while needsUpdate stays false.
        if ((this.arcLengths != null) && (!this.needsUpdate)) {
            return this.arcLengths;
        }
        this.needsUpdate = false;

        this.arcLengths = new float[divisions + 1];
        float sum = 0;

        Object p, pl;

        p = this.getPoint(0);
        this.arcLengths[0] = 0;

        for (int i = 1; i <= divisions; i++) {
            pl = p;
            p = this.getPoint(i / (float) divisions);

            // Point types other than matching Vector2 or Vector3 add nothing, which leaves a
            // length of 0.
            if (p instanceof Vector2 && pl instanceof Vector2) {
                sum += ((Vector2) p).distanceTo((Vector2) pl);
            } else if (p instanceof Vector3 && pl instanceof Vector3) {
                sum += ((Vector3) p).distanceTo((Vector3) pl);
            }

            this.arcLengths[i] = sum;
        }

        return this.arcLengths;
    }

    /**
     * Get list of cumulative segment lengths of the curve.
     * @return list of segment lengths.
     */
    public float[] getLengths() {
        return this.getLengths(this.arcLengthDivisions);
    }

    /**
     * For example, with arcLengths [0, 2, 6] and u = 0.5, the target is 3 and the search ends at i
     * = 1. The fraction is (3 − 2) / (6 − 2) = 0.25, so t = (1 + 0.25) / 2 = 0.625.
     */
    protected float getUtoTmapping(float u) {
        float[] arcLengths = this.getLengths();
        int i = 0, il = arcLengths.length;
        float targetArcLength;
        targetArcLength = Mathf.clamp01(u) * arcLengths[il - 1];

        // binary search for the segment containing the target length
        int low = 0, high = il - 1;
        float comparison;
        while (low <= high) {
            i = Mathf.floor(low + (high - low) / 2F); // less likely to overflow
            comparison = arcLengths[i] - targetArcLength;
            if (comparison < 0) {
                low = i + 1;
            } else if (comparison > 0) {
                high = i - 1;
            } else {
                high = i;
                break;
            }
        }
        i = high;

        // An exact match returns directly. This also covers u = 1, where i is the last index and i
        // + 1 would be out of range.
        if (arcLengths[i] == targetArcLength) {
            return i / (float) (il - 1);
        }
        // we could get finer grain at lengths, or use simple interpolation between two points
        float lengthBefore = arcLengths[i];
        float lengthAfter = arcLengths[i + 1];
        // Here arcLengths[i] < target < arcLengths[i + 1], so segmentLength is positive.
        float segmentLength = lengthAfter - lengthBefore;
        // determine where we are between the 'before' and 'after' points
        float segmentFraction = (targetArcLength - lengthBefore) / segmentLength;
        // add that fractional amount to t
        return (i + segmentFraction) / (float) (il - 1);
    }


    /**
     * Scales the curve about the origin. The 2D curves move their own points; this base only drops
     * the cached arc lengths, which every override must do too.
     */
    public Curve scale(float x, float y) {
        this.needsUpdate = true;
        return this;
    }

    /**
     * Scales each of the given points about the origin, once each, even where one vector stands
     * for two of them.
     */
    protected static void scalePoints(float x, float y, Vector2... points) {
        for (int i = 0; i < points.length; i++) {
            boolean seen = false;
            for (int j = 0; j < i && !seen; j++) {
                seen = points[j] == points[i];
            }
            if (!seen) {
                points[i].set(points[i].x * x, points[i].y * y);
            }
        }
    }
}
