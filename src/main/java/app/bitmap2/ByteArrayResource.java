/*
 * Fallback resource for key types without a dedicated class, holding the raw bytes in data. Inline
 * blobs are kept as read because loadDataFromBytes is not overridden, while external files are
 * read whole by loadFromFile. The cache entry reports the array length as its size.
 */
package app.bitmap2;

import android.util.Log;

import app.database.DatabaseManager;

import java.io.FileInputStream;
import java.io.IOException;

public class ByteArrayResource extends CachedResource {

	 public ByteArrayResource(ResourceKey key, DatabaseManager dm, boolean useCache) {
		super(key,dm,useCache);
	}

	private static class ByteArrayEntry extends ResourceCache.CacheEntry {
        private boolean evictable;
        private byte[] data;

        ByteArrayEntry(byte[] b) {
            this.data = b;
        }

        @Override
        protected int getSize() {
            return data.length;
        }

        @Override
        protected boolean isEvictable() {
            return evictable;
        }

        @Override
        protected void setEvictable(boolean evictable) {
            this.evictable = evictable;
        }
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        if (data != null)
            return new ByteArrayEntry(data);
        return null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry e) {
        data = ((ByteArrayEntry) e).data;
    }

	@Override
	protected void loadFromFile()  {
		try {
			final int size = (int) file.length();
			data = new byte[size];

			FileInputStream in = new FileInputStream(file);

			// A single read call may return fewer bytes, so reading goes on until the buffer is full.
			int read = 0;
			// Example: for a 1000-byte file, a first read of 600 leaves 400 to ask for. If read
			// returns -1 early, the loop stops with read below size and the log line fires.
			for (int n; read < size && (n = in.read(data, read, size - read)) > 0; read += n) {
			}
			if (read != size)
				Log.e("ArchiSevilla",item.toString()+" - inconsistent data read compared with fileSize");
			in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
