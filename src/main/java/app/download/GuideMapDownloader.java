/*
 * Downloads the map tiles of one or more guide areas into a per-map download database and manages
 * purging of tiles no guide keeps any longer. The constructor parses the areas from XML, and start
 * builds a pool of reusable tile requests, then opens the database on the shared executor. From
 * there nextArea and downloadNextRect walk each area's zoom rects, and each rect is either fetched
 * as one package file (merged by onTileSaved) or tile by tile (downloadTiles, onTileDownloaded,
 * flushTiles). Every step checks isStopped, and finish releases the database and tells the
 * listener. The static side keeps retain counts per tile (retainGuideTiles, releaseGuide) and a
 * queue of database ids that purgeUnretainedTiles empties in chunks while cleanup is enabled.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.bitmap.NamedExecutor;
import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.bitmap.XmlAttributeReader;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.geometry.MapRect;
import app.geometry.TileMath;

/**
 * Each instance serves one map id and one download run, while the static members are shared by all
 * instances and drive the cleanup queue.
 */
public class GuideMapDownloader {
    // constants
    private static final int memoryBudget = defaultMemoryBudget();
    /**
     * Both delete statements select the same lowest 200 unretained tileKeys, so running them back
     * to back removes a matching chunk from each table; tiles must go first because its subquery
     * reads tilesInfo.
     */
    private static final String deleteTilesSql = String.format(
            "DELETE FROM tiles WHERE tileKey IN (%s)",
            "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
    private static final String deleteTilesInfoSql = String.format(
            "DELETE FROM tilesInfo WHERE tileKey IN (%s)",
            "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
    /**
     * Shared by every instance and by the static cleanup: database setup, callback handling, rect
     * switching and purging all run as tasks on it.
     */
    private static final NamedExecutor executor = new NamedExecutor("mapGuideDownloadExecutor");
    /**
     * Ids of the download databases that have tiles waiting to be purged
     * (key and value are the same id).
     */
    private static final SparseIntArray pendingDatabaseIds = new SparseIntArray();
    // static variables
    private static boolean enabled = false;
    // static variables
    private static boolean scheduled = false;
    /**
     * Id of the download database (type 8) that holds this map's tiles; -1 when the parameters
     * were rejected.
     */
    private final int mapId;
    // contains only tiles that were downloaded from the server
    private ArrayList<TileRecord> pendingTiles;
    // placeholder/value pairs used to build the request urls
    private String[] tileUrlParams = {"$x", "", "$y", "", "$z", ""};
    /**
     * Odd slots are filled by requestPackage with zoom, minX, minY, width and height of the
     * current rect; the same pairs also build the package file name.
     */
    private String[] packageUrlParams = {"$z", "", "$l", "", "$t", "", "$w", "", "$h", ""};
    // pending tile function variables
    private int tileX, tileY;
    /**
     * Key of the tile under the cursor (tileX, tileY at the current zoom), kept in step by
     * startTileDownload and advanceTile.
     */
    private long currentTileKey;
    /**
     * Set by needsDownload when the cursor tile is stored as a null-data row, so the TileRecord
     * built for it only updates its size on flush.
     */
    private boolean wasNullData;
    /**
     * Posted to the main-looper handler so the listener's progress callbacks run on the main
     * thread.
     */
    private Runnable progressTask = new Runnable() {
        public void run() {
            reportProgress();
        }
    };
    /**
     * Keys of the tiles already stored in the current rect, split by their isNullData flag;
     * emptied whenever a new rect is chosen.
     */
    private HashSet<Long> presentTileKeys, nullDataTileKeys;
    private JgDatabase database;
    private DatabaseManager databaseManager;
    private String tileUrlTemplate;
    private String packageUrlTemplate;
    /**
     * rectTileCount is only set while a package template exists and is reset to 0 after a package
     * merge; existingTileCount is the tilesInfo row count of the current rect.
     */
    private int rectTileCount, existingTileCount, previousExistingCount;
    /**
     * Pool size when every tile request is idle; resumeDownloads compares against it to know all
     * responses of a rect have come back.
     */
    private int maxConcurrent;
    private ServerLink queue;
    private String tempFileName;
    private ArrayList<GuideArea> areas;
    /**
     * totalTiles sums the tileCount of every area; completedTiles counts tiles passed by the
     * cursor, skipped or fetched, plus whole rects merged from packages.
     */
    private int areaIndex, totalTiles, completedTiles;
    /**
     * 0 while running; any other value makes isStopped end the run. Values set here: 1 by resume,
     * 2 for rejected parameters, 3 when the database can't be opened, 4 without a tile URL, 6 when
     * requests keep failing.
     */
    private int status;
    /**
     * Set at the start of finish so isStopped and stopWithStatus don't call it a second time.
     */
    private boolean finished;
    private Handler handler;
    private MapRect currentRect;
    private int rectIndex;
    private MapDownloadListener listener;
    /**
     * Idle tile requests: one is popped to fetch a tile and pushed back when its response is
     * handled, which caps the number of tiles in flight.
     */
    private ArrayDeque<DownloadRequest> requestPool;
    /**
     * Only created when a package URL template is given.
     */
    private DownloadRequest packageRequest;
    /**
     * Earliest time for the next progress callback; each notification pushes it 200 ms ahead, so
     * progress arrives at most about five times a second.
     */
    private long lastNotifyTime;
    // amount of data in the pending tile queue
    private int pendingBytes;

    public GuideMapDownloader(ParamMap params, DatabaseManager manager) {
        databaseManager = manager;
        database = null;
        // Without parameters there is nothing to download; status 2 makes start report the failure
        // through finish.
        if (params == null) {
            status = 2;
            mapId = -1;
            return;
        }
        String area = params.getString("area", "");
        areas = parseAreas(area);
        // A missing map key or an area string without any area element rejects the download the
        // same way.
        if (!params.containsKey("map") || areas == null) {
            areas = null;
            status = 2;
            mapId = -1;
            return;
        }
        mapId = params.getInt("map", 0);
        // The temporary file name uses idGuia, falling back to the map id as text: map 12 without
        // idGuia gives gd_12.tmp.
        tempFileName = "gd_" + params.getString("idGuia", String.valueOf(mapId)) + ".tmp";
        pendingBytes = 0;
        status = 0;
        listener = null;
        finished = false;
        presentTileKeys = new HashSet<Long>();
        nullDataTileKeys = new HashSet<Long>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Byte threshold for buffered tile data: downloadTiles writes pendingTiles to the database
     * once pendingBytes reaches this value.
     */
    private static int defaultMemoryBudget() {
        return 307200;
    }

    /**
     * Moves to the root element, then builds a GuideArea from the attributes of each area child
     * and skips every child element; it returns null instead of an empty list when no area was
     * found, which callers treat as invalid.
     */
    private static ArrayList<GuideArea> parseAreaList(XmlPullParser parser) throws IOException, XmlPullParserException {
        XmlAttributeReader reader = new XmlAttributeReader(parser);
        ArrayList<GuideArea> list = new ArrayList<GuideArea>();
        parser.nextTag();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("area")) {
                list.add(new GuideArea(reader));
            }
            reader.skipTag();
        }
        return list.size() > 0 ? list : null;
    }

    /**
     * Removes the tiles that are no longer retained by any guide from the
     * download databases waiting for a cleanup.
     * <p>The operation is done in chunks of 200 tiles with a short pause between them.</p>
     * @param manager the DatabaseManager instance that is being used at the time
     */
    private static void purgeUnretainedTiles(final DatabaseManager manager) {
        int dbId = -1;
        // The class lock guards enabled and scheduled; scheduled stays true while a purge pass
        // runs so scheduleCleanup starts no second one, and it is reset when nothing is left or
        // cleanup is disabled.
        synchronized (GuideMapDownloader.class) {
            if (!enabled || pendingDatabaseIds.size() == 0) {
                scheduled = false;
                return;
            }
            scheduled = true;
        }
        synchronized (pendingDatabaseIds) {
            // Only the first queued database is handled per call; the recursive call at the end
            // moves on to the next one.
            dbId = pendingDatabaseIds.keyAt(0);
        }
        JgDatabase db = manager.acquire(8, dbId, null);
        if (db.open()) {
            do {
                int pendingTiles = 0;
                synchronized (pendingDatabaseIds) {
                    synchronized (db.getLock()) {
                        CursorReader c = db.query("SELECT COUNT(tileKey) FROM tilesInfo WHERE retainCount < 1");
                        if (c.advance()) {
                            pendingTiles = c.getIntAt(0);
                        }
                        c.close();
                    }
                    // A database with no unretained tile leaves the queue.
                    if (pendingTiles == 0) {
                        pendingDatabaseIds.delete(dbId);
                        break;
                    }

                }
                // Number of 200-row chunks, rounded up: 450 unretained tiles give 2 + 1 = 3
                // rounds.
                int queries = pendingTiles / 200 + (pendingTiles % 200 != 0 ? 1 : 0);
                if (isEnabled()) {
                    for (int i = 0; i < queries; ++i) {
                        synchronized (db.getLock()) {
                            db.execSql(deleteTilesSql);
                            db.execSql(deleteTilesInfoSql);
                        }
                        try {
                            // The pause after each chunk falls outside the database lock, leaving
                            // gaps in which other work on the database can take the lock.
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Log.d("JGGuideMapDownload", "Thread interrupted");
                        }
                        // Disabling cleanup stops at a chunk boundary; the id stays queued, so a
                        // later setCleanupEnabled(true) picks it up again.
                        if (!isEnabled()) {
                            db.close();
                            manager.release(8, dbId);
                            scheduled = false;
                            return;
                        }
                    }
                }
            } while (isEnabled());
            db.close();
        } else {
            // A database that can't be opened is dropped from the queue rather than retried.
            synchronized (pendingDatabaseIds) {
                pendingDatabaseIds.delete(dbId);
            }
        }
        manager.release(8, dbId);
        // Continues with the next queued id; the call that finds none left resets scheduled.
        purgeUnretainedTiles(manager);
    }

    /**
     * Marks all tiles that belonged to a guide as not retained, and
     * schedules a cleanup task on the same thread (so it happens a bit later).
     */
    public static void releaseGuide(int guideId, DatabaseManager manager) {
        JgDatabase menu = manager.getDatabase(0);
        int dbId = 0;
        ArrayList<GuideArea> areas = null;
        if (menu.open()) {
            // Only a guide whose tiles are flagged as retained and that has a non-negative map
            // yields areas; its map column is the download database id.
            CursorReader reader = menu.query("SELECT map, area FROM guias WHERE retainedTiles = 1 AND map >= 0 AND id_guia = " + guideId);
            if (reader.advance()) {
                areas = GuideMapDownloader.parseAreas(reader.getStringAt(1));
                dbId = reader.getIntAt(0);
            }
            reader.close();
            menu.close();
        }
        // No retained guide row, or no area in it, means there is no count to decrease.
        if (areas == null || dbId < 0) {
            return;
        }
        JgDatabase db = manager.acquire(8, dbId, null);
        synchronized (db.getLock()) {
            if (db.open()) {
                db.attachDatabase(menu, "db1");
                // The decrements and the guias flag update share one transaction with the menu
                // database attached as db1, so the counts and retainedTiles = 0 are committed
                // together.
                if (db.beginTransaction()) {
                    Object[] params = new Object[5];
                    for (GuideArea a : areas) {
                        for (MapRect r : a.rects) {
                            params[0] = r.zoom;
                            params[1] = r.minX;
                            params[2] = r.maxX;
                            params[3] = r.minY;
                            params[4] = r.maxY;
                            db.execSqlArgs("UPDATE tilesInfo SET retainCount = retainCount - 1  "
                                    + "WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", params);
                        }
                    }
                    db.execSql("UPDATE db1.guias SET retainedTiles = 0 WHERE id_guia = " + guideId);
                    db.commitTransaction();
                }
                db.detach("db1");
                db.close();
            }
        }
        manager.release(8, dbId);
        // Tiles whose retain count fell below 1 are now purge candidates.
        queueCleanup(dbId, manager);
    }

    /**
     * Increases the retain count of the guide tiles on the download database.
     * {@link #purgeUnretainedTiles(DatabaseManager)} deletes the tiles whose
     * retain count is below 1.
     * This function has no effect if the download database can't be opened.
     *
     * @param areas the guide areas, nothing is done if null
     * @param dbId  the download database id
     * @param guide the guide whose tiles are retained
     */
    public static void retainGuideTiles(ArrayList<GuideArea> areas, int dbId, GuideDownload guide) {
        if (areas == null) {
            return;
        }
        // Tiles are stored with retainCount 0 and stay purge candidates until this raises their
        // count for each guide that keeps them.
        DatabaseManager manager = guide.getDatabase();
        JgDatabase db = manager.acquire(8, dbId, null);
        synchronized (db.getLock()) {
            if (db.open()) {
                db.attachDatabase(manager.getDatabase(0), "db1");
                if (db.beginTransaction()) {
                    Object[] params = new Object[5];
                    for (GuideArea a : areas) {
                        for (MapRect r : a.rects) {
                            params[0] = r.zoom;
                            params[1] = r.minX;
                            params[2] = r.maxX;
                            params[3] = r.minY;
                            params[4] = r.maxY;
                            db.execSqlArgs("UPDATE tilesInfo SET retainCount = retainCount + 1 "
                                    + "WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", params);
                        }
                    }
                    // The retain counts and the download row's retainedExtra flag are committed in
                    // one transaction; the guide object is flagged before the commit.
                    db.execSql("UPDATE db1.download SET retainedExtra = 1 WHERE id = " + guide.getDownloadId());
                    guide.setExtraRetained(true);
                    db.commitTransaction();
                }
                db.detach("db1");
                db.close();
            }
        }
        manager.release(8, dbId);
    }

    /**
     * Returns null for an empty string and for malformed XML (logged), the same value as for a
     * document without area elements, so callers need only a null check.
     */
    public static ArrayList<GuideArea> parseAreas(String areaString) {
        if (areaString.length() == 0) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(areaString));
            return parseAreaList(parser);
        } catch (XmlPullParserException e) {
            Log.e("JGGuideMapDownload", "error parsing areas " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("JGGuideMapDownload", "error parsing areas " + e.getMessage());
            return null;
        }
    }

    /**
     * Fills the package placeholders from the current rect and queues one request that downloads
     * the whole rect as a file; if the URL is malformed or the queue refuses the task, it falls
     * back to fetching the missing tiles one by one.
     */
    private void requestPackage() {
        packageUrlParams[1] = String.valueOf(currentRect.zoom);
        packageUrlParams[3] = String.valueOf(currentRect.minX);
        packageUrlParams[5] = String.valueOf(currentRect.minY);
        packageUrlParams[7] = String.valueOf(currentRect.width());
        packageUrlParams[9] = String.valueOf(currentRect.height());
        try {
            packageRequest.setUrl(new URL(TextManager.replacePlaceholders(packageUrlTemplate, packageUrlParams)));
            // The file name uses the same pairs: a rect with minX 10, minY 20 and size 4 by 3
            // gives 10_20_4_3.pkg; the package request then gets up to five attempts on retryable
            // errors.
            packageRequest.setOutputFile(new File(database.getParentDir(), TextManager.replacePlaceholders("$l_$t_$w_$h.pkg", packageUrlParams)));
            ((TileRequestHandler) packageRequest.getListener()).retryCount = 5;
            // A false result means the package wasn't queued, so the stored keys are loaded and
            // the per-tile path takes over.
            if (!queue.executeTask(packageRequest)) {
                recordExistingTiles();
            }
        } catch (MalformedURLException ex) {
            recordExistingTiles();
        }
    }

    /**
     * A tile is fetched when it has no tilesInfo row or its row is flagged as null data; as a side
     * effect wasNullData records which case applied.
     */
    private boolean needsDownload() {
        wasNullData = nullDataTileKeys.contains(currentTileKey);
        return !presentTileKeys.contains(currentTileKey) || wasNullData;
    }

    /**
     * Stores the tiles in <b>pendingTiles</b> into the download database and clears the list.
     * @param requiredBytes the function returns <b>true</b> without committing any tile data
     *  if the number of tile bytes in the list is below this value.
     * @return always true
     */
    private boolean flushTiles(int requiredBytes) {
        // Returns early while less than requiredBytes is buffered: 200000 bytes against the 307200
        // budget stay in memory, while a call with 0 always writes.
        if (pendingBytes < requiredBytes) {
            return true;
        }
        pendingBytes = 0;
        // All rows are written under the database lock in one transaction, and the list is cleared
        // whatever the outcome.
        synchronized (database.getLock()) {
            if (database.open()) {
                if (database.beginTransaction()) {
                    Object[] tileParams = new Object[2];
                    Object[] tileInfoParams = new Object[6];
                    for (TileRecord r : pendingTiles) {
                        // A null body, which a 4xx answer produces, stores no image row; the
                        // tilesInfo row then carries isNullData 1.
                        if (r.data != null) {
                            tileParams[0] = r.tileKey;
                            tileParams[1] = r.data;
                            database.execSqlArgs("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)", tileParams);
                        }
                        // New rows start with retainCount 0, and INSERT OR REPLACE resets it to 0
                        // on an existing zoom, y and x entry.
                        if (!r.isNullData) {
                            tileInfoParams[0] = r.tileKey;
                            tileInfoParams[1] = r.zoom;
                            tileInfoParams[2] = r.tileX;
                            tileInfoParams[3] = r.tileY;
                            tileInfoParams[4] = r.dataSize();
                            tileInfoParams[5] = r.data != null ? 0 : 1;
                            database.execSqlArgs("INSERT OR REPLACE INTO tilesInfo(tileKey, tileZoom, tileX, tileY, size, retainCount , isNullData) " +
                                    "VALUES (?, ?, ?, ?, ?, 0, ?)", tileInfoParams);
                        } else {
                            // only update the byte size because tilesInfo already has an entry for it
                            tileParams[0] = r.dataSize();
                            tileParams[1] = r.tileKey;
                            database.execSqlArgs("UPDATE tilesInfo SET size = ? WHERE tileKey = ?", tileParams);
                        }
                    }
                    database.commitTransaction();
                }
            }
            database.close();
        }
        pendingTiles.clear();
        return true;
    }

    /**
     * rectTileCount is only nonzero when a package template exists, so packageRequest is never
     * null here; after a merge it is 0 and nothing is cancelled.
     */
    private void cancelPackage() {
        if (rectTileCount != 0) {
            packageRequest.cancel();
        }
    }

    /**
     * Checkpoint run before each step: a nonzero status ends the run, calling finish unless it
     * already ran so the listener hears the status.
     */
    private synchronized boolean isStopped() {
        if (status != 0) {
            if (!finished) {
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * tiles holds image blobs by tileKey; tilesInfo holds per-tile metadata keyed by zoom, y and
     * x, with retainCount for purging and isNullData for tiles that came back without a body. With
     * commit false the database is closed again after creation.
     */
    private boolean createTables(JgDatabase db, boolean commit) {
        if (db.open()) {
            db.execSql("CREATE TABLE IF NOT EXISTS tiles"
                    + "(tileKey integer primary key, "
                    + "image blob)");
            db.execSql("CREATE TABLE IF NOT EXISTS tilesInfo"
                    + "(tileKey integer, "
                    + "tileZoom integer, "
                    + "tileY integer, "
                    + "tileX integer, "
                    + "size integer, "
                    + "retainCount integer, "
                    + "isNullData BOOL, "
                    + "PRIMARY KEY (tileZoom,tileY,tileX))");
            if (!commit) {
                db.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Skips areas whose tileCount is 0, which includes areas with zmax below zmin that have no
     * rects; past the last area the run finishes with status 0.
     */
    private void nextArea() {
        if (isStopped()) {
            return;
        }
        do {
            ++areaIndex;
            if (areaIndex == areas.size()) {
                finish();
                return;
            }
        } while (areas.get(areaIndex).tileCount == 0);
        // rectIndex starts at -1 so the increment in downloadNextRect lands on the first rect.
        rectIndex = -1;
        downloadNextRect(false);
    }

    /**
     * Moves the cursor in row order and returns false at the rect's last tile: for x 3..4 and y
     * 7..8 it goes (3,7), (4,7), (3,8), (4,8), then false.
     */
    private boolean advanceTile() {
        if (tileX == currentRect.maxX) {
            if (tileY == currentRect.maxY) {
                return false;
            }
            tileX = currentRect.minX;
            ++tileY;
        } else {
            ++tileX;
        }
        currentTileKey = TileMath.tileKey(tileX, tileY, currentRect.zoom);
        return true;
    }

    /**
     * Acquires the map's download database and makes sure both tables exist; createTables closes
     * it again, and later steps open and close it around each use.
     */
    private boolean openDatabase() {
        database = databaseManager.acquire(8, mapId, null);
        synchronized (database.getLock()) {
            return database != null && createTables(database, false);
        }
    }

    private void downloadNextRect(boolean firstTry) {
        if (isStopped()) {
            return;
        }
        // store the tiles downloaded so far before moving on
        if (!flushTiles(0)) {
            return;
        }
        if (firstTry && !isRectFullyStored()) {
            // retrying an incomplete rect: give up if the stored tile count
            // did not change since the last attempt
            if (existingTileCount == previousExistingCount) {
                // no tile was stored since the last attempt
                stopWithStatus(6);
                return;
            }
            previousExistingCount = existingTileCount;
        } else {
            // Moving on: the stored-count counters are reset and the next rect of the area is
            // taken.
            existingTileCount = 0;
            previousExistingCount = 0;
            ++rectIndex;
        }
        GuideArea a = areas.get(areaIndex);
        // The key sets describe only the current rect, so they are emptied before any return.
        presentTileKeys.clear();
        nullDataTileKeys.clear();
        // Past the last rect of the area, nextArea runs as a separate executor task rather than
        // nested in this call.
        if (rectIndex >= a.rects.size()) {
            executor.execute(new Runnable() {
                public void run() {
                    nextArea();
                }
            });
            return;
        }
        currentRect = a.rects.get(rectIndex);
        boolean allTilesExist = false;
        boolean useTiles = true;
        // If the database can't be opened, useTiles stays true and both sets are empty, so every
        // tile of the rect is fetched.
        if (database.open()) {
            if (packageUrlTemplate != null) {
                CursorReader c = database.queryArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
                        new String[]{
                                String.valueOf(currentRect.zoom),
                                String.valueOf(currentRect.minX),
                                String.valueOf(currentRect.maxX),
                                String.valueOf(currentRect.minY),
                                String.valueOf(currentRect.maxY)
                        });
                if (c.advance()) {
                    existingTileCount = c.getIntAt(0);
                } else {
                    existingTileCount = 0;
                }
                // single tile requests are used only when the stored count exceeds
                // the rect's tile count by more than 10%, otherwise a package is requested
                rectTileCount = currentRect.tileCount();
                // With 40 of 100 tiles stored the ratio is 0.4, so useTiles is false and the rect
                // is requested as a package; 100 of 100 sets allTilesExist and the rect is
                // skipped.
                useTiles = (existingTileCount / (float) rectTileCount) > 1.1f;
                allTilesExist = existingTileCount == rectTileCount;
                c.close();
            }
            // The per-tile path loads the stored keys of the rect so needsDownload can skip them;
            // when the row count already equals the rect's tile count the sets are left empty.
            if (!allTilesExist && useTiles) {
                CursorReader c = database.queryArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
                        new String[]{
                                String.valueOf(currentRect.zoom),
                                String.valueOf(currentRect.minX),
                                String.valueOf(currentRect.maxX),
                                String.valueOf(currentRect.minY),
                                String.valueOf(currentRect.maxY)
                        });
                allTilesExist = c.getCount() == currentRect.tileCount();
                if (!allTilesExist) {
                    while (c.advance()) {
                        if (c.getBooleanAt(1)) {
                            nullDataTileKeys.add(c.getLongAt(0));
                        } else {
                            presentTileKeys.add(c.getLongAt(0));
                        }
                    }
                }
                c.close();
            }
            database.close();
            // A complete rect is skipped by recursing to the next one.
            if (allTilesExist) {
                downloadNextRect(false);
                return;
            }
        }
        if (useTiles) {
            startTileDownload();
        } else {
            requestPackage();
        }
    }

    /**
     * On failure it cancels a package in flight and queues the map database, so its tiles with
     * retainCount below 1 become purge candidates; on success it writes the remaining buffered
     * tiles. It then releases the database and tells the listener: onStart for status 0,
     * onStateChanged with the status otherwise.
     */
    private synchronized void finish() {
        finished = true;
        if (status != 0) {
            cancelPackage();
            queueCleanup(mapId, databaseManager);
        } else if (database != null && !flushTiles(0)) {
            return;
        }
        if (database != null) {
            databaseManager.release(8, mapId);
            database = null;
        }
        if (listener != null) {
            if (status == 0) {
                listener.onStart(this);
            } else {
                listener.onStateChanged(this, status);
            }
        }
    }

    /**
     * Records the status and finishes the run unless it already finished; any later isStopped
     * checkpoint in a pending task then returns true.
     */
    private synchronized void stopWithStatus(int value) {
        status = value;
        if (!finished) {
            finish();
        }
    }

    private void reportProgress() {
        if (listener != null) {
            // Overall fraction, e.g. 250 completed of 1000 total gives 0.25.
            listener.onProgress(this, completedTiles / (float) totalTiles);
        }
    }

    private void reportFractionProgress(float fraction) {
        if (listener != null && lastNotifyTime <= System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis() + 200;
            // Adds the package's share of the current rect: 200 completed, a rect of 100 at
            // fraction 0.5 and 1000 total give (200 + 50) / 1000 = 0.25.
            listener.onProgress(this, (completedTiles + rectTileCount * fraction) / totalTiles);
        }
    }

    private static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling starts a purge if ids are queued; disabling makes a running purge stop after its
     * current chunk.
     */
    public static synchronized void setCleanupEnabled(boolean value, final DatabaseManager manager) {
        if (value == enabled) {
            return;
        }
        enabled = value;
        scheduleCleanup(manager);
    }

    /**
     * Callers hold the class lock, which guards scheduled and enabled; the purge itself runs as a
     * task on the shared executor.
     */
    private static void scheduleCleanup(final DatabaseManager manager) {
        if (!scheduled && enabled && pendingDatabaseIds.size() > 0) {
            executor.execute(new Runnable() {
                public void run() {
                    purgeUnretainedTiles(manager);
                }
            });
        }
    }

    /**
     * Fallback from the package path: loads the stored keys of the current rect so needsDownload
     * skips them, then fetches the rest one tile at a time.
     */
    private void recordExistingTiles() {
        if (database.open()) {
            CursorReader c = database.queryArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
                    new String[]{
                            String.valueOf(currentRect.zoom),
                            String.valueOf(currentRect.minX),
                            String.valueOf(currentRect.maxX),
                            String.valueOf(currentRect.minY),
                            String.valueOf(currentRect.maxY)
                    });
            while (c.advance()) {
                if (c.getBooleanAt(1)) {
                    nullDataTileKeys.add(c.getLongAt(0));
                } else {
                    presentTileKeys.add(c.getLongAt(0));
                }
            }
            c.close();
            database.close();
        }
        startTileDownload();
    }

    /**
     * Adds the id once, with the key doubling as the value and -1 meaning absent, then starts a
     * purge if none is scheduled and cleanup is enabled.
     */
    public static void queueCleanup(int dbId, DatabaseManager manager) {
        synchronized (pendingDatabaseIds) {
            // don't add databases that already have an entry
            if (pendingDatabaseIds.get(dbId, -1) == -1) {
                pendingDatabaseIds.put(dbId, dbId);
            }
        }
        synchronized (GuideMapDownloader.class) {
            scheduleCleanup(manager);
        }
    }

    /**
     * Before any rect (rectIndex -1) it reports true and if the database can't be opened, false;
     * otherwise it refreshes existingTileCount from tilesInfo and compares it with the rect's tile
     * count.
     */
    private boolean isRectFullyStored() {
        if (rectIndex < 0 || !database.open()) {
            return rectIndex < 0;
        }
        CursorReader c = database.queryArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?",
                new String[]{
                        String.valueOf(currentRect.zoom),
                        String.valueOf(currentRect.minX),
                        String.valueOf(currentRect.maxX),
                        String.valueOf(currentRect.minY),
                        String.valueOf(currentRect.maxY)
                });
        if (c.advance()) {
            existingTileCount = c.getIntAt(0);
        } else {
            existingTileCount = 0;
        }
        c.close();
        database.close();
        return currentRect.tileCount() == existingTileCount;
    }

    /**
     * Runs on the executor once a package file has been downloaded: its contents are merged into
     * the map database, the whole rect counts as done, and the next rect starts.
     */
    private void onTileSaved(DownloadRequest req, DownloadResponse resp) {
        if (isStopped()) {
            if (resp != null) {
                resp.reset();
            }
            return;
        }
        DatabaseManager manager = databaseManager;
        // Opens the downloaded package file as a type-8 database, found by its file name.
        JgDatabase temp = manager.createDatabase(8, manager.buildSubPath(8, req.getOutputFile().getName()));
        mergeTemporaryDatabase(temp);
        if (resp != null) {
            resp.reset();
        }
        // rectTileCount returns to 0, so finish has no package to cancel.
        completedTiles += rectTileCount;
        rectTileCount = 0;
        if (listener != null && lastNotifyTime <= System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis() + 200;
            handler.post(progressTask);
        }
        downloadNextRect(false);
    }

    /**
     * Runs on the executor for each tile response: buffers the record with its body (null for a
     * 4xx answer), returns the request to the pool, then keeps dispatching; at the rect's end it
     * waits until every request is back before moving on.
     */
    private void onTileDownloaded(DownloadRequest req, DownloadResponse resp, TileRequestHandler handler) {
        TileRecord tile = handler.tileRecord;
        tile.data = resp != null ? resp.getBody() : null;
        pendingTiles.add(tile);
        pendingBytes += tile.dataSize();
        if (resp != null) {
            resp.reset();
        }
        requestPool.push(req);
        // Each completion moves the cursor one tile: downloadTiles leaves it on the last
        // dispatched tile when the pool runs dry, and this call steps past it.
        if (incrementCompleted()) {
            downloadTiles();
        } else {
            resumeDownloads();
        }
    }

    /**
     * Counts one tile, posts a throttled progress update, and returns whether the cursor could
     * move to another tile of the rect.
     */
    private boolean incrementCompleted() {
        ++completedTiles;
        if (listener != null && lastNotifyTime <= System.currentTimeMillis()) {
            lastNotifyTime = System.currentTimeMillis() + 200;
            handler.post(progressTask);
        }
        return advanceTile();
    }

    /**
     * Only rows whose tileKey isn't stored yet are copied, so existing rows and their retain
     * counts stay untouched; the whole merge is one transaction under the database lock.
     */
    private void mergeTemporaryDatabase(JgDatabase temp) {
        synchronized (database.getLock()) {
            if (database.open()) {
                if (database.attachDatabase(temp, "db1")) {
                    if (database.beginTransaction()) {
                        database.execSql("INSERT INTO tiles(tileKey, image) " +
                                "SELECT tileKey,image FROM db1.tiles WHERE NOT EXISTS (SELECT 1 FROM tiles WHERE TileKey = db1.tiles.tileKey)");
                        database.execSql("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData]) " +
                                "SELECT tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData] FROM db1.tilesInfo " +
                                "WHERE NOT EXISTS ( SELECT 1 FROM tilesInfo WHERE tileKey = db1.tilesInfo.tileKey)");
                        database.commitTransaction();
                    }
                    database.detach("db1");
                }
            }
            database.close();
        }
    }

    /**
     * Returns this download map identifier.
     */
    public int getMapId() {
        return mapId;
    }

    /**
     * Sets the event listener.
     */
    public void setListener(MapDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the areas that were requested to be download.
     */
    public ArrayList<GuideArea> getAreas() {
        return areas;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Removes the temporary database named by tempFileName from the type-8 sub path if it exists.
     */
    public void deleteTemporaryDatabase() {
        DatabaseManager manager = databaseManager;
        JgDatabase temp = manager.createDatabase(8, manager.buildSubPath(8, tempFileName));
        if (temp.exists()) {
            temp.deleteDatabase();
        }
    }

    /**
     * Acts only while status is 0: a finished run queues its map database for cleanup, and a
     * running one gets status 1, which makes the next isStopped checkpoint end it and report
     * status 1.
     */
    public synchronized void resume() {
        if (status == 0) {
            if (finished) {
                queueCleanup(mapId, databaseManager);
            } else {
                status = 1;
            }
        }
    }

    /**
     * Ignored after the run finished. A rejected constructor or missing tile URL is reported
     * through finish on the executor; otherwise it sizes the progress, builds the request pool and
     * the optional package request, then opens the database and starts the first area on the
     * executor.
     */
    public synchronized void start(String tileUrl, String packageUrl, ServerLink queue, int requestSource, int connections) {
        if (finished) {
            return;
        }
        if (tileUrl == null || tileUrl.length() == 0) {
            status = 4;
        }
        // Checking status here also keeps the loop below from reading areas, which is null when
        // the constructor rejected the parameters.
        if (status != 0) {
            executor.execute(new Runnable() {
                public void run() {
                    finish();
                }
            });
            return;
        }
        totalTiles = 0;
        completedTiles = 0;
        for (GuideArea a : areas) {
            totalTiles += a.tileCount;
        }
        // No tiles to fetch, so the run ends at once with status 0.
        if (totalTiles == 0) {
            finish();
            return;
        }
        areaIndex = -1;
        this.packageUrlTemplate = packageUrl;
        this.tileUrlTemplate = tileUrl;
        // -1 selects request source 3.
        if (requestSource == -1) {
            requestSource = 3;
        }
        this.queue = queue;
        lastNotifyTime = System.currentTimeMillis() + 200;
        previousExistingCount = 0;
        existingTileCount = 0;
        maxConcurrent = Math.max(connections, 1);
        requestPool = new ArrayDeque<DownloadRequest>(connections);
        pendingTiles = new ArrayList<TileRecord>();
        // Each request keeps its own TileRequestHandler, which carries its tile record and retry
        // count while the request is reused.
        for (int i = 0; i < connections; ++i) {
            DownloadRequest request = new DownloadRequest(1, requestSource, null);
            request.setOutputFile(null);
            request.setSkipCookies(true);
            request.setListener(new TileRequestHandler());
            requestPool.push(request);
        }
        if (packageUrlTemplate != null) {
            packageRequest = new DownloadRequest(1, requestSource, null);
            packageRequest.setSkipCookies(true);
            packageRequest.setListener(new PackageRequestHandler());
        }
        executor.execute(new Runnable() {
            public void run() {
                // Opening fails with status 3; otherwise the walk over areas starts from areaIndex
                // -1.
                if (!openDatabase()) {
                    status = 3;
                    finish();
                    return;
                }
                nextArea();
            }
        });
    }

    /**
     * Moves to the next rect only when every pooled request is idle, that is once the last
     * outstanding tile response has been handled; earlier calls do nothing and a later response
     * calls it again.
     */
    private void resumeDownloads() {
        if (requestPool.size() == maxConcurrent) {
            executor.execute(new Runnable() {
                public void run() {
                    downloadNextRect(false);
                }
            });
        }
    }

    /**
     * Puts the cursor on the rect's top-left tile and fills the zoom placeholder, which stays the
     * same for the whole rect.
     */
    private void startTileDownload() {
        tileX = currentRect.minX;
        tileY = currentRect.minY;
        tileUrlParams[5] = String.valueOf(currentRect.zoom);
        currentTileKey = TileMath.tileKey(tileX, tileY, currentRect.zoom);
        downloadTiles();
    }

    /**
     * Dispatch loop: skips stored tiles and sends one pooled request per missing tile until the
     * pool is empty or the rect ends.
     */
    private void downloadTiles() {
        if (isStopped()) {
            return;
        }
        // store the pending tiles once they exceed the memory budget
        if (!flushTiles(memoryBudget)) {
            return;
        }
        // With no idle request the loop returns at once; a returning response calls this method
        // again.
        boolean shouldsResume = requestPool.size() == 0;
        do {
            if (shouldsResume) {
                return;
            }
            // Skipped tiles still count as completed; reaching the rect's end here waits for
            // outstanding requests through resumeDownloads.
            while (!needsDownload()) {
                if (!incrementCompleted()) {
                    resumeDownloads();
                    return;
                }
            }

            try {
                tileUrlParams[1] = String.valueOf(tileX);
                tileUrlParams[3] = String.valueOf(tileY);
                URL url = new URL(TextManager.replacePlaceholders(tileUrlTemplate, tileUrlParams));
                DownloadRequest request = requestPool.pop();
                shouldsResume = requestPool.size() == 0;
                TileRequestHandler handler = (TileRequestHandler) request.getListener();
                request.setUrl(url);
                // Three attempts per tile on retryable errors before the run stops with status 6.
                handler.retryCount = 3;
                handler.tileRecord = new TileRecord(currentTileKey, tileX, tileY, currentRect.zoom, wasNullData);
                queue.executeTask(request);
                if (shouldsResume) {
                    // pool empty, wait for downloads
                    return;
                }
            } catch (MalformedURLException ex) {
                Log.e("JGGuideMapDownload", "error in url map " + ex.getMessage());
                // A malformed URL skips this tile before any request is taken from the pool.
                shouldsResume = false;
            }
        } while (incrementCompleted());
        resumeDownloads();
    }

    /**
     * One downloaded tile buffered until flushTiles; isNullData tells flush that a tilesInfo row
     * already exists and only its size needs updating.
     */
    private static class TileRecord {
        private long tileKey;
        private int tileX, tileY;
        private int zoom;
        private byte[] data;
        private boolean isNullData;

        TileRecord(long tileKey, int tileX, int tileY, int zoom, boolean isNull) {
            this.tileKey = tileKey;
            this.tileX = tileX;
            this.tileY = tileY;
            this.zoom = zoom;
            this.isNullData = isNull;
        }

        /**
         * 0 when the tile came back without a body.
         */
        public int dataSize() {
            return data != null ? data.length : 0;
        }
    }

    /**
     * Handles the whole-rect package request: it reports fractional progress and merges the file
     * on success, and it inherits the retry and 4xx handling of TileRequestHandler, whose null
     * response here leads to per-tile download.
     */
    private class PackageRequestHandler extends TileRequestHandler {

        @Override
        public void onProgress(final DownloadRequest req, float fraction) {
            reportFractionProgress(fraction);
        }

        @Override
        public boolean wantsProgress(DownloadRequest req) {
            return true;
        }

        @Override
        public void onSuccess(final DownloadRequest req, final DownloadResponse resp) {
            executor.execute(new Runnable() {
                public void run() {
                    // A null response comes from onError for a 4xx answer; the rect is then
                    // fetched tile by tile.
                    if (resp == null) {
                        recordExistingTiles();
                    } else {
                        onTileSaved(req, resp);
                    }
                }
            });
        }
    }

    /**
     * Listener for one reusable request, holding the tile it currently fetches and how many
     * attempts remain.
     */
    private class TileRequestHandler extends DownloadListenerAdapter {
        private int retryCount;
        private TileRecord tileRecord;

        @Override
        public void onError(final DownloadRequest request, int type, int code, ParamMap data) {
            // Other error types, or codes outside 400 to 499, are retried: with retryCount 3 the
            // request is resubmitted twice (3 to 2, 2 to 1) and the third failure stops the run
            // with status 6. A type-3 error with a 4xx code counts as a success with no body.
            if (type != 3 || code < HttpURLConnection.HTTP_BAD_REQUEST
                    || code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                if (retryCount > 1) {
                    --retryCount;
                    // Sent without waiting: this runs on the main thread, which the wait for the
                    // request would keep from ever delivering its result.
                    queue.submit(request);
                    return;
                }
                executor.execute(new Runnable() {
                    public void run() {
                        stopWithStatus(6);
                    }
                });
                return;
            }
            onSuccess(request, null);
        }

        @Override
        public void onSuccess(final DownloadRequest req, final DownloadResponse resp) {
            executor.execute(new Runnable() {
                public void run() {
                    // The response is handed to the executor, so tile bookkeeping runs there
                    // rather than on the calling thread.
                    getOwner().onTileDownloaded(req, resp, TileRequestHandler.this);
                }
            });
        }

        final GuideMapDownloader getOwner() {
            return GuideMapDownloader.this;
        }
    }

    /**
     * One area element: a bounding box repeated over a zoom range with one MapRect per zoom, and
     * tileCount as the sum of their tiles.
     */
    private static class GuideArea {
        private int tileCount;
        private ArrayList<MapRect> rects;

        GuideArea(XmlAttributeReader reader) {
            int zoomMin = reader.getInt("zmin", 0);
            int zoomMax = reader.getInt("zmax", 28);
            double minX = reader.getDouble("xmin", 0.0);
            double maxX = reader.getDouble("xmax", 0.0);
            double minY = reader.getDouble("ymin", 0.0);
            double maxY = reader.getDouble("ymax", 0.0);
            // zmin 10 and zmax 12 give 3 rects; zmax below zmin gives null rects and tileCount 0,
            // which nextArea skips.
            int areaCount = zoomMax - zoomMin + 1;
            tileCount = 0;
            if (areaCount <= 0) {
                rects = null;
            } else {
                rects = new ArrayList<MapRect>(areaCount);
                for (; zoomMin <= zoomMax; ++zoomMin) {
                    MapRect rect = MapRect.create(minX, minY, maxX, maxY, zoomMin);
                    tileCount += rect.tileCount();
                    rects.add(rect);
                }
            }
        }
    }
}
