/*
 * Guide entry whose text fields are resolved from three sources in order: a language-suffixed XML
 * attribute, a shared metadata map, then a database cursor row. When no URL is found, the item
 * falls back to the playback file of a video resource whose id comes from the cursor. Subclasses
 * must override getUrlKey and getResourceType, which here throw a NullPointerException, because
 * the XML constructor calls both.
 */
package app.guide2;

import app.bitmap.TextManager;
import app.bitmap.XmlAttributeReader;
import app.bitmap2.CachedResource;
import app.bitmap2.VideoResource;
import app.database.CursorReader;
import app.database.DatabaseManager;

import app.geo.GeoPoint;

import java.io.File;
import java.util.HashMap;

public class GuideItem {

    private String pois;
    private String guideId;
    private GeoPoint gps;

    private String url;
    private String title;
    private String author;
    private String description;
    private String metadata;
    private String masInfo;

    public GuideItem(String id, XmlAttributeReader xmlReader, HashMap<String, String> guideMetadata, CursorReader cursor, int guideParentId,
                     DatabaseManager databaseManager) {
        TextManager textManager = TextManager.getInstance();
        masInfo = resolveField("masinfo", textManager.withLanguageSuffix("masinfo"), xmlReader, cursor, guideMetadata, true);
        metadata = resolveField("metadata", textManager.withLanguageSuffix("metadata"), xmlReader, cursor, guideMetadata, true);
        description = resolveField("descrip", textManager.withLanguageSuffix("descrip"), xmlReader, cursor, guideMetadata, false);
        title = resolveField("titulo", textManager.withLanguageSuffix("titulo"), xmlReader, cursor, guideMetadata, false);
        author = resolveField("autor", textManager.withLanguageSuffix("autor"), xmlReader, cursor, guideMetadata, false);

        pois = resolveMapValue("pois", xmlReader, guideMetadata);

        String gpsstr = resolveField("gps", "gps", xmlReader, cursor, guideMetadata, false);
        gps = gpsstr != null ? new GeoPoint(gpsstr) : null;
        String name = resolveField("url", getUrlKey(), xmlReader, cursor, guideMetadata, true);
        this.url = name;
        // An empty or missing URL triggers the video lookup. 11 selects VideoResource in
        // createResource, which the cast relies on, and a zero resource id gives null and keeps
        // the URL as found.
        if (name == null || name.isEmpty()) {
            VideoResource videoRes = (VideoResource) CachedResource.get(cursor.getLong(getResourceType()), guideParentId, 11, databaseManager, true);
            if (videoRes != null) {
                File videoPath = VideoResource.getPlaybackFile(videoRes);
                if (videoPath != null)
                    this.url = videoPath.getAbsolutePath();
                videoRes.releaseBase();
            }
        }
        this.guideId = id;
    }

    /**
     * Builds the item from the map alone: gps stays null and no cursor or resource lookup is made.
     */
    public GuideItem(String id, HashMap<String, String> guideMetadata) {
        this.url = guideMetadata.get("url");
        this.description = guideMetadata.get("descrip");
        this.title = guideMetadata.get("titulo");
        this.author = guideMetadata.get("autor");
        this.metadata = guideMetadata.get("metadata");
        this.masInfo = guideMetadata.get("masinfo");
        this.pois = guideMetadata.get("pois");
        this.guideId = id;
    }

    private String resolveMapValue(String key, XmlAttributeReader reader, HashMap<String, String> map) {
        String xmlValue = reader.getString(key, "@");
        // There is no cursor fallback here: a missing attribute reads as "@" and takes the map
        // value, which may be null.
        return xmlValue.equals("@") ? map.get(key) : xmlValue ;
    }

    // "@" means the value is taken from the shared map; if still missing, the cursor column is used
    private String resolveField(String mapKey, String xmlKey, XmlAttributeReader xmlReader, CursorReader cursorReader, HashMap<String, String> guideMetadata, boolean useSeparator) {
        // With useSeparator, a missing attribute defaults to "@" and goes to the map; without it,
        // a missing attribute is null and goes straight to the cursor. Example: no masinfo
        // attribute gives "@", then guideMetadata.get("masinfo"), and if that is null, the cursor
        // column named by the suffixed key.
        String metadataValue = xmlReader.getString(xmlKey, useSeparator ? "@" : null);
        if (metadataValue != null && metadataValue.equals("@"))
            metadataValue = guideMetadata.get(mapKey);

        if(metadataValue == null || metadataValue.equals("@"))
        metadataValue = cursorReader.getString(xmlKey);
        return metadataValue;
    }

    public String getUrlKey() {
        throw null;
    }

    public String getResourceType() {
        throw null;
    }

    public String getUrl() {
        return url;
    }

}
