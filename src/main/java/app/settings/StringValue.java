package app.settings;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to handle the structure of an string value
 */
public class StringValue implements PlistValue {

    // String  contained in the StringValue class
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }


    /**
     * Generate a string value  value from an object
     * @param parser Parser with the content to be stored
     * @throws IOException In case something fails
     * @throws XmlPullParserException In case something fails in parser
     */
    public StringValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element stores the empty string, not null.
        String value = "" ;
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            // Go to the next tag
            parser.nextTag();
        }
        this.value = value ;
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public HashMap<String,PlistValue> asDict() {
        return null;
    }

    @Override
    public int asInt() {
        // Throws NumberFormatException for text that is not a number, and for a null value.
        return Integer.parseInt(value);
    }

    @Override
    public boolean asBoolean() {
        // Only "true", in any case, gives true.
        return Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        return asString();
    }


}
