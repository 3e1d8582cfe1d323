package app.bitmap;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A map of string parameters (link query parameters, server answer params, metadata rows) with
 * typed getters. Keys are case-insensitive: they are stored lower-cased, so "codDescarga" finds
 * the id "coddescarga" a server answer stored.
 */
public class ParamMap extends HashMap<String, String> {

    public ParamMap() {
        super();
    }

    public ParamMap(int capacity) {
        super(capacity);
    }

    public ParamMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    /**
     * Builds a map from a flat key/value array, as toStringArray writes it. A trailing key
     * without a value is ignored.
     */
    public static ParamMap fromArray(String[] keysAndValues) {
        // The loop condition drops an odd trailing key. Keys go through put, so they are
        // lower-cased.
        ParamMap map = new ParamMap(keysAndValues.length / 2);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The query parameters of an uri; a repeated name keeps its first value. */
    public static ParamMap fromUri(Uri uri) {
        ParamMap map = new ParamMap();
        if (uri != null && uri.isHierarchical()) {
            // Names that differ only in case land on one lower-cased key, so only one of their
            // values is kept.
            for (String name : uri.getQueryParameterNames()) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }

    /** The map as a flat key/value array, the form fromArray reads. */
    public String[] toStringArray() {
        // Two slots per entry; the entry set has exactly size() entries.
        String[] array = new String[size() * 2];
        int i = 0;
        for (Map.Entry<String, String> entry : entrySet()) {
            array[i++] = entry.getKey();
            array[i++] = entry.getValue();
        }
        return array;
    }

    private static Object lower(Object key) {
        // Locale.ROOT makes the lowering the same on every device locale (a Turkish locale would
        // otherwise change "I"). Non-String keys, null included, pass through unchanged.
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key;
    }

    @Override
    public String put(String key, String value) {
        // Every stored key passes through here, so the lower-case rule holds for all entries.
        return super.put((String) lower(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        // Routes each entry through put so copied keys are lower-cased too.
        for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String get(Object key) {
        return super.get(lower(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(lower(key));
    }

    @Override
    public String remove(Object key) {
        return super.remove(lower(key));
    }

    /** True when the key has a non-empty value. */
    public boolean hasValue(String key) {
        String value = get(key);
        // An empty string counts as no value.
        return value != null && value.length() > 0;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    /** 0 when the key is missing or not a number. */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value != null) {
            try {
                // Values too large for an int, or with a decimal part such as "4.5", give the
                // default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        String value = get(key);
        if (value != null) {
            try {
                // "NaN" and "Infinity" parse to those values, not to the default.
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        String value = get(key);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    /** "true" (any case) and "1" are true, "false" and "0" false, anything else the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (value != null) {
            value = value.trim();
            // Any other text, such as "yes", gives the default.
            if (value.equalsIgnoreCase("true") || value.equals("1"))
                return true;
            if (value.equalsIgnoreCase("false") || value.equals("0"))
                return false;
        }
        return defaultValue;
    }
}
