package app.bitmap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads typed attributes of the parser's current element and walks its child elements.
 * The "container" is the element the parser is in: the current element at its start tag or
 * inside its text, the enclosing element at an end tag, the document before the root.
 */
public class XmlAttributeReader {

    private final XmlPullParser parser;

    public XmlAttributeReader(XmlPullParser parser) {
        this.parser = parser;
    }

    /** The attribute's value, or defaultValue when the element has no such attribute. */
    public String getString(String name, String defaultValue) {
        // Attributes are matched by name alone, with no namespace.
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }

    public boolean hasAttribute(String name) {
        return parser.getAttributeValue(null, name) != null;
    }

    public int getInt(String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        if (value != null) {
            try {
                // Trimmed, so " 12 " reads as 12; too large for an int gives the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    public float getFloat(String name, float defaultValue) {
        String value = parser.getAttributeValue(null, name);
        if (value != null) {
            try {
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return defaultValue;
    }

    public double getDouble(String name, double defaultValue) {
        String value = parser.getAttributeValue(null, name);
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
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        if (value != null) {
            value = value.trim();
            if (value.equalsIgnoreCase("true") || value.equals("1"))
                return true;
            if (value.equalsIgnoreCase("false") || value.equals("0"))
                return false;
        }
        return defaultValue;
    }

    private int containerDepth() throws XmlPullParserException {
        int depth = parser.getDepth();
        // At an end tag the depth still counts the element being closed, so one is subtracted.
        // Example: at the root's start tag the container depth is 1, at its end tag 0.
        return parser.getEventType() == XmlPullParser.END_TAG ? depth - 1 : depth;
    }

    /**
     * Moves to the next start tag with that name inside the container: among its children, or
     * among all its descendants when deep is true; other children are skipped whole.
     * @return false, at the container's end tag, when there is none
     */
    public boolean nextElement(String name, boolean deep) throws XmlPullParserException, IOException {
        // Fixed before moving, so the search stays bounded by where it began.
        int container = containerDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // An end tag at or above the container depth closes the container.
            if (event == XmlPullParser.END_TAG && parser.getDepth() <= container)
                return false;
            if (event == XmlPullParser.START_TAG) {
                // In shallow mode only direct children, one level below the container, match.
                if (name.equals(parser.getName()) && (deep || parser.getDepth() == container + 1))
                    return true;
                // Called at the child's start tag, this runs to that child's end tag, so nothing
                // inside it can match.
                if (!deep)
                    skipTag();
            }
        }
        // Reached when the container is the document itself.
        return false;
    }

    /** Moves to the end tag of the container (at an end tag, that of the enclosing element). */
    public void skipTag() throws XmlPullParserException, IOException {
        int container = containerDepth();
        // At a start tag this runs to its matching end tag; at an end tag it runs to the enclosing
        // element's end tag.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == container)) {
            event = parser.next();
        }
    }

    /** Moves to the end tag of the current element; at an end tag it stays there. */
    public void endElement() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.END_TAG)
            skipTag();
    }

    /**
     * Reads the text of the current element and moves to its end tag; text inside child elements
     * is included.
     * @return the text, or defaultValue when the element has none
     */
    public String readText(String defaultValue) throws XmlPullParserException, IOException {
        int container = containerDepth();
        StringBuilder text = new StringBuilder();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == container)) {
            event = parser.next();
            // Text events are collected until the container's end tag, so text inside child
            // elements is included.
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)
                text.append(parser.getText());
        }
        // Whitespace-only text is returned as it is, not replaced by the default.
        return text.length() > 0 ? text.toString() : defaultValue;
    }
}
