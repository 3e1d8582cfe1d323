package app.settings;

import android.content.Context;
import android.util.Log;

import app.bitmap.TextManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handler for managing the dictionary tree embedded in the plist
 */
public class DictValue implements PlistValue{

    /**
     * Null when the source held no entries; the getters then return their defaults, and all keys
     * are lower case.
     */
    private HashMap<String,PlistValue> values ;


    /**
     * Create constructor from a json object
     * @param json Root json object
     * @throws JSONException Error in the json structure
     */
    public DictValue(JSONObject json) throws JSONException {
        if (json != null ) {
            //the hashtable should be created keys to lower (case is ignored)
            values = new HashMap<>(json.length(), 1.0f);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next() ;
                // Values of unsupported types such as JSON null are wrapped to null and dropped.
                PlistValue value = wrap(json.get(key));
                if (value != null) {
                    // Keys that differ only in case collapse, and the last one read wins.
                    key = key.toLowerCase() ;
                    //The values are added in lower case, which avoid the use of case sensibility
                    values.put(key, value);
                }
            }
        }
    }

    private String readKey(XmlPullParser parser) throws IOException, XmlPullParserException {
        String key = null ;
        parser.require(XmlPullParser.START_TAG, null, "key");
        // An empty key element yields the empty string as key.
        if (parser.next() == XmlPullParser.TEXT) {
            key = parser.getText();
            // Go to the next tag
            parser.nextTag();
        }
        // Skip the closing tag of the key if the parser is still on it
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        // Afterwards the parser rests on the value's start tag, whose name the caller reads.
        return key != null ? key.toLowerCase() : "" ;
    }

    /**
     * Aux method to skip an element including all its nested elements
     * @param parser Parser positioned on the start tag of the element
     * @throws XmlPullParserException Error in format and scanning of the parser
     * @throws IOException Error in IO with the parser
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag so the depth count matches the tags.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /**
     * Create a name based dictionary
     * @param parser XMLPullParser
     * @throws IOException Error in IO with the parser
     * @throws XmlPullParserException Error in format and scanning of the parser
     */
    public DictValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        Vector<String> keys = new Vector<>(1);
        Vector<PlistValue> items = new Vector<>(1);
        parser.require(XmlPullParser.START_TAG, null, "dict");
        while (true) {
            // The dict's closing tag ends the loop; text and whitespace events are skipped.
            if (parser.next() == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key =  readKey(parser);
            PlistValue item = null ;
            switch (parser.getName()) {
                case "string":
                    item = new StringValue(parser);
                    break;
                case "real":
                    item = new RealValue(parser);
                    break;
                case "boolean":
                    // Text equal to "true" in any case gives true; any other text gives false.
                    boolean value =  new StringValue(parser).asString().equalsIgnoreCase("true") ;
                    item = new BooleanValue(value) ;
                    break;
                case "true":
                    item = new BooleanValue(true) ;
                    // The empty true and false elements are moved past their closing tags.
                    parser.nextTag();
                    break;
                case "false":
                    item = new BooleanValue(false) ;
                    parser.nextTag();
                    break;
                case "integer":
                    item = new IntegerValue(parser) ;
                    break;
                case "dict":
                    item = new DictValue(parser) ;
                    break;
                default:
                    Log.w("JGSettingsManager", "skip plist Item " + parser.getName());
                    // Unknown values such as arrays, dates or data are skipped, while the key they
                    // follow is dropped.
                    skipElement(parser);
                    break;
            }
            //Only valid entries are inserted in the plist table and therefore used in the app
            if (item != null) {
                keys.add(key) ;
                items.add(item) ;
            }

        }
        // An empty dict leaves values null rather than an empty map.
        if (keys.size() > 0) {
            int nElements = items.size() ;
            values  =  new HashMap<String,PlistValue>(nElements,1.0f);
            for (int index = 0 ; index < nElements ; index++)
                values.put(keys.get(index), items.get(index));
        }
    }

    /**
     * aux method to quietly close input streams
     * @param in Stream to be eventually closed
     */
    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException exc) {
            Log.e("JGSettingsManager", "Error in close plist Data ") ;
        }
    }

    /**
     * Loads the content from a resource stream
     * @param context Context for the android system
     * @param value Value of the resource
     * @return Dictionary of resource
     */
    public static DictValue loadFromResource(Context context, int value) {
        DictValue result ;
        InputStream in = null;
        if (value > 0 ) {
            try {
                in = context.getResources().openRawResource(value);
                // Despite the plist name, the resource is read as JSON.
                result = loadFromStream(in) ;
            } finally  {
                // The stream is closed even when reading fails.
                closeQuietly(in);
            }
        }  else
            result = null ;

        return result;
    }

    /**
     * Method to load the dictionary from a stream
     * @param in Input stream
     * @return Dictionary result from the Reader
     */
    public static DictValue loadFromStream(InputStream in) {
        String text;
        if(in != null)
            text = TextManager.readStream(in) ;
        else
            text = null ;
        if (text != null)
            try {
                // Unreadable or malformed JSON gives null, and the error is only logged.
                return new DictValue(new JSONObject(text)) ;
            } catch (JSONException exc) {
                Log.e("JGSettingDictionary","Input JSON parser error");
            }
        return null;
    }

    /**
     * Static method to create an appropriate item from an object
     * @param value Object to be converted according to the type of it
     * @return Wrapped value, or null for unsupported types
     * @throws JSONException Error in the json structure
     */
    static public PlistValue wrap(Object value) throws JSONException {
        PlistValue item ;
        if (value instanceof String)  {
            item = new StringValue((String) value) ;
        } else if (value instanceof Integer) {
                item = new IntegerValue(((Integer) value).intValue())  ;
        } else if (value instanceof Long) {
                // Longs keep their full width, while asInt truncates them.
                item = new IntegerValue((Long) value)  ;
        } else if (value instanceof Float) {
                item = new RealValue((Float) value)  ;
        } else if (value instanceof Double) {
                item = new RealValue((Double) value)  ;
        } else if (value instanceof Boolean) {
                item = new BooleanValue((Boolean) value)  ;
        } else if (value instanceof JSONArray) {
                item = new ArrayValue((JSONArray) value);
        } else if (value instanceof JSONObject) {
                item = new DictValue((JSONObject) value);
        } else {
            item = null ;
        }
        return item ;
    }


    @Override
    public String asString() {
        return null;
    }

    @Override
    public HashMap<String,PlistValue> asDict() {
        return values;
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
     * get a boolean value for an item
     * @param key Key for the item
     * @param value Default value return for the key
     * @return Value found for the key or the default value
     */
    public boolean getBoolean(String key, boolean value) {
        // The key is lower-cased to match the stored keys.
        if (values == null)
            return value ;
        PlistValue bValue = values.get(key.toLowerCase());
        // Example: a string "yes" gives false, and an integer 2 gives true.
        return bValue != null ? bValue.asBoolean() : value ;
    }

    /**
     * Method to get an embedded dictionary
     * @param key Key to get the dictionary from
     * @return Dictionary found or null
     */
    public DictValue getDict(String key) {
        if (values == null)
            return null ;
        PlistValue bValue = values.get(key.toLowerCase());
        return bValue instanceof DictValue ? (DictValue) bValue : null ;
    }

    /**
     * Method to get an integer value from an object
     * @param key Key value of the method
     * @param value Default value to return when the key is not present
     * @return Value found for the key or the default value
     */
    public int getInt(String key, int value) {
        if (values == null)
            return value ;
        PlistValue iValue = values.get(key.toLowerCase());
        // A string that is not a number throws NumberFormatException.
        return iValue != null ? iValue.asInt() : value ;
    }

    /**
     * Method used to get an array item from the dictionary
     * @param key Key used from the item
     * @return Item array found or null
     */
    public ArrayValue getArray(String key) {
        if (values == null)
            return null ;
        PlistValue aValue = values.get(key.toLowerCase());
        return aValue instanceof ArrayValue ? (ArrayValue) aValue : null ;
    }

    /**
     * Method to get the string value from a key
     * @param key Key string in plist for the method
     * @param value Default value if the key is not found
     * @return String found for the key or the default value
     */
    public String getString(String key, String value) {
        if (values == null)
            return value ;
        PlistValue sValue = values.get(key.toLowerCase());
        // Arrays and dicts give null here, not the default.
        return sValue != null ? sValue.asString() : value ;
    }

    /**
     * Helper method to merge the entries of another dictionary into this one
     */
    public void merge(DictValue other) {
        if(other == null)
            return ;

        if (values == null)
            values = other.values;
        else if (other.values != null) {
            for (Map.Entry<String, PlistValue> entry : other.values.entrySet()) {
                // On duplicate keys the other dictionary's values override this one's.
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }




}
