package app.bitmap;

import java.util.HashMap;

/**
 * A map from string keys to objects.
 * @param <V> the value type
 */
public class ObjectMap<V> extends HashMap<String, V> {

    /**
     * Keys are compared exactly; unlike ParamMap they are not lower-cased.
     */
    public ObjectMap() {
        super();
    }

    public ObjectMap(int capacity) {
        super(capacity);
    }
}
