package app.route;

import app.bitmap.XmlAttributeReader;

/**
 * One vertex of a route line, in map metres: the "pt" element of a route's point list,
 * {@code <pt x=".." y=".."/>}.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(XmlAttributeReader reader) {
        // A missing x or y attribute reads as 0.
        this.x = reader.getDouble("x", 0);
        this.y = reader.getDouble("y", 0);
    }
}
