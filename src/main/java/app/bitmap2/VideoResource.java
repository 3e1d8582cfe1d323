/*
 * Video resource that keeps only a file path in file3, with a fixed size estimate of 512 in the
 * cache. Inline data is not kept in memory: loadDataFromBytes has the base class externalize the
 * resource and then takes the resulting file path. getPlaybackFile returns null for a null
 * resource; otherwise it loads or restores the path and releases the data level again.
 */
package app.bitmap2;

import app.database.DatabaseManager;

import java.io.File;

public class VideoResource extends CachedResource {

    private File file3;

    public static File getPlaybackFile(VideoResource resource){
        if (resource == null)
            return null;
        if(!resource.tryLoadFromCache())
            resource.retainFor(2);
        File f = resource.getFile3();
        resource.releaseMask(2);
        return f;
    }

    @Override
    protected void releaseData(boolean external) {
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        if (file3 != null)
            return new VideoFileEntry(file3);
        return null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry c){
        file3 = ((VideoFileEntry)c).file;
    }

    private static class VideoFileEntry extends ResourceCache.CacheEntry {
        private File file;
        private boolean evictable;

        VideoFileEntry(File file) {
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

    public VideoResource(ResourceKey key, DatabaseManager db, boolean useCache) {
        super(key, db, useCache);
    }

    @Override
    protected void loadDataFromBytes() {
    	// markAsExternal sets file only when getDatabase is non-null. Otherwise file stays null,
    	// as applyResourceRow cleared it, and so does file3.
    	super.markAsExternal();
        this.file3 = file;
    }

    @Override
    protected void loadFromFile(){
        file3 = file;
        file = null;
    }

    public File getFile3(){
        return file3;
    }
}
