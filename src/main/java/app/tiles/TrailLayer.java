package app.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.route.RoutePath;
import app.tiledata.Tile;

import java.util.ArrayList;

/**
 * The map layer of a guide's trails: its tiles are drawn from the route lines on bitmaps of the
 * tile pool. Without a pool it holds its lines but draws nothing.
 */
public class TrailLayer extends MapLayer {
    private final TileCache pool;
    private final ArrayList<RoutePath> paths = new ArrayList<>();

    public TrailLayer(TileCache pool) {
        // No source, so tiles come only from drawing. With a null pool the base class builds its
        // own cache, but this fetch still draws nothing.
        super(null, pool);
        this.pool = pool;
    }

    public void add(RoutePath path) {
        synchronized (paths) {
            paths.add(path);
        }
    }

    public ArrayList<RoutePath> getPaths() {
        return paths;
    }

    /**
     * Draws the lines that cross the tile; null when none does (or there is no pool).
     */
    @Override
    protected Bitmap fetch(Tile tile) {
        if (pool == null) {
            return null;
        }
        Bitmap bitmap = pool.obtainBitmap();
        Canvas canvas = new Canvas(bitmap);
        boolean drawn = false;
        // Same lock as add, so a line added from another thread does not change the list mid-draw.
        synchronized (paths) {
            for (RoutePath path : paths) {
                drawn |= path.draw(canvas, tile.getPosition());
            }
        }
        // An empty tile gives its bitmap back and hands on null, which the layer keeps as loaded
        // with no image.
        if (!drawn) {
            pool.recycle(bitmap);
            return null;
        }
        return bitmap;
    }
}
