/*
 * Parses an XML range: the root's attributes give a version, a minimum and a maximum, and each pt
 * child becomes a Point in values. The list and the three numbers travel together in a RangeState,
 * so after restoreFromCache the getters return the same values they returned after the parse.
 * Before any parse the getters give null and 0.
 */
package app.bitmap2;

import java.io.IOException;
import java.util.ArrayList;

import app.bitmap.XmlAttributeReader;
import app.database.DatabaseManager;
import app.route.Point;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RangeResource extends XmlResource {
    private ArrayList<Point> values;

    private float version;
    private float minValue;
    private float maxValue;

    public RangeResource(final ResourceKey manager, final DatabaseManager database,
                         final boolean keepInMemory) {
        super(manager, database, keepInMemory);
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        // Only the list is cleared; version, minValue and maxValue keep their last numbers.
        this.values = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        // No entry is made until values has been parsed.
        return this.values != null ?
                new RangeState(values, version, minValue, maxValue) : null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry cacheEntry) {
        RangeState s = (RangeState) cacheEntry;

        this.values = s.values;
        this.version = s.version;
        this.minValue = s.minValue;
        this.maxValue = s.maxValue;
    }

    @Override
    public boolean parseXml(XmlPullParser parser) {
        try {
            if (parser.nextTag() != XmlPullParser.START_TAG)
                return false;

            XmlAttributeReader s = new XmlAttributeReader(parser);

            // nver only sets the list's initial capacity; when it is absent 0 is used and the list
            // grows as points are added. A negative value makes the ArrayList constructor throw
            // IllegalArgumentException, which this catch does not cover.
            int size = s.getInt("nver", 0);
            this.values = new ArrayList<>(size);

            // Absent attributes fall back to version 1.0, minimum 0.5 and maximum 5.
            version = s.getFloat("v", 1.0F);
            minValue = s.getFloat("minV", 0.5F);
            maxValue = s.getFloat("maxV", 5F);

            // Each pt child is read as one Point; endElement closes it before the next is searched
            // for.
            while (s.nextElement("pt", false)) {
                values.add(new Point(s));
                s.endElement();
            }

            return true;

        } catch (XmlPullParserException | IOException e) {
            // After a failure values can hold a partial list and the numeric fields can already be
            // set.
            return false;
        }
    }

    public float getVersion() {
        return version;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public ArrayList<Point> getValues() {
        return values;
    }

    private static class RangeState extends ResourceCache.CacheEntry {
        private ArrayList<Point> values;

        private float version;
        private float minValue;
        private float maxValue;

        private boolean evictable;

        RangeState(final ArrayList<Point> values, final float version,
                   final float minValue, final float maxValue) {
            this.values = values;
            this.version = version;
            this.maxValue = maxValue;
            this.minValue = minValue;

            // New entries start out not evictable.
            this.evictable = false;
        }

        @Override
        protected void release() {
            // With values cleared, getSize reports 0.
            values = null;
        }

        /**
         * For 10 points the estimate is 32 + 56 * 10 = 592 bytes.
         */
        @Override
        protected int getSize() {
            // 56 bytes per point, plus 32 bytes of overhead
            return values != null ? 32 + 56 * values.size() : 0;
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
