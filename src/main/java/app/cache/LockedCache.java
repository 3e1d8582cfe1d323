package app.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache bounded by its number of entries. Only idle entries are removed to
 * keep it in bounds, so entries in use stay even when the cache holds more than its maximum.
 * @param <K> the key type
 * @param <T> the value type
 */
public class LockedCache<K, T> {

    private final LinkedHashMap<K, T> map;
    private final int maxSize;

    /**
     * @param maxSize           the number of entries kept when they are idle
     */
    public LockedCache(int maxSize) {
        this.maxSize = maxSize;
        // Access order (the third argument) makes get() move an entry to the end, so iteration in
        // cleanUp starts at the least recently used entry.
        this.map = new LinkedHashMap<K, T>(16, 0.75f, true);
    }

    /**
     * @return the value, now the most recently used, or null
     */
    public synchronized T get(K key) {
        return map.get(key);
    }

    /**
     * Stores a value. onEntryRemoved is told of every put, with the value it replaces (or null),
     * and the least recently used idle entries are then removed while the cache is too big.
     * @return the value replaced, or null
     */
    public synchronized T put(K key, T value) {
        T old = map.put(key, value);
        // Called on every put, also when nothing was replaced (old is null), so subclasses see new
        // values as well as replaced ones.
        onEntryRemoved(false, key, old, value);
        cleanUp(false);
        return old;
    }

    /**
     * @return a copy of the values, least recently used first
     */
    public synchronized Collection<T> values() {
        return new ArrayList<T>(map.values());
    }

    /**
     * Removes idle entries, least recently used first: all of them when all is true, otherwise
     * only while the cache holds more than its maximum.
     */
    public synchronized void cleanUp(boolean all) {
        Iterator<Map.Entry<K, T>> it = map.entrySet().iterator();
        // The size is re-read on each step. Entries that are not idle are skipped and kept, so the
        // loop can end with the cache still above maxSize.
        while (it.hasNext() && (all || map.size() > maxSize)) {
            Map.Entry<K, T> entry = it.next();
            if (isIdle(entry.getValue())) {
                // Removing through the iterator keeps the walk valid; map.remove here would make
                // the next call to it.next() throw ConcurrentModificationException.
                it.remove();
                onEntryRemoved(true, entry.getKey(), entry.getValue(), null);
            }
        }
    }

    /**
     * @return true if the entry is not in use and may be removed
     */
    protected boolean isIdle(T entry) {
        // By default every entry is idle, so cleanUp is a plain LRU trim.
        return true;
    }

    /**
     * Called on each put (evicted false, oldValue the replaced value or null) and on each removal
     * by cleanUp (evicted true, newValue null).
     */
    protected void onEntryRemoved(boolean evicted, K key, T oldValue, T newValue) {
    }
}
