package app.route;

import java.util.ArrayList;

/**
 * The vertices of a route line drawn from one zoom level on (a simplification of the full line).
 * Levels sort by ascending zoom.
 */
public class ZoomLevel implements Comparable<ZoomLevel> {
    private final int zoom;
    private final ArrayList<Point> points;

    public ZoomLevel(int zoom, int capacity) {
        this.zoom = zoom;
        // capacity only sizes the list; points come through addPoint.
        this.points = new ArrayList<>(capacity);
    }

    public int getZoom() {
        return zoom;
    }

    public void addPoint(Point p) {
        points.add(p);
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public int getPointCount() {
        return points.size();
    }

    @Override
    public int compareTo(ZoomLevel o) {
        // Compared by zoom only, so two levels with the same zoom compare equal.
        return Integer.compare(zoom, o.zoom);
    }
}
