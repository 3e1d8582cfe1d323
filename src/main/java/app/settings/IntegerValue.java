package app.settings;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to handle the structure of an integer number
 */
public class IntegerValue implements PlistValue {

    //Value  contained in the IntegerValue class
    private final long value;

    public IntegerValue(long value) {
        this.value = value;
    }


    /**
     * Generate a integer value from an object
     * @param parser Parser with the content to be stored
     * @throws IOException In case something fails
     * @throws XmlPullParserException In case someting fails in parser
     */
    public IntegerValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        long value = 0 ;
        if (parser.next() == XmlPullParser.TEXT) {
            // Text that is not a whole number throws NumberFormatException; an empty element gives
            // 0.
            value = Long.parseLong(parser.getText());
            // Go to the next tag
            parser.nextTag();
        }
        this.value = value ;
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public HashMap<String, PlistValue> asDict() {
        return null;
    }

    @Override
    public int asInt() {
        // Cast to int keeps only the low 32 bits, so 4294967297 becomes 1.
        return (int) value;
    }

    @Override
    public boolean asBoolean() {
        // Any nonzero value, including a negative one, counts as true.
        return (value != 0);
    }

    @Override
    public String toString() {
        return asString();
    }


}
