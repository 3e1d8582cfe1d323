package app.settings;

import java.util.HashMap;

/**
 * This is a basic type for value inside a Plist file
 */
public interface PlistValue {
    /**
     * Each type converts as well as it can; a type that cannot convert returns null, 0 or false.
     */
    String asString();
    HashMap<String, PlistValue> asDict();
    int asInt();
    boolean asBoolean();
}
