package app.level;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bitmap2.CachedResource;
import app.cache.LockedCache;
import app.database.CursorReader;
import app.database.JgDatabase;
import app.database.DatabaseManager;

/**
 * Represents an item that can be in different levels.
 * The purpose of this class is to provide a common way to load different items from the database.
 * @param <T> the item type
 */
public abstract class AsyncLoader<T> implements LevelRetainable, ResourceOwner {

    /**
     * Reference count per level number, indexed by level. It is null when getLevelCount() is not
     * positive, and then only loadedMask tracks which levels are held.
     */
    private final int[] levelRefCounts;
    /**
     * Bit n of loadedMask is set while level n is held. refTotal counts every retain across all
     * levels, repeats included.
     */
    private int loadedMask, refTotal;
    private boolean ready;

    protected DatabaseManager factory;
    protected T item;

    /**
     * Constructor
     * @param item              represented item
     * @param factory           database factory
     */
    public AsyncLoader(T item, DatabaseManager factory) {
        int levelCount;

        this.factory = factory;
        this.item = item;

        // getLevelCount() and reset() run here, before any subclass constructor body, so their
        // overrides must not rely on subclass fields.
        levelCount = getLevelCount();
        if (levelCount > 0) {
            levelRefCounts = new int[levelCount];
            for (int i = 0; i < levelCount; ++i) {
                levelRefCounts[i] = 0;
            }
        } else {
            levelRefCounts = null;
        }
        refTotal = 0;
        reset();
    }

    /**
     * Releases the items of the given iterator at the given level mask
     * @param iter              list iterator
     * @param level             the level mask
     * @see   #isRetained(int)
     * @see   #retainWith(int,LoadListener)
     * @see   #releaseWith(int,LoadListener)
     */
    public static void releaseIterator(Iterator iter, int level) {
        AsyncLoader<?> loader;

        if (iter == null) {
            return;
        }
        while (iter.hasNext()) {
            // Every element must be an AsyncLoader or the cast throws ClassCastException. Here
            // level is a mask, not a level number.
            loader = (AsyncLoader<?>) iter.next();
            loader.releaseMask(level);
        }
    }

    /**
     * Releases the items of the given list
     * @param list              list of retainable items
     * @see   #releaseMask
     */
    public static void releaseList(List list) {
        // Mask 1 is level 0, the same level that retainBase() takes.
        releaseListAt(list, 1);
    }

    /**
     * Releases the items of the given list at the given memory level
     * @param list              list of retainable items
     * @param level             memory level
     * @see   #releaseMask
     */
    public static void releaseListAt(List list, int level) {
        if (list != null) {
            releaseIterator(list.iterator(), level);
            // Clearing after the release leaves no entry that could be released a second time.
            list.clear();
        }
    }

    /**
     * Releases the items of the given Map
     * @param map               map of retainable items
     * @see   #releaseMask
     */
    public static void releaseMapValues(Map map) {
        releaseMapValuesAt(map, 1);
    }

    /**
     * Releases the items of the given Map
     * @param map               map of retainable items
     * @param level             memory level
     * @see   #releaseMask
     */
    public static void releaseMapValuesAt(Map map, int level) {
        Collection values;

        if (map != null) {
            values = map.values();
            releaseIterator(values.iterator(), level);
            map.clear();
        }
    }

    /**
     * Resets the item state to the initial state
     */
    protected void reset() {
        ready = false;
        loadedMask = 0;
    }

    /**
     * Retain this item
     */
    public final void retainBase() {
        retainWith(1, null);
    }

    /**
     * Run action on this item
     * @param db                database where this item belongs
     */
    public void runOnTarget(JgDatabase db) {
        applyAction(db, 1);
    }

    /**
     * Do action for this item
     * @param info              info retrieved from database
     */
    public void notifyListener(CursorReader info) {
        applyListener(info, 1);
    }

    /**
     * Acquire the given level to be used for this item
     * @param level             level number
     * @return boolean          true if level acquired
     */
    protected boolean acquireLevel(int level) {
        int mask;

        if (levelRefCounts != null) {
            // An out-of-range level is logged and ignored without touching any count. A negative
            // level throws ArrayIndexOutOfBoundsException.
            if (level >= levelRefCounts.length) {
                Log.e("ArchiSevilla", getClass().getSimpleName() + ": Try to load an invalid level: " + level);
                return false;
            }
            ++refTotal;
            // Only the first retain of a level (count 0 to 1) returns true and sets its bit. Later
            // retains only add to the counts.
            if (++levelRefCounts[level] > 1) {
                return false;
            }
        } else {
            // Without per-level counts, every acquire returns true.
            ++refTotal;
        }

        // Level 2 gives mask 4 (binary 100). Level must be below 32 to get a distinct bit of the
        // int.
        mask = 1 << level;
        loadedMask |= mask;

        return true;
    }

    /**
     * Acquire the given level thread-safe to be used for this item
     * @param level             level number
     * @return boolean          true if level acquired
     */
    protected synchronized boolean acquireLevelSync(int level) {
        // Locks on this, the same monitor as releaseLevel, isIdle and isRetained. acquireLevel
        // itself takes no lock.
        return acquireLevel(level);
    }

    /**
     * Retain this item for the given level
     * @param level             level mask
     */
    public final void retainFor(int level) {
        retainWith(level, null);
    }

    /**
     * Loads the given resource if it is not in memory
     * @param r                 resource object
     * @param db                the database from where this item is obtained
     * @param level             level mask for which this action is done
     * @return int              the given level, or 0 if there is no resource
     */
    protected int runIfNotDone(CachedResource r, JgDatabase db, int level) {
        if (r != null) {
            // On a cache miss this loads from db synchronously on the calling thread, with mask 2.
            // The level is returned whether the resource came from cache or db.
            if (!r.tryLoadFromCache()) {
                r.applyAction(db, 2);
            }
            return level;
        }
        return 0;
    }

    /**
     * Queue a task if the given resource is not in memory
     * @param r                 resource object
     * @param list              work queue
     * @param level             level mask for which this action is done
     * @return int              0 if the resource was queued, else the given level
     */
    protected int queueIfNotDone(CachedResource r, ArrayDeque<CachedResource> list, int level) {
        // Returns 0 when the resource is queued, so that level is not reported as loaded. A null
        // resource counts as done and returns level.
        if ((r != null) && !r.tryLoadFromCache()) {
            list.add(r);
            return 0;
        }
        return level;
    }

    /**
     * Returns the level mask as result of apply other level mask to this object
     * @param mask              level mask to be applied
     * @return int              level mask
     */
    protected int computeMask(int mask) {
        // Same result as mask & loadedMask: the requested bits that are already loaded. Example:
        // mask 0b110 with loadedMask 0b011 gives 0b010.
        return (mask & ~(mask ^ loadedMask));
    }

    /**
     * Notifies the listener that this item was retained for the given level
     * @param ll                resource listener
     * @param level             level mask
     */
    protected void notifyAttached(LoadListener ll, int level) {
        if (ll != null) {
            ll.onRetain(this, level);
        }
    }

    /**
     * Notifies the listener that this item was released for the given level
     * @param ll                resource listener
     * @param level             level mask
     */
    protected void notifyDetached(LoadListener ll, int level) {
        if (ll != null) {
            ll.onRelease(this, level);
        }
    }

    /**
     * Action to be done when a load task finished for this item
     * @param t                 load task
     */
    @Override
    public synchronized void onTaskFinished(LoadTask t) {
    }

    /**
     * Release this item at the given level
     * @param level             level number
     */
    public synchronized void releaseLevel(int level) {
        if (levelRefCounts != null) {
            int count;

            // Level is not range-checked here and must be a valid index.
            count = levelRefCounts[level];
            if (count > 1) {                                // Forced releasing the retain count of this item at the given level
                // refTotal loses count - 1 references; a count of 3 subtracts 2.
                refTotal -= count - 1;
                levelRefCounts[level] = 0;
            }
        }
        // releaseWith takes a mask, so the level number is turned into its bit.
        releaseWith(1 << level, null);
    }

    /**
     * Checks if this item can be freed
     * @return boolean          true if memory for this item can be freed
     */
    protected synchronized boolean isIdle() {
        // One remaining reference still counts as idle, such as the retainBase() that LruCache
        // takes when it stores a value.
        return (refTotal < 2);
    }

    /**
     * Release this item
     */
    public final void releaseBase() {
        releaseWith(1, null);
    }

    /**
     * Frees the given level of this item
     * @param level             level number
     * @return boolean          true if the level is no longer retained
     */
    protected boolean releaseLevelInternal(int level) {
        int mask;

        if (levelRefCounts != null) {
            if (level >= levelRefCounts.length) {
                Log.e("ArchiSevilla", getClass().getSimpleName() + ": Try to free an invalid level: " + level);
                return false;
            }
            // refTotal is decremented before the level count is checked, so it drops on every
            // in-range call.
            --refTotal;
            // The bit is cleared only when the last reference to the level goes (count reaches 0
            // or below).
            if (--levelRefCounts[level] > 0) {
                return false;
            } else if (levelRefCounts[level] < 0) {
                Log.e("ArchiSevilla", getClass().getSimpleName() + ": Retained count for level " + level + " less than 0");
            }
        } else {
            --refTotal;
        }

        // Clears bit level and also every bit outside getLevelMask(). Example: getLevelMask()
        // 0b111 with level 1 gives 0b101.
        mask = (1 << level) ^ getLevelMask();
        loadedMask &= mask;

        return true;
    }

    /**
     * Releases this item at the given level mask
     * @param level             memory level
     */
    public final void releaseMask(int level) {
        releaseWith(level, null);
    }

    /**
     * Release the given cached resource
     * @param r                 cached resource
     * @param level             memory level
     */
    protected void releaseOther(CachedResource r, int level) {
        if (r != null) {
            r.releaseMask(level);
        }
    }

    /**
     * Release the given cached resource if the masks match
     * @param r                 cached resource
     * @param level             memory level
     * @param mask              level to release
     * @param exclusive         level mask of the resource to keep
     */
    protected void releaseIfMasked(CachedResource r, int level, int mask, int exclusive) {
        if (r != null) {
            // Releases at level only when mask shares a bit with exclusive.
            if ((mask & exclusive) != 0) {
                r.releaseMask(level);
            }
        }
    }

    /**
     * Returns a database from the factory
     * @param level             level mask
     * @return JgDatabase       database object
     */
    protected JgDatabase createItem(int level) {
        return factory.getDatabase(level);
    }

    /**
     * Returns a database from the factory
     * @param dbType            database type
     * @param dbVersion         database version
     * @return JgDatabase       database object
     */
    protected JgDatabase createItemWith(int dbType, int dbVersion) {
        return factory.peek(dbType, dbVersion);
    }

    /**
     * Gets the item represented by this object
     * @return T                the item
     */
    public T getItem() {
        return item;
    }

    /**
     * Checks if this item is retained for the given level
     * @param level             level number
     * @return boolean          true if the item is retained
     */
    public synchronized boolean isRetained(int level) {
        // Without counts the loaded bit decides. With counts, level must be a valid index.
        return ((levelRefCounts != null) ? (levelRefCounts[level] > 0) : ((loadedMask & (1 << level)) != 0));
    }

    /**
     * Cache that retains the items it holds and releases them when they are removed.
     */
    public static class LruCache<K, T extends AsyncLoader<K>> extends LockedCache<K, T> {

        /**
         * Constructor
         * @param maxSize           maximum size of the cache
         */
        public LruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Checks if the given entry is idle
         * @param entry             cached item
         * @return boolean          true if the item is idle
         */
        @Override
        protected boolean isIdle(T entry) {
            return entry.isIdle();
        }

        /**
         * Called after this item is removed from this cache map
         * @param cleared           flag passed by the cache
         * @param key               the map key
         * @param oldValue          old item
         * @param newValue          new item added
         */
        @Override
        protected void onEntryRemoved(boolean cleared, K key, T oldValue, T newValue) {
            // The new value is retained before the old one is released, so an entry replaced by
            // itself never drops to zero references in between.
            if (newValue != null) {
                newValue.retainBase();
            }
            if (oldValue != null) {
                oldValue.releaseBase();
            }
        }
    }
}
