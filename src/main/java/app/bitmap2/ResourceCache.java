/*
 * Adapts the size-bounded BitmapCache to resource entries. An entry may be evicted only while it
 * reports itself evictable, counts its own size estimate, and is released when removed.
 */
package app.bitmap2;

import app.cache.BitmapCache;

public class ResourceCache extends BitmapCache<ResourceKey, ResourceCache.CacheEntry> {

	@SuppressWarnings("EmptyMethod")
    public ResourceCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected boolean canEvict(ResourceKey key, ResourceCache.CacheEntry value) {
        return value.isEvictable();
    }

    @Override
    protected int sizeOf(ResourceKey key, ResourceCache.CacheEntry value) {
        return value.getSize();
    }

    @Override
    protected void onEntryRemoved(boolean evicted, ResourceKey key, ResourceCache.CacheEntry oldValue,
                                  ResourceCache.CacheEntry newValue) {
        if (oldValue != null)
            oldValue.release();
    }

    /**
     * The defaults are always evictable, size 0 and a no-op release, so a subclass must override
     * them to be pinned or counted.
     */
    public static abstract class CacheEntry {
        protected boolean isEvictable() {
            return true;
        }

        protected void setEvictable(boolean evictable) {
        }

        protected int getSize() {
            return 0;
        }

        protected void release() {
        }
    }
}
