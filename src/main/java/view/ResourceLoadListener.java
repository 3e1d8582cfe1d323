package view;

import app.graphics.BitmapCache.RecyclingBitmapDrawable;

/**
 * Told when a {@link ResourceLoadTask} has decoded its image (null when it could not).
 */
public interface ResourceLoadListener {

	/**
	 * Called on the main thread from onPostExecute; never for a cancelled task.
	 */
	void onLoaded(ResourceLoadTask task, RecyclingBitmapDrawable drawable);
}
