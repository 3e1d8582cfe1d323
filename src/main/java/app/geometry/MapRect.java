package app.geometry;

/**
 * A rectangle of tiles at one zoom, bounds inclusive: columns minX..maxX, rows minY..maxY (rows grow
 * southwards, see {@link TileMath}). A rectangle whose max is below its min is empty.
 */
public class MapRect {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int zoom;

    public MapRect(int minX, int minY, int maxX, int maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    /**
     * The same tiles at another zoom: towards a shallower zoom the ancestors that hold them,
     * towards a deeper one all their descendants.
     */
    public MapRect(MapRect other, int zoom) {
        this.zoom = zoom;
        int d = zoom - other.zoom;
        if (d >= 0) {
            // Each tile has 2^d descendants per axis. Example: columns 3..3 at zoom 5 become
            // 12..15 at zoom 7.
            minX = other.minX << d;
            minY = other.minY << d;
            maxX = ((other.maxX + 1) << d) - 1;
            maxY = ((other.maxY + 1) << d) - 1;
        } else {
            // The arithmetic shift floors: column 13 at zoom 7 becomes 3 at zoom 5. An empty
            // rectangle (max -1) stays empty either way.
            minX = other.minX >> -d;
            minY = other.minY >> -d;
            maxX = other.maxX >> -d;
            maxY = other.maxY >> -d;
        }
    }

    /**
     * The tiles at a zoom that cover a map rectangle given in spherical Mercator metres.
     */
    public static MapRect create(double xmin, double ymin, double xmax, double ymax, int zoom) {
        // Starts empty (max below min) until reset fills it.
        MapRect r = new MapRect(0, 0, -1, -1, zoom);
        r.reset(xmin, ymin, xmax, ymax, zoom);
        return r;
    }

    /**
     * Sets this rectangle to the tiles at a zoom that cover a map rectangle in metres.
     */
    public void reset(double xmin, double ymin, double xmax, double ymax, int zoom) {
        this.zoom = zoom;
        // column and row clamp to the world, so metres outside it fall on the edge tiles.
        minX = TileMath.column(xmin, zoom);
        maxX = TileMath.column(xmax, zoom);
        // The north edge (ymax) is the lowest row.
        minY = TileMath.row(ymax, zoom);
        maxY = TileMath.row(ymin, zoom);
    }

    public static MapRect intersect(MapRect a, MapRect b) {
        // Both must be at the same zoom, since only a's zoom is kept. Disjoint inputs give an
        // empty rectangle.
        return new MapRect(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY),
                Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), a.zoom);
    }

    /**
     * Number of columns; zero or less when empty.
     */
    public int width() {
        return maxX - minX + 1;
    }

    /**
     * Number of rows; zero or less when empty.
     */
    public int height() {
        return maxY - minY + 1;
    }

    public int tileCount() {
        // Without the guard, two negative sizes would multiply to a positive count.
        return width() > 0 && height() > 0 ? width() * height() : 0;
    }

    public boolean intersects(MapRect other) {
        // Zoom is not compared; both must share it.
        return other.minX <= maxX && other.maxX >= minX && other.minY <= maxY && other.maxY >= minY;
    }

    public boolean contains(TileMath t) {
        // A tile of another zoom is never contained.
        return t.zoom == zoom && t.x >= minX && t.x <= maxX && t.y >= minY && t.y <= maxY;
    }

    /**
     * True when the other rectangle covers the same tiles.
     */
    public boolean matches(MapRect other) {
        return other != null && other.zoom == zoom && other.minX == minX && other.minY == minY
                && other.maxX == maxX && other.maxY == maxY;
    }

    /**
     * Copies the other rectangle into this one.
     */
    public void update(MapRect other) {
        minX = other.minX;
        minY = other.minY;
        maxX = other.maxX;
        maxY = other.maxY;
        zoom = other.zoom;
    }

    @Override
    public String toString() {
        return zoom + ":[" + minX + "," + minY + " - " + maxX + "," + maxY + "]";
    }
}
