package app.settings;

import java.util.HashMap;

/**
 * Class to handle the structure of a boolean value
 */
public class BooleanValue implements PlistValue {

    //Value  contained in the BooleanValue class
    private final boolean value;

    /**
     * Constructor of the class
     * @param value Initialization value received in the constructor
     */
    public BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public String asString() {
        // Gives "true" or "false".
        return String.valueOf(value);
    }

    @Override
    public HashMap<String, PlistValue> asDict() {
        // Returns null because a boolean holds no entries.
        return null;
    }

    @Override
    public int asInt() {
        // Gives 1 for true and 0 for false.
        return value ? 1 : 0 ;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return asString();
    }


}
