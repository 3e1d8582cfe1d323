package data.content;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.RouteItem;
import loader.AsyncLoader;
import loader.LoadListener;
import loader.LoadTask;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap.TextManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an item row, its guide RouteItems and its icon and button as levels 0, 1 and 2; instances
 * are shared per id through a 40-entry LRU cache.
 */
public class ItemContentLoader extends AsyncLoader<Integer> {
    private final static LruCache<Integer, ItemContentLoader> CACHE = new LruCache<>(40);

    public ItemContentLoader(Integer key, DatabaseManager databaseManager) {
        super(key, databaseManager);
    }

    private String text;
    private String title;

    private boolean hideWhenExpired;

    private int[] guides;

    public ArrayList<RouteItem> getItems() {
        return items;
    }

    private ArrayList<RouteItem> items;

    private String textShort;
    private BitmapResource icon;
    private BitmapResource button;

    private LoadTask pendingPackage;
    private int loadedMask;

    public static boolean isCached(int id){
        synchronized (CACHE) {
            return CACHE.get(id) != null;
        }
    }

    /**
     * Releases each loaded RouteItem before dropping the list so their own references are given
     * back.
     */
    private void clearItems() {
        if (guides != null && guides.length > 0) {
            unloadItems(0, guides.length);
        }

        items = null;
    }

    /**
     * Releases and removes items in [index, index+length) through a subList view, shifting the
     * later items down.
     */
    private void unloadItems(int index, int length) {
        if (items != null) {
            List<RouteItem> a = items.subList(index, index + length);

            for (RouteItem item : a) {
                item.release();
            }

            a.clear();
        }
    }

    private void unloadResources() {
        unloadResource(icon, 2, loadedMask, 1);
        unloadResource(button, 2, loadedMask, 2);
        loadedMask = 0;
    }

    private void releaseResources() {
        releaseResource(icon, 1);
        releaseResource(button, 1);
        guides = null;
    }

    /**
     * A cache hit is marked used at level 0 so the entry counts as recently used.
     */
    public static ItemContentLoader getCached(Integer id) {
        synchronized (CACHE) {
            return refreshCache(CACHE.get(id));
        }
    }

    /**
     * On a miss the new loader is bound to the already opened database; the whole lookup and
     * insert run under the cache lock so two callers cannot create loaders for the same id.
     */
    public static ItemContentLoader openWithDb(Integer id, DatabaseManager databaseManager, JgDatabase openedDb) {
        synchronized (CACHE) {
            ItemContentLoader loader = refreshCache(CACHE.get(id));

            if (loader == null) {
                if (openedDb == null) {
                    throw new NullPointerException("openedDb == null");
                }

                loader = new ItemContentLoader(id, databaseManager);

                loader.attachDb(openedDb);

                CACHE.put(id, loader);
            }

            return loader;
        }
    }

    /**
     * Same as openWithDb, but a new loader reads from a cursor the caller already positioned.
     */
    public static ItemContentLoader openWithCursor(Integer id, DatabaseManager databaseManager, CursorReader backedRs) {
        synchronized (CACHE) {
            ItemContentLoader loader = refreshCache(CACHE.get(id));

            if (loader == null) {
                if (backedRs == null) {
                    throw new NullPointerException("backedRs == null");
                }

                loader = new ItemContentLoader(id, databaseManager);

                loader.attachCursor(backedRs);

                CACHE.put(id, loader);
            }

            return loader;
        }
    }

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
     * Guides are stored as ids joined by ';', e.g. "4;9;12" gives {4, 9, 12}; an empty string
     * gives null, and a non-numeric part throws NumberFormatException.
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

    private void loadGuidesIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()) {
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
     * Appends RouteItems for guides[index..index+count); it must be called with index equal to the
     * current item count or the items will not line up with guides.
     */
    private void loadItems(int index, int count, JgDatabase db) {
        int len = index + count;

        if (items != null) {
            items.ensureCapacity(len);
        } else {
            items = new ArrayList<>(len);
        }

        // A null db falls back to acquiring one; if none opens, nothing is appended while guides
        // has already grown.
        if (db == null) {
            db = acquireDb(1);
        }

        if (db != null && db.open()) {
            while (index < len) {
                items.add(RouteItem.openCached(guides[index], databaseManager, db));
                index++;
            }

            db.close();
        }
    }

    private void loadIconsIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()) {
            applyIcons(db);
            db.close();
        }
    }

    /**
     * Combines both resource bits so loadedMask records exactly which of icon and button were
     * loaded.
     */
    private void applyIcons(JgDatabase db) {
        int m = loadFromDb(icon, db, 1);
        m |= loadFromDb(button, db, 2);
        loadedMask = m;
    }

    /**
     * Icon and button are fetched by one shared task; true means the level completes later in
     * onTaskDone.
     */
    private boolean startIconLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        int m = collectPending(icon, res, 1);
        m |= collectPending(button, res, 2);
        loadedMask = m;

        if (res.size() > 0) {
            pendingPackage = new LoadTask(this, listener);
            pendingPackage.start(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    private void loadContentIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()) {
            queryContent(db);
            db.close();
        }
    }

    private void queryContent(JgDatabase db) {
        CursorReader rs = db.query(BaseRequestHandler.buildItemQuery(this.key));

        if(rs.advance()) {
            readContentRow(rs);
        }

        rs.close();
    }

    private void readContentRow(CursorReader rs) {
        TextManager textManager = TextManager.getInstance();

        text = rs.getString(textManager.withResourceLanguage("text"));
        textShort = rs.getString(textManager.withResourceLanguage("textShort"));
        title = rs.getString(textManager.withResourceLanguage("title"));
        // Reads the esconderSiCaduca column as a boolean flag.
        hideWhenExpired = rs.getBoolean("esconderSiCaduca");

        icon = (BitmapResource) CachedResource.getByType(rs.getLong(textManager.withResourceLanguageRes("icn")),0, 0, databaseManager, true);
        button = (BitmapResource) CachedResource.getByType(rs.getLong(textManager.withResourceLanguageRes("btn")), 0, 0, databaseManager, true);
        parseGuides(rs.getString("guides"));
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        CACHE.setEnabled(enabled);
    }

    private static ItemContentLoader refreshCache(ItemContentLoader loader) {
        if (loader != null) {
            loader.markUsed(0);
        }

        return loader;
    }

    /**
     * Grows guides by one, e.g. {4, 9} becomes {4, 9, 7}; if level 1 is loaded only the new item
     * is fetched and appended.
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

        // Adds the item only if level 1 is loaded, so items stays in step with guides.
        if (isLevelLoaded(1)) {
            loadItems(guides.length - 1, 1, db);
        }
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasGuides() {
        return guides != null;
    }

    /**
     * The guides and icons levels take the database from the cursor.
     */
    @Override
    public synchronized void onRowLoaded(CursorReader rs, int mask) {
        if (rs == null) {
            throw new NullPointerException("rs == null");
        }

        if ((mask & 1) != 0 && isLevelActive(0)) {
            readContentRow(rs);
        }

        if ((mask & 2) != 0 && isLevelActive(1)) {
            applyGuides(rs.getDatabase());
        }

        if ((mask & 4) != 0 && isLevelActive(2)) {
            applyIcons(rs.getDatabase());
        }
    }

    /**
     * Releases from the highest level down; levels above 0 hold resources the row fields point to.
     */
    @Override
    public synchronized void onLoadStateChanged(int mask, LoadListener listener) {
        int levels = getChangedLevels(mask);

        if ((levels & 4) != 0) {
            if (shouldRelease(2)) {
                if (pendingPackage != null) {
                    pendingPackage.cancel();
                    pendingPackage = null;
                }

                unloadResources();
            } else if (pendingPackage != null && listener != null) {
                pendingPackage.getListeners().remove(listener);
            }

            notifyLevel(listener, 2);
        }

        if ((levels & 2) != 0) {
            if (shouldRelease(1)) {
                clearItems();
            }

            notifyLevel(listener, 1);
        }

        if ((levels & 1) != 0) {
            if (shouldRelease(0)) {
                releaseResources();
            }

            notifyLevel(listener, 0);
        }
    }

    /**
     * Sets both the icon and button bits, since one task fetched both.
     */
    @Override
    public synchronized void onTaskDone(LoadTask task) {
        if (task == pendingPackage) {
            loadedMask |= 3;

            for (LoadListener listener : task.getListeners()) {
                listener.onLevelChanged(this, 2);
            }

            pendingPackage = null;
        }
    }

    // mask bit 1: item row, bit 2: guide items, bit 4: icon and button
    @Override
    public synchronized void load(int mask, LoadListener listener) {
        if ((mask & 1) != 0) {
            if (isLevelActive(0)) {
                loadContentIfReady();
            }

            completeLevel(listener, 0);
        }

        // Guide items need the guides parsed from the row, so this runs after bit 1.
        if ((mask & 2) != 0) {
            if (isLevelActive(1)) {
                loadGuidesIfReady();
            }

            completeLevel(listener, 1);
        }

        if ((mask & 4) != 0) {
            if (isLevelActive(2)) {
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
                            + key + " - Try to load level while package load pending");
                }
            }

            completeLevel(listener, 2);
        }
    }

    @Override
    public synchronized void onDbLoaded(JgDatabase db, int mask) {
        if (db == null) {
            throw new NullPointerException("db == null");
        }

        if ((mask & 1) != 0 && isLevelActive(0)) {
            queryContent(db);
        }

        if ((mask & 2) != 0 && isLevelActive(1)) {
            applyGuides(db);
        }

        if ((mask & 4) != 0 && isLevelActive(2)) {
            applyIcons(db);
        }
    }

    @Override
    public int getMinLevel() {
        return 3;
    }

    @Override
    public int getMaxLevel() {
        return 7;
    }

    /**
     * Removes the first matching id; unknown ids do nothing, and removing the last one sets guides
     * to null, which hasGuides depends on.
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
                    // Shifts the tail left by one, e.g. removing index 1 from {4, 9, 12} gives {4,
                    // 12}.
                    System.arraycopy(guides, i + 1, g, i, guides.length - i - 1);
                }
            } else {
                g = null;
            }

            guides = g;

            // Removes the item at the same index, relying on items matching guides position for
            // position.
            if (isLevelLoaded(1)) {
                unloadItems(i, 1);
            }
        }
    }

    /**
     * Clears the old items before swapping guides, since clearItems uses the old length; an empty
     * array is stored as null.
     */
    public synchronized void setGuides(int[] guides, JgDatabase updateDb) {
        if (isLevelLoaded(1)) {
            clearItems();
        }

        this.guides = guides != null && guides.length <= 0 ? null : guides;

        if (isLevelLoaded(1)) {
            applyGuides(updateDb);
        }
    }
}
