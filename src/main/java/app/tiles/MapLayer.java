package app.tiles;

import android.graphics.Bitmap;

import app.geometry.Bounds;
import app.geometry.MapRect;
import app.geometry.TileMath;
import app.map.TileSourceBase;
import app.maparea.DrawableArea;
import app.tiledata.Tile;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tiled raster layer of the map: for the area a view shows it asks its loader for the missing
 * tiles at the view's zoom, and keeps the bitmaps the loader hands back on the GL thread. This
 * base class reads its tiles' images from a tile source.
 */
public class MapLayer {
    /**
     * Above this many tiles for one view the layer asks for none (a view is a few dozen tiles).
     */
    private static final int MAX_TILES_PER_VIEW = 1024;

    private final TileSourceBase source;
    protected final TileCache cache;
    private final HashMap<Long, Bitmap> bitmaps = new HashMap<>();
    private BitmapLoader loader;
    private MapRenderer renderer;
    /**
     * Zoom of the tiles held in bitmaps. It is -1 until the first update, so the first view always
     * counts as a zoom change.
     */
    private int zoom = -1;

    public MapLayer(TileSourceBase source, TileCache cache) {
        this.source = source;
        // Without a cache the layer gets its own, holding 64 tiles and bitmaps of 256 px.
        this.cache = cache != null ? cache : new TileCache(64, 256);
    }

    /**
     * Joins a renderer: opens the source and starts a loader.
     */
    public void attach(MapRenderer renderer) {
        this.renderer = renderer;
        if (source != null) {
            source.open();
        }
        // Each attach starts a new loader; detach releases it.
        loader = new BitmapLoader(this, cache, renderer);
    }

    /**
     * Leaves the renderer: stops the loader and closes the source.
     */
    public void detach() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        if (source != null) {
            source.close();
        }
        renderer = null;
    }

    /**
     * The tiles at the zoom shown (the view's zoom rounded) that cover the view.
     */
    public static MapRect tilesFor(DrawableArea view) {
        // Rounded to the nearest level and kept within 0 to 28, e.g. 14.6 gives 15 and 31.2 gives
        // 28.
        int z = (int) Math.max(0, Math.min(28, Math.round(view.getZoom())));
        Bounds b = view.getBounds();
        return MapRect.create(b.minX, b.minY, b.maxX, b.maxY, z);
    }

    /**
     * Asks the loader for the tiles of the view that the layer does not have yet. Tiles of other
     * zooms are dropped when the zoom changes.
     */
    public void update(DrawableArea view) {
        // No loader means the layer is detached. A view of size 0 (not laid out) asks for nothing.
        if (loader == null || view.getScreenWidth() <= 0 || view.getScreenHeight() <= 0) {
            return;
        }
        MapRect rect = tilesFor(view);
        // A view spanning more tiles than this queues no loads at all, not even part of them.
        if (rect.tileCount() > MAX_TILES_PER_VIEW) {
            return;
        }
        ArrayList<Tile> missing = new ArrayList<>();
        synchronized (bitmaps) {
            // On a zoom change every kept bitmap goes back to the pool and the whole view is asked
            // for again.
            if (rect.zoom != zoom) {
                zoom = rect.zoom;
                for (Bitmap b : bitmaps.values()) {
                    cache.recycle(b);
                }
                bitmaps.clear();
            }
            for (int y = rect.minY; y <= rect.maxY; y++) {
                for (int x = rect.minX; x <= rect.maxX; x++) {
                    // A key stored with a null bitmap counts as loaded, so a tile without an image
                    // is not requested again.
                    if (!bitmaps.containsKey(TileMath.tileKey(x, y, rect.zoom))) {
                        missing.add(new Tile(new TileMath(x, y, rect.zoom), 0));
                    }
                }
            }
        }
        // Requests are made after the bitmaps lock is released; request takes only the loader's
        // pending lock.
        for (Tile tile : missing) {
            loader.request(tile);
        }
    }

    /**
     * Loads a tile's data from the source, trying its levels in turn (on the loader's thread).
     * Returns a drawn bitmap in subclasses that draw their tiles; null here.
     */
    protected Bitmap fetch(Tile tile) {
        if (source != null) {
            // Levels 0 to the load limit, inclusive, are tried until one loads. If none does, the
            // tile has no data.
            for (int level = 0; level <= source.getLoadLimit(tile); level++) {
                if (source.loadTile(tile, level)) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the bitmap of a loaded tile (null when the tile has no image) and asks for a frame.
     */
    void setTileBitmap(Tile tile, Bitmap bitmap) {
        synchronized (bitmaps) {
            // A tile that arrives after the zoom changed is not kept, and its bitmap goes back to
            // the pool.
            if (tile.getPosition().zoom != zoom) {
                cache.recycle(bitmap);
                return;
            }
            bitmaps.put(tile.getKey(), bitmap);
        }
        // Read once, so a detach between the test and the call cannot leave a null renderer.
        MapRenderer r = renderer;
        if (r != null) {
            r.requestRender();
        }
    }

    /**
     * The bitmap of a tile; null while it is not loaded or when it has no image.
     */
    public Bitmap getTileBitmap(TileMath tile) {
        synchronized (bitmaps) {
            return bitmaps.get(tile.getKey());
        }
    }

    /**
     * True once the tile was loaded, with or without an image.
     */
    public boolean hasTile(TileMath tile) {
        synchronized (bitmaps) {
            return bitmaps.containsKey(tile.getKey());
        }
    }
}
