/*
 * Checks the tile layer from both ends: first that fetch finds a tile's bytes in an SQLite table
 * keyed by TileMath.tileKey and finds nothing for a key with no row, then that tiles loaded off
 * the test thread reach the layer only when the queued GL-thread runnables run, each with its own
 * bitmap. Both tests build their table by hand in the app's cache directory, so neither needs a
 * download.
 */
package app.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.JgDatabase;
import app.geometry.DistanceInfo;
import app.geometry.MapRect;
import app.geometry.TileMath;
import app.map.SqliteTileSource;
import app.maparea.DrawableArea;
import app.tiledata.Tile;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.meldetec.library.extensions.map.MapRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's tile layer reads, through SqliteTileSource, the tiles that GuideMapDownloader stores
 * for a guide's area: same rectangles, same tile keys.
 */
@RunWith(RobolectricTestRunner.class)
public class TileLayerTest {

    @Test
    public void viewTilesAreReadFromTheDownloadedArea() {
        // A guide area of about 6 km around Seville's centre, downloaded at zoom 15.
        MapRect downloaded = MapRect.create(-670000, 4490000, -664000, 4496000, 15);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles.db");
        JgDatabase db = new JgDatabase(file);
        db.open();
        db.execSql("CREATE TABLE tiles (tileKey integer primary key, image blob)");
        // Bounds are inclusive on both axes, so every tile of the rectangle gets a row; the x and
        // y bytes let a read-back prove which row it came from.
        for (int y = downloaded.minY; y <= downloaded.maxY; y++) {
            for (int x = downloaded.minX; x <= downloaded.maxX; x++) {
                // As GuideMapDownloader stores a downloaded tile.
                db.execSqlArgs("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)",
                        new Object[]{TileMath.tileKey(x, y, 15), new byte[]{(byte) x, (byte) y}});
            }
        }
        db.close();

        // A 256-unit view at zoom 15 inside the area shows tiles of the downloaded rectangle.
        DrawableArea view = new DrawableArea(new DistanceInfo(-667500, 4492500), 256, 256, 0, 256, 15);
        // Checking both corners of the shown rectangle is enough, since the shown and downloaded
        // tiles are both axis-aligned ranges.
        MapRect shown = MapLayer.tilesFor(view);
        assertTrue(downloaded.contains(new TileMath(shown.minX, shown.minY, 15)));
        assertTrue(downloaded.contains(new TileMath(shown.maxX, shown.maxY, 15)));

        MapLayer layer = new MapLayer(new SqliteTileSource(db), null);
        // The chosen tile mixes the last column with the first row, so x and y must both be read
        // from the right key.
        Tile tile = new Tile(new TileMath(shown.maxX, shown.minY, 15), 0);
        layer.fetch(tile);
        assertArrayEquals(new byte[]{(byte) shown.maxX, (byte) shown.minY}, tile.getData());

        // A tile outside the area has no image.
        Tile outside = new Tile(new TileMath(downloaded.maxX + 1, downloaded.minY, 15), 0);
        layer.fetch(outside);
        assertNull(outside.getData());
    }

    /** Tiles decoded before the GL thread hands any of them over each get their own bitmap. */
    @Test
    public void eachTileIsHandedItsOwnBitmap() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sized.db");
        JgDatabase db = new JgDatabase(file);
        db.open();
        db.execSql("CREATE TABLE tiles (tileKey integer primary key, image blob)");
        DrawableArea view = new DrawableArea(new DistanceInfo(-667500, 4492500), 256, 256, 0, 256, 15);
        MapRect shown = MapLayer.tilesFor(view);
        // Only the view's own tiles are stored, so every tile the layer requests for this view has
        // an image.
        for (int y = shown.minY; y <= shown.maxY; y++) {
            for (int x = shown.minX; x <= shown.maxX; x++) {
                // Each tile's image is as wide as its x.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Widths run 1, 2, ... across columns: with columns minX and minX+1, a bitmap of
                // width 2 on the first tile would show that two tiles shared one.
                Bitmap.createBitmap(x - shown.minX + 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                db.execSqlArgs("INSERT INTO tiles(tileKey, image) VALUES (?,?)", new Object[]{TileMath.tileKey(x, y, 15), png.toByteArray()});
            }
        }
        db.close();

        // Runnables are only collected, not run, so every tile finishes decoding before any
        // hand-over; the list is synchronized because the loader thread adds to it.
        final List<Runnable> glThread = Collections.synchronizedList(new ArrayList<Runnable>());
        MapRenderer renderer = new MapRenderer(RuntimeEnvironment.getApplication());
        renderer.setGlSurface(new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
                glThread.add(r);
            }

            @Override
            public void requestRender() {
            }
        });
        MapLayer layer = new MapLayer(new SqliteTileSource(db), null);
        layer.attach(renderer);
        layer.update(view);
        int tiles = shown.tileCount();
        // Waits up to about 2 seconds for one queued hand-over per tile.
        for (int i = 0; i < 100 && glThread.size() < tiles; ++i) {
            Thread.sleep(20);
        }
        // At least two columns are needed, or differing widths could not tell tiles apart.
        assertTrue(shown.maxX > shown.minX);
        assertEquals(tiles, glThread.size());
        // Runs the hand-overs on the test thread, standing in for the GL thread.
        for (Runnable r : glThread) {
            r.run();
        }
        for (int y = shown.minY; y <= shown.maxY; y++) {
            for (int x = shown.minX; x <= shown.maxX; x++) {
                assertEquals(x - shown.minX + 1, layer.getTileBitmap(new TileMath(x, y, 15)).getWidth());
            }
        }
        // Detaches so the layer's loading stops before the next test.
        layer.detach();
    }
}
