package app.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache bounded by the total size of its entries (sizeOf, e.g. bytes).
 * Entries that canEvict refuses (pinned) are never evicted; entries that isRecycled reports are
 * stale and dropped.
 * @param <K> the key type
 * @param <V> the value type
 */
public class BitmapCache<K, V> {

    /** A value and the size it was counted with when put. */
    private static final class Slot<V> {
        final V value;
        /**
         * Kept so removal subtracts exactly what was added, even if sizeOf would give another
         * number later.
         */
        final int size;

        Slot(V value, int size) {
            this.value = value;
            this.size = size;
        }
    }

    /**
     * Access order: get and put move an entry to the end, so iterating from the start visits the
     * least recently used first.
     */
    private final LinkedHashMap<K, Slot<V>> map = new LinkedHashMap<K, Slot<V>>(16, 0.75f, true);
    private int size;
    private int maxSize;

    /**
     * @param maxSize           the maximum total size of the evictable entries
     */
    public BitmapCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * @return the value, now the most recently used, or null (also when it was recycled)
     */
    public synchronized V get(K key) {
        Slot<V> slot = map.get(key);
        if (slot == null)
            return null;
        // A recycled value is dropped on read and its size released.
        if (isRecycled(key, slot.value)) {
            map.remove(key);
            size -= slot.size;
            return null;
        }
        return slot.value;
    }

    /**
     * Stores a value, tells onEntryRemoved of the value it replaces and trims the cache to its
     * maximum size.
     * @return the value replaced, or null
     */
    public synchronized V put(K key, V value) {
        Slot<V> slot = new Slot<V>(value, sizeOf(key, value));
        // The old slot's size is subtracted after the put, so replacing a key leaves the total
        // right.
        size += slot.size;
        Slot<V> old = map.put(key, slot);
        if (old != null) {
            size -= old.size;
            // Putting the same value again reports no removal.
            if (old.value != value)
                onEntryRemoved(false, key, old.value, value);
        }
        // The new entry is last in order, but if it alone is too big and evictable, it can be
        // evicted here, with onEntryRemoved called for it.
        trimTo(maxSize);
        return old != null ? old.value : null;
    }

    /**
     * @return the total size of the entries
     */
    public synchronized int size() {
        return size;
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }

    /**
     * Sets the maximum size and evicts entries until the cache fits it.
     */
    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        trimTo(maxSize);
    }

    /**
     * Evicts evictable entries, least recently used first, until at least minSize is freed or none
     * is left.
     * @return the size freed
     */
    public synchronized int evict(int minSize) {
        int before = size;
        // Example: size 100, minSize 30 trims to 70; minSize 150 trims to 0.
        trimTo(minSize >= size ? 0 : size - minSize);
        return before - size;
    }

    /**
     * Removes every entry, telling onEntryRemoved of each.
     */
    public synchronized void clear() {
        Iterator<Map.Entry<K, Slot<V>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Slot<V>> entry = it.next();
            // Removed before the callback, so the callback sees the cache without the entry.
            it.remove();
            onEntryRemoved(true, entry.getKey(), entry.getValue().value, null);
        }
        size = 0;
    }

    private void trimTo(int target) {
        Iterator<Map.Entry<K, Slot<V>>> it = map.entrySet().iterator();
        // Pinned entries are passed over, so this can end with size still above target when only
        // pinned entries are left.
        while (size > target && it.hasNext()) {
            Map.Entry<K, Slot<V>> entry = it.next();
            K key = entry.getKey();
            V value = entry.getValue().value;
            // Recycled entries are dropped without onEntryRemoved.
            if (isRecycled(key, value)) {
                it.remove();
                size -= entry.getValue().size;
            } else if (canEvict(key, value)) {
                it.remove();
                size -= entry.getValue().size;
                onEntryRemoved(true, key, value, null);
            }
        }
    }

    /**
     * @return the size of the entry, 1 unless overridden
     */
    protected int sizeOf(K key, V value) {
        // With every entry counted as 1, maxSize is an entry count.
        return 1;
    }

    /**
     * @return false for an entry that must stay (pinned)
     */
    protected boolean canEvict(K key, V value) {
        return true;
    }

    /**
     * @return true for an entry whose value may no longer be used; it is dropped without
     *         onEntryRemoved
     */
    protected boolean isRecycled(K key, V value) {
        return false;
    }

    /**
     * Called when an entry is evicted or cleared (evicted true, newValue null) or replaced by put
     * (evicted false).
     */
    protected void onEntryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}
