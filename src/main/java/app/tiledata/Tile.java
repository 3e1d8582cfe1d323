package app.tiledata;

import app.geometry.TileMath;

/**
 * One raster tile on its way from a tile source to the map: its place (x, y, zoom and the tile key
 * of the map tile databases), the source level it was loaded at, and its encoded image bytes.
 */
public class Tile {
    private final TileMath position;
    private final long key;
    private int level;
    private byte[] data;

    public Tile(TileMath position, int level) {
        // The key is read once here and kept; the tile holds its own TileMath instance, not the
        // caller's.
        this.position = new TileMath(position);
        this.key = position.getKey();
        this.level = level;
    }

    public TileMath getPosition() {
        return position;
    }

    public long getKey() {
        return key;
    }

    public int getLevel() {
        return level;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // The array is kept as given, not copied.
        this.data = data;
    }
}
