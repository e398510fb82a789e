package com.pelmerio.bricks3dengine.extras.font;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * The glyph outlines of a typeface as shapes, for 3D text. Text starts at x = 0 on the baseline,
 * y up; size is the font size in world units.
 */
public class Font {

    /**
     * Largest distance of the flattened outline from the true curves, as a part of the size.
     */
    private static final float FLATNESS = 0.005f;

    private final Typeface typeface;

    public Font(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    private Paint createPaint(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        return paint;
    }

    /**
     * The advance width of the text.
     */
    public float measureText(String text, float size) {
        return createPaint(size).measureText(text);
    }

    /**
     * One shape per glyph outline, with the counters (the inside of an "o") as holes.
     */
    public List<Shape> generateShapes(String text, float size) {
        ArrayList<ArrayList<Vector2>> contours = getContours(text, size);
        int n = contours.size();
        float[] areas = new float[n];
        for (int i = 0; i < n; i++) {
            areas[i] = Math.abs(area(contours.get(i)));
        }
        // Nesting depth decides: even depth is an outline, odd depth a hole of the smallest
        // outline around it.
        int[] parents = new int[n];
        int[] depths = new int[n];
        for (int i = 0; i < n; i++) {
            parents[i] = -1;
            Vector2 probe = contours.get(i).get(0);
            for (int j = 0; j < n; j++) {
                if (i != j && areas[j] > areas[i] && ShapeUtils.isPointInPolygon(probe, contours.get(j))) {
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
            if (depths[i] % 2 == 0) {
                byIndex[i] = new Shape(contours.get(i));
                shapes.add(byIndex[i]);
            }
        }
        for (int i = 0; i < n; i++) {
            if (depths[i] % 2 == 1 && parents[i] >= 0 && byIndex[parents[i]] != null) {
                byIndex[parents[i]].addHole(new Shape(contours.get(i)));
            }
        }
        return shapes;
    }

    /**
     * The box of the text's outlines (z = 0); from the font's text bounds when it has none.
     */
    public Box3 computeBoundingBox(String text, float size) {
        Box3 box = new Box3();
        Vector3 point = new Vector3();
        for (ArrayList<Vector2> contour : getContours(text, size)) {
            for (Vector2 v : contour) {
                box.expandByPoint(point.set(v.x, v.y, 0));
            }
        }
        if (box.min.x > box.max.x) {
            Rect bounds = new Rect();
            createPaint(size).getTextBounds(text, 0, text.length(), bounds);
            box.min.set(bounds.left, -bounds.bottom, 0);
            box.max.set(bounds.right, -bounds.top, 0);
        }
        return box;
    }

    /**
     * The closed outlines of the glyphs, flattened to points, with y turned up.
     */
    private ArrayList<ArrayList<Vector2>> getContours(String text, float size) {
        ArrayList<ArrayList<Vector2>> contours = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return contours;
        }
        Path path = new Path();
        createPaint(size).getTextPath(text, 0, text.length(), 0, 0, path);
        // Triples of (fraction along the path, x, y); a repeated fraction starts a new contour.
        float[] approximation = path.approximate(Math.max(1e-3f, size * FLATNESS));
        ArrayList<Vector2> contour = new ArrayList<>();
        float lastFraction = -1;
        for (int i = 0; i + 2 < approximation.length; i += 3) {
            float fraction = approximation[i];
            Vector2 point = new Vector2(approximation[i + 1], -approximation[i + 2]);
            if (fraction == lastFraction && !contour.isEmpty()) {
                addContour(contours, contour);
                contour = new ArrayList<>();
            }
            if (contour.isEmpty() || !contour.get(contour.size() - 1).equals(point)) {
                contour.add(point);
            }
            lastFraction = fraction;
        }
        addContour(contours, contour);
        return contours;
    }

    private static void addContour(List<ArrayList<Vector2>> contours, ArrayList<Vector2> contour) {
        if (contour.size() > 1 && contour.get(0).equals(contour.get(contour.size() - 1))) {
            contour.remove(contour.size() - 1);
        }
        if (contour.size() >= 3 && Math.abs(area(contour)) > 1e-6f) {
            contours.add(contour);
        }
    }

    private static float area(List<Vector2> contour) {
        float a = 0;
        for (int p = contour.size() - 1, q = 0; q < contour.size(); p = q++) {
            a += contour.get(p).x * contour.get(q).y - contour.get(q).x * contour.get(p).y;
        }
        return a * 0.5f;
    }
}
