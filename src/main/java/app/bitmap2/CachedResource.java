/*
 * Base for guide resources loaded in two levels, 0 for the object and 1 for its data, sharing two
 * static stores: RESOURCE_CACHE, an LruCache of resource objects built with capacity 100, and
 * resourceCache, a size-bounded store of loaded data entries. get and getByType go through
 * getOrCreate, which builds the subclass for the key type and acquires level 0. Retaining level 1
 * reads the resources_ext row, then loads the external file through loadFromFile or decodes the
 * inline blob through loadDataFromBytes. cacheLoadedData then stores a pinned entry, which
 * releasing level 1 unpins.
 */
package app.bitmap2;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import app.level.AsyncLoader;
import app.level.LoadListener;

import java.io.File;
import java.util.Locale;

public abstract class CachedResource extends AsyncLoader<ResourceKey> {
	private static final int BUFFER_SIZE = 0x80000; // 512kB
	private static final AsyncLoader.LruCache<ResourceKey, CachedResource> RESOURCE_CACHE = new AsyncLoader.LruCache<>(100);
	/**
	 * Starts with a maximum size of 1; setCacheSize replaces that limit and trimCache lowers it.
	 */
	private static ResourceCache resourceCache = new ResourceCache(1);
	/**
	 * Bumped each time a guide's resources are invalidated.
	 */
	private static int revision;



	/**
	 * Entry this resource currently pins in resourceCache, set by cacheLoadedData or
	 * tryLoadFromCache and cleared in releaseResource.
	 */
	private ResourceCache.CacheEntry cacheEntry;

	File file;
	byte[] data;

	float scale;
	private boolean invalidated = false;
	boolean external = false;
	private boolean cacheable, downloadable;
	private boolean metadataLoaded;

	private static synchronized void adjustCacheSize(int move) {
		Log.e("BDResource", "changing cache size from " + resourceCache.getMaxSize() + " to " + (resourceCache.getMaxSize() + move));
		resourceCache.setMaxSize(resourceCache.getMaxSize() + move);
	}

	/**
	 * Maps the key type to its subclass. Type 3 returns null, so getOrCreate registers nothing and
	 * returns null; unlisted types such as 4 fall back to ByteArrayResource.
	 */
	@SuppressWarnings("HardCodedStringLiteral")
	private static CachedResource createResource(ResourceKey key, DatabaseManager manager, boolean cacheable) {
		switch (key.getType()) {
			case 0:
				return new BitmapResource(key, manager, cacheable);
			case 1:
				return new AudioResource(key, manager, cacheable);
			case 2:
				return new TextResource(key, manager, cacheable);
			case 3:
				Log.e("ArchiSevilla", "loading an generic resource xml type,  resource: " + key.toString());
				return null;
			case 5:
				return new HtmlResource(key, manager, cacheable);
			case 6:
				return new XmlMapResource(key, manager, cacheable);
			case 7:
				return new PathResource(key, manager, cacheable);
			case 8:
				return new RangeResource(key, manager, cacheable);
			case 9:
				return new PointListResource(key, manager);
			case 10:
				return new ZoomLevelResource(key, manager, cacheable);
			case 11:
				return new VideoResource(key, manager, cacheable);
			default:
				return new ByteArrayResource(key, manager, cacheable);
		}
	}

	public static synchronized void setCacheSize(int size) {
		resourceCache.setMaxSize(size);
	}

	public CachedResource(ResourceKey key, DatabaseManager db, boolean useCache) {
		super(key, db);
		this.cacheable = useCache;
		this.metadataLoaded = false;
	}

	/**
	 * Called from releaseWith when releaseLevelInternal(1) reports true. It lets the subclass drop
	 * its data, then marks the cache entry evictable instead of removing it, so tryLoadFromCache
	 * can still restore it until eviction.
	 */
	private void releaseResource() {
		releaseData(external);
		if (cacheEntry != null) {
			cacheEntry.setEvictable(true);
			cacheEntry = null;
		}
		file=null;
		data=null;
	}

	private void releaseCacheEntry() {
	}



	 public static CachedResource get(Long resourceId,int cacheType,int memoryCacheType, DatabaseManager db, boolean useCache) {
		 if(resourceId==0) {
			 return null;
		 }
		 return getOrCreate(new ResourceKey(resourceId,cacheType,memoryCacheType), db, useCache);
	}

	private static CachedResource getOrCreate(ResourceKey key, DatabaseManager db, boolean useCache) {
		// Lookup, creation, registration and the level-0 acquire all happen under one lock, so two
		// callers asking for the same key get the same instance.
		synchronized (RESOURCE_CACHE) {
			CachedResource resource = RESOURCE_CACHE.get(key);
			if (resource == null) {
				resource = createResource(key, db, useCache);
				if (resource == null) {
					return null;
				}
				RESOURCE_CACHE.put(key, resource);
			}
			resource.acquireLevelSync(0);
			return resource;
		}
	}

	public static CachedResource getByType(Long resourceId,int resourceType,int memoryCacheType, DatabaseManager db, boolean useCache) {
		if (resourceId==0||resourceType==2)
			return null;
		// a negative id in the key encodes the resource type instead of a guide id
		return getOrCreate(new ResourceKey(resourceId, -1 - resourceType,memoryCacheType), db, useCache);
	}

	private void loadExternalFile(JgDatabase database) {
		// Data is cleared first. When the file is missing, the resource is left with no data and
		// no cache entry.
		data = null;
		file = database.resourceFileById(item.getId());
		if (file.exists()) {
			loadFromFile();
			cacheLoadedData();
		}
	}

	private void loadFromDatabase() {
		JgDatabase database = getDatabase();
		if (database != null) {
			// When the row was already read and said external, the path is enough, so the database
			// is not opened. Otherwise it is opened for the query and closed again.
			if (metadataLoaded && external) {
				loadExternalFile(database);
			} else {
				if (database.open()) {
					loadMetadata(database);
					database.close();
				}
			}
		}
	}

	private void loadMetadata(JgDatabase database) {
		if (metadataLoaded && external) {
			loadExternalFile(database);
		} else {
			CursorReader cursor = database.query(
					String.format(
							Locale.ENGLISH,
							"SELECT external, downloadable, type, scale, data FROM resources_ext WHERE id_resource = %d",
							item.getId()));
			if (cursor.advance()) {
				applyResourceRow(cursor);
			}
			cursor.close();
		}
	}

	/**
	 * Columns are read by position from the resources_ext select: 0 external, 1 downloadable, 3
	 * scale, 4 data, with column 2 not read. Rows passed in through applyListener must follow the
	 * same column order.
	 */
	private void applyResourceRow(CursorReader cursor){
		metadataLoaded = true;
		external = cursor.getBooleanAt(0);
		downloadable = cursor.getBooleanAt(1);
		scale = cursor.getFloatAt(3);
		if (external) {
			loadExternalFile(cursor.getDatabase());
		}else {
			data = cursor.getBlob(4);
			file = null;
			if (data == null)
				return;
			loadDataFromBytes();
			cacheLoadedData();
		}
	}

	private void onInitialized() {
	}

	/**
	 * If the subclass returns no entry, cacheable is switched off for good, so later
	 * tryLoadFromCache calls skip the lookup. A new entry stays non-evictable while this resource
	 * holds its data.
	 */
	private void cacheLoadedData() {
		if (cacheable) {
			cacheEntry = createCacheEntry();
			cacheable = cacheEntry != null;
			if (cacheable) {
				cacheEntry.setEvictable(false);
				resourceCache.put(item, cacheEntry);
			}
		}
	}

	public static synchronized int trimCache(int minRemove) {
		int removed = resourceCache.evict(minRemove);
		// Example: trimCache(100000) lowers the maximum by 100000, while trimCache(1000000) lowers
		// it by only 524288, the BUFFER_SIZE cap.
		int size = -Math.min(BUFFER_SIZE, minRemove);
		adjustCacheSize(size);
		return removed;
	}

	public static synchronized int getCacheSize() {
		return resourceCache.size();
	}

	/**
	 * Drops level 1 of each registered resource whose key carries the given guide id, then runs
	 * cleanUp and bumps revision, so getRevision lets callers notice the invalidation.
	 */
	public static void invalidateResources(int messageId) {
		synchronized (RESOURCE_CACHE) {
			for (CachedResource resource : RESOURCE_CACHE.values()) {
				if (messageId == resource.item.getGuideId()) {
					resource.releaseLevel(1);
					// Set after releaseLevel so that isIdle reports true before cleanUp runs.
					resource.invalidated = true;
				}
			}
			RESOURCE_CACHE.cleanUp(true);
			++revision;
		}
	}

	public static int getRevision() {
		synchronized (RESOURCE_CACHE) {
			return revision;
		}
	}

	/**
	 * Number of resources of the given guide held by the resource cache.
	 */
	public static int getCountFor(int guideId) {
		int count = 0;
		synchronized (RESOURCE_CACHE) {
			for (CachedResource resource : RESOURCE_CACHE.values()) {
				if (resource.item.getGuideId() == guideId) {
					++count;
				}
			}
		}
		return count;
	}

	protected void releaseData(boolean external) {
	}

	protected ResourceCache.CacheEntry createCacheEntry() {
		return null;
	}

	public JgDatabase getDatabase() {
		// A negative guide id comes from getByType, which stores -1 - type; -id - 1 recovers the
		// type, so id -2 gives type 1.
		if (item.getGuideId() < 0) {
			switch (-item.getGuideId() - 1) {
				case 1:
					return createItem(5);
				case 0:
					return createItem(1);
				case 2:
					Log.e("ArchiSevilla", "Try to get resource of type guide without Id");
			}
			return null;
		}
		return createItemWith(7, item.getGuideId());
	}

	File getFile() {
		File file = this.file;
		if (file == null) {
			JgDatabase database = getDatabase();
			if (database != null) {
				file = database.resourceFileById(item.getId());
			} else {
				file = null;
			}
		}
		return file;
	}

	@SuppressWarnings("HardCodedStringLiteral")
	@Override
	public synchronized void applyListener(CursorReader rs, int level) {
		// Bit 1, level 0, cannot be applied from a row and is only logged. Bit 2 applies the row
		// only when acquireLevel(1) returns true.
		if ((level & 1) != 0) {
			Log.e("ArchiSevilla", "Try to load init level for resource " + item + " with rs");
		}

		if ((level & 2) != 0) {
			if (acquireLevel(1)) {
				applyResourceRow(rs);
			}
		}
	}

	public synchronized boolean tryLoadFromCache() {
		// If level 1 is already held, the data is in memory and only another hold is taken.
		// Otherwise a cached entry is pinned, level 1 is acquired and the data restored. False
		// tells the caller it must load the data itself.
		if (isRetained(1)) {
			acquireLevel(1);
			return true;
		}
		if (cacheable) {
			cacheEntry = resourceCache.get(item);
			if (cacheEntry != null) {
				cacheEntry.setEvictable(false);
				acquireLevel(1);
				restoreFromCache(cacheEntry);
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void releaseWith(int level, LoadListener listener) {
		level = computeMask(level);
		if ((level & 2) != 0) {
			if (releaseLevelInternal(1)) {
				releaseResource();
			}
			notifyAttached(listener, 1);
		}
		if ((level & 1) != 0) {
			if (releaseLevelInternal(0)) {
				releaseCacheEntry();
			}
			notifyAttached(listener, 0);
		}
	}

	@Override
	public synchronized void retainWith(int level, LoadListener listener) {
		if ((level & 1) != 0) {
			if (acquireLevel(0)) {
				onInitialized();
			}
			notifyDetached(listener, 0);
		}
		if ((level & 2) != 0) {
			if (acquireLevel(1)) {
				loadFromDatabase();
			}
			notifyDetached(listener, 1);
		}
	}

	void markAsExternal() {
		JgDatabase database = getDatabase();
		if (database == null) {
			return;
		}
		database.externalizeResource(item.getId());
		this.metadataLoaded = true;
		this.external = true;
		this.file = database.resourceFileById(item.getId());
	}

	/**
	 * Reads only the metadata columns, without the blob. metadataLoaded is set even when the
	 * database cannot be opened or no row matches, so the query is attempted once per instance.
	 */
	final void loadMetadataOnce() {
		if (!metadataLoaded) {
			JgDatabase db = getDatabase();
			if (db != null && db.open()) {
				CursorReader resultSet = db.query(
						String.format(
								Locale.ENGLISH,
								"SELECT external, downloadable, type, scale FROM resources_ext WHERE id_resource = %d",
								item.getId()));
				if (resultSet.advance()) {
					external = resultSet.getBooleanAt(0);
					downloadable = resultSet.getBooleanAt(1);
					scale = resultSet.getFloatAt(3);
				}
				resultSet.close();
				db.close();
			}
			metadataLoaded = true;
		}
	}

	@SuppressWarnings("HardCodedStringLiteral")
	@Override
	public synchronized void applyAction(JgDatabase db, int level) {
		if ((level & 1) != 0) {
			Log.e("ArchiSevilla", "Try to load init level for resource " + item + " with db");
		}

		if ((level & 2) != 0 && acquireLevel(1)) {
			loadMetadata(db);
		}
	}

	protected void restoreFromCache(ResourceCache.CacheEntry entry) {
	}

	@Override
	public int getLevelCount() {
		return 2;
	}

	protected void loadDataFromBytes() {
	}


	@Override
	public int getLevelMask() {
		return 3;
	}

	protected void loadFromFile() {
	}

	@Override
	protected synchronized boolean isIdle() {
		return invalidated || super.isIdle();
	}

	String describe() {
		return " resource: " + item.toString(); //$NON-NLS-1$
	}
}
