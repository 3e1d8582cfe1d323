package app.geometry;

/**
 * An axis-aligned rectangle of the map plane (map metres, y grows north).
 */
public class Bounds {
    /**
     * Nothing keeps min at or below max. grow with a large negative d, or setFromPoints on no
     * points, leaves them reversed.
     */
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public Bounds() {
    }

    public Bounds(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public Bounds(Bounds other) {
        this(other.minX, other.minY, other.maxX, other.maxY);
    }

    public double width() {
        return maxX - minX;
    }

    public double height() {
        return maxY - minY;
    }

    public DistanceInfo center() {
        return new DistanceInfo((minX + maxX) / 2, (minY + maxY) / 2);
    }

    public boolean containsPoint(DistanceInfo p) {
        // Edges are inclusive, so a point on the border is contained.
        return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
    }

    public boolean containsBounds(Bounds b) {
        return b.minX >= minX && b.maxX <= maxX && b.minY >= minY && b.maxY <= maxY;
    }

    public boolean intersects(Bounds b) {
        // Rectangles that only share an edge count as intersecting.
        return b.minX <= maxX && b.maxX >= minX && b.minY <= maxY && b.maxY >= minY;
    }

    /**
     * A copy grown by d on every side (shrunk when d is negative).
     */
    public Bounds grow(double d) {
        return new Bounds(minX - d, minY - d, maxX + d, maxY + d);
    }

    /**
     * A copy scaled by f about the centre.
     */
    public Bounds scaled(double f) {
        double cx = (minX + maxX) / 2;
        double cy = (minY + maxY) / 2;
        double hw = width() * f / 2;
        double hh = height() * f / 2;
        // Example: [0, 0 - 10, 4] scaled by 2 gives [-5, -2 - 15, 6].
        return new Bounds(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    /**
     * Sets this rectangle to the box around the points.
     */
    public void setFromPoints(DistanceInfo[] points) {
        // Starting from the infinities lets the first point set all four sides. An empty array
        // leaves min +inf and max -inf.
        minX = minY = Double.POSITIVE_INFINITY;
        maxX = maxY = Double.NEGATIVE_INFINITY;
        for (DistanceInfo p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
    }

    @Override
    public String toString() {
        return "[" + minX + ", " + minY + " - " + maxX + ", " + maxY + "]";
    }
}
