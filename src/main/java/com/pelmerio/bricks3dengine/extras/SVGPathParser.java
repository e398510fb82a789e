/*
 * Turns SVG path data into calls on one Shape, with moveTo starting each sub-path. When the text
 * contains no '<', the whole text is read as a single d string. Otherwise each path element's d
 * attribute is found in document order, entity-unescaped, and read into the same Shape. parsePath
 * walks the text through the data and position fields, which it shares with skipSeparators, flag
 * and number, so parse calls on one instance must not overlap. While reading, it tracks the pen,
 * the sub-path start and the last control point.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.extras.shape.Shape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG path data into a Shape: the d attributes of every path element of an SVG document (or
 * a bare d string) in order, each sub-path starting with a moveTo. Commands M, L, H, V, C, S, Q,
 * T, A and Z, absolute and relative. Coordinates are kept as in the file (y down).
 */
public class SVGPathParser {

    /**
     * The \s before d means an attribute such as id="x" does not match, because its d follows a
     * letter rather than whitespace. Group 2 holds a double-quoted value and group 3 a
     * single-quoted one, so exactly one of them is non-null per match.
     */
    private static final Pattern PATH_DATA = Pattern.compile("<path\\b[^>]*?\\sd\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.DOTALL);

    /**
     * The cursor that the reading helpers advance; parsePath resets it for every d string.
     */
    private String data;
    private int position;

    public Shape parse(String svg) {
        Shape shape = new Shape();
        if (svg == null) {
            return shape;
        }
        if (svg.indexOf('<') < 0) {
            parsePath(svg, shape);
            return shape;
        }
        Matcher matcher = PATH_DATA.matcher(svg);
        while (matcher.find()) {
            String d = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            parsePath(unescape(d), shape);
        }
        return shape;
    }

    /**
     * &amp; is replaced last so that an escaped entity keeps one level: "&amp;lt;" becomes "&lt;"
     * and not "<".
     */
    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private void parsePath(String d, Shape shape) {
        data = d;
        position = 0;
        float x = 0, y = 0;           // pen
        float startX = 0, startY = 0; // start of the sub-path
        float controlX = 0, controlY = 0; // last control point, for S and T
        // The letter handled in the previous step; S and T use it to decide whether to reflect the
        // last control point.
        char previous = ' ';
        char command = ' ';

        while (true) {
            skipSeparators();
            if (position >= data.length()) {
                break;
            }
            int before = position;
            char c = data.charAt(position);
            // e and E belong to exponents, so they are never taken as command letters.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                command = c;
                position++;
            } else if (command == ' ') {
                break; // numbers before any command
            } else if (command == 'M') {
                command = 'L'; // further pairs after a moveTo are lines
            } else if (command == 'm') {
                command = 'l';
            }
            boolean relative = Character.isLowerCase(command);
            // Lowercase commands are offsets from the pen; uppercase ones are measured from the
            // origin.
            float ox = relative ? x : 0, oy = relative ? y : 0;

            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    shape.moveTo(x, y);
                    // Remembered so that Z can bring the pen back here.
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    shape.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    shape.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    shape.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number();
                    float x2 = ox + number(), y2 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    shape.bezierCurveTo(x1, y1, x2, y2, x, y);
                    // The second control point is kept for a following S to mirror.
                    controlX = x2;
                    controlY = y2;
                    break;
                }
                case 'S': {
                    // After C or S, the first control point is the last one reflected through the
                    // pen: with the pen at (10, 0) and the last control point at (8, 2), it
                    // becomes (12, -2). After any other command it is the pen itself.
                    boolean smooth = "CcSs".indexOf(previous) >= 0;
                    float x1 = smooth ? 2 * x - controlX : x, y1 = smooth ? 2 * y - controlY : y;
                    float x2 = ox + number(), y2 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    shape.bezierCurveTo(x1, y1, x2, y2, x, y);
                    controlX = x2;
                    controlY = y2;
                    break;
                }
                case 'Q': {
                    float x1 = ox + number(), y1 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    shape.quadraticCurveTo(x1, y1, x, y);
                    controlX = x1;
                    controlY = y1;
                    break;
                }
                case 'T': {
                    boolean smooth = "QqTt".indexOf(previous) >= 0;
                    float x1 = smooth ? 2 * x - controlX : x, y1 = smooth ? 2 * y - controlY : y;
                    x = ox + number();
                    y = oy + number();
                    shape.quadraticCurveTo(x1, y1, x, y);
                    // Stores the control point actually used, including a reflected one, so chains
                    // of T keep mirroring.
                    controlX = x1;
                    controlY = y1;
                    break;
                }
                case 'A': {
                    // Negative radii are read as their size.
                    float rx = Math.abs(number()), ry = Math.abs(number());
                    float rotation = number();
                    // Each flag is one character, so packed input such as "0110 10" reads large =
                    // 0, sweep = 1, x = 10, y = 10.
                    boolean largeArc = flag(), sweep = flag();
                    float ex = ox + number(), ey = oy + number();
                    arc(shape, x, y, rx, ry, rotation, largeArc, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z':
                    shape.closePath();
                    // Relative commands after Z are measured from the sub-path start.
                    x = startX;
                    y = startY;
                    break;
                default:
                    // The Shape keeps everything added before the unknown letter.
                    return; // unknown command: the rest cannot be read
            }
            previous = command;
            // Without this check, a character that no case consumes would repeat the command
            // forever.
            if (position == before) {
                break; // nothing could be read: not path data
            }
        }
    }

    /**
     * An elliptical arc from the pen to (ex, ey), in SVG's endpoint form, turned into the centre
     * form of Path.ellipse.
     */
    private static void arc(Shape shape, float x, float y, float rx, float ry, float rotationDegrees, boolean largeArc,
                            boolean sweep, float ex, float ey) {
        // A zero radius, or an end point equal to the pen, gives a straight line instead of an
        // arc.
        if (rx == 0 || ry == 0 || (x == ex && y == ey)) {
            shape.lineTo(ex, ey);
            return;
        }
        double phi = Math.toRadians(rotationDegrees);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        // Half the chord, rotated by -phi into the ellipse's own axes.
        double dx = (x - ex) / 2.0, dy = (y - ey) / 2.0;
        double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
        double rxs = rx * rx, rys = ry * ry;
        double lambda = x1 * x1 / rxs + y1 * y1 / rys;
        // lambda > 1 means no ellipse with these radii passes through both points. Example: rx =
        // ry = 1 from (0, 0) to (4, 0) gives x1 = -2 and lambda = 4, so both radii become 2.
        if (lambda > 1) {
            // Radii too small to reach: scaled up just enough.
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
            rxs = rx * rx;
            rys = ry * ry;
        }
        double numerator = rxs * rys - rxs * y1 * y1 - rys * x1 * x1;
        // The centre's offset from the chord midpoint, in ellipse axes. The max(0) absorbs small
        // negative values left by rounding after scaling; in the example above the numerator is 16
        // - 16 = 0, so the centre is the midpoint (2, 0).
        double factor = Math.sqrt(Math.max(0, numerator / (rxs * y1 * y1 + rys * x1 * x1)));
        // Of the two possible centres, equal flags take the one on the negative side.
        if (largeArc == sweep) {
            factor = -factor;
        }
        double cx1 = factor * rx * y1 / ry, cy1 = -factor * ry * x1 / rx;
        // Rotated back by phi and moved to the chord midpoint.
        double cx = cos * cx1 - sin * cy1 + (x + ex) / 2.0;
        double cy = sin * cx1 + cos * cy1 + (y + ey) / 2.0;
        // Angles are measured after dividing by the radii, from the first point and from its
        // mirror (-x1, -y1), which is the end point.
        double start = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
        double end = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx);
        double delta = end - start;
        // The sweep has to match the flag: with sweep set, a start of 0 and an end of -π/2 become
        // a delta of 3π/2.
        if (sweep && delta < 0) delta += Math.PI * 2;
        if (!sweep && delta > 0) delta -= Math.PI * 2;
        // sweep = 1 runs with growing angles, which is counter-clockwise for Path.ellipse.
        shape.ellipse((float) cx, (float) cy, rx, ry, (float) phi, (float) start, (float) (start + delta), !sweep);
    }

    private void skipSeparators() {
        while (position < data.length()) {
            char c = data.charAt(position);
            // Commas and whitespace count the same, so "1,2" and "1 2" read alike.
            if (c == ',' || Character.isWhitespace(c)) {
                position++;
            } else {
                break;
            }
        }
    }

    private boolean flag() {
        skipSeparators();
        if (position < data.length()) {
            // Consumes one character whatever it is; only '1' is true.
            return data.charAt(position++) == '1';
        }
        return false;
    }

    /**
     * The next number; 0 when there is none.
     */
    private float number() {
        skipSeparators();
        int start = position;
        int length = data.length();
        // A sign can only open a number, so "10-5" reads as 10 followed by -5.
        if (position < length && (data.charAt(position) == '-' || data.charAt(position) == '+')) position++;
        boolean dot = false;
        while (position < length) {
            char c = data.charAt(position);
            if (Character.isDigit(c)) {
                position++;
            } else if (c == '.' && !dot) {
                dot = true;
                position++;
            } else if ((c == 'e' || c == 'E') && position + 1 < length
                    && (Character.isDigit(data.charAt(position + 1)) || data.charAt(position + 1) == '-' || data.charAt(position + 1) == '+')) {
                // Skips the e together with the sign or digit after it. An e not followed by
                // either stays unread.
                position += 2;
                while (position < length && Character.isDigit(data.charAt(position))) position++;
                break;
            } else {
                break;
            }
        }
        if (start == position) {
            // The position is left unchanged, which parsePath's progress check relies on.
            return 0;
        }
        try {
            return Float.parseFloat(data.substring(start, position));
        } catch (NumberFormatException e) {
            // Covers text that has the right characters but is not a number, such as a lone "-".
            return 0;
        }
    }
}
