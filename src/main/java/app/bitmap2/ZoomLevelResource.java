/*
 * Builds zoom levels from niv elements whose pt children refer by index into a point table
 * supplied through setPointTable. The levels are sorted and cached in a LevelState, and restoring
 * brings back the levels but not the table. setPointTable must be called before every parse, since
 * releaseData clears the table and parseXml throws without it.
 */
package app.bitmap2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.bitmap.XmlAttributeReader;
import app.database.DatabaseManager;
import app.route.Point;
import app.route.ZoomLevel;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZoomLevelResource extends XmlResource {
    private ArrayList<ZoomLevel> levels = null;

    private ArrayList<Point> pointTable;

    public ZoomLevelResource(final ResourceKey manager, final DatabaseManager database,
                             final boolean keepInMemory) {
        super(manager, database, keepInMemory);
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        // Both lists are dropped, so the point table has to be set again before another parse.
        levels = null;
        pointTable = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return this.levels != null ? new LevelState(levels) : null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry cacheEntry) {
        levels = ((LevelState) cacheEntry).levels;
    }

    @Override
    public boolean parseXml(XmlPullParser parser) {
        // This NullPointerException is not one of the exceptions XmlResource catches, so it leaves
        // the load call.
        if (pointTable == null)
            throw new NullPointerException("points == null");

        try {
            if (parser.nextTag() != XmlPullParser.START_TAG)
                return false;

            levels = new ArrayList<>();

            ZoomLevel level;
            XmlAttributeReader s = new XmlAttributeReader(parser);

            while (s.nextElement("niv", false)) {
                // zoom defaults to 0, and nver is passed as the second argument with 128 when it
                // is absent.
                level = new ZoomLevel(s.getInt("zoom", 0), s.getInt("nver", 128));

                while (s.nextElement("pt", false)) {
                    // Attribute i indexes pointTable, with 0 when it is missing. The level
                    // receives the table's own Point objects, and an index outside the table
                    // throws IndexOutOfBoundsException.
                    level.addPoint(pointTable.get(s.getInt("i", 0)));
                    s.endElement();
                }

                // remove unused value in array
                level.getPoints().trimToSize();

                levels.add(level);
                s.endElement();
            }

            // Sorting uses ZoomLevel's natural ordering.
            Collections.sort(levels);

            return true;

        } catch (XmlPullParserException | IOException e) {
            // After a failure levels can hold partly read, unsorted levels.
            return false;
        }
    }

    /**
     * requires array list of points loaded
     */
    public ArrayList<ZoomLevel> getLevels() {
        // This is null until a parse or restore succeeds, and null again after releaseData.
        return levels;
    }

    public void setPointTable(ArrayList<Point> lst) {
        this.pointTable = lst;
    }

    private static class LevelState extends ResourceCache.CacheEntry {

        private ArrayList<ZoomLevel> levels;
        private boolean evictable;
        private int byteSize;

        LevelState(final ArrayList<ZoomLevel> levels) {
            this.levels = levels;
            evictable = false;

            // compute byte size
            byteSize = 0;
            for (ZoomLevel level : levels) {
                // Each level counts 8 bytes per point plus 32: levels of 100 and 50 points give
                // 832 + 432 = 1264 bytes.
                byteSize += level.getPointCount() * 8 + 32;
            }
        }

        @Override
        protected void release() {
            // byteSize is not reset, so getSize keeps reporting the size computed at construction.
            levels = null;
        }

        @Override
        protected int getSize() {
            return byteSize;
        }

        @Override
        protected boolean isEvictable() {
            return evictable;
        }

        @Override
        protected void setEvictable(boolean b) {
            this.evictable = b;
        }
    }
}
