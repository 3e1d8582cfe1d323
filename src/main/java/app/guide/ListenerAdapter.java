/*
 * Empty onItemAdded for subclasses that ignore item additions.
 */
package app.guide;

import app.download.GuideDownload;

public abstract class ListenerAdapter implements TileListener
{
	@Override
	public void onItemAdded(RouteItem item, GuideDownload download, int flags) {}
}
