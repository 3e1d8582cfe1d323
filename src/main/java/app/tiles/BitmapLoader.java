package app.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.tiledata.Tile;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads a layer's tiles on one pool thread: the tile's data (from the cache, or from the layer's
 * source), its decoding (BitmapDecodeTask), then its hand-over on the GL thread (RedrawTask).
 */
public class BitmapLoader {
    final TileCache cache;
    MapRenderer renderer;
    private final MapLayer layer;
    private final ExecutorService executor;
    private final HashSet<Long> pending = new HashSet<>();

    BitmapLoader(MapLayer layer, TileCache cache, MapRenderer renderer) {
        this.layer = layer;
        this.cache = cache;
        this.renderer = renderer;
        // A daemon thread: a loader left running never keeps the process alive.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "map-tiles");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Queues a tile unless it is already on its way.
     */
    void request(final Tile tile) {
        synchronized (pending) {
            if (!pending.add(tile.getKey())) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(tile);
            }
        });
    }

    /**
     * Pool thread: fills and decodes the tile, then queues its hand-over.
     */
    void load(Tile tile) {
        BitmapDecodeTask task = new BitmapDecodeTask(this, tile);
        Tile cached = cache.get(tile.getKey());
        if (cached != null && cached.getData() != null) {
            tile.setData(cached.getData());
        } else {
            task.bitmap = layer.fetch(tile);
        }
        task.run();
    }

    BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * GL thread: hands the tile's decoded bitmap to the layer.
     */
    void applyTile(Tile tile, Bitmap b) {
        synchronized (pending) {
            pending.remove(tile.getKey());
        }
        layer.setTileBitmap(tile, b);
    }

    /**
     * Stops loading; tiles still queued are dropped.
     */
    void release() {
        executor.shutdownNow();
        synchronized (this) {
            renderer = null;
        }
    }
}
