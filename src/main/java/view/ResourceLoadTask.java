package view;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.database.CursorReader;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.BitmapCache.BitmapLruCache;
import app.graphics.BitmapCache.ImageSize;
import app.graphics.BitmapCache.RecyclingBitmapDrawable;
import media.ResourceSize;

/**
 * Decodes one gallery image off the main thread, sampled down to the screen size: an image file,
 * or a resource of the guide database (its bytes in resources_ext.data, or its external file when
 * the row holds none). The listener hears the result on the main thread; a cancelled task's result
 * is dropped.
 */
public class ResourceLoadTask extends AsyncTask<ResourceSize, Void, RecyclingBitmapDrawable> {

	private final JgDatabase database;
	private final ResourceLoadListener listener;

	public ResourceLoadTask(JgDatabase database, ResourceLoadListener listener) {
		this.database = database;
		this.listener = listener;
	}

	@Override
	protected RecyclingBitmapDrawable doInBackground(ResourceSize... params) {
		// Only the first argument is used; none, null or an invalid one gives a null result.
		ResourceSize info = params.length > 0 ? params[0] : null;
		if (info == null || !info.isValid())
			return null;
		// needsDatabase is true only when there is no file, and isValid has then ensured a
		// non-zero id.
		byte[] data = info.needsDatabase() ? readResource(info.getResourceId()) : readFile(info.getFile());
		if (data == null || data.length == 0)
			return null;
		// The full size is read from the bytes first, so the decode can sample it down to the
		// screen.
		return BitmapLruCache.loadBytes(data, fitScreen(BitmapCache.getInstance().getImageSizeFromBytes(data)));
	}

	/**
	 * The bytes of a database resource: its row's data, or its external file when the row holds none.
	 */
	private byte[] readResource(long resourceId) {
		// If the database cannot be opened, the external-file fallback is skipped too and the
		// result is null.
		if (database == null || !database.open())
			return null;
		byte[] data = null;
		try {
			CursorReader cursor = database.queryArgs("SELECT data FROM resources_ext WHERE id_resource = ?",
					new String[] { String.valueOf(resourceId) });
			if (cursor.advance())
				data = cursor.getBlob(0);
			cursor.close();
		} finally {
			database.close();
		}
		// An empty blob counts as missing, so the resource's external file is tried instead.
		return data != null && data.length > 0 ? data : readFile(database.resourceFileById(resourceId));
	}

	private static byte[] readFile(File file) {
		try {
			// A missing file or a read error gives null, which doInBackground treats as no image.
			return file != null && file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The decode size: sampled down when the image is larger than the screen.
	 */
	private static ImageSize fitScreen(ImageSize size) {
		BitmapCache cache = BitmapCache.getInstance();
		ImageSize scaled = size.scaledTo(cache.getScreenWidth(), cache.getScreenHeight());
		// When scaledTo gives null, the image is decoded at its full size.
		return scaled != null ? scaled : size;
	}

	@Override
	protected void onPostExecute(RecyclingBitmapDrawable drawable) {
		if (listener != null)
			listener.onLoaded(this, drawable);
	}

	@Override
	protected void onCancelled(RecyclingBitmapDrawable drawable) {
		// A cancelled task's drawable never reaches the listener, so it is marked recycled here.
		BitmapLruCache.markRecycled(drawable);
	}
}
