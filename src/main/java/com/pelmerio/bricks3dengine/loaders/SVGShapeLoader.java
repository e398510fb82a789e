/*
 * Turns SVG text into named outline shapes. load reads the asset and hands the text to parse,
 * which walks the XML with a pull parser and passes each start tag to createShape, which reads
 * that tag's attributes through number. Elements that draw nothing give null and are skipped. A
 * read or XML error ends the walk early, but the shapes already collected are still returned.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the outlines of an SVG file as shapes, by element id in document order: path (through
 * SVGPathParser), rect (rx rounds the corners), circle, ellipse, polygon and polyline. An element
 * without an id gets "shape" and its position, e.g. "shape0". Coordinates are kept as they are in
 * the file (y down); transform attributes, styles and units are not applied.
 */
public class SVGShapeLoader {

    private static final String TAG = "SVGShapeLoader";

    /**
     * Empty when the file cannot be read.
     */
    public static ArrayAssoc<Shape> load(Context context, String path) {
        String svg = FileUtils.readString(context, path);
        if (svg == null) {
            return new ArrayAssoc<>();
        }
        return parse(svg);
    }

    static ArrayAssoc<Shape> parse(String svg) {
        ArrayAssoc<Shape> shapes = new ArrayAssoc<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(svg));
            // Counts only the elements that gave a shape, and named ones count too: a path with id
            // "a" followed by an unnamed rect gives "a" and "shape1".
            int index = 0;
            // The parser starts at START_DOCUMENT, so the loop begins with getEventType rather
            // than next().
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                Shape shape = createShape(parser);
                if (shape != null) {
                    String id = parser.getAttributeValue(null, "id");
                    shapes.put(id != null ? id : "shape" + index, shape);
                    index++;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Reached on a damaged file; the shapes read before the error stay in the map returned
            // below.
            Log.e(TAG, "Invalid SVG", e);
        }
        return shapes;
    }

    /**
     * The shape of the element the parser is at, or null when it draws none.
     */
    private static Shape createShape(XmlPullParser parser) {
        Shape shape;
        switch (parser.getName()) {
            case "path": {
                String d = parser.getAttributeValue(null, "d");
                if (d == null || d.trim().isEmpty()) {
                    return null;
                }
                return new SVGPathParser().parse(d);
            }
            case "rect": {
                float x = number(parser, "x");
                float y = number(parser, "y");
                float width = number(parser, "width");
                float height = number(parser, "height");
                // One radius serves both axes, taken as the larger of rx and ry: rx 4 and ry 2
                // give 4. When both are missing the radius is 0 and a sharp rectangle is drawn.
                float radius = Math.max(number(parser, "rx"), number(parser, "ry"));
                shape = new Shape();
                if (radius > 0) {
                    shape.roundRect(x, y, x + width, y + height, radius);
                } else {
                    shape.rect(x, y, x + width, y + height);
                }
                return shape;
            }
            case "circle": {
                float r = number(parser, "r");
                shape = new Shape();
                shape.ellipse(number(parser, "cx"), number(parser, "cy"), r, r, 0, 0, (float) (Math.PI * 2), false);
                return shape;
            }
            case "ellipse": {
                shape = new Shape();
                shape.ellipse(number(parser, "cx"), number(parser, "cy"), number(parser, "rx"), number(parser, "ry"),
                        0, 0, (float) (Math.PI * 2), false);
                return shape;
            }
            case "polygon":
            case "polyline": {
                String points = parser.getAttributeValue(null, "points");
                // Splits on runs of whitespace and commas, so "0,0 10,0 10,10" gives six values,
                // which are three points.
                String[] values = points != null ? points.trim().split("[\\s,]+") : new String[0];
                // Fewer than four values is less than two points, which is not enough for a line.
                if (values.length < 4) {
                    return null;
                }
                shape = new Shape();
                shape.moveTo(Float.parseFloat(values[0]), Float.parseFloat(values[1]));
                // The i + 1 bound drops an unpaired last value: five values give the points
                // (v0,v1) and (v2,v3), and v4 is ignored.
                for (int i = 2; i + 1 < values.length; i += 2) {
                    shape.lineTo(Float.parseFloat(values[i]), Float.parseFloat(values[i + 1]));
                }
                // A polygon gets a last line back to its first point; a polyline is left open.
                if (parser.getName().equals("polygon")) {
                    shape.lineTo(Float.parseFloat(values[0]), Float.parseFloat(values[1]));
                }
                return shape;
            }
            default:
                return null;
        }
    }

    /**
     * The attribute as a number, ignoring a unit such as "px"; 0 when missing.
     */
    private static float number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        // Only the leading run of number characters is kept: "12.5px" stops at index 4 and parses
        // as 12.5.
        int end = 0;
        value = value.trim();
        while (end < value.length() && "+-.0123456789eE".indexOf(value.charAt(end)) >= 0) {
            end++;
        }
        try {
            // A value with no leading number, such as "auto", leaves an empty string. Parsing it
            // throws, so the catch below returns 0.
            return Float.parseFloat(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
