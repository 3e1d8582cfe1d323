/*
 * Loads a program record from the database in three levels that are acquired and released
 * separately: level 0 holds text, labels, colors, image references and child id lists; level 1
 * holds sub-programs and areas; level 2 holds the image bitmaps. The levels map to mask bits 1, 2
 * and 4. Instances are shared through a 20-entry LRU cache, and the static open methods return a
 * cached instance or build one and fill it from an open database or a cursor. retainWith,
 * applyListener and applyAction load a level only when acquireLevel returns true for it, and
 * releaseWith walks the levels in reverse. Level 2 can load asynchronously through a LoadTask
 * whose end arrives at onTaskFinished.
 */
package data.content;

import android.util.Log;

import app.bitmap.TextManager;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

public class Program extends AsyncLoader<Integer> {

    /**
     * Selects the SQL form: the legacy form reads children from the SubProgram table, the other
     * from Program rows whose id_parent matches.
     */
    public static boolean legacySchema;

    /*
     * 0-TEXT_LEVEL 1-META_LEVEL 2-IMAGE_LEVEL
     * */
    private static final LruCache<Integer, Program> instanceCache
            = new LruCache<> (20);

    private String text;
    private String label;
    private String shortLabel;
    private int color;
    private int textColor;

    private boolean inLinks;

    /**
     * 0 to 2 for the prg_ classes, 100 to 102 for the head_ classes, -1 for anything else.
     */
    private int classIndex;
    private int classHeadIndex;

    private BitmapResource iconImage;
    private BitmapResource backImage;
    private BitmapResource backOnImage;
    private BitmapResource selectedImage;

    private ArrayList<ItemContentLoader> areas;
    private ArrayList<Program> subPrograms;

    /**
     * Parsed from semicolon lists at level 0 and used at level 1 to open the child objects; null
     * when the list was empty.
     */
    private int[] areaIds;
    private int[] subProgramIds;

    /**
     * The subset of areas whose hasGuides is true, in the same order as areas.
     */
    private ArrayList<ItemContentLoader> activeAreas;

    private boolean hidden;

    // loaded-image bits: icon 1, backOn 2, back 4, selected 8
    private int flags = 0;

    /**
     * The running level-2 image task, or null when none is pending.
     */
    private LoadTask pendingLoad;

    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getLevelMask() {
        // All three level bits, 1 | 2 | 4.
        return 7;
    }

    public static boolean isCached(int prgId) {
        synchronized (instanceCache) {
            return instanceCache.get(prgId) != null;
        }
    }

    /**
     * Matching ignores case, so "HEAD_Letter" gives 101; a null string throws when toLowerCase is
     * called.
     */
    private static int parseClassIndex(String classStr) {
        switch (classStr.toLowerCase ()) {
            case "prg_main" : return 0;
            case "prg_letter" : return 1;
            case "prg_turistico" : return 2;
            case "head_main" : return 100;
            case "head_letter" : return 101;
            case "head_turistico" : return 102;
            default: return -1;
        }
    }

    public static Program getCachedProgram (Integer id) {
        synchronized (instanceCache) {
            // A cache hit acquires level 0 for the caller through unlockInstance.
            return unlockInstance(instanceCache.get(id));
        }
    }

    public static Program openSubProgram(Integer id, DatabaseManager factory,
                                         JgDatabase openedDb) {
        synchronized (instanceCache) {
            // Lookup, creation and insertion share one lock, so two threads cannot create separate
            // instances for the same id.
            Program prg = unlockInstance(instanceCache.get(id));
            if (prg == null) {
                // The database is needed only on a cache miss.
                if (openedDb == null)
                    throw new NullPointerException("openedDb == null");

                prg = new Program (id, factory);
                // The new instance is filled from openedDb before it is put in the cache.
                prg.runOnTarget(openedDb);
                instanceCache.put(id, prg);
            }

            return prg;
        }
    }

    public static Program openSubProgramFromCursor(Integer id, DatabaseManager factory,
                                                   CursorReader backedRs) {
        synchronized (instanceCache) {
            Program prg = unlockInstance(instanceCache.get(id));
            if (prg == null) {
                if (backedRs == null)
                    throw new NullPointerException("backedRs == null");

                prg = new Program (id, factory);
                // Same as openSubProgram, except the new instance is filled from the current
                // cursor row.
                prg.notifyListener(backedRs);
                instanceCache.put(id, prg);
            }

            return prg;
        }
    }

    public Program (Integer id, DatabaseManager factory) {
        super (id, factory);
    }

    private void parseSubProgramIds(String text) {
        // "3;7;12" gives [3, 7, 12] and an empty string gives null; a non-numeric part throws
        // NumberFormatException.
        if (text.length() > 0) {
            String[] parts = text.split(";");
            int n = parts.length;
            subProgramIds = new int[n];
            for (int i = 0; i < n; i++)
                subProgramIds [i] = Integer.parseInt(parts[i]);
        } else
            subProgramIds = null;
    }

    private void parseAreaIds(String text) {
        if (text.length() > 0) {
            String[] parts = text.split(";");
            int n = parts.length;
            areaIds = new int[n];
            for (int i = 0; i < n; i++)
                areaIds [i] = Integer.parseInt(parts[i]);
        } else
            areaIds = null;
    }

    private void loadAreas(JgDatabase db) {
        // Each area is opened with the same database, and the list keeps the order of the ids.
        if (areaIds != null) {
            areas = new ArrayList<> (areaIds.length);
            activeAreas = new ArrayList<> (areaIds.length);
            for (int id : areaIds) {
                ItemContentLoader area = ItemContentLoader.openWithDb(id, factory, db);
                areas.add(area);
                if(area.hasGuides())
                    activeAreas.add(area);
            }
        }
    }

    private void loadSubPrograms(JgDatabase db) {
        if (subProgramIds != null) {
            subPrograms = new ArrayList<> (subProgramIds.length);
            for (int id : subProgramIds) {
                // Goes through the shared cache, so a program that appears under several parents
                // is a single instance.
                Program prg = Program.openSubProgram(id, factory, db);
                subPrograms.add(prg);
            }
        }
    }

    public synchronized static void setCacheEnabled(boolean enabled) {
        instanceCache.cleanUp(enabled);
    }

    private static Program unlockInstance(Program instance) {
        if (instance != null)
            instance.acquireLevelSync (0);
        return instance;
    }

    /**
     * Both forms return the program row plus two semicolon-joined columns, subprograms and areas,
     * each ordered by orden, which parseProgramRecord reads.
     */
    public static String buildProgramQuery (int programId) {
        if (legacySchema)
            return "SELECT *, " +
                    "(SELECT group_concat(id_subprogram, ';') " +
                    "FROM (SELECT id_subprogram FROM SubProgram " +
                    "WHERE SubProgram.id_program = Program.id_program " +
                    "ORDER BY orden) ) AS subprograms, " +
                    "(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area " +
                    "where Program_Area.id_program = Program.id_program ORDER BY orden) ) " +
                    " AS areas " +
                    "FROM [Program] WHERE id_program = " + programId;
        else return "SELECT *, " +
                "(SELECT group_concat(id_program, ';') " +
                "FROM (SELECT id_program FROM Program AS prg " +
                "WHERE prg.id_parent = Program.id_program " +
                "ORDER BY orden) ) AS subprograms, " +
                "(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area " +
                "where Program_Area.id_program = Program.id_program ORDER BY orden) ) " +
                " AS areas " +
                "FROM [Program] WHERE id_program = " + programId;
    }

    /**
     * Returns every child row of the given parent in orden order; the legacy form also returns
     * subProgram.inLinks and orden from the join.
     */
    public static String buildSubProgramQuery (int programId) {
        if (legacySchema)
            return String.format(Locale.ENGLISH,
                    "SELECT program.*, (SELECT group_concat(id_subprogram, ';') " +
                            "FROM (SELECT id_subprogram FROM SubProgram " +
                            "WHERE SubProgram.id_program = Program.id_program " +
                            "ORDER BY orden) ) AS subprograms, " +
                            "(SELECT group_concat(id_area, ';') " +
                            "from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) ) " +
                            " AS areas, subProgram.inLinks, subProgram.orden " +
                            "FROM program INNER JOIN subprogram ON program.id_program = subprogram.id_subprogram " +
                            "WHERE subProgram.id_program = %d ORDER BY subProgram.orden", programId);
        else return String.format(Locale.ENGLISH,
                "SELECT *, " +
                        "(SELECT group_concat(id_program, ';') " +
                        "FROM (SELECT id_program FROM Program AS prg " +
                        "WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, " +
                        "(SELECT group_concat(id_area, ';') " +
                        "from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) ) " +
                        " AS areas " +
                        "FROM [Program] WHERE id_parent = %d ORDER BY orden", programId);
    }

    /*
     * 0-TEXT_LEVEL 1-META_LEVEL 2-IMAGE_LEVEL
     * */

    @Override
    public synchronized void applyListener (CursorReader rs, int levelMask) {
        // Fills the levels from an existing cursor row; levels 1 and 2 use the database that the
        // cursor belongs to.
        if (rs == null)
            throw new NullPointerException("rs == null");

        if ((levelMask & 1) != 0 && acquireLevel(0)) {
            parseProgramRecord(rs);
        }

        if ((levelMask & 2) != 0 && acquireLevel(1))
            loadRelations(rs.getDatabase());

        if ((levelMask & 4) != 0 && acquireLevel(2))
            readFlags(rs.getDatabase());
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        // A task that releaseWith cancelled is no longer pendingLoad, so its late finish changes
        // nothing.
        if (task == pendingLoad) {
            // Marks all four images as loaded so that saveFlags later releases each of them.
            flags |= 0xf;

            for (LoadListener listener : task.getListeners())
                listener.onRelease(this, 2);

            pendingLoad = null;
        }
    }

    @Override
    public synchronized void retainWith(int levelMask, LoadListener listener) {
        // Each level opens its own database connection when it needs to load, and the listener is
        // notified whether or not loading happened.
        if ((levelMask & 1) != 0) {
            if (acquireLevel(0))
                loadProgramFromDb();

            notifyDetached(listener, 0);
        }

        if ((levelMask & 2) != 0) {
            if (acquireLevel(1))
                loadRelationsFromDb();

            notifyDetached(listener, 1);
        }

        // With no listener, level 2 loads synchronously. With a listener it starts a task. If the
        // level is already held and a task is pending, the listener joins that task and is told by
        // onTaskFinished.
        if ((levelMask  & 4) != 0) {
            boolean started = false;
            if (acquireLevel(2)) {
                Log.d("BDProgram", "loading program " + item);

                if (listener == null)
                    loadFlagsFromDb();
                else if (startAsyncLoad (listener))
                    started = true;
            } else if (pendingLoad != null) {
                if (listener != null) {
                    pendingLoad.getListeners().add(listener);
                    started = true;
                } else {
                    Log.e("GuideApp", getClass().getSimpleName() +
                            " - " + item + " - Try to load level while program load pending");
                }
            }

            // When no task was started or joined, for example because every image was already
            // done, the listener is notified at once.
            if (!started)
                notifyDetached (listener, 2);
        }
    }

    @Override
    public synchronized void releaseWith(int releaseMask, LoadListener listener) {
        releaseMask = computeMask(releaseMask);

        // Levels are released in reverse order, 2 then 1 then 0, so bitmaps and children go before
        // the references they depend on.
        if ((releaseMask & 4) != 0) {
            if (releaseLevelInternal(2)) {
                // A running task is cancelled, and saveFlags releases only the images whose bits
                // are set.
                if (pendingLoad != null) {
                    pendingLoad.cancelIfRunning();
                    pendingLoad = null;
                }

                saveFlags();
            } else if (pendingLoad != null && listener != null)
                pendingLoad.getListeners().remove(listener);

            notifyAttached(listener, 2);
        }

        if ((releaseMask & 2) != 0) {
            if (releaseLevelInternal(1))
                releaseLists();
            notifyAttached(listener, 1);
        }

        if ((releaseMask & 1) != 0) {
            if (releaseLevelInternal(0))
                releaseInputs();

            notifyAttached(listener, 0);
        }
    }

    @Override
    public synchronized void applyAction(JgDatabase db, int levelMask) {
        if (db == null)
            throw new NullPointerException("db == null");

        if ((levelMask & 1) != 0 && acquireLevel(0))
            readProgramCursor(db);

        if ((levelMask & 2) != 0 && acquireLevel(1))
            loadRelations(db);

        if ((levelMask & 4) != 0 && acquireLevel(2))
            readFlags(db);
    }

    /**
     * Releases the four image references with level 1 and drops the parsed id lists, so level 1
     * cannot be reloaded until level 0 is read again.
     */
    protected void releaseInputs () {
        releaseOther(iconImage, 1);
        releaseOther(backImage, 1);
        releaseOther(backOnImage, 1);
        releaseOther(selectedImage, 1);

        areaIds = null;
        subProgramIds = null;
    }

    protected boolean startAsyncLoad(LoadListener listener) {
        ArrayDeque<CachedResource> defs = new ArrayDeque<> ();

        // Each call may queue its image into defs, and flags becomes the OR of their returned
        // bits; back uses 4 and backOn uses 2.
        flags = queueIfNotDone(iconImage, defs, 1) |
                queueIfNotDone(backImage, defs, 4) |
                queueIfNotDone(backOnImage, defs, 2) |
                queueIfNotDone(selectedImage, defs, 8);

        // An empty queue starts no task and returns false, so retainWith notifies the listener
        // itself.
        if (defs.size() > 0) {
            pendingLoad = new LoadTask(this, listener);
            pendingLoad.executeLevels(defs);
            return true;
        } else
            return false;
    }

    protected void saveFlags() {
        // Releases the level-2 data of each image whose bit is set in flags, then clears every
        // bit.
        releaseIfMasked(iconImage, 2, flags, 1);
        releaseIfMasked(backImage, 2, flags, 4);
        releaseIfMasked(backOnImage, 2, flags, 2);
        releaseIfMasked(selectedImage, 2, flags, 8);

        flags = 0;
    }

    protected void readFlags(JgDatabase db) {
        // The synchronous counterpart of startAsyncLoad, using the same bit for each image.
        flags = runIfNotDone(iconImage, db, 1) |
                runIfNotDone(backImage, db, 4) |
                runIfNotDone(backOnImage, db, 2) |
                runIfNotDone(selectedImage, db, 8);
    }

    protected void releaseLists() {
        // Each child program and area gets a release with 1 before the lists, including
        // activeAreas, are dropped.
        if (subPrograms != null)
            AsyncLoader.releaseIterator(subPrograms.iterator(), 1);

        if (areas != null)
            AsyncLoader.releaseIterator(areas.iterator(), 1);

        areas = null;
        subPrograms = null;

        activeAreas = null;
    }

    protected void loadRelations(JgDatabase db) {
        loadSubPrograms(db);
        loadAreas(db);
    }

    protected void parseProgramRecord(CursorReader rs) {
        TextManager tm = TextManager.getInstance();

        // Column names get a language suffix from TextManager, so the text matches the resource
        // language.
        text = rs.getString(tm.withResourceLanguage("text"));

        String programText = rs.getString(tm.withResourceLanguage("textShort"));
        // "Home|Home page" gives shortLabel "Home" and label "Home page"; "Home" sets both to
        // "Home"; parts after the second are ignored.
        if (programText.length() > 0) {
            String[] lines = programText.split("\\|");
            if (lines.length > 1) {
                shortLabel = lines[0];
                label = lines[1];
            } else
                shortLabel = label = lines[0];
        } else
            shortLabel = label = "";

        classIndex = parseClassIndex(rs.getString("class"));
        classHeadIndex = parseClassIndex(rs.getString("classHead"));

        color = rs.getInt("color");
        textColor = rs.getInt("textColor");

        inLinks = rs.getBoolean("inLinks", true);

        iconImage = (BitmapResource) CachedResource.getByType(rs.getLong("icon_res"),
                0, 0, factory, true);

        backImage = (BitmapResource) CachedResource.getByType(rs.getLong("back_res"),
                0, 0, factory, true);

        backOnImage = (BitmapResource) CachedResource.getByType(rs.getLong("backOn_res"),
                0, 0, factory, true);;

        selectedImage = (BitmapResource) CachedResource.getByType(rs.getLong("backOn_res"),
                0, 0, factory, true);

        // These id lists are what loadRelations opens at level 1.
        parseAreaIds(rs.getString("areas"));
        parseSubProgramIds(rs.getString("subprograms"));
    }

    protected void readProgramCursor(JgDatabase db) {
        // Only the first row is read; with no row the fields keep their earlier values.
        CursorReader rs = db.query(buildProgramQuery(item));

        if (rs.advance())
            parseProgramRecord(rs);

        rs.close();
    }

    protected void loadProgramFromDb() {
        // The helper opens its own database, runs one step and closes it; when the database is
        // null or fails to open, nothing is loaded.
        JgDatabase opened = createItem(1);
        if (opened != null && opened.open()) {
            readProgramCursor(opened);
            opened.close();
        }
    }

    protected void loadFlagsFromDb() {
        JgDatabase opened = createItem(1);
        if (opened != null && opened.open()) {
            readFlags(opened);
            opened.close();
        }
    }

    protected void loadRelationsFromDb() {
        JgDatabase opened = createItem(1);
        if (opened != null && opened.open()) {
            loadRelations(opened);
            opened.close();
        }
    }

    public ArrayList<ItemContentLoader> getActiveAreas() {
        // Null until level 1 is loaded and again after it is released.
        return activeAreas;
    }

    public boolean hasActiveAreas() {
        return activeAreas != null && activeAreas.size() > 0;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
