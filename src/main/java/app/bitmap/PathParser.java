package app.bitmap;

import android.graphics.Path;
import android.graphics.RectF;

import app.route.Point;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a drawn line (such as a route's elevation profile) from its XML: a root element whose "pt"
 * children are its vertices in order, either with their own coordinates ({@code <pt x=".." y=".."/>})
 * or, for a material path, as indices into a point table ({@code <pt i=".."/>}).
 */
public final class PathParser {

    /**
     * A parsed line: the path through its vertices and their bounding box.
     */
    public static class ParsedPath {
        private final Path path = new Path();
        private final RectF bounds = new RectF();
        /**
         * Zero means the path has no vertex yet and bounds is still the all-zero RectF.
         */
        private int pointCount;

        void add(float x, float y) {
            // The first vertex starts the path and sets the box to that point alone, so the box
            // does not stretch to the origin.
            if (pointCount == 0) {
                path.moveTo(x, y);
                bounds.set(x, y, x, y);
            } else {
                path.lineTo(x, y);
                bounds.union(x, y);
            }
            pointCount++;
        }

        public Path getPath() {
            return path;
        }

        public RectF getBounds() {
            return bounds;
        }

        public int getPointCount() {
            return pointCount;
        }

        /**
         * Estimated memory held, for the resource cache: 8 bytes a vertex plus a fixed 32.
         */
        public int getByteSize() {
            // Example: 100 vertices give 832.
            return pointCount * 8 + 32;
        }
    }

    private PathParser() {
    }

    /**
     * Reads vertices with their own x and y. Returns null when the XML cannot be read.
     */
    public static ParsedPath parsePath(XmlPullParser parser) {
        return parse(parser, null);
    }

    /**
     * Reads vertices given as indices (attribute i) into the point table. Returns null when the XML
     * cannot be read or an index is outside the table.
     */
    public static ParsedPath parseMaterial(XmlPullParser parser, ArrayList<Point> points) {
        return parse(parser, points);
    }

    private static ParsedPath parse(XmlPullParser parser, ArrayList<Point> points) {
        try {
            // Moves to the root start tag, skipping whitespace. Anything else there returns null,
            // or throws and is caught below.
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                return null;
            }
            XmlAttributeReader reader = new XmlAttributeReader(parser);
            ParsedPath result = new ParsedPath();
            // Shallow: only direct "pt" children of the root count; other children are skipped
            // whole.
            while (reader.nextElement("pt", false)) {
                if (points == null) {
                    Point p = new Point(reader);
                    // Path takes floats, so coordinates are narrowed here.
                    result.add((float) p.x, (float) p.y);
                } else {
                    // The default -1 makes a missing or non-numeric index fail the range check, so
                    // the whole result is null rather than a partial line.
                    int i = reader.getInt("i", -1);
                    if (i < 0 || i >= points.size()) {
                        return null;
                    }
                    result.add((float) points.get(i).x, (float) points.get(i).y);
                }
                // Leaves the parser at this pt's end tag, so the next search looks among the
                // root's children again.
                reader.endElement();
            }
            return result;
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
    }
}
