/*
 * Holds a path parsed from XML and lets it move in and out of the resource cache. parseXml stores
 * whatever PathParser returns in path, createCacheEntry wraps that path in a PathState, and
 * restoreFromCache reads it back. PathState reports the path's own byte size and keeps a plain
 * evictable flag.
 */
package app.bitmap2;

import java.util.ArrayList;

import app.bitmap.PathParser;
import app.database.DatabaseManager;
import app.route.Point;
import org.xmlpull.v1.XmlPullParser;

public class PathResource extends XmlResource {
    private PathParser.ParsedPath path;

    private ArrayList<Point> points = null;

    public PathResource(final ResourceKey manager, final DatabaseManager database,
                        final boolean keepInMemory) {
        super(manager, database, keepInMemory);
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        // The keepInMemory argument is not consulted; both fields are dropped.
        path = null;
        points = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        // With nothing parsed there is nothing to cache, so null is returned.
        return path != null ? new PathState(path) : null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry cacheEntry) {
        // Only the path is restored; points keeps whatever value it has.
        path = ((PathState) cacheEntry).path;
    }

    @Override
    public boolean parseXml(XmlPullParser parser) {
        if (points != null) {
            path = PathParser.parseMaterial(parser, points);
        } else {
            path = PathParser.parsePath(parser);
        }

        // True is returned whatever PathParser gives back, so a null path still counts as parsed.
        return true;
    }

    private static class PathState extends ResourceCache.CacheEntry {
        private PathParser.ParsedPath path;
        private boolean evictable;

        PathState(final PathParser.ParsedPath path) {
            this.path = path;
            evictable = false;
        }

        @Override
        protected void release() {
            // Once released, getSize reports 0 because the path is null.
            path = null;
        }

        @Override
        protected int getSize() {
            return path != null ? path.getByteSize() : 0;
        }

        @Override
        protected boolean isEvictable() {
            return evictable;
        }

        @Override
        protected void setEvictable(boolean b) {
            evictable = b;
        }
    }
}
