/*
 * Callback contract reporting route items that are added, changed, moved or removed, with their
 * order positions. A removal carries flags instead of a download.
 */
package app.guide;

import app.download.GuideDownload;

public interface TileListener {
	void onItemAdded(RouteItem track, GuideDownload download, int order);

	void onItemChanged(RouteItem track, GuideDownload download, int order);

	void onItemMoved(RouteItem track, GuideDownload download, int newOrder, int oldOrder);

	void onItemRemoved(RouteItem track, int flags, int oldOrder);
}
