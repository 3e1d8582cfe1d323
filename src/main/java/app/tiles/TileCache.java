package app.tiles;

import android.graphics.Bitmap;

import app.tiledata.Tile;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The tiles a map layer keeps at hand: the most recently loaded tiles by key (least recently used of the
 * lowest priority dropped first past the count), and a pool of reusable tile bitmaps of one size.
 */
public class TileCache {
    private final int count;
    private final int tileSize;
    private final LinkedHashMap<Long, Tile> tiles;
    private final HashMap<Long, Integer> priorities = new HashMap<>();
    private final ArrayDeque<Bitmap> pool = new ArrayDeque<>();

    public TileCache(int count, int tileSize) {
        this.count = count;
        this.tileSize = tileSize;
        // Access order: get and put move a key to the end, so iteration starts at the least
        // recently used tile.
        this.tiles = new LinkedHashMap<>(count, 0.75f, true);
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * Keeps a loaded tile under its key. Past count tiles, the least recently used tile of the
     * lowest priority is dropped.
     */
    public synchronized void put(Tile tile, int priority) {
        tiles.put(tile.getKey(), tile);
        priorities.put(tile.getKey(), priority);
        if (tiles.size() > count) {
            Long victim = null;
            int lowest = Integer.MAX_VALUE;
            // Strict < keeps the first key met with the lowest priority, which is the least
            // recently used one. E.g. a:1, b:0, c:0 in that order drops b.
            for (Long key : tiles.keySet()) {
                int p = priorities.get(key);
                if (p < lowest) {
                    lowest = p;
                    victim = key;
                }
            }
            tiles.remove(victim);
            priorities.remove(victim);
        }
    }

    public synchronized Tile get(long key) {
        return tiles.get(key);
    }

    /**
     * A cleared bitmap of the tile size, from the pool when one is free.
     */
    public synchronized Bitmap obtainBitmap() {
        Bitmap b = pool.poll();
        if (b == null) {
            return Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap still holds its old pixels; erasing to 0 makes it fully transparent.
        b.eraseColor(0);
        return b;
    }

    /**
     * Returns a bitmap to the pool (up to count of them).
     */
    public synchronized void recycle(Bitmap b) {
        // Only mutable bitmaps of the tile width are pooled, because obtainBitmap hands them out
        // to draw on. Past count of them, a bitmap is not kept.
        if (b != null && b.isMutable() && b.getWidth() == tileSize && pool.size() < count) {
            pool.add(b);
        }
    }

    public synchronized void clear() {
        tiles.clear();
        priorities.clear();
        pool.clear();
    }
}
