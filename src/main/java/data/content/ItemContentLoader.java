/*
 * Loads one area row, its ordered route items and its icon and button images as three separately
 * retained levels, and keeps loaders in a shared static cache keyed by area id. Callers get a
 * loader through openWithDb or openWithCursor, which fill level 0 on a cache miss, or through
 * getCached, where a hit acquires level 0 again. retainWith, applyListener and applyAction map
 * mask bits 1, 2 and 4 to levels 0, 1 and 2, and releaseWith walks them back in reverse. The
 * guides array of route ids drives items, and addGuide, removeGuide and setGuides keep the two in
 * step while level 1 is retained.
 */
package data.content;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.RouteItem;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap.TextManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class ItemContentLoader extends AsyncLoader<Integer> {
    /**
     * Locked on itself by isCached, getCached and both open methods, so the lookup, the creation
     * of a missing loader and its insertion happen as one step per id.
     */
    private final static LruCache<Integer, ItemContentLoader> CACHE = new LruCache<>(40);
    /** One area row with its route ids joined by ";" in "orden" order, as DataManager reads them. */
    private static final String ITEM_QUERY = "SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM "
            + "Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area] WHERE id_area = ?";

    public ItemContentLoader(Integer key, DatabaseManager databaseManager) {
        super(key, databaseManager);
    }

    private String text;
    private String title;

    private boolean hideWhenExpired;

    /**
     * Route ids in display order, parsed from the query's guides column; an empty list is stored
     * as null by parseGuides, removeGuide and setGuides, which is what hasGuides reports.
     */
    private int[] guides;

    public ArrayList<RouteItem> getItems() {
        return items;
    }

    /**
     * One RouteItem per guide, appended in guides order by loadItems so that items[i] belongs to
     * guides[i]; unloadItems and removeGuide rely on that index match.
     */
    private ArrayList<RouteItem> items;

    private String textShort;
    private BitmapResource icon;
    private BitmapResource button;

    /**
     * Task loading icon and button for level 2; non-null while that load runs, and later retain
     * listeners are added to its listener list.
     */
    private LoadTask pendingPackage;
    /**
     * Bit 1 records icon and bit 2 records button, as returned by runIfNotDone and queueIfNotDone;
     * unloadResources passes these bits to releaseIfMasked.
     */
    private int loadedMask;

    /**
     * Checks presence without the acquireLevelSync(0) that getCached performs on a hit.
     */
    public static boolean isCached(int id){
        synchronized (CACHE) {
            return CACHE.get(id) != null;
        }
    }

    /**
     * Unloads guides.length entries from the front of items, so items must hold at least that many
     * or subList throws; setGuides therefore calls this before replacing guides.
     */
    private void clearItems() {
        if (guides != null && guides.length > 0) {
            unloadItems(0, guides.length);
        }

        items = null;
    }

    /**
     * Calls releaseBase on each item in the range, then clears the subList view, which removes
     * those entries from items itself and shifts later ones down so indexes keep matching guides
     * after removeGuide.
     */
    private void unloadItems(int index, int length) {
        if (items != null) {
            List<RouteItem> a = items.subList(index, index + length);

            for (RouteItem item : a) {
                item.releaseBase();
            }

            a.clear();
        }
    }

    /**
     * Level-2 teardown: icon is released under bit 1 and button under bit 2 of loadedMask, then
     * the mask is reset to 0.
     */
    private void unloadResources() {
        releaseIfMasked(icon, 2, loadedMask, 1);
        releaseIfMasked(button, 2, loadedMask, 2);
        loadedMask = 0;
    }

    /**
     * Level-0 teardown: releases the icon and button references read with the row and drops the
     * guide ids, while text, title and textShort keep their values.
     */
    private void releaseResources() {
        releaseOther(icon, 1);
        releaseOther(button, 1);
        guides = null;
    }

    /**
     * Returns null on a miss; on a hit the loader's level 0 is acquired again through refreshCache
     * before it is returned.
     */
    public static ItemContentLoader getCached(Integer id) {
        synchronized (CACHE) {
            return refreshCache(CACHE.get(id));
        }
    }

    /**
     * openedDb is needed only on a miss, where the new loader is filled through runOnTarget before
     * it is cached; a hit ignores it.
     */
    public static ItemContentLoader openWithDb(Integer id, DatabaseManager databaseManager, JgDatabase openedDb) {
        synchronized (CACHE) {
            ItemContentLoader loader = refreshCache(CACHE.get(id));

            if (loader == null) {
                if (openedDb == null) {
                    throw new NullPointerException("openedDb == null");
                }

                loader = new ItemContentLoader(id, databaseManager);

                loader.runOnTarget(openedDb);

                CACHE.put(id, loader);
            }

            return loader;
        }
    }

    /**
     * Same flow as openWithDb, but a new loader is filled from the given cursor through
     * notifyListener instead of a database.
     */
    public static ItemContentLoader openWithCursor(Integer id, DatabaseManager databaseManager, CursorReader backedRs) {
        synchronized (CACHE) {
            ItemContentLoader loader = refreshCache(CACHE.get(id));

            if (loader == null) {
                if (backedRs == null) {
                    throw new NullPointerException("backedRs == null");
                }

                loader = new ItemContentLoader(id, databaseManager);

                loader.notifyListener(backedRs);

                CACHE.put(id, loader);
            }

            return loader;
        }
    }

    /**
     * Linear search returning the first position of id in guides, or -1 when absent or guides is
     * null.
     */
    private int indexOfGuide(int id) {
        if (guides != null) {
            for (int i = 0; i < guides.length; i++) {
                if (guides[i] == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Splits the group_concat list, e.g. "12;7;30" gives {12, 7, 30}; an empty string leaves
     * guides null, and a non-numeric part makes Integer.parseInt throw.
     */
    private void parseGuides(String str) {
        if (str.length() > 0) {
            String[] a = str.split(";");
            guides = new int[a.length];

            for (int i = 0; i < a.length; i++) {
                guides[i] = Integer.parseInt(a[i]);
            }
        } else {
            guides = null;
        }
    }

    /**
     * Does nothing when createItem(1) returns null or the database fails to open.
     */
    private void loadGuidesIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            applyGuides(db);
            db.close();
        }
    }

    private void applyGuides(JgDatabase db) {
        if (guides != null && guides.length > 0) {
            loadItems(0, guides.length, db);
        }
    }

    /**
     * Appends count items starting at guides[index]; e.g. addGuide on {12, 7, 30} calls this with
     * index 2 and count 1, adding the item for 30. A null db is replaced by createItem(1), and the
     * database is opened and closed inside this method; if it cannot be opened, items exists but
     * gains no entries.
     */
    private void loadItems(int index, int count, JgDatabase db) {
        int len = index + count;

        if (items != null) {
            items.ensureCapacity(len);
        } else {
            items = new ArrayList<>(len);
        }

        if (db == null) {
            db = createItem(1);
        }

        if (db != null && db.open()) {
            while (index < len) {
                items.add(RouteItem.openCached(guides[index], factory, db));
                index++;
            }

            db.close();
        }
    }

    /**
     * Same open-and-close pattern as loadGuidesIfReady; retainWith uses it for level 2 when it has
     * no listener to call back later.
     */
    private void loadIconsIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            applyIcons(db);
            db.close();
        }
    }

    /**
     * Runs icon with bit 1 and button with bit 2 against db and stores their combined bits,
     * replacing the previous mask.
     */
    private void applyIcons(JgDatabase db) {
        int m = runIfNotDone(icon, db, 1);
        m |= runIfNotDone(button, db, 2);
        loadedMask = m;
    }

    /**
     * Icon and button are fetched by one shared task; true means the level completes later in
     * onTaskFinished.
     */
    private boolean startIconLoad(LoadListener listener) {
        // Collects whichever of icon and button queueIfNotDone adds and records their bits; if
        // neither is queued, no task starts and false tells retainWith to report level 2 at once.
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        int m = queueIfNotDone(icon, res, 1);
        m |= queueIfNotDone(button, res, 2);
        loadedMask = m;

        if (res.size() > 0) {
            pendingPackage = new LoadTask(this, listener);
            pendingPackage.executeLevels(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    /**
     * Reads the area row for level 0 only when a database can be created and opened.
     */
    private void loadContentIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            queryContent(db);
            db.close();
        }
    }

    private void queryContent(JgDatabase db) {
        // The integer key is bound as a string argument; when no row matches, the fields keep
        // their previous values.
        CursorReader rs = db.queryArgs(ITEM_QUERY, new String[] { String.valueOf(this.item) });

        if(rs.advance()) {
            readContentRow(rs);
        }

        rs.close();
    }

    /**
     * Text, short text and title come from columns named through TextManager's
     * withResourceLanguage, and the icon and button resource ids from withResourceLanguageRes
     * columns; guides is parsed last from the joined id list.
     */
    private void readContentRow(CursorReader rs) {
        TextManager textManager = TextManager.getInstance();

        text = rs.getString(textManager.withResourceLanguage("text"));
        textShort = rs.getString(textManager.withResourceLanguage("textShort"));
        title = rs.getString(textManager.withResourceLanguage("title"));
        hideWhenExpired = rs.getBoolean("esconderSiCaduca");

        icon = (BitmapResource) CachedResource.getByType(rs.getLong(textManager.withResourceLanguageRes("icn")),0, 0, factory, true);
        button = (BitmapResource) CachedResource.getByType(rs.getLong(textManager.withResourceLanguageRes("btn")), 0, 0, factory, true);
        parseGuides(rs.getString("guides"));
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        CACHE.cleanUp(enabled);
    }

    /**
     * Acquires level 0 synchronously on a cached loader before handing it out; null passes through
     * unchanged.
     */
    private static ItemContentLoader refreshCache(ItemContentLoader loader) {
        if (loader != null) {
            loader.acquireLevelSync(0);
        }

        return loader;
    }

    /**
     * Copies guides into an array one longer and appends id, e.g. {12, 7} becomes {12, 7, 30};
     * when level 1 is retained, the matching RouteItem is loaded at the new last index so items
     * stays aligned.
     */
    public synchronized void addGuide(int id, JgDatabase db) {
        int[] g;
        if (guides != null) {
            g = new int[guides.length + 1];

            System.arraycopy(guides, 0, g, 0, guides.length);

            g[guides.length] = id;

            guides = g;
        } else {
            guides = g = new int[1];

            g[0] = id;
        }

        if (isRetained(1)) {
            loadItems(guides.length - 1, 1, db);
        }
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * False both before a row is read and when the row lists no routes, since empty lists are
     * stored as null.
     */
    public boolean hasGuides() {
        return guides != null;
    }

    @Override
    public synchronized void applyListener(CursorReader rs, int mask) {
        // Fills levels from a cursor: bit 1 reads this row's fields, bit 2 loads items through the
        // cursor's database and bit 4 runs icon and button on it, each only when acquireLevel
        // returns true for that level.
        if (rs == null) {
            throw new NullPointerException("rs == null");
        }

        if ((mask & 1) != 0 && acquireLevel(0)) {
            readContentRow(rs);
        }

        if ((mask & 2) != 0 && acquireLevel(1)) {
            applyGuides(rs.getDatabase());
        }

        if ((mask & 4) != 0 && acquireLevel(2)) {
            applyIcons(rs.getDatabase());
        }
    }

    @Override
    public synchronized void releaseWith(int mask, LoadListener listener) {
        // Levels are handled from 2 down to 0, the reverse of retainWith, so the images and items
        // are dealt with before level 0 drops guides and the image references.
        int levels = computeMask(mask);

        if ((levels & 4) != 0) {
            // When releaseLevelInternal returns true, a running image task is cancelled and the
            // images are unloaded; otherwise only this listener is removed from the pending task
            // so it gets no completion call. notifyAttached runs in both cases.
            if (releaseLevelInternal(2)) {
                if (pendingPackage != null) {
                    pendingPackage.cancelIfRunning();
                    pendingPackage = null;
                }

                unloadResources();
            } else if (pendingPackage != null && listener != null) {
                pendingPackage.getListeners().remove(listener);
            }

            notifyAttached(listener, 2);
        }

        if ((levels & 2) != 0) {
            if (releaseLevelInternal(1)) {
                clearItems();
            }

            notifyAttached(listener, 1);
        }

        if ((levels & 1) != 0) {
            if (releaseLevelInternal(0)) {
                releaseResources();
            }

            notifyAttached(listener, 0);
        }
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        // A task that is no longer pendingPackage, such as one cancelled in releaseWith, is
        // ignored; otherwise both image bits are set and each waiting listener gets
        // onRelease(this, 2), ending the level-2 retain that retainWith returned early from.
        if (task == pendingPackage) {
            loadedMask |= 3;

            for (LoadListener listener : task.getListeners()) {
                listener.onRelease(this, 2);
            }

            pendingPackage = null;
        }
    }

    // mask bit 1: item row, bit 2: guide items, bit 4: icon and button
    @Override
    public synchronized void retainWith(int mask, LoadListener listener) {
        // A level loads only in the call whose acquireLevel returns true; notifyDetached reports
        // the level to the listener either way.
        if ((mask & 1) != 0) {
            if (acquireLevel(0)) {
                loadContentIfReady();
            }

            notifyDetached(listener, 0);
        }

        if ((mask & 2) != 0) {
            if (acquireLevel(1)) {
                loadGuidesIfReady();
            }

            notifyDetached(listener, 1);
        }

        if ((mask & 4) != 0) {
            if (acquireLevel(2)) {
                // Without a listener the images load inline; with one, a started task makes the
                // method return early, and onTaskFinished completes level 2 later.
                if (listener == null) {
                    loadIconsIfReady();
                } else if (startIconLoad(listener)) {
                    return;
                }
            } else if (pendingPackage != null) {
                if (listener != null) {
                    pendingPackage.getListeners().add(listener);
                    return;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + item + " - Try to load level while package load pending");
                }
            }

            notifyDetached(listener, 2);
        }
    }

    @Override
    public synchronized void applyAction(JgDatabase db, int mask) {
        // Same levels as applyListener, but level 0 queries the row from db instead of reading a
        // given cursor; db must be non-null.
        if (db == null) {
            throw new NullPointerException("db == null");
        }

        if ((mask & 1) != 0 && acquireLevel(0)) {
            queryContent(db);
        }

        if ((mask & 2) != 0 && acquireLevel(1)) {
            applyGuides(db);
        }

        if ((mask & 4) != 0 && acquireLevel(2)) {
            applyIcons(db);
        }
    }

    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getLevelMask() {
        // Three levels, so mask 7 = bits 1 | 2 | 4, one bit per level.
        return 7;
    }

    /**
     * Unknown ids are ignored. E.g. removing 7 from {12, 7, 30}: i = 1, the first copy takes {12},
     * the second moves 30 into g[1], giving {12, 30}; removing the only id sets guides to null.
     * When level 1 is retained, the item at the same index is unloaded.
     */
    public synchronized void removeGuide(int id) {
        int i = indexOfGuide(id);

        if(i >= 0) {
            int[] g;

            if(guides.length > 1) {
                g = new int[guides.length - 1];

                if (i > 0) {
                    System.arraycopy(guides, 0, g, 0, i);
                }

                if (i < guides.length - 1){
                    System.arraycopy(guides, i + 1, g, i, guides.length - i - 1);
                }
            } else {
                g = null;
            }

            guides = g;

            if (isRetained(1)) {
                unloadItems(i, 1);
            }
        }
    }

    /**
     * Items for the old ids are cleared first because clearItems sizes its range from the current
     * guides; an empty array is stored as null, and items for the new ids are loaded through
     * updateDb when level 1 is retained.
     */
    public synchronized void setGuides(int[] guides, JgDatabase updateDb) {
        if (isRetained(1)) {
            clearItems();
        }

        this.guides = guides != null && guides.length <= 0 ? null : guides;

        if (isRetained(1)) {
            applyGuides(updateDb);
        }
    }
}
