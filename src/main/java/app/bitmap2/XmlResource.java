/*
 * Base for resources whose content is XML. Both load paths build a pull parser over either the
 * bytes or the file and pass it to the subclass's parseXml. The boolean it returns is stored in
 * parsed, and parsed becomes false on a parser or I/O exception.
 */
package app.bitmap2;

import android.util.Xml;

import app.database.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResource extends CachedResource {
    private boolean parsed = false;

    public XmlResource(final ResourceKey manager, final DatabaseManager database,
                       final boolean inMemory) {
        super(manager, database, inMemory);
    }

    private void parseStream(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, names are reported as written, prefixes included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(stream, null);

            this.parsed = parseXml(parser);
        } catch (XmlPullParserException pe) {
            this.parsed = false;
        }
    }

    @Override
    protected void loadDataFromBytes() {
        parseStream(new ByteArrayInputStream(data));
        // Bytes are released once parsed.
        data = null;
    }

    @Override
    protected void loadFromFile() {
        FileInputStream in;

        // A failure to open, read or close the file marks the resource as not parsed.
        try {
            in = new FileInputStream(file);
            parseStream(in);
            in.close();
        } catch (IOException e) {
            this.parsed = false;
        }
    }

    /**
     * Subclasses return true when the content was read successfully.
     */
    public abstract boolean parseXml(XmlPullParser parser);
}
