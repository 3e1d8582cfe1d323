/*
 * Represents one image of a point of interest and manages loading its bitmap. Each image is built
 * from an img element of an XML list together with its pois_imagenes row. parseImages first reads
 * list-wide values from the root element into a shared map. Then, for each img with a matching
 * row, it builds an image whose texts come from element attributes, the shared map or the row.
 * load either finds the bitmap in cache or starts a LoadTask; onTaskFinished marks completion, and
 * release cancels a pending task or frees a loaded bitmap. These three methods share loadTask and
 * loaded, so they synchronize on the instance.
 */
package app.guide2;

import app.bitmap.TextManager;
import app.bitmap.XmlAttributeReader;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Xml;

import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import app.guide.GuideMap;

import app.level.LoadListener;
import app.level.LoadTask;
import app.level.ResourceOwner;

import app.geo.GeoPoint;

import media.ResourceSize;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PoiImage implements ResourceOwner {

    private String id;
    private String masInfo;
    private String author;
    private String title;
    private String description;
    private String poisText;
    private String metadataText;
    private GeoPoint gps;
    private BitmapResource imageRes;
    /**
     * loadTask is the pending load, if there is one; loaded becomes true once the bitmap is
     * available, either from cache or from a finished task.
     */
    private LoadTask loadTask = null;
    private boolean loaded = false;

    /**
     * id is stored as given by id_imagen, not lower-cased.
     */
    public PoiImage(String id, XmlAttributeReader parser, HashMap<String, String> basic, CursorReader cursor,
            int guideId, DatabaseManager database) {
        TextManager textManager = TextManager.getInstance();
        masInfo = resolveField("masinfo", textManager.withLanguageSuffix("masinfo"), parser, cursor, basic, true);
        metadataText = resolveField("metadata", textManager.withLanguageSuffix("metadata"), parser, cursor, basic, true);
        description = resolveField("descrip", textManager.withLanguageSuffix("descrip"), parser, cursor, basic, false);
        title = resolveField("titulo", textManager.withLanguageSuffix("titulo"), parser, cursor, basic, false);
        author = resolveField("autor", textManager.withLanguageSuffix("autor"), parser, cursor, basic, false);
        poisText = resolveMapValue("pois", parser, basic);
        // gps has no language suffix, and only a non-null string is parsed into a GeoPoint.
        String gpsStr = resolveField("gps", "gps", parser, cursor, basic, false);
        gps = gpsStr != null ? new GeoPoint(gpsStr) : null;
        // The bitmap resource is looked up from the row's image_res column.
        imageRes = (BitmapResource)CachedResource.get(cursor.getLong("image_res"), guideId, 0, database, true);
        this.id = id;
    }

    private static void putIfNotNull(String key, String value, HashMap<String, String> basic) {
        if (value != null) {
            basic.put(key, value);
        }
    }

    /**
     * Looks up the lower-cased key. Borrows or opens the guide like PoiCard's helpers and releases
     * only a guide it opened itself. Returns false when the guide can't be opened.
     */
    public static boolean hasImage(String imageKey, int guideId, DatabaseManager database) {
        JgDatabase guide = database.peek(7, guideId);
        boolean toBeClosed = false;
        boolean hasImg = false;
        if (guide == null) {
            guide = GuideMap.openGuide(guideId, database);
            toBeClosed = true;
        }

        if (guide != null && guide.open()) {
            CursorReader cursor = guide.queryArgs("SELECT id FROM pois_imagenes WHERE id = ?",
                    new String[] { imageKey.toLowerCase() });
            hasImg = cursor.advance();
            cursor.close();
            guide.close();
        }

        if (toBeClosed && guide != null) {
            GuideMap.releaseDb(guideId, database);
        }

        return hasImg;
    }

    /**
     * Copies the image texts into the render data and clears its url; null passes straight
     * through.
     */
    private ResourceSize fillImageInfo(ResourceSize size) {
        if (size != null) {
            size.setTitle(title);
            size.setAuthor(author);
            size.setDescription(description);
            size.setUrl(null);
        }
        return size;
    }

    private String resolveMapValue(String field, XmlAttributeReader parser,
            HashMap<String, String> basic) {
        // A missing attribute and an explicit @ both take the shared value, which may be null;
        // there is no database fallback.
        String value = parser.getString(field, "@");
        if (value.equals("@")) {
            value = basic.get(field);
        }
        return value;
    }

    // Element attribute first, then the shared value of the list ("@"), then the database column
    private String resolveField(String key, String field, XmlAttributeReader parser,
            CursorReader cursor, HashMap<String, String> basic, boolean dimsOrNull) {

        // With dimsOrNull true, a missing attribute behaves like @ and tries the shared value.
        // With false it stays null and goes straight to the column, so the shared value is used
        // only for an explicit @. Example: an img without titulo, in a list with a shared titulo,
        // takes the row's column, while an img without masinfo takes the shared masinfo.
        String value = parser.getString(field, dimsOrNull ? "@" : null);
        if (value != null && value.equals("@")) {
            value = basic.get(key);
        }
        // A missing shared value also falls through to the row column, which is read under the
        // language-suffixed field name.
        if (value == null || value.equals("@")) {
            value = cursor.getString(field);
        }
        return value;
    }

    /**
     * Returns null for null or empty XML. Otherwise it returns a list that may be empty or, after
     * a logged parse error, holds only the images read before the error. img elements without
     * id_imagen, or without a matching row, are skipped.
     */
    public static ArrayList<PoiImage> parseImages(String xmlData, int guideId, String metadataId,
            JgDatabase database, DatabaseManager baseData) {

        if (xmlData != null && xmlData.length() != 0) {
            XmlPullParser xpp = Xml.newPullParser();
            ArrayList<PoiImage> images = new ArrayList<PoiImage>();
            try {
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(new StringReader(xmlData));
                XmlAttributeReader parser = new XmlAttributeReader(xpp);

                if (parser.nextElement("imagenes", false)) {
                    TextManager textManager = TextManager.getInstance();
                    CursorReader cursor;
                    String[] args = new String[1];
                    HashMap<String, String> basic = new HashMap();
                    putIfNotNull("masinfo", parser.getString(textManager.withLanguageSuffix("masinfo"), null), basic);
                    putIfNotNull("descrip", parser.getString(textManager.withLanguageSuffix("descrip"), null), basic);
                    putIfNotNull("titulo", parser.getString(textManager.withLanguageSuffix("titulo"), null), basic);
                    // pois and gps are read without a language suffix.
                    putIfNotNull("pois", parser.getString("pois", null), basic);
                    putIfNotNull("gps", parser.getString("gps", null), basic);
                    // The card's metadata id becomes the shared metadata value, used by images
                    // whose metadata attribute is missing or @.
                    if (metadataId != null) {
                        putIfNotNull("metadata", metadataId, basic);
                    }
                    while (parser.nextElement("img", false)) {
                        args[0] = parser.getString("id_imagen", null);
                        if (args[0] != null) {
                            cursor = database.queryArgs("SELECT * FROM pois_imagenes WHERE id = ?", args);
                            if (cursor.advance()) {
                                images.add(new PoiImage(args[0], parser, basic, cursor, guideId, baseData));
                            }
                            cursor.close();
                        }
                        // Leaves each img element whether or not it produced an image.
                        parser.endElement();
                    }
                    parser.endElement();
                }
            } catch (XmlPullParserException | IOException ex) {
                Log.e("BDGuideCard", "error parsing images " + ex.getMessage());
            }
            return images;
        }
        return null;
    }

    /**
     * The comparison ignores case, so a lower-cased key still matches an id stored as written.
     */
    public boolean matchesId(String otherId) {
        return id.equalsIgnoreCase(otherId);
    }

    @Override
    public synchronized void onTaskFinished(LoadTask loadTask) {
        // A task that is no longer current, such as one dropped by release, is ignored, so a stale
        // finish can't mark the image as loaded. Otherwise the task's listeners are notified and
        // the task is cleared.
        if (loadTask == this.loadTask) {
            for(LoadListener loadListener : loadTask.getListeners()) {
                loadListener.onRelease(this, 0);
            }
            this.loadTask = null;
            loaded = true;
        }
    }

    /**
     * Cancels a pending load, and frees the bitmap only when it had finished loading. With no
     * resource this does nothing.
     */
    public synchronized void release() {
        if (imageRes != null) {
            if (loadTask != null) {
                loadTask.cancelIfRunning();
                loadTask = null;
            }
            if (loaded) {
                imageRes.releaseMask(2);
            }
        }
    }

    public String getAuthor() {
        return author;
    }

    public String getId() {
        return id;
    }

    public ResourceSize getImageData() {
        return fillImageInfo(imageRes != null ? imageRes.getRenderData() : null);
    }

    public BitmapDrawable getBitmap() {
        return imageRes != null ? imageRes.getCurrentDrawable() : null;
    }

    public String getImageTitle() {
        return title;
    }

    public synchronized void load(LoadListener listener) {
        // When the bitmap is in cache, loaded becomes true and no task starts; otherwise a task is
        // started. With no resource, loaded keeps its value. In every case the listener is
        // notified at once, so it may hear again from onTaskFinished.
        if(imageRes != null && !(loaded = imageRes.tryLoadFromCache())) {
            loadTask = new LoadTask(this, listener);
            loadTask.execute(new CachedResource[] { imageRes });
        }
        if (listener != null) {
            listener.onRelease(this, 0);
        }
    }

    /**
     * Ignored when there is no image resource.
     */
    public void setRenderSize(int width, int height) {
        if (imageRes != null) {
            imageRes.setSize(width, height);
        }
    }
}
