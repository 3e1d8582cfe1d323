package app.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to handle the structure of an array of values
 */
public class ArrayValue implements PlistValue {

    // List of the items  contained in the Array value
    private  ArrayList<PlistValue> items = null;

    /**
     * Constructor of the class
     * @param array Array of JSON objets to be used as array of plist values
     */
    public ArrayValue(JSONArray array) throws JSONException {
        // A null array leaves items null and size 0, and getList then returns null.
        if (array != null) {
            int length = array.length() ;
            items =  new ArrayList<PlistValue>(length);
            for(int i = 0 ;i < length ; i++) {
                // Elements of unsupported types are dropped, so indices can move compared with the
                // JSON.
                PlistValue value = DictValue.wrap(array.get(i)) ;
                if (value != null)
                    items.add(value);
            }
        }
    }

    @Override
    public String asString() {
        // Arrays give null, 0 or false for every scalar conversion.
        return null;
    }

    @Override
    public HashMap<String, PlistValue> asDict() {
        return null;
    }

    @Override
    public int asInt() {
        return 0;
    }

    @Override
    public boolean asBoolean() {
        return false;
    }

    /**
     * Get the list item which gather the elements of the Array
     * @return Item list useful for adding items
     */
    public List<PlistValue> getList() {
        // Returns the live list, so changes to it change this value.
        return items;
    }

    /**
     * Getter for the length of the array content
     * @return Length of the array retained in the object
     */
    public int size() {
        // Counts only the kept elements.
        return items != null ? items.size() : 0 ;
    }


}
