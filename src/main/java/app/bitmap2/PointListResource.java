/*
 * Reads a flat list of pt elements into SubPackage objects, one per element, and hands the list
 * out through getPoints. It is always built with keepInMemory false and never produces a cache
 * entry, so the list exists only between a parse and releaseData.
 */
package app.bitmap2;

import java.io.IOException;
import java.util.ArrayList;

import app.bitmap.XmlAttributeReader;
import app.database.DatabaseManager;
import app.guide.SubPackage;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PointListResource extends XmlResource {
    private ArrayList<SubPackage> points;

    public PointListResource(final ResourceKey manager, final DatabaseManager database) {
        super(manager, database, false);
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        this.points = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        // Returning null keeps this resource out of ResourceCache, which is why restoreFromCache
        // has nothing to do.
        return null;
    }

    @Override
    protected void restoreFromCache(ResourceCache.CacheEntry cacheEntry) {
    }

    @Override
    public boolean parseXml(XmlPullParser parser) {
        try {
            // The root must be a start tag; otherwise parsing fails and points keeps its previous
            // value.
            if (parser.nextTag() != XmlPullParser.START_TAG)
                return false;

            XmlAttributeReader reader = new XmlAttributeReader(parser);
            this.points = new ArrayList<>();

            // Each pt child becomes one SubPackage built from the reader's current element, and
            // endElement moves past it before the next is looked for.
            while (reader.nextElement("pt", false)) {
                this.points.add(new SubPackage(reader));
                reader.endElement();
            }

            return true;

        } catch (XmlPullParserException | IOException e) {
            // After an error points may hold a partly filled list.
            return false;
        }
    }

    public ArrayList<SubPackage> getPoints() {
        return points;
    }
}
