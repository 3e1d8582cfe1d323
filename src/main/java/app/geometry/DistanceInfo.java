package app.geometry;

import app.geo.GeoPoint;

/**
 * A point of the map plane in spherical Mercator metres (EPSG:3857): x grows east, y grows north,
 * and the world spans +-{@link #HALF_WORLD} on both axes.
 */
public class DistanceInfo {
    /**
     * Earth radius of the spherical Mercator projection, in metres.
     */
    public static final double EARTH_RADIUS = 6378137.0;
    /**
     * Half the width of the projected world: pi times the radius.
     */
    public static final double HALF_WORLD = Math.PI * EARTH_RADIUS;

    public double x;
    public double y;

    public DistanceInfo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DistanceInfo(DistanceInfo other) {
        this(other.x, other.y);
    }

    public void setFrom(DistanceInfo other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Projects a geographic point (x = longitude, y = latitude, degrees) into this point.
     */
    public void setFromGeoPoint(GeoPoint point) {
        // Longitude 180 gives pi * R, about 20,037,508 m, which is HALF_WORLD.
        x = Math.toRadians(point.x) * EARTH_RADIUS;
        // Latitudes near the poles give very large y, and -90 gives negative infinity.
        y = Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(point.y) / 2.0)) * EARTH_RADIUS;
    }

    /**
     * Inverse projection: the geographic point (x = longitude, y = latitude) of this map point.
     */
    public GeoPoint toGeoPoint() {
        double lon = Math.toDegrees(x / EARTH_RADIUS);
        // The inverse of the line above: y 0 gives latitude 0, and y HALF_WORLD gives about 85.05
        // degrees.
        double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2.0);
        return new GeoPoint(lon, lat);
    }

    /**
     * Straight-line distance on the map plane, in map metres.
     */
    public double distanceTo(DistanceInfo other) {
        double dx = other.x - x;
        double dy = other.y - y;
        // Mercator stretches lengths by 1 / cos(latitude), so this is not ground distance;
        // GeoPoint.distanceTo gives that.
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Length of the vector from the origin to this point.
     */
    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Even-odd test of this point against a closed polygon given by its corners in order.
     */
    public boolean isInPolygon(DistanceInfo[] polygon) {
        boolean inside = false;
        // j starts at the last corner, so the closing edge from last to first is tested and the
        // first corner need not repeat.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            DistanceInfo a = polygon[i];
            DistanceInfo b = polygon[j];
            // The first test keeps only edges that cross the point's y. That skips horizontal
            // edges, so b.y - a.y is never zero in the division.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DistanceInfo)) {
            return false;
        }
        DistanceInfo other = (DistanceInfo) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
