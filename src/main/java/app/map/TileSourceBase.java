package app.map;

import app.tiledata.Tile;

/**
 * A source of map tiles. Each source serves levels 0 to {@link #getLoadLimit(Tile)}; a tile is
 * asked for at each level in turn until one yields data.
 */
public abstract class TileSourceBase {

    /**
     * Opens the source; calls nest and each needs a {@link #close()}.
     */
    public abstract boolean open();

    /**
     * Must be called once for each open. Calls nest.
     */
    public abstract void close();

    /**
     * The last level at which this source can load the tile.
     */
    public abstract int getLoadLimit(Tile tile);

    /**
     * Loads the tile's data at a level into the tile; true when data was found.
     */
    public abstract boolean loadTile(Tile tile, int level);
}
