/*
 * Parses a videos XML document into VideoItem objects. Attributes of the root videos element, plus
 * an optional metadata string, fill a shared map that each item uses as its fallback. Each video
 * child with an id_video attribute is looked up in pois_videos, and an item is built only when
 * that row exists. The URL key video_url and the resource column video_res feed the base class's
 * URL and video-resource lookup.
 */
package app.guide2;

import app.bitmap.TextManager;
import app.bitmap.XmlAttributeReader;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoItem extends GuideItem {

    private VideoItem(String index, XmlAttributeReader parser, HashMap<String, String> guideMetadata, CursorReader cursorReader, int guideParentId, DatabaseManager databaseManager) {
        super(index, parser, guideMetadata, cursorReader, guideParentId, databaseManager);
    }

    VideoItem(String id, HashMap<String, String> metadata) {
        super(id,metadata);
    }

    private static void putIfNotNull(String key, String value, HashMap<String, String> map) {
        if(value != null)
            map.put(key, value);
    }

    static ArrayList<VideoItem> parseVideos(String data, int guideParentId, String metadataValue, JgDatabase guideDatabase, DatabaseManager databaseManager) {
        // Null or empty input returns null, while a parse error returns the items built so far.
        if (data == null || data.length() == 0)
            return null;
        XmlPullParser pullParser = Xml.newPullParser();
        ArrayList<VideoItem> videosList = new ArrayList<>();
        try {
            // With namespace processing off, attribute and element names are matched exactly as
            // written.
            pullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            pullParser.setInput(new StringReader(data));

            XmlAttributeReader xmlAttributeReader = new XmlAttributeReader(pullParser);
            if (xmlAttributeReader.nextElement("videos", false)) {
                TextManager textManager = TextManager.getInstance();

                // A one-element array, so the id can be passed directly as the query's selection
                // arguments.
                String videoId[] = new String[1];

                // Keys are stored without the language suffix because resolveField looks the map
                // up by its plain key. autor is never put here, so the author comes only from the
                // video element or the cursor.
                HashMap<String, String> metadata = new HashMap<>();
                putIfNotNull("masinfo",xmlAttributeReader.getString(textManager.withLanguageSuffix("masinfo"), null),metadata);
                putIfNotNull("descrip",xmlAttributeReader.getString(textManager.withLanguageSuffix("descrip"), null),metadata);
                putIfNotNull("titulo",xmlAttributeReader.getString(textManager.withLanguageSuffix("titulo"), null),metadata);
                putIfNotNull("pois",xmlAttributeReader.getString("pois", null),metadata);
                putIfNotNull("gps",xmlAttributeReader.getString("gps", null),metadata);
                if (metadataValue != null) {
                    putIfNotNull("metadata",metadataValue,metadata);
                }
                while (xmlAttributeReader.nextElement("video", false)) {
                    videoId[0] = xmlAttributeReader.getString("id_video", null);
                    if (videoId[0] != null) {
                        CursorReader cursorReader = guideDatabase.queryArgs("SELECT * FROM pois_videos WHERE id = ?", videoId);
                        if (cursorReader.advance())
                            videosList.add(new VideoItem(videoId[0], xmlAttributeReader, metadata, cursorReader, guideParentId, databaseManager));
                        cursorReader.close();
                    }
                    // Runs for every video element, whether or not an item was built for it.
                    xmlAttributeReader.endElement();
                }
                xmlAttributeReader.endElement();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("BDGuideCard", "error parsing videos " + e.getMessage());
        }
        return videosList;
    }

    @Override
    public String getUrlKey() {
        return "video_url";
    }

    @Override
    public String getResourceType() {
        return "video_res";
    }
}
