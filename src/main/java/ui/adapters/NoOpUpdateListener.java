/*
 * Gives empty bodies to three GalleryListener callbacks so subclasses override only the events
 * they handle.
 */
package ui.adapters;

public abstract class NoOpUpdateListener implements GalleryListener {
	@Override
	public void onScroll(float progress, Object sender, Object arg1, Object arg2) {
	}

	@Override
	public void onItemSelected(int index, Object sender) {
	}

	@Override
	public void onStatusChanged(int level) {
	}
}
