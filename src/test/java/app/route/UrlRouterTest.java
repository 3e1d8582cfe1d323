/*
 * Checks link rewriting through the url_schemas mappings. MainApp's translate turns a link under
 * its base into an app scheme that DeepLink parses, and leaves a link to another host untouched. A
 * UrlRouter built by hand keeps a trailing one-character literal.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util2.PatternTemplate;
import com.meldetec.rutando.archiSevilla.MainApp;

/**
 * Links rewritten by the url_schemas mappings, as MainApp.translate does.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    /** MainApp builds its router from the app's own settings; DeepLink reads the rewritten link. */
    @Test
    @Config(application = MainApp.class)
    public void appLinkIsRewrittenAndParsed() {
        // The cast holds only because the method's @Config makes MainApp the application.
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();

        // The scheme is upper case here, yet the link still matches the base and is rewritten.
        DeepLink card = new DeepLink(app.translate("HTTPS://guides.example.org/ficha/12/A7"));
        assertEquals("showcard://?guide=12&card=A7", card.getUrl());
        assertEquals(6, card.getType());
        assertEquals("", card.getHostAndPath());

        // The host differs from the base, so translate returns the link unchanged.
        DeepLink web = new DeepLink(app.translate("https://elsewhere.test/ficha/12/A7"));
        assertEquals("https://elsewhere.test/ficha/12/A7", web.getUrl());
        assertEquals(1, web.getType());
        assertTrue(web.matches(null));
    }

    @Test
    public void oneCharacterTrailingLiteralIsKept() {
        // The template ends with a single "/" after the placeholder. The match must consume it, so
        // guide is 12 and not "12/".
        UrlRouter router = new UrlRouter("https://guides.test/", new SchemaMapping[] {new SchemaMapping(
                new PatternTemplate("guia/$[guide]/"), new PatternTemplate("showguide://$[guide]"))});
        assertEquals("showguide://12", router.rewrite("https://guides.test/guia/12/"));
    }
}
