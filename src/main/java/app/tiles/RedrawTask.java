package app.tiles;

/**
 * Runnable queued on the renderer's GL thread to apply the tile.
 */
class RedrawTask implements Runnable {
    final BitmapDecodeTask task;

    RedrawTask(BitmapDecodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the GL thread, after BitmapDecodeTask has finished decoding.
        task.loader.applyTile(task.tile, task.bitmap);
    }
}
