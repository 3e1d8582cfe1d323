package app.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.tiledata.Tile;

/**
 * Runnable for a decoder pool thread. Decodes
 * the tile's bitmap, fills the cache for low levels, and
 * queues a runnable on the GL thread to apply the tile.
 */
class BitmapDecodeTask implements Runnable {
    final BitmapLoader loader;
    final Tile tile;
    /** The tile's bitmap, which RedrawTask hands over. */
    Bitmap bitmap;

    BitmapDecodeTask(BitmapLoader loader, Tile tile) {
        this.loader = loader;
        this.tile = tile;
    }

    @Override
    public void run() {
        if (tile != null) {
            // Only tiles below level 2 are cached.
            if (tile.getLevel() < 2) {
                loader.cache.put(tile, 0);
            }

            if (tile.getData() != null) {
                // The decoded bitmap stays with this task, which RedrawTask later applies.
                bitmap = BitmapFactory.decodeByteArray(tile.getData(), 0, tile.getData().length, loader.decodeOptions());
            }
        }

        // Locks the loader so that renderer is not changed between the null check and queueEvent.
        synchronized (loader) {
            if (loader.renderer != null) {
                loader.renderer.getGLView().queueEvent(new RedrawTask(this));
            }
        }
    }
}
