/*
 * Loads the app's appData.plist into the PlistSettings singleton and checks a few scalar values.
 * It then merges the raw app_data resource over it. The plist's values survive the merge, and
 * app_data adds the url_schemas and servers arrays.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlistSettingsTest {

    /** The app's own appData.plist, with res/raw/app_data merged over it as MainApp.onCreate does. */
    @Test
    public void loadsThePlistAndMergesAppData() {
        Context context = RuntimeEnvironment.getApplication();
        // Fills the singleton, so getInstance must come after it.
        PlistSettings.loadFromAssets(context, "appData.plist");
        PlistSettings settings = PlistSettings.getInstance();
        // the plist's values (its arrays would be skipped)
        assertEquals(4000, settings.getInt("logoDuration", 10000));
        assertFalse(settings.getBoolean("singleGuide", true));
        assertEquals("https://guides.example.org/", settings.getString("base_url_schema", ""));

        settings.merge(DictValue.loadFromResource(context,
                context.getResources().getIdentifier("app_data", "raw", context.getPackageName())));
        // the plist's values stay, app_data's arrays join them
        assertEquals(4000, settings.getInt("logoDuration", 10000));
        ArrayValue schemas = settings.getArray("url_schemas");
        assertNotNull(schemas);
        assertEquals("guia/$[guide]", schemas.getList().get(0).asDict().get("url").asString());
        ArrayValue servers = settings.getArray("servers");
        // One server entry, pointing at localhost on port 8765.
        assertEquals(1, servers.size());
        DictValue server = (DictValue) servers.getList().get(0);
        assertEquals("localhost", server.getString("hostName", null));
        assertEquals(8765, server.getInt("port", -1));
    }
}
