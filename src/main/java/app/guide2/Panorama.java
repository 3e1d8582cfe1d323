/*
 * Builds panorama descriptions by combining an XML list of pano elements with database rows.
 * parsePanos walks the XML and, for each pano id, queries one pano row joined to its level-0 face
 * resources. It then passes the parser (positioned on that element), the cursor and the list-wide
 * values to the private constructor. The constructor prefers element attributes over database
 * columns, converts angle attributes from degrees, fetches six cube-face video resources and reads
 * nested poi elements into a lookup map. After that, the object is only read through getters,
 * except hotspots, which stay null until setHotspots supplies them.
 */
package app.guide2;

import app.bitmap.TextManager;
import app.bitmap.XmlAttributeReader;
import app.bitmap.StringCache;

import android.util.Log;
import android.util.Xml;

import app.bitmap2.CachedResource;
import app.bitmap2.VideoResource;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import com.meldetec.library.extensions.arrows.ARItem;
import com.meldetec.library.extensions.arrows.ARItemOptions;

import app.geometry.Bounds;
import app.geometry.DistanceInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Panorama {
    private String id;

    private String description;
    private String panoTitle;
    private DistanceInfo center;
    private Bounds bounds;
    /**
     * Options for each nested poi element, keyed by its id lower-cased; getPoi looks the key up
     * exactly as passed, so callers must pass a lower-cased id to find an entry.
     */
    private HashMap<String, ARItemOptions> poiMap;
    /**
     * Lower-cased entries of the comma-separated pois attribute. A missing or empty attribute
     * gives a one-element list holding an empty string.
     */
    private List<String> pois;
    /**
     * Six cube faces, indexed 0 front, 1 right, 2 back, 3 left, 4 top, 5 bottom, as filled in by
     * the constructor.
     */
    private VideoResource[] faces;
    private int type;
    /**
     * The angle fields below hold radians whichever source they come from: XML values are
     * converted, database values are taken as stored.
     */
    private float fov;
    private float fovMin;
    private float fovMax;
    private float hAngle;
    private float hAngleMin;
    private float hAngleMax;
    private float vAngle;
    private float vAngleMin;
    private float vAngleMax;
    private float offsetN;
    private float distance;

    private List<ARItem> hotspots = null;
    /**
     * Built lazily from pois by the first hasPoi call and reused afterwards.
     */
    private StringCache<String> searchIndex;

    /**
     * Expects the parser on the current pano element and the cursor on that pano's row; basic
     * holds the values shared by the whole list.
     */
    private Panorama(String id, XmlAttributeReader parser, HashMap<String, String> basic, CursorReader cursor,
            int guideId, DatabaseManager database) {

        TextManager textManager = TextManager.getInstance();
        this.id = id;
        description = basic.get("descrip");
        // A shared list description wins. Otherwise the element's language-suffixed titulo
        // attribute is used as the description when present, and failing that the row's
        // language-suffixed descrip column.
        if(description == null) {
            String titleTag = textManager.withLanguageSuffix("titulo");
            description = parser.hasAttribute(titleTag) ? parser.getString(titleTag, null) :
                    cursor.getString(textManager.withLanguageSuffix("descrip"));
        }
        panoTitle = basic.get("titulo");
        if(panoTitle == null) {
            panoTitle = cursor.getString(textManager.withLanguageSuffix("titulo"));
        }
        // The element's tipopoi attribute overrides the row's tipo column.
        type = parser.hasAttribute("tipopoi") ? parser.getInt("tipopoi", 0) :
                cursor.getInt("tipo");
        searchIndex = null;

        // Example: pois="A,b" gives the list [a, b].
        pois = Arrays.asList(parser.getString("pois", "")
                .toLowerCase().split(","));
        // Angles in the XML are in degrees, the database stores radians
        distance = parser.hasAttribute("distance") ? parser.getFloat("distance", 0) :
                cursor.getFloat("distance");
        // Example: fov="90" becomes 90 * 0.017453292, about 1.5708.
        fov = parser.hasAttribute("fov") ? parser.getFloat("fov", 0) * 0.017453292f :
                cursor.getFloat("fov");
        fovMin = parser.hasAttribute("fovmin") ? parser.getFloat("fovmin", 0) * 0.017453292f :
                cursor.getFloat("fovMin");
        // A negative minimum from either source is replaced by a fixed default, and fovMax is
        // handled the same way below. Zero is kept as it is.
        if (fovMin < 0) {
            fovMin = 0.5235988f;
        }
        fovMax = parser.hasAttribute("fovmax") ? parser.getFloat("fovmax", 0) * 0.017453292f :
                cursor.getFloat("fovMax");
        if (fovMax < 0) {
            fovMax = 2.0943952f;
        }
        hAngle = parser.hasAttribute("hangle") ? parser.getFloat("hangle", 0) * 0.017453292f :
                cursor.getFloat("hAngle");
        hAngleMin = parser.hasAttribute("hanglemin") ? parser.getFloat("hanglemin", 0) * 0.017453292f :
                cursor.getFloat("hAngleMin");
        hAngleMax = parser.hasAttribute("hanglemax") ? parser.getFloat("hanglemax", 0) * 0.017453292f :
                cursor.getFloat("hAngleMax");
        vAngle = parser.hasAttribute("vangle") ? parser.getFloat("vangle", 0) * 0.017453292f :
                cursor.getFloat("vAngle");
        vAngleMin = parser.hasAttribute("vanglemin") ? parser.getFloat("vanglemin", 0) * 0.017453292f :
                cursor.getFloat("vAngleMin");
        vAngleMax = parser.hasAttribute("vanglemax") ? parser.getFloat("vanglemax", 0) * 0.017453292f :
                cursor.getFloat("vAngleMax");
        // offsetn is taken as written, with no degree conversion, unlike the angle attributes.
        offsetN = parser.hasAttribute("offsetn") ? parser.getFloat("offsetn", 0) :
                cursor.getFloat("offsetN");
        // Center and bounds always come from the row; the XML has no say in them.
        center = new DistanceInfo(cursor.getDouble("x"), cursor.getDouble("y"));

        bounds = new Bounds(cursor.getDouble("xMinRef"), cursor.getDouble("yMinRef"), cursor.getDouble("xMaxRef"),
                cursor.getDouble("yMaxRef"));

        faces = new VideoResource[6];
        faces[0] = (VideoResource)CachedResource.get(cursor.getLong("front_res"), guideId, 11, database, true);
        faces[1] = (VideoResource)CachedResource.get(cursor.getLong("right_res"), guideId, 11, database, true);
        // Left goes to index 3 and back to index 2, so the array order differs from the order of
        // these calls.
        faces[3] = (VideoResource)CachedResource.get(cursor.getLong("left_res"), guideId, 11, database, true);
        faces[2] = (VideoResource)CachedResource.get(cursor.getLong("back_res"), guideId, 11, database, true);
        faces[4] = (VideoResource)CachedResource.get(cursor.getLong("top_res"), guideId, 11, database, true);
        faces[5] = (VideoResource)CachedResource.get(cursor.getLong("bottom_res"), guideId, 11, database, true);

        poiMap = new HashMap();
        try {
            // Each nested poi element becomes an entry; a later poi with the same lower-cased id
            // replaces an earlier one. endElement after each entry keeps the parser in step for
            // the next one.
            while(parser.nextElement("poi", false)) {
                poiMap.put(parser.getString("id", "").toLowerCase(), new ARItemOptions(parser));
                parser.endElement();
            }
        } catch (XmlPullParserException | IOException ex) {
            // A parse error is only logged. poiMap keeps the pois read before it, and the panorama
            // is still built.
            Log.e("BDGuideCardPano", "Error parsing pano data: " + id +
                    " message:" + ex.getMessage());
        }
    }

    /**
     * Null and empty values are left out, so the constructor falls back as if the root element had
     * no such attribute.
     */
    private static void putIfNotEmpty(String key, String value, HashMap<String, String> basic) {
        if(value != null && value.length() > 0) {
            basic.put(key, value);
        }
    }

    /**
     * Returns null for null or empty data. Otherwise it returns a list that may be empty or, after
     * a logged XML error, holds only the panoramas parsed before the error. Pano elements without
     * an id, or whose id has no row with a level-0 entry, are skipped.
     */
    static ArrayList<Panorama> parsePanos(String panoData, int guideId, String metadataKey,
            JgDatabase database, DatabaseManager baseData) {
        if (panoData == null || panoData.length() == 0) {
            return null;
        }
        XmlPullParser xpp = Xml.newPullParser();
        ArrayList<Panorama> panoList = new ArrayList();
        try {
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(panoData));
            XmlAttributeReader parser = new XmlAttributeReader(xpp);
            if (parser.nextElement("panoramicas", false)) {
                TextManager textManager = TextManager.getInstance();
                CursorReader cursor;
                String[] args = new String[1];
                HashMap<String, String> basic = new HashMap();

                putIfNotEmpty("descrip", parser.getString(textManager.withLanguageSuffix("descrip"), null), basic);
                // The shared title comes from the root's language-suffixed title attribute, while
                // each pano falls back to the language-suffixed titulo column.
                putIfNotEmpty("titulo", parser.getString(textManager.withLanguageSuffix("title"), null), basic);
                if (metadataKey != null) {
                    putIfNotEmpty("metadata", metadataKey, basic);
                }
                while(parser.nextElement("pano", false)) {
                    String id = parser.getString("id", null);
                    args[0] = id;
                    if (id != null) {
                        // The id is lower-cased before the query, and this lower-cased form is
                        // what the constructor stores.
                        args[0] = args[0].toLowerCase();
                        // The inner join needs a pano_levels row at level 0; without one the pano
                        // yields no row and is skipped.
                        cursor = database.queryArgs("SELECT pano.*, pano_levels.front_res, pano_levels.right_res,"
                                + " pano_levels.left_res, pano_levels.back_res, pano_levels.top_res,"
                                + " pano_levels.bottom_res FROM pano INNER JOIN pano_levels ON pano.id_pano = "
                                + "pano_levels.id_pano AND pano_levels.level = 0 where pano.id_pano = ?", args);
                        try {
                            if (cursor.advance()) {
                                panoList.add(new Panorama(args[0], parser, basic, cursor, guideId,
                                        baseData));
                            }
                        } finally {
                            // Closed in finally so a constructor that throws doesn't leave the
                            // cursor open.
                            cursor.close();
                        }
                    }
                    // Leaves the pano element whether or not it produced a panorama, so the next
                    // nextElement call starts after it.
                    parser.endElement();
                }
                // Closes the panoramicas root element after its last pano.
                parser.endElement();
            }
        } catch(XmlPullParserException | IOException ex) {
            Log.e("BDGuideCard", "error parsing images " + ex.getMessage());
        }
        return panoList;
    }

    /**
     * The check ignores case because the argument is lower-cased to match the stored entries.
     * Example: hasPoi("B") is true for pois="a,b".
     */
    public boolean hasPoi(String poi) {
        if (searchIndex == null && pois != null) {
            searchIndex = new StringCache<>(pois.size());
            for(String p : pois) {
                searchIndex.add(p);
            }
        }
        return searchIndex.containsKey(poi.toLowerCase());
    }

    public List<ARItem> getHotspots() {
        return hotspots;
    }

    public DistanceInfo getCenter() {
        return center;
    }

    public ARItemOptions getPoi(String id) {
        return poiMap.get(id);
    }

    public float getDistance() {
        return distance;
    }

    public float getFov() {
        return fov;
    }

    public float getFovMax() {
        return fovMax;
    }

    public float getFovMin() {
        return fovMin;
    }

    public File getFaceFile(int face) {
        // The face index follows the layout of the faces array.
        return VideoResource.getPlaybackFile(faces[face]);
    }

    /**
     * Returns one file per face, in face index order.
     */
    public File[] getFaceFiles() {
        File[] files = new File[faces.length];
        for(int i = 0; i < faces.length; ++i) {
            files[i] = getFaceFile(i);
        }
        return files;
    }

    public float getHAngle() {
        return hAngle;
    }

    public float getHAngleMax() {
        return hAngleMax;
    }

    public float getHAngleMin() {
        return hAngleMin;
    }

    public float getOffsetN() {
        return offsetN;
    }

    public List<String> getPois() {
        return pois;
    }

    public int getType() {
        return type;
    }

    public float getVAngle() {
        return vAngle;
    }

    public float getVAngleMax() {
        return vAngleMax;
    }

    public float getVAngleMin() {
        return vAngleMin;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasHotspots() {
        // False until setHotspots is called with a non-null list.
        return hotspots != null;
    }

    public void setHotspots(List<ARItem> hotspots) {
        this.hotspots = hotspots;
    }
}
