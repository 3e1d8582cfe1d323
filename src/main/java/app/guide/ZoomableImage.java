/*
 * Manages one image resource with two retain levels on top of AsyncLoader. Level 0, taken in
 * applyListener, reads the zoom and the image resource from a row. Level 1, taken in retainWith,
 * loads the image data synchronously from the cache when no listener is given, or through a
 * LoadTask otherwise. releaseWith undoes level 1 before level 0 and cancels a running task, while
 * onTaskFinished sets pendingFlags and notifies the task's listeners.
 */
package app.guide;

import android.util.Log;

import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;

import java.util.ArrayDeque;

public class ZoomableImage extends AsyncLoader<Integer>
{
	private BitmapResource imageRes;
	private float zoom;
	/**
	 * Flags returned by the load helpers and OR-ed with 1 by onTaskFinished; applyPending passes
	 * them to releaseIfMasked and then resets them to 0.
	 */
	private int pendingFlags = 0;
	private LoadTask loadTask;

	public ZoomableImage(CursorReader row, DatabaseManager cache)
	{
		super(row.getInt("id_image"), cache);
		applyListener(row, 1);
	}

	protected void applyPending()
	{
		releaseIfMasked(imageRes, 2, pendingFlags, 1);
		pendingFlags = 0;
	}

	protected void releaseImage()
	{
		releaseOther(imageRes, 1);
	}

	protected void loadFromCache()
	{
		JgDatabase database = createItem(1);

		if (database != null && database.open())
		{
			applyLoaded(database);
			database.close();
		}
	}

	protected void applyLoaded(JgDatabase database)
	{
		pendingFlags = runIfNotDone(imageRes, database, 1);
	}

	protected boolean startLoad(LoadListener listener)
	{
		ArrayDeque<CachedResource> deque = new ArrayDeque<CachedResource>(1);

		pendingFlags = queueIfNotDone(imageRes, deque, 1);

		// A task starts only when the image still needed loading; with an empty deque startLoad
		// returns false and retainWith notifies the listener at once.
		if (deque.size() > 0)
		{
			loadTask = new LoadTask(this, listener);
			loadTask.executeLevels(deque);
		}

		return (deque.size() > 0);
	}

	protected void readFields(CursorReader row)
	{
		zoom = row.getFloat("zoom");
		imageRes = (BitmapResource) CachedResource.getByType(row.getLong("image_res"), 0, 0, factory, true);
	}

	@Override
	public void applyListener(CursorReader row, int flags)
	{
		if ((flags & 1) != 0 && acquireLevel(0))
			readFields(row);
	}

	@Override
	public void releaseWith(int flags, LoadListener listener)
	{
		flags = computeMask(flags);

		if ((flags & 2) != 0)
		{
			// The task is cancelled and the data released only when releaseLevelInternal(1)
			// returns true; otherwise just this listener is detached from the running task.
			if (releaseLevelInternal(1))
			{
				if (loadTask != null)
				{
					loadTask.cancelIfRunning();
					loadTask = null;
				}

				applyPending();
			}
			else if (loadTask != null && listener != null)
				loadTask.getListeners().remove(listener);

			notifyAttached(listener, 1);
		}

		if ((flags & 1) != 0)
		{
			if (releaseLevelInternal(0))
				releaseImage();

			notifyAttached(listener, 0);
		}
	}

	@Override
	public synchronized void onTaskFinished(LoadTask task)
	{
		// A finish from a task that was cancelled or replaced is ignored, because loadTask no
		// longer refers to it.
		if (task == loadTask)
		{
			pendingFlags |= 1;

			for (LoadListener listener : task.getListeners())
				listener.onRelease(this, 1);

			loadTask = null;
		}
	}

	@Override
	public void retainWith(int flags, LoadListener listener)
	{
		if ((flags & 2) != 0)
		{
			// With no listener the data loads synchronously; with a listener, a started task
			// returns early and notification comes later through onRelease in onTaskFinished.
			if (acquireLevel(1))
			{
				if (listener == null)
					loadFromCache();
				else if (startLoad(listener)) return;
			}
			else if (loadTask != null)
			{
				if (listener != null)
				{
					loadTask.getListeners().add(listener);
					return;
				}
				else Log.e("GuideApp", getClass().getSimpleName() + " - " + String.valueOf(item) + " - Try to load level while package load pending");
			}

			notifyDetached(listener, 1);
		}
	}

	@Override
	public void applyAction(JgDatabase database, int inference) {}

	@Override
	public int getLevelCount()
	{
		return 2;
	}

	@Override
	public int getLevelMask()
	{
		return 3;
	}
}
