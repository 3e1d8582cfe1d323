package app.bitmap2;

import android.graphics.drawable.BitmapDrawable;

import app.database.DatabaseManager;
import app.graphics.BitmapCache;
import media.ResourceSize;

/**
 * Keeps a decoded bitmap plus its size entry; when a target size is set, cacheEntry2 holds the
 * scaled entry and previousCacheEntry the unscaled one.
 */
public class BitmapResource extends CachedResource {

    private BitmapCache.RecyclingBitmapDrawable drawable = null;

    private BitmapCache.ImageSize cacheEntry2 = null;

    // unscaled entry, set while cacheEntry2 holds a version scaled to width,height
    private BitmapCache.ImageSize previousCacheEntry = null;

    // for scaling
    private int width = 0;
    private int height = 0;

    public BitmapResource(final ResourceKey manager, final DatabaseManager database,
                          final boolean keepInMemory) {
        super(manager, database, keepInMemory);
    }

    private void updateCacheEntry() {
        // if entry is null, then exit
        if (cacheEntry2 == null)
            return;

        // if width, height is zero, then show original image
        if (this.width == 0 || this.height == 0) {
            previousCacheEntry = null;
            return;
        }

        // A null result from scaledTo leaves the unscaled entry in place and clears width and
        // height, so later calls show the original image.
        BitmapCache.ImageSize scaled = this.cacheEntry2.scaledTo(this.width, this.height);
        // if scaled is not null, then keep the original entry
        if (scaled != null) {
            previousCacheEntry = cacheEntry2;
            cacheEntry2 = scaled;
        }
        // else
        else {
            // reset width,height
            width = height = 0;
            previousCacheEntry = null;
        }
    }

    /**
     * Decodes again with the unscaled entry: from the file when external, from kept bytes
     * otherwise, and falls back to the current drawable when neither is available.
     */
    private BitmapDrawable decodeDrawable() {
        if (external) {
            return BitmapCache.BitmapLruCache.loadFile(file, previousCacheEntry);
        }
        // if bytes are kept
        else if (data != null) {
            return BitmapCache.BitmapLruCache.loadBytes(data, previousCacheEntry);
        } else {
            return drawable;
        }
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        drawable = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        // if loaded drawable is null, then return null
        if (this.drawable == null)
            return null;

        // create cache entry
        return new BitmapState(drawable, data);
    }

    @Override
    protected void restoreFromCache(final ResourceCache.CacheEntry cacheEntry) {
        BitmapState state = (BitmapState) cacheEntry;
        this.drawable = state.bitmapRef;
        this.data = state.bytes;
    }

    @Override
    protected void loadDataFromBytes() {
        // if cached metadata is null
        if (cacheEntry2 == null) {
            // load metadata from compressed data
            cacheEntry2 = BitmapCache.getInstance()
                    .getImageSizeFromBytes(data);

            updateCacheEntry();
        }

        // load bitmap from compressed data
        this.drawable = BitmapCache.BitmapLruCache.loadBytes(data, cacheEntry2);

        // bytes are kept only while the image is scaled
        if (previousCacheEntry == null)
            data = null;
    }

    @Override
    protected void loadFromFile() {
        // if image cache entry is null, then load metadata
        if (cacheEntry2 == null) {
            // load metadata
            cacheEntry2 = BitmapCache.getInstance()
                    .getImageSize(file);

            updateCacheEntry();
        }

        this.drawable = BitmapCache.BitmapLruCache.loadFile(file, cacheEntry2);
    }

    /**
     * Scaled resources return a freshly decoded unscaled drawable on every call, not the stored
     * scaled one.
     */
    public BitmapDrawable getDrawable() {
        // if bitmap is not scaled
        if (previousCacheEntry == null) {
            return drawable;
        }
        // if bitmap is scaled, decode it with the original entry
        else {
            return decodeDrawable();
        }
    }

    public ResourceSize getRenderData() {
        // make sure metadata is loaded
        loadMetadataOnce();

        if (external)
            return new ResourceSize(this.getFile());
        // internal
        else {
            return new ResourceSize(getItem().getId());
        }
    }

    public float getDensity() {
        return this.scale;
    }

    public BitmapDrawable getCurrentDrawable() {
        return this.drawable;
    }

    public void setSize(int width, int height) {
        // A change of either width or height counts.
        boolean change = cacheEntry2 != null
                && (this.width != width || this.height != height);

        this.width = width;
        this.height = height;

        if (change) {
            // Rescaling starts from the unscaled entry so that sizes are never applied to an
            // already scaled entry.
            if (previousCacheEntry != null) {
                cacheEntry2 = previousCacheEntry;
            }

            updateCacheEntry();
        }
    }

    /**
     * Cache snapshot that shares the drawable and bytes; eviction state is stored as the
     * drawable's recycled flag.
     */
    private static class BitmapState extends ResourceCache.CacheEntry {
        private BitmapCache.RecyclingBitmapDrawable bitmapRef;
        private byte[] bytes;

        BitmapState(final BitmapCache.RecyclingBitmapDrawable drawable, final byte[] bytes) {
            this.bitmapRef = drawable;
            this.bytes = bytes;
        }

        @Override
        protected void release() {
            BitmapCache.BitmapLruCache.markRecycled(bitmapRef);
        }

        @Override
        protected int getSize() {
            // Counts the decoded bitmap plus any kept compressed bytes, e.g. 40000 + 5000 = 45000.
            return this.bitmapRef.getByteSize() + (bytes != null ? bytes.length : 0);
        }

        @Override
        protected boolean isEvictable() {
            return bitmapRef.isRecycled();
        }

        @Override
        protected void setEvictable(boolean isEvictable) {
            bitmapRef.setRecycled(isEvictable);
        }
    }
}
