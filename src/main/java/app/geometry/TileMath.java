package app.geometry;

/**
 * One map tile: column x, row y at a zoom level. Tiles follow the XYZ scheme of spherical
 * Mercator: at zoom z the world is 2^z by 2^z tiles of 256 pixels, column 0 at longitude -180 and
 * row 0 at the north edge (rows grow southwards).
 */
public class TileMath {
    public int x;
    public int y;
    public int zoom;

    public TileMath(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public TileMath(TileMath other) {
        this(other.x, other.y, other.zoom);
    }

    /**
     * The same tile at another zoom: towards a deeper zoom its top-left descendant, towards a
     * shallower one the ancestor that holds it.
     */
    public TileMath(TileMath other, int zoom) {
        this.zoom = zoom;
        int d = zoom - other.zoom;
        if (d >= 0) {
            // Example: tile 3/5/2 at zoom 5 becomes x 20, y 8.
            this.x = other.x << d;
            this.y = other.y << d;
        } else {
            // Arithmetic shift floors: x 21 at zoom 5 becomes 5 at zoom 3.
            this.x = other.x >> -d;
            this.y = other.y >> -d;
        }
    }

    /**
     * The key of a tile in the map tile databases (column tileKey of tables tiles and tilesInfo,
     * and the key the tile packages are stored under): zoom in bits 56 and up, x in bits 28-55,
     * y in bits 0-27.
     */
    public static long tileKey(int x, int y, int zoom) {
        // x and y must be non-negative and below 2^28 to keep the fields apart, which holds up to
        // zoom 28. Example: (1, 2, 3) gives 3 << 56 | 1 << 28 | 2.
        return ((long) zoom << 56) | ((long) x << 28) | (long) y;
    }

    public long getKey() {
        return tileKey(x, y, zoom);
    }

    /**
     * Size of a tile's side at a zoom, in map metres.
     */
    public static double tileSize(int zoom) {
        // Zoom 0 gives about 40,075,017 m; each further zoom halves it.
        return 2 * DistanceInfo.HALF_WORLD / (1L << zoom);
    }

    /**
     * Column of the tile holding map x at a zoom, clamped to the world.
     */
    static int column(double x, int zoom) {
        // Adding HALF_WORLD puts the west edge at column 0. x = +HALF_WORLD gives 2^zoom, which
        // clamps to the last column.
        return clamp((int) Math.floor((x + DistanceInfo.HALF_WORLD) / tileSize(zoom)), zoom);
    }

    /**
     * Row of the tile holding map y at a zoom, clamped to the world.
     */
    static int row(double y, int zoom) {
        // Measured down from the north edge, so higher y gives a lower row.
        return clamp((int) Math.floor((DistanceInfo.HALF_WORLD - y) / tileSize(zoom)), zoom);
    }

    private static int clamp(int i, int zoom) {
        // Shifted as a long so 1 << 31 does not overflow int.
        int max = (int) ((1L << zoom) - 1);
        return i < 0 ? 0 : (i > max ? max : i);
    }

    /**
     * The tile that holds a map point at a zoom.
     */
    public static TileMath of(DistanceInfo p, int zoom) {
        return new TileMath(column(p.x, zoom), row(p.y, zoom), zoom);
    }

    /**
     * The map rectangle this tile covers.
     */
    public Bounds getBounds() {
        double size = tileSize(zoom);
        double minX = x * size - DistanceInfo.HALF_WORLD;
        double maxY = DistanceInfo.HALF_WORLD - y * size;
        // The tile's top edge comes from its row, and its bottom is one size lower.
        return new Bounds(minX, maxY - size, minX + size, maxY);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileMath)) {
            return false;
        }
        TileMath t = (TileMath) o;
        return x == t.x && y == t.y && zoom == t.zoom;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getKey());
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
