/*
 * Loads one point-of-interest card from the guide database by its key and exposes its text,
 * location, media and metadata. The constructor reads the card's pois_fichas row once. From it,
 * the constructor builds image and video lists and optional HTML metadata, and keeps an audio
 * resource id that is cleared when the package registry reports it unavailable. Static helpers
 * answer questions about a key without building a card: whether it exists, which screen shows it
 * and which panoramas it has. Each database access borrows the guide through peek when it is
 * already loaded, or else opens it through GuideMap and releases it afterwards.
 */
package app.guide2;

import app.bitmap.TextManager;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import app.guide.PackageRegistry;

import app.bitmap2.AudioResource;
import app.bitmap2.CachedResource;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import app.guide.GuideMap;
import app.guide.IconLoader;

import app.imageviewer.AppSettings;

import app.settings.DictValue;
import app.settings.PlistSettings;

import app.geo.GeoPoint;

import java.io.File;
import java.util.ArrayList;

public class PoiCard {

    /**
     * Read once when the class loads. When the plist has no such dictionary this is null, and
     * every type then maps to screen 0.
     */
    private static final DictValue CARD_VIEW_CONTROLLERS =
            PlistSettings.getInstance().getDict("cardViewControllers");
    private DatabaseManager database;
    private int poiId;
    private String category;
    private boolean hasPano;
    private String poiKey;
    private PoiMetadata metadata;

    private float altitude;
    private boolean useLocation;
    private GeoPoint position;
    private String icon;
    private long audioRes;

    private ArrayList<VideoItem> videos;
    private ArrayList<PoiImage> images;

    private String title;
    private String type;

    /**
     * poiId serves both as the guide id for database lookups and as the owner id for resources.
     * Fields keep their defaults when the key matches no row or the guide can't be opened.
     */
    public PoiCard(Context context, int poiId, DatabaseManager database,
            String poiKey, PackageRegistry packages) {
        this.database = database;
        this.poiId = poiId;
        this.poiKey = poiKey;

        JgDatabase base = getDatabase();
        boolean isOpen = false;
        // Open the guide temporarily when it isn't loaded yet
        if (base == null) {
            isOpen = true;
            base = GuideMap.openGuide(poiId, database);
        }
        if (base != null && base.open()) {
            TextManager textManager = TextManager.getInstance();
            CursorReader cursor = base.queryArgs("SELECT * FROM pois_fichas WHERE id = ?",
                    new String[] {
                        poiKey.toLowerCase()
                    });
            if (cursor.advance()) {
                altitude = cursor.getFloat("altura");
                useLocation = cursor.getBoolean("useLocation");
                // altitude and useLocation must be read before this call, because hasLocation is
                // computed from them.
                if (hasLocation()) {
                    // GeoPoint takes longitude first, then latitude.
                    position = new GeoPoint(cursor.getDouble("longitud"), cursor.getDouble("latitud"));
                } else {
                    position = null;
                }
                icon = cursor.getString("icono");
                audioRes = cursor.getLong(textManager.withLanguageSuffixRes("audio"));
                title = cursor.getString(textManager.withLanguageSuffix("titulo"));
                type = cursor.getString(textManager.withLanguageSuffix("tipo"));
                category = cursor.getString(textManager.withLanguageSuffix("categoria"));
                metadata = loadMetadata(context, cursor.getString(textManager.withLanguageSuffix("metadata")), base);
                // A card has a panorama when its pano column is non-empty; loadPanos parses that
                // same column.
                hasPano = cursor.getString("pano").length() > 0;
                images = PoiImage.parseImages(cursor.getString("imagenes"), poiId,
                        metadata != null ? metadata.getMetaId() : null, base, database);
                videos = VideoItem.parseVideos(cursor.getString("videos"), poiId,
                        metadata != null ? metadata.getMetaId() : null, base, database);
                // With no video XML, a type column holding an http address becomes the single
                // default video.
                if (videos == null) {
                    videos = defaultVideos();
                }
                // A null registry keeps the audio id exactly as read.
                if (packages != null && !packages.isItemAvailable(audioRes, 15)) {
                    audioRes = 0;
                }
            }
            cursor.close();
            // Each open call on the guide is paired with a close once the row has been read.
            base.close();
        }
        // Only a guide opened here is released; a guide found through peek is left alone.
        if (isOpen && base != null) {
            GuideMap.releaseDb(poiId, database);
        }
    }

    /**
     * Returns null for a null or empty id, or when no pois_metadata row matches it.
     */
    private PoiMetadata loadMetadata(Context context, String id, JgDatabase base) {
        PoiMetadata metadata = null;
        if (id != null && id.length() > 0) {
            CursorReader cursor = base.queryArgs("SELECT * FROM pois_metadata WHERE id = ?",
                    new String[]{ id });
            if (cursor.advance()) {
                metadata = new PoiMetadata(context, cursor, poiId, database);
            }
            cursor.close();
        }
        return metadata;
    }

    /**
     * True for any URL key, since typeOf returns 255 for it. Also true for any key whose row
     * exists, including rows whose ficha maps to screen 0.
     */
    public static boolean hasPoi(String poiKey, int guideId, DatabaseManager database) {
        return typeOf(poiKey, guideId, database) != -1;
    }

    /**
     * Returns null for a null key, a guide that can't be opened or a missing row. Otherwise it
     * returns what Panorama.parsePanos gives, which is also null for an empty pano column. No
     * metadata key is passed along.
     */
    public static ArrayList<Panorama> loadPanos(String poiKey, int guideId, DatabaseManager database) {
        ArrayList<Panorama> panos = null;
        if (poiKey != null) {
            JgDatabase base = database.peek(7, guideId);
            boolean toBeClosed = false;
            if (base == null) {
                toBeClosed = true;
                base = GuideMap.openGuide(guideId, database);
            }
            if (base != null && base.open()) {
                CursorReader cursor = base.queryArgs("SELECT pano FROM pois_fichas WHERE id = ?",
                        new String[]{ poiKey.toLowerCase() });
                if (cursor.advance()) {
                    panos = Panorama.parsePanos(cursor.getStringAt(0), guideId, null, base, database);
                }
                cursor.close();
                base.close();
            }
            if (toBeClosed && base != null) {
                GuideMap.releaseDb(guideId, database);
            }
        }
        return panos;
    }

    /**
     * Maps a card type through the cardViewControllers dictionary: PanoScreen gives 1, CardScreen2
     * gives 2, and any other name or a missing entry gives 0.
     */
    public static int screenTypeOf(String type) {
        int screen = 0;
        String name = CARD_VIEW_CONTROLLERS != null ? CARD_VIEW_CONTROLLERS.getString(type, null) : null;
        if (name != null) {
            if (name.equals("PanoScreen")) {
                screen = 1;
            } else if (name.equals("CardScreen2")) {
                screen = 2;
            }
        }
        return screen;
    }

    // 255 marks an external URL, -1 an unknown card
    public static int typeOf(String poiKey, int guideId, DatabaseManager database) {
        int type = -1;
        if (poiKey != null) {
            // A URL key is answered without touching the database.
            if (isUrl(poiKey)) {
                type = 255;
            } else {
                JgDatabase base = database.peek(7, guideId);
                boolean toBeClosed = false;
                if (base == null) {
                    toBeClosed = true;
                    base = GuideMap.openGuide(guideId, database);
                }
                // A guide that can't be opened leaves the result at -1.
                if (base != null) {
                    type = typeFromFicha(poiKey, base);
                    if (toBeClosed) {
                        GuideMap.releaseDb(guideId, database);
                    }
                }
            }
        }
        return type;
    }

    /**
     * Returns 255 for a URL key. Returns -1 when the base won't open or the key has no row;
     * otherwise it returns the screen type of the ficha column. The base is closed again after the
     * query.
     */
    public static int typeFromFicha(String poiKey, JgDatabase base) {
        int type = -1;
        if (isUrl(poiKey)) {
            type = 255;
        } else {
            if (base.open()) {
                CursorReader cursor = base.queryArgs("SELECT ficha FROM pois_fichas WHERE id = ?",
                        new String[] {
                            poiKey.toLowerCase()
                        });
                if (cursor.advance()) {
                    type = screenTypeOf(cursor.getStringAt(0));
                }
                cursor.close();
                base.close();
            }
        }
        return type;
    }

    /**
     * Any string containing :// counts, whatever the scheme. The argument must be non-null.
     */
    public static boolean isUrl(String url) {
        return url.contains("://");
    }


    /**
     * Fetches the resource on every call and releases it once the playback file is known. Returns
     * null when there is no audio id or the resource isn't found.
     */
    public File getAudioFile() {
        File audioFile = null;
        if (audioRes != 0) {
            AudioResource audioRes = (AudioResource)CachedResource.get(this.audioRes, poiId, 1, database, true);
            if (audioRes != null) {
                audioFile = AudioResource.getPlaybackFile(audioRes);
                audioRes.releaseBase();
            }
        }
        return audioFile;
    }

    public int getImageCount() {
        return images != null ? images.size() : 0;
    }

    public ArrayList<PoiImage> getImages() {
        return images;
    }

    /**
     * Returns the guide only when it is already loaded, and null otherwise.
     */
    public JgDatabase getDatabase() {
        return database.peek(7, poiId);
    }

    /**
     * The icon is loaded fresh on each call and released once the drawable is taken; returns null
     * when there is no icon name.
     */
    public BitmapDrawable getIconDrawable() {
        BitmapDrawable drawable = null;
        if (icon != null && icon.length() != 0) {
            IconLoader iconLoader = new IconLoader(this.icon, poiId, database);
            iconLoader.retainFor(3);
            drawable = iconLoader.getDrawable();
            iconLoader.releaseMask(3);
        }
        return drawable;
    }

    public PoiMetadata getMetadata() {
        return metadata;
    }

    public GeoPoint getPosition() {
        return position;
    }

    /**
     * An altitude above -9990 or a set useLocation flag counts as having a location.
     */
    public boolean hasLocation() {
        return altitude > -9990 || useLocation;
    }

    public String getKey() {
        return poiKey;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns an empty string when there is no position; otherwise position.x and position.y as
     * formatted by TextManager.
     */
    public String getAddress() {
        String addr = "";
        if (position != null) {
            addr = TextManager.getInstance().formatCoordinates(position.x, position.y);
        }
        return addr;
    }

    public int getVideoCount() {
        return videos != null ? videos.size() : 0;
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    /**
     * Needs both the global setting and a non-empty pano column.
     */
    public boolean isPanoEnabled() {
        return AppSettings.panoEnabled && hasPano;
    }

    public boolean usesLocation() {
        return useLocation;
    }

    /**
     * Returns null unless type starts with http in any letter case, since it is lower-cased before
     * the check. Otherwise it returns one video named default whose url is the type text as
     * written.
     */
    private ArrayList<VideoItem> defaultVideos() {
        ArrayList<VideoItem> videos = null;
        if (!type.isEmpty() && type.toLowerCase().startsWith("http")) {
            videos = new ArrayList();
            videos.add(new VideoItem("default", TextManager.toMap(new String[] {
                "url", type
            })));
        }
        return videos;
    }
}
