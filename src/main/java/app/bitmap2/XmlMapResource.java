/*
 * Reads a list of item elements into a string map keyed by each item's id and caches the map in a
 * MapState. The MapState's size is computed from key and value lengths. Keys are lower-cased and
 * dots become underscores, so lookups through getMap must use that form. parseXml always reports
 * success, and any parse failure leaves the map null.
 */
package app.bitmap2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.bitmap.XmlAttributeReader;
import app.database.DatabaseManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlMapResource extends XmlResource {
    private HashMap<String, String> map;

    /**
     * Package access only, so instances are created from within app.bitmap2.
     */
    XmlMapResource(final ResourceKey manager, final DatabaseManager database,
                          final boolean keepInMemory) {
        super(manager, database, keepInMemory);
    }

    private HashMap<String, String> parseMap(XmlPullParser parser) {
        try {
            // If the root is not a start tag there is no map, and null is returned.
            if (parser.nextTag() != XmlPullParser.START_TAG)
                return null;

            // The map stays local until it is returned, so an error part-way yields null rather
            // than a partial map.
            HashMap<String, String> map = new HashMap<String, String>(16);
            XmlAttributeReader s = new XmlAttributeReader(parser);

            while (s.nextElement("item", false)) {
                String key = s.getString("id", null);
                // Items without an id are skipped, but endElement still closes them.
                if (key != null) {
                    String value = s.readText("");
                    // Example: id "Title.Main" becomes key "title_main". If two ids normalize to
                    // the same key, the later value replaces the earlier.
                    map.put(key.toLowerCase().replace(".", "_"), value);
                }
                s.endElement();
            }

            return map;

        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }

    @Override
    protected void releaseData(boolean keepInMemory) {
        this.map = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return this.map != null ? new MapState(map) : null;
    }

    @Override
    protected void restoreFromCache(final ResourceCache.CacheEntry cacheEntry) {
        this.map = ((MapState) cacheEntry).map;
    }

    @Override
    public boolean parseXml(XmlPullParser parser) {
        // True is returned even when parseMap gave null.
        this.map = parseMap(parser);
        return true;
    }

    public HashMap<String, String> getMap() {
        return this.map;
    }

    private static class MapState extends ResourceCache.CacheEntry {
        private int byteSize;
        private boolean locked;
        private HashMap<String, String> map;

        MapState(final HashMap<String, String> map) {
            this.map = map;
            this.locked = false;

            // The size is computed once, so later changes to the map are not reflected in it.
            computeSize();
        }

        private void computeSize() {
            this.byteSize = 0;

            if (this.map == null)
                return;

            // Example: key "ab" with value "xyz" adds (2 + 3) * 2 + 16 = 26 bytes.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // 2 bytes for each character in key and value, plus 16 bytes per entry
                this.byteSize += (entry.getKey().length() + entry.getValue().length()) * 2 + 16;
            }
        }

        @Override
        protected void release() {
            this.map = null;
        }

        @Override
        protected int getSize() {
            // After release the size reads 0.
            return this.map != null ? byteSize : 0;
        }

        @Override
        protected boolean isEvictable() {
            // This returns the flag last given to setEvictable; it starts false.
            return this.locked;
        }

        @Override
        protected void setEvictable(boolean locked) {
            this.locked = locked;
        }
    }
}
