/*
 * Steps along a straight line between two 3D points one whole unit at a time and hands each point
 * to a caller-supplied listener, which does the actual drawing. The axis with the largest span
 * drives the loop. Two integer error terms decide when each of the other two coordinates advances
 * by one.
 */
package com.pelmerio.util;

public class LineSegment {
    // Walks a 3D Bresenham line, calling the listener for each point including both ends
    public static void draw(float x0, float y0, float z0, float x1, float y1, float z1, OnDrawListener onDrawListener)
    {
        float[] point = new float[3];

        point[0] = x0;
        point[1] = y0;
        point[2] = z0;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        int xIncrement = dx < 0 ? -1 : +1;
        // Spans are truncated to whole units, but the start coordinates keep any fraction, so
        // every emitted point keeps the fractional part of x0, y0 and z0.
        int xLen = (int) Math.abs(dx);
        int yIncrement = dy < 0 ? -1 : +1;
        int yLen = (int) Math.abs(dy);
        int zIncrement = dz < 0 ? -1 : +1;
        int zLen = (int) Math.abs(dz);
        // Doubling the spans keeps the error terms in integers.
        int dx2 = xLen << 1;
        int dy2 = yLen << 1;
        int dz2 = zLen << 1;
        // Example: from (0,0,0) to (4,2,0), xLen=4 dominates, dx2=8, dy2=4 and err0 starts at 0; y
        // moves on steps 2 and 4, giving (0,0), (1,0), (2,1), (3,1), (4,2).
        if (xLen >= yLen && xLen >= zLen)
        {
            int err0 = dy2 - xLen;
            int err1 = dz2 - xLen;
            // The loop emits xLen points and the call after the branches emits one more, xLen+1 in
            // all; for zero spans only that final call runs, emitting the start point once.
            for (int i = 0; i < xLen; i++)
            {
                onDrawListener.onDraw(point[0], point[1], point[2]);
                if (err0 > 0)
                {
                    point[1] += yIncrement;
                    err0 -= dx2;
                }
                if (err1 > 0)
                {
                    point[2] += zIncrement;
                    err1 -= dx2;
                }
                err0 += dy2;
                err1 += dz2;
                point[0] += xIncrement;
            }
        }
        else if (yLen >= xLen && yLen >= zLen)
        {
            int err0 = dx2 - yLen;
            int err1 = dz2 - yLen;
            for (int i = 0; i < yLen; i++)
            {
                onDrawListener.onDraw(point[0], point[1], point[2]);
                if (err0 > 0)
                {
                    point[0] += xIncrement;
                    err0 -= dy2;
                }
                if (err1 > 0)
                {
                    point[2] += zIncrement;
                    err1 -= dy2;
                }
                err0 += dx2;
                err1 += dz2;
                point[1] += yIncrement;
            }
        }
        else
        {
            // Here err0 tracks y and err1 tracks x, the reverse of the other branches, but the
            // stepping rule is the same.
            int err0 = dy2 - zLen;
            int err1 = dx2 - zLen;
            for (int i = 0; i < zLen; i++)
            {
                onDrawListener.onDraw(point[0], point[1], point[2]);
                if (err0 > 0)
                {
                    point[1] += yIncrement;
                    err0 -= dz2;
                }
                if (err1 > 0)
                {
                    point[0] += xIncrement;
                    err1 -= dz2;
                }
                err0 += dy2;
                err1 += dx2;
                point[2] += zIncrement;
            }
        }
        // This point is the start moved by whole steps on each axis, so it equals (x1, y1, z1)
        // only when the spans are whole numbers.
        onDrawListener.onDraw(point[0], point[1], point[2]);
    }

    public interface OnDrawListener {
        void onDraw(float x, float y, float z);
    }
}
