package app.settings;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This singleton class manages all the settings in the application read from a plist file
 */
public class PlistSettings {

    private static final String namespace = null ;

    private static PlistSettings instance ;
    private DictValue root = null ;

    /**
     * Returns null until loadFromAssets or setInstance has run.
     */
    public static PlistSettings getInstance() { return instance ; }

    /**
     * Loads a plist settings instance from an asset data
     * @param context Context used to access the assets
     * @param resName Resource name
     */
    public static void loadFromAssets(Context context, String resName) {
        InputStream in;
        try {
            in = context.getAssets().open(resName);
        } catch (IOException exc) {
            Log.e("JGSettingsManager", "Input PList Asset " + resName +" not exist") ;
            in = null ;
        }
        // A missing asset still installs an instance, with empty settings.
        setInstance(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException exc) {
                Log.e("JGSettingsManager", "Error in close plist Data ") ;
            }
        }
    }

    public static void setInstance(InputStream in) {
        // Replaces any earlier instance, so settings merged into it are lost.
        instance =  new PlistSettings(in) ;
    }


    public PlistSettings(InputStream in) {
        // A null stream leaves the settings empty
        if (in == null)
            return ;
        // Parse errors are only logged, and any dict already parsed stays in place.
        try {
            parse(in);
        } catch (IOException exc) {
            Log.e("JGSettingsManager", "Input IO PList exception");
        } catch (XmlPullParserException exc)  {
            Log.e("JGSettingsManager", "Input PList incorrect");
        }
    }

    /**
     * Parser to get the document structure from an stream
     * @param in Input stream
     * @throws IOException Error in IO with the parser
     * @throws XmlPullParserException Error in format and scanning of the parser
     */
    public void  parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false) ;
        parser.setInput(in, null);
        // The root must be a plist element, or require throws XmlPullParserException.
        parser.nextTag() ;
        parser.require(XmlPullParser.START_TAG, namespace, "plist");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue ;
            // If the plist holds more than one dict, the last one becomes the root.
            if (parser.getName().equals("dict"))
                root = new DictValue(parser) ;
        }
    }

    public boolean getBoolean(String key, boolean value) {
        return root != null ? root.getBoolean(key, value) : value ;
    }

    public DictValue getDict(String key) {
        return root != null ? root.getDict(key) : null ;
    }

    public int getInt(String key, int value) {
        return root != null ? root.getInt(key, value) : value ;
    }

    public ArrayValue getArray(String key ) {
        return root != null ?  root.getArray(key) : null ;
    }

    public String getString(String key, String value) {
        return root != null ? root.getString(key, value) : value ;
    }

    public void merge(DictValue dictionary) {
        // The first merge adopts the given dictionary itself, so later merges also change it.
        if (root == null)
            root = dictionary ;
        else
            root.merge(dictionary);
    }

}
