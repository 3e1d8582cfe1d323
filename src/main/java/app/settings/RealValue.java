package app.settings;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to handle the structure of a real number
 */
public class RealValue implements PlistValue {

    // Real value value contained in the RealValue class
    private final double value;

    public RealValue(double value) {
        this.value = value;
    }


    /**
     * Constructor to create a RealValue value from a string representation of the value
     * @param parser Parser with the content to be stored
     * @throws IOException In case something fails
     * @throws XmlPullParserException In case something fails in parser
     */
    public RealValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        double value = 0.0 ;
        if (parser.next() == XmlPullParser.TEXT) {
            // Text that is not a number throws NumberFormatException; an empty element gives 0.0.
            value = Double.parseDouble(parser.getText());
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
        // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0.
        return (int) value;
    }

    @Override
    public boolean asBoolean() {
        // NaN counts as true, since it is not equal to 0.0.
        return (value != 0.0);
    }

    @Override
    public String toString() {
        return asString();
    }


}
