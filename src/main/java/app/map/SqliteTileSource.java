/*
 * Tile source reading tile images from a tiles table. A reference count means the database is
 * opened by the first open and closed only when the last close balances it. getTileData wraps its
 * query in its own open and close under the database lock, so the connection stays open when a
 * caller already holds it.
 */
package app.map;

import android.util.Log;

import app.database.CursorReader;
import app.database.JgDatabase;

import app.tiledata.Tile;

public class SqliteTileSource extends TileSourceBase{

	private final JgDatabase database;
	private int openCount;
	
	public SqliteTileSource(JgDatabase database) {
		super();
		this.database=database;
		openCount = 0;
	}

	@Override
	public void close() {
		synchronized (this) {
			// Extra closes are logged and ignored, so the count never drops below zero.
			if (openCount == 0) {
				Log.e("MapSourceDB", "Try to close an closed connection");
				return;
			}
			openCount--;
			if (openCount == 0) {
				this.database.close();
			}
		}
	}
	
	@Override
	public int getLoadLimit(Tile tile) {
		return 1;
	}

	@Override
	public boolean loadTile(Tile mapTile, int level) {
		byte[] data=getTileData(mapTile.getKey(),level);
		mapTile.setData(data);
		return data!=null;
	}

	@Override
	public boolean open() {
		synchronized (this) {
			if (openCount > 0) {
				openCount++;
			} else {
				if (database != null && database.open()) {
					openCount = 1;
				}
			}
			return openCount > 0;
		}
	}

	public byte[] getTileData(final long tileKey, int level) {
		synchronized (this.database.getLock()) {
			if (!open()) {
				Log.e("MapSourceDB", "can getData because connection is closed");
				return null;
			}
			byte[] result = null;
			// Levels of 2 or more return null without a query.
			if (level < 2) {
				CursorReader cursor = database.query("SELECT image FROM tiles WHERE tileKey ="+ tileKey);
				if (cursor.advance()) {
					result = cursor.getBlob(0);
				}
				cursor.close();
			}
			close();
			return result;
		}
	}
}
