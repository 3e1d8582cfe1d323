package app.route;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.DictValue;
import app.settings.PlistSettings;
import app.util2.PatternTemplate;

/**
 * Links rewritten by the url_schemas mappings, as MainApp.translate does.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    /** The router MainApp.onCreate builds from the app's own settings. */
    @Test
    public void appLinkIsRewrittenToTheSchemeOfItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        PlistSettings.loadFromAssets(context, "appData.plist");
        PlistSettings settings = PlistSettings.getInstance();
        settings.merge(DictValue.loadFromResource(context,
                context.getResources().getIdentifier("app_data", "raw", context.getPackageName())));
        UrlRouter router = UrlRouter.Companion.create(settings.getString("base_url_schema", ""),
                settings.getArray("url_schemas").getList());

        assertEquals("showcard://?guide=12&card=A7", router.rewrite("HTTPS://guides.example.org/ficha/12/A7"));
        assertEquals("https://elsewhere.test/ficha/12/A7", router.rewrite("https://elsewhere.test/ficha/12/A7"));
    }

    @Test
    public void oneCharacterTrailingLiteralIsKept() {
        UrlRouter router = new UrlRouter("https://guides.test/", new SchemaMapping[] {new SchemaMapping(
                new PatternTemplate("guia/$[guide]/"), new PatternTemplate("showguide://$[guide]"))});
        assertEquals("showguide://12", router.rewrite("https://guides.test/guia/12/"));
    }
}
