package app.bitmap;

import java.util.HashMap;
import java.util.Locale;

/**
 * A set of shared values keyed by their lower-cased text: equal names read from many rows are kept
 * once, and lookups by lower-cased text find them.
 * @param <T> the value type
 */
public class StringCache<T> extends HashMap<String, T> {

    public StringCache() {
        super();
    }

    public StringCache(int capacity) {
        super(capacity);
    }

    /**
     * Adds a value under its lower-cased text unless one is there already.
     * @return the value kept for that text
     */
    public T add(T value) {
        // Locale.ROOT keeps keys the same on every device locale.
        String key = String.valueOf(value).toLowerCase(Locale.ROOT);
        T kept = get(key);
        // The first value stored for a text wins; later values differing only in case return it.
        if (kept == null) {
            put(key, value);
            kept = value;
        }
        return kept;
    }
}
