package app.collections;

/**
 * Maps long keys to objects. The keys are kept sorted in a primitive array and
 * are found with a binary search; removed entries are only marked and are
 * compacted lazily.
 * <p>
 * It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Ascending indices give the
 * keys in ascending order, and the values in the order of their keys.</p>
 */
public class LongSparseArray<E> implements Cloneable {
    /**
     * Marks a removed slot. Identity comparison keeps it distinct from any stored value, null
     * included.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Creates a new LongSparseArray containing no mappings.
     */
    public LongSparseArray() {
        this(10);
    }

    /**
     * Creates a new LongSparseArray containing no mappings.
     *
     * @param initialCapacity the number of entries the array should hold
     *                        before it has to grow
     */
    public LongSparseArray(int initialCapacity) {
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_LONGS;
            values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelpers.idealLongArraySize(initialCapacity);
            keys = new long[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * True while removed entries are marked in {@link #values} and
     * have not been compacted yet.
     */
    private boolean garbage = false;

    /**
     * Keys within {@link #keys} are sorted from least to greatest.  The indices of stored
     * keys are mapped to their corresponding
     * values in {@link #values}.
     * <p>
     * The stored value for index <code>i</code>
     * has a mapping of <code>keys[i]</code>.</p>
     */
    private long[] keys;

    /**
     * Values within this array are mapped to their indices within {@link #keys}.
     */
    private Object[] values;

    /**
     * The number of slots in use, including removed entries not yet compacted.
     */
    private int size;

    /**
     * Deletes all unused entries in the list.
     */
    private void gc() {
        int n = size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            // Live entries slide down to index o in their original order, so the keys stay sorted.
            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Clears the moved slot so the old reference is not kept alive beyond size.
                    values[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        size = o;
    }

    /**
     * Adds a mapping from the key to {@code value}, appending it directly when
     * the key is greater than all existing keys.
     */
    public void put(long key, E value) {
        int s = size;

        // A key at or below the last key must go into the middle or replace an entry, so only
        // strictly greater keys take the append path.
        if (s != 0 && key <= keys[s - 1]) {
            insert(key, value);
            return;
        }

        // Compacting before growing can free enough slots to avoid a new allocation.
        if (garbage && s >= keys.length) {
            gc();
        }

        int pos = size;

        if (pos >= keys.length) {
            // The new length comes from ArrayHelpers.idealLongArraySize, so growth is at least one
            // slot past the current size.
            int newLength = ArrayHelpers.idealLongArraySize(pos + 1);
            long[] nkeys = new long[newLength];
            Object[] nvalues = new Object[newLength];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    /**
     * Removes all mappings from this LongSparseArray.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LongSparseArray<E> clone() {
        // The arrays are cloned, so structural changes do not affect the original. Stored values
        // are shared between the two.
        LongSparseArray<E> clone = null;

        try {
            clone = (LongSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(long key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public E get(long key, E valueIfKeyNotFound) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        // A tombstoned slot still holds its old key, so a found index is not enough to prove a
        // live mapping.
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    /**
     * Returns the key from the <code>index</code>th key-value mapping that this
     * LongSparseArray stores.
     * <p>
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     *
     * <p>For indices outside of the range <code>0...size()-1</code>, the behavior is undefined.</p>
     */
    public long keyAt(int index) {
        // Indices are defined over live entries only, so pending removals must be compacted before
        // indexing.
        if (garbage) {
            gc();
        }
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there was one.
     */
    public void insert(long key, E value) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // A tombstone at the insertion point can be reused in place. Its key is below the next
            // key and above the previous one, so order holds.
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // After gc the indices move, so the insertion point must be recomputed before
            // shifting.
            if (garbage && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ArrayHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = ArrayHelpers.idealLongArraySize(size + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i; nothing moves when inserting at the
            // end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            if (values[i] != TOMBSTONE) {
                values[i] = TOMBSTONE;
                garbage = true;
            }
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    public void removeAt(int index) {
        // Only marks the slot. The index is a raw slot until gc runs, and size() or keyAt() will
        // compact first.
        if (values[index] != TOMBSTONE) {
            values[index] = TOMBSTONE;
            garbage = true;
        }
    }

    /**
     * Returns the number of key-value mappings that this LongSparseArray
     * currently stores.
     */
    public int size() {
        if (garbage) {
            gc();
        }

        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * LongSparseArray stores.
     * <p>
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     *
     * <p>For indices outside of the range <code>0...size()-1</code>, the behavior is undefined.</p>
     */
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }

        return (E) values[index];
    }

    /**
     * Returns a string representation of this LongSparseArray of the form
     * {key1=value1, key2=value2, ...}
     */
    @Override
    public String toString() {
        // size() compacts first, so the size field and the loop below count only live entries.
        if (size() <= 0) {
            return "{}";
        }

        // Starts with room for about 28 characters per entry.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');

        for (int i = 0; i < size; i++) {
            if (i > 0) buffer.append(", ");

            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);

            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');

        return buffer.toString();
    }
}
