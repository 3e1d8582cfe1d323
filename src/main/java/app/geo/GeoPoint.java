package app.geo;

import app.geometry.DistanceInfo;

/**
 * A geographic point in degrees: x is the longitude, y the latitude. Distances are in metres on
 * the sphere.
 */
public class GeoPoint {
    /**
     * Mean Earth radius, which is not the 6378137 m radius DistanceInfo uses for the Mercator
     * projection.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    public double x;
    public double y;

    public GeoPoint(double longitude, double latitude) {
        this.x = longitude;
        this.y = latitude;
    }

    /**
     * Parses the "gps" text of the guide data: latitude then longitude, in degrees, separated by a
     * comma, semicolon or blanks ("37.3861, -5.9926"). Text that does not hold two numbers gives
     * (0, 0).
     */
    public GeoPoint(String gps) {
        // "37.3861, -5.9926" splits into two parts, giving y 37.3861 and x -5.9926. Blank text
        // yields one part and keeps (0, 0).
        String[] parts = gps.trim().split("[,;\\s]+");
        if (parts.length >= 2) {
            try {
                y = Double.parseDouble(parts[0]);
                x = Double.parseDouble(parts[1]);
            } catch (NumberFormatException e) {
                // Both are reset because y may already hold a parsed value when the longitude
                // fails to parse.
                x = 0;
                y = 0;
            }
        }
    }

    public void set(double longitude, double latitude) {
        this.x = longitude;
        this.y = latitude;
    }

    public boolean isAt(double longitude, double latitude) {
        // Exact comparison with no tolerance.
        return x == longitude && y == latitude;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public double distanceTo(double longitude, double latitude) {
        double lat1 = Math.toRadians(y);
        double lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(longitude - x);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Rounding can push sqrt(h) just above 1 for nearly antipodal points; asin would then
        // return NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    public double distanceTo(GeoPoint other) {
        return distanceTo(other.x, other.y);
    }

    /**
     * Sets this point to the geographic position of a map point.
     */
    public void updateFrom(DistanceInfo point) {
        GeoPoint p = point.toGeoPoint();
        x = p.x;
        y = p.y;
    }

    /**
     * The spherical Mercator map point of this position.
     */
    public DistanceInfo toDistanceInfo() {
        DistanceInfo d = new DistanceInfo(0, 0);
        d.setFromGeoPoint(this);
        return d;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
