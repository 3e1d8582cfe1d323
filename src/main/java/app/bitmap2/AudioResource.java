/*
 * Audio resource that keeps only a file path, not decoded bytes. loadFromFile moves the base
 * class's file into file2, the cache entry wraps that path with a fixed size estimate of 512, and
 * restoreFromCache puts the path back. getPlaybackFile loads or restores the path, reads it and
 * then releases the data level again.
 */
package app.bitmap2;

import android.util.Log;

import app.database.DatabaseManager;

import java.io.File;

public class AudioResource extends CachedResource {

	private File file2;

	/**
	 * Mask 2 is the bit that retainWith and releaseWith map to level 1. A cache hit has already
	 * acquired level 1, so the single releaseMask balances either path.
	 */
	public static File getPlaybackFile(AudioResource resource) {
		if(!resource.tryLoadFromCache()) {
			resource.retainFor(2);
		}
		File file = resource.getFile2();
		resource.releaseMask(2);
		return file;
	}

	@Override
	protected void releaseData(boolean external) {
	}

	@Override
	protected ResourceCache.CacheEntry createCacheEntry() {
		if (file2 != null)
			return new AudioFileEntry(file2);
		return null;
	}

	@Override
	protected void restoreFromCache(ResourceCache.CacheEntry e) {
		file2 = ((AudioFileEntry) e).file;
	}

	private static class AudioFileEntry extends ResourceCache.CacheEntry {
		private File file;
		private boolean evictable;

		AudioFileEntry(File file) {
			this.file = file;
			this.evictable = false;
		}

		@Override
		protected int getSize() {
			return 512;		// estimate

		}

		@Override
		protected boolean isEvictable() {
			return this.evictable;
		}

		@Override
		protected void setEvictable(boolean evictable) {
			this.evictable=evictable;
		}
	}

	public AudioResource(ResourceKey key, DatabaseManager databaseManager, boolean cacheable) {
		super(key, databaseManager, cacheable);
	}

	@Override
	protected void loadDataFromBytes() {
		// inline data is not supported for audio resources
		this.data = null;
		this.file2 = null;
		Log.e("ResourceAudio","Error trying loading audio resource from memory:"+ item );
    }

	@Override
	protected void loadFromFile() {
		file2 = file;
		file = null;
	}

	public File getFile2() {
		return file2;
	}
}
