package ui.adapters;

/**
 * Gives empty bodies for the progress, item and status callbacks so subclasses override only the
 * ones they need.
 */
public abstract class NoOpUpdateListener implements GalleryListener {
	@Override
	public void onProgress(float progress, Object sender, Object arg1, Object arg2) {
	}

	@Override
	public void onItemChanged(int index, Object sender) {
	}

	@Override
	public void onStatusChanged(int level) {
	}
}
