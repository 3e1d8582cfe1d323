/*
 * Keeps an in-memory catalogue read from the current database (index 1): guides (sendas), areas,
 * programs, link groups, purchase packages, a favourites area and two hidden programs. reload
 * drives it. prepareDatabase may first merge a pending database (index 2) into the current one and
 * reads the metadata timestamp. runImport then releases the previous caches, refreshes guide
 * status columns with the downloaded-guides database (index 0) attached, and loads each collection
 * in turn. The int state field tracks the update flow and, with version and timestamp, is read and
 * written under the instance lock.
 */
package app.data;

import app.bitmap.ObjectMap;
import app.bitmap.TextManager;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.graphics.MemoryManager;
import app.guide.RouteItem;
import app.bitmap2.CachedResource;
import app.imageviewer.AppSettings;
import app.user.PurchaseList;
import android.content.ContentValues;
import app.level.AsyncLoader;
import data.content.ItemContentLoader;
import data.content.LinkContentLoader;
import data.content.Program;
import data.content.PurchasePackageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DataManager {
    /**
     * Guides in query order. loadSendas appends to this list, and getSendaAt hands entries out
     * after retaining them.
     */
    private ArrayList<RouteItem> sendas;
    private ArrayList<Program> programs;
    private ArrayList<ItemContentLoader> areas;
    /**
     * Hidden programs from buildSubProgramQuery(-2) and (-3). They stay null when no row matches,
     * and clearCaches sets them back to null.
     */
    private Program uiProgram;
    private Program subProgram;
    /**
     * Link lists keyed by groupId, each kept in the orden order of the links query.
     */
    private ObjectMap<List<LinkContentLoader>> links;
    /**
     * Loaders keyed by the item each reports, built from the lower-cased paqueteId. clearCaches
     * sets this to null, so it exists only after a load that found the paquetes table.
     */
    private ObjectMap<PurchasePackageLoader> packages;
    /**
     * Area whose codArea is 'ad-fav' in any case. The favourites methods below do nothing while it
     * is null.
     */
    private ItemContentLoader favArea;
    private DatabaseManager dbHolder;

    /**
     * markPending sets 1 and setPendingFile sets 2. applyFullUpdate holds 3 while it runs.
     * resetState, prepareDatabase and the end of applyFullUpdate return it to 0.
     */
    private int state;
    private int version;
    private boolean updated;
    private boolean languagesLoaded;
    /**
     * Metadata timestamp of the current database. It is 0 when the database is missing, cannot be
     * opened or has no value, which isCacheEmpty reports as empty.
     */
    private int timestamp;
    /**
     * Items of the packages found active by the last updateGuideVisibility. isIdSelected reads it
     * while packages load.
     */
    private HashSet<String> pendingIds;

    public DataManager(DatabaseManager dbHolder) {
        this.dbHolder = dbHolder;
        state = 0;
        version = 0;
        updated = false;
        languagesLoaded = false;
        timestamp = 0;
        programs = null;
        links = null;
        pendingIds = new HashSet<>();
        // The cache size comes from MemoryManager.getLimit with the arguments 0.3 and 64 * 1024 *
        // 1024 = 67,108,864 bytes.
        CachedResource.setCacheSize(MemoryManager.getInstance().getLimit(0.3f, 64 * 1024 * 1024));
    }

    private void loadLanguages(JgDatabase dbRef) {
        String linesCode;
        // Skipped only while languagesLoaded is true, that is after a successful
        // ensureLanguagesLoaded and until runImport clears the flag again.
        if (!languagesLoaded) {
            linesCode = "SELECT code FROM Languages_v2 WHERE onlyUI = 0";
            CursorReader cursor = dbRef.query(linesCode);
            ArrayList<String> res = new ArrayList(cursor.getCount());
            while (cursor.advance()) {
                res.add(cursor.getStringAt(0));
            }
            cursor.close();
            // Only rows whose onlyUI is 0 are read. The codes are lower-cased before TextManager
            // picks the resource language from them.
            TextManager.getInstance().selectResourceLanguage(TextManager.getInstance().toLowerCaseList(res));
        }
    }

    private void loadLinks(JgDatabase dbRef) {
        if (links == null) {
            links = new ObjectMap<>();
        }
        if (dbRef.tableExists("links")) {
            // Ordering by groupId then orden means each group's list is filled in orden order as
            // rows are appended below.
            String linesCode = "SELECT * FROM links ORDER BY groupId, orden";
            CursorReader cursor = dbRef.query(linesCode);
            while (cursor.advance()) {
                LinkContentLoader item = new LinkContentLoader(cursor.getInt("id_link"), dbHolder);
                // The loader is filled from the current row first, because getGroupId is read from
                // it right after.
                item.notifyListener(cursor);
                List<LinkContentLoader> list = links.get(item.getGroupId());
                if (list == null) {
                    list = new ArrayList<>();
                    links.put(item.getGroupId(), list);
                }
                list.add(item);
            }
            cursor.close();
        }
    }

    private void loadAreas(JgDatabase dbRef) {
        // The guides column holds the area's id_senda values joined by ';' in orden order, for
        // example '12;5;9'.
        String linesCode = "SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM " +
                "Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area]";
        CursorReader cursor = dbRef.query(linesCode);
        // Rows are appended to the existing list; a new one sized to the row count is made only
        // when none exists.
        ArrayList<ItemContentLoader> list = this.areas;
        if (list == null) {
            list = (this.areas = new ArrayList(cursor.getCount()));
        } else {
            list.ensureCapacity(cursor.getCount());
        }
        while (cursor.advance()) {
            list.add(ItemContentLoader.openWithCursor(Integer.valueOf(cursor.getInt("id_area")), dbHolder, cursor));
        }
        cursor.close();

        // The favourites area is read through ItemContentLoader.getCached after the loop above has
        // opened the areas. When no row matches, favArea keeps its earlier value.
        linesCode = "SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'";
        cursor = dbRef.query(linesCode);
        if (cursor.advance()) {
            favArea = ItemContentLoader.getCached(cursor.getIntAt(0));
        }
        cursor.close();
    }

    private void loadPackages(JgDatabase dbRef) {
        if (dbRef.tableExists("paquetes")) {
            String linesCode = "SELECT * FROM paquetes";
            CursorReader cursor = dbRef.query(linesCode);
            if (packages == null) {
                packages = new ObjectMap<>(cursor.getCount());
            }
            while (cursor.advance()) {
                PurchasePackageLoader pak = new PurchasePackageLoader(cursor.getString("paqueteId").toLowerCase(), dbHolder);
                pak.notifyListener(cursor);
                // Availability comes from pendingIds, which clearCaches empties at the start of
                // each import.
                pak.setAvailable(isIdSelected(pak));
                packages.put(pak.getItem(), pak);
            }
            cursor.close();
            // Runs only when the paquetes table exists, while dbRef is still open from runImport.
            attachPackageData(dbRef);
        }
    }

    private void loadPrograms(JgDatabase dbRef) {
        // Argument 0 selects the listed programs, and -2 and -3 below select the hidden UI program
        // and sub-program.
        String linesCode = Program.buildSubProgramQuery(0);
        CursorReader cursor = dbRef.query(linesCode);
        ArrayList<Program> list = this.programs;
        if (list == null) {
            list = (this.programs = new ArrayList(cursor.getCount()));
        } else {
            list.ensureCapacity(cursor.getCount());
        }
        while (cursor.advance()) {
            list.add(Program.openSubProgramFromCursor(Integer.valueOf(cursor.getInt("id_program")), dbHolder, cursor));
        }
        cursor.close();
        linesCode = Program.buildSubProgramQuery(-2);
        cursor = dbRef.query(linesCode);
        // Only the first row of each special query is used, and that program is marked hidden.
        if (cursor.advance()) {
            (uiProgram = Program.openSubProgramFromCursor(cursor.getInt("id_program"), dbHolder, cursor)).setHidden(true);
        }
        cursor.close();
        linesCode = Program.buildSubProgramQuery(-3);
        cursor = dbRef.query(linesCode);
        if (cursor.advance()) {
            (subProgram = Program.openSubProgramFromCursor(cursor.getInt("id_program"), dbHolder, cursor)).setHidden(true);
        }
        cursor.close();
    }

    private synchronized void applyFullUpdate() {
        // state stays 3 for the whole merge, so setPendingFile refuses new files until it drops
        // back to 0.
        state = 3;
        JgDatabase pending = dbHolder.getDatabase(2);
        JgDatabase current = dbHolder.getDatabase(1);
        // The preference defaults to true, so a full replace is the default. It is removed
        // afterwards, so the next update again defaults to a full replace.
        if (AppSettings.getPreferences().getBoolean("updateFullVersion", true)) {
            // With no current database neither branch runs and the pending file stays, but the
            // preference is still removed.
            if (current != null) {
                pending.dropTempTables();
                JgDatabase.replaceAndImport(pending, current, true, null);
            }
        } else if (current != null) {
            // Otherwise the pending data is imported into the current database, and the pending
            // file is deleted afterwards.
            current.importData(pending, true, null, null, false, false);
            pending.deleteDatabase();
        }
        AppSettings.getPreferences().edit().remove("updateFullVersion").apply();
        state = 0;
    }

    private void runImport() {
        // Previous objects are released before anything is read, and the cache flags are switched
        // back on.
        clearCaches();
        JgDatabase dbRef = dbHolder.getDatabase(1);
        if (dbRef.open()) {
            updateSendaStatus(dbRef);
            loadLanguages(dbRef);
            // Cleared after the import's language read, so a later ensureLanguagesLoaded or import
            // reads the table again.
            languagesLoaded = false;
            // Set before loadPrograms runs, from whether a subProgram table exists.
            Program.legacySchema = dbRef.tableExists("subProgram");
            // Collections load in this order while dbRef stays open. It is closed only after
            // packages and their tags are done.
            loadSendas(dbRef);
            loadAreas(dbRef);
            loadPrograms(dbRef);
            loadLinks(dbRef);
            loadPackages(dbRef);
            // This is the only place updated becomes true, so reload reports success only when the
            // current database opened.
            updated = true;
            dbRef.close();
        }
    }

    private void attachPackageData(JgDatabase db) {
        if (packages != null) {
            if (db == null) {
                // A null argument falls back to the current database.
                db = dbHolder.getDatabase(1);
            }
            // each open() is paired with its own close()
            if (db != null && db.open()) {
                for (PurchasePackageLoader p : packages.values()) {
                    RouteItem.addTagToAll(p, db);
                }
                db.close();
            }
        }
    }

    private boolean prepareDatabase(boolean isFullOnly) {
        state = 0;
        // The ternary reduces to "isFullOnly and the pending database exists". reload(false) never
        // merges. reload(true) merges only when database 2 exists, and otherwise falls through to
        // the check on database 1.
        if (isFullOnly ? dbHolder.getDatabase(2).exists() : isFullOnly) {
            applyFullUpdate();
        } else if (!dbHolder.getDatabase(1).exists()) {
            timestamp = 0;
            return false;
        }
        return readTimestamp();
    }

    private void updateSendaStatus(JgDatabase dbRef) {
        // hasPreview is 1 exactly when a Senda_Preview row exists for the guide. Without that
        // table, every row gets 0.
        if (dbRef.tableExists("Senda_Preview")) {
            dbRef.execSql("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
        } else {
            ContentValues cv = new ContentValues(1);
            cv.put("hasPreview", 0);
            dbRef.updateRows("senda", cv, null);
        }
        // Later updates overwrite earlier ones. A guide with a preview and an older downloaded
        // copy ends at 5, or at 1 when suppressOutdatedStatus is set. One with an up-to-date copy
        // ends at 4.
        dbRef.execSql("UPDATE Senda SET status = 0");
        dbRef.execSql("UPDATE Senda SET status = 1 WHERE hasPreview = 1");
        // downloaded guides live in database 0, attached here as db1
        if (dbRef.attachDatabase(dbHolder.getDatabase(0), "db1")) {

            if (dbRef.tableExistsInSchema("guias", "db1")) {
                dbRef.execSql("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");
                if (!AppSettings.suppressOutdatedStatus) {
                    dbRef.execSql("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
                }
            }
            // Detached only when the attach succeeded, so the alias is free for the next import.
            dbRef.detach("db1");
        }
    }

    private void clearCaches() {
        AsyncLoader.releaseList(sendas);
        AsyncLoader.releaseList(areas);
        if (links != null) {
            for (List list : links.values()) {
                AsyncLoader.releaseList(list);
                // Link lists are released and then emptied, as is their map, so loadLinks starts
                // with no groups.
                list.clear();
            }
            links.clear();
        }
        if (uiProgram != null) {
            uiProgram.releaseBase();
            uiProgram = null;
        }
        if (subProgram != null) {
            subProgram.releaseBase();
            subProgram = null;
        }
        AsyncLoader.releaseList(programs);
        if (packages != null) {
            AsyncLoader.releaseMapValues(packages);
            packages.clear();
            // With the map set to null, loadPackages builds a new one sized to its row count.
            packages = null;
        }
        pendingIds.clear();
        // the caches drop what is no longer in use once the lists have released it
        RouteItem.trimCache(true);
        ItemContentLoader.setCacheEnabled(true);
        Program.setCacheEnabled(true);
    }

    private boolean isIdSelected(PurchasePackageLoader pak) {
        return pendingIds.contains(pak.getItem());
    }

    private boolean readTimestamp() {
        JgDatabase dbRef = dbHolder.getDatabase(1);
        if (dbRef.open()) {
            // The timestamp falls back to 0 when the metadata has no timestamp entry.
            timestamp = dbRef.readMetadata().getInt("timestamp", 0);
            dbRef.close();
            return true;
        }
        timestamp = 0;
        return false;
    }

    private void loadSendas(JgDatabase dbRef) {
        // With a HeaderSenda table, headerOrder is the header's orden. Without it, headerOrder is
        // the raw id_header.
        String linesCode = dbRef.tableExists("HeaderSenda") ? "SELECT Senda.*, " +
                "(SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                "(SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda" :
                "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                        "Senda.id_header AS headerOrder FROM senda";
        CursorReader cursor = dbRef.query(linesCode);
        ArrayList<RouteItem> list = sendas;
        if (list == null) {
            list = (sendas = new ArrayList(cursor.getCount()));
        } else {
            list.ensureCapacity(cursor.getCount());
        }
        while (cursor.advance()) {
            list.add(RouteItem.openCachedRs(Integer.valueOf(cursor.getInt("id_senda")), dbHolder, cursor));
        }
        cursor.close();
        // Runs after all guides are opened, against the downloaded-guides database 0.
        RouteItem.refreshAll(dbHolder.getDatabase(0));
    }

    public synchronized boolean ensureLanguagesLoaded() {
        // Cleared first so loadLanguages always runs here. It is true again only when the database
        // exists and opens.
        languagesLoaded = false;
        JgDatabase dbRef = dbHolder.getDatabase(1);
        if (dbRef.exists() && dbRef.open()) {
            loadLanguages(dbRef);
            languagesLoaded = true;
            dbRef.close();
        }
        return languagesLoaded;
    }

    public int getRevision() {
        return CachedResource.getRevision();
    }

    public void setFavAreaProgress(int progress) {
        if (favArea != null) {
            // The value is passed on to the favourites area's removeGuide. This does nothing until
            // loadAreas has found the 'ad-fav' area.
            favArea.removeGuide(progress);
        }
    }

    public synchronized boolean restoreFromFile(File src) {
        JgDatabase dbRef = dbHolder.getDatabase(1);
        // Returns false when there is no current database, and otherwise returns what
        // replaceAndImportFile reports.
        return dbRef != null && JgDatabase.replaceAndImportFile(src, dbRef, true, null);
    }

    public void updateAreaOrder(int[] ids) {
        if (favArea != null) {
            favArea.setGuides(ids, null);
        }
    }

    public synchronized boolean setPendingFile(File sourceFile) {
        // Only states 0 and 1 accept a file. State 2 already holds a pending file, and state 3 is
        // merging one.
        if (state > 1) return false;
        JgDatabase dbRef = dbHolder.getDatabase(2);
        if (dbRef != null && dbRef.replaceWith(sourceFile)) {
            state = 2;
            return true;
        }
        return false;
    }

    public synchronized void markPending() {
        state = 1;
    }

    public void notifyFavArea(int progress) {
        if (favArea != null) {
            favArea.addGuide(progress, null);
        }
    }

    public void updateGuideVisibility(PurchaseList purchases) {
        // Rebuilt from scratch on each call, so packages no longer active drop out of the set.
        pendingIds.clear();
        if (packages != null && packages.size() > 0) {
            for (PurchasePackageLoader pakLoader : packages.values()) {
                pakLoader.setAvailable(purchases.isPurchaseActive(pakLoader.getItem()));
                if (pakLoader.isAvailable()) {
                    pendingIds.add(pakLoader.getItem());
                }
            }
        }
    }

    public synchronized void resetState() {
        state = 0;
    }


    public synchronized boolean setVersion(int setVersion) {
        // For example, with version 3, setVersion(3) returns false and setVersion(4) stores 4 and
        // returns true.
        boolean isChange = version != setVersion;
        if (isChange) {
            version = setVersion;
        }
        return isChange;
    }

    public RouteItem getSenda(int id) {
        // 0 is never a valid id here. Other ids try the cache first, then open the current
        // database; the result is null when neither works.
        if (id == 0) {
            return null;
        }
        RouteItem obj = RouteItem.getCached(id);
        if (obj == null) {
            JgDatabase dbRef = dbHolder.getDatabase(1);
            if (dbRef.open()) {
                obj = RouteItem.openCached(id, dbHolder, dbRef);
                dbRef.close();
            }
        }
        return obj;
    }

    public Program getProgram(int id) {
        // id 0 stands for the only program when there is just one
        if (id == 0) {
            // For example, if the only program has id 7, getProgram(0) returns getProgram(7). With
            // two or more programs, it returns null.
            return programs.size() == 1 ? getProgram(programs.get(0).getItem().intValue()) : null;
        }
        Program obj = Program.getCachedProgram(id);
        if (obj == null) {
            JgDatabase dbRef = dbHolder.getDatabase(1);
            if (dbRef.open()) {
                obj = Program.openSubProgram(id, dbHolder, dbRef);
                dbRef.close();
            }
        }
        return obj;
    }

    public int getCountForArea(int id) {
        return CachedResource.getCountFor(id);
    }

    public Program getUiProgram() {
        return uiProgram;
    }

    public synchronized int getTimestamp() {
        return timestamp;
    }

    public RouteItem getSendaAt(int index) {
        // Out-of-range indexes, and any index before a load, return null.
        if (sendas == null || index < 0 || index >= getSendaCount()) {
            return null;
        }
        RouteItem obj = sendas.get(index);
        if (obj != null) {
            // The item's base is retained before it is handed to the caller.
            obj.retainBase();
        }
        return obj;
    }

    public int getSendaCount() {
        return sendas != null ? sendas.size() : 0;
    }

    public List<LinkContentLoader> getLinks(String linksGroup) {
        if (links == null || linksGroup == null) {
            return null;
        }
        return links.get(linksGroup);
    }

    public Program getSubProgram() {
        return subProgram;
    }

    public Program getProgramAt(int index) {
        if (programs == null || index < 0 || index >= getProgramCount()) {
            return null;
        }
        Program obj = programs.get(index);
        if (obj != null) {
            obj.retainBase();
        }
        return obj;
    }

    /**
     * 1 when the catalogue is organised in programs, 0 when it only lists guides.
     */
    public int getMode() {
        return getProgramCount() > 0 ? 1 : 0;
    }

    public int getProgramCount() {
        return programs != null ? programs.size() : 0;
    }

    public synchronized int getVersionNumber() {
        return version;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized boolean isCacheEmpty() {
        return timestamp == 0;
    }

    public synchronized boolean reload(boolean isFullOnly) {
        // updated is cleared first, so the result is false unless runImport actually read the
        // current database. The instance lock is held throughout, including during a merge.
        updated = false;
        if (prepareDatabase(isFullOnly)) {
            runImport();
        }
        return updated;
    }


}
