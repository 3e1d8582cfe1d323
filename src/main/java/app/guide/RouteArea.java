/*
 * Describes one route's reference area: its bounds and route id read from a database row, plus a
 * map image resource taken from the resource cache.
 */
package app.guide;

import android.graphics.drawable.BitmapDrawable;

import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.geometry.Bounds;

public class RouteArea {
	private Bounds bounds;
	private BitmapResource mapImage;
	private int routeId;

	public RouteArea(CursorReader row, int guideId, DatabaseManager database) {
		bounds = new Bounds(row.getDouble("xmin_ref"), row.getDouble("ymin_ref"), row.getDouble("xmax_ref"), row.getDouble("ymax_ref"));
		routeId = row.getInt("routeId");

		long mapRef = row.getLong("mapa_ref_res");
		mapImage = (BitmapResource) CachedResource.get(mapRef, guideId, 0, database, true);
	}

	private void releaseMapImage() {
		if (mapImage != null) {
			mapImage.releaseMask(2);
		}
	}

	private void loadMapImage() {
		if (mapImage != null && !mapImage.tryLoadFromCache()) {
			mapImage.retainFor(2);
		}
	}

	public Bounds getBounds() {
		return bounds;
	}

	public BitmapDrawable getMapDrawable() {
		loadMapImage();
		// The image is retained only when it is not already cached, so the drawable is read while
		// loaded. The mask 2 hold is released immediately afterwards.
		BitmapDrawable res = mapImage != null ? mapImage.getCurrentDrawable() : null;
		releaseMapImage();
		return res;
	}
}
