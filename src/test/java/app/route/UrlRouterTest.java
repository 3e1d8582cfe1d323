package app.route;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util2.PatternTemplate;

/**
 * Links rewritten by the url_schemas mappings, as MainApp.translate does.
 */
public class UrlRouterTest {

    private static UrlRouter router(String base, String... urlAndSchema) {
        SchemaMapping[] mappings = new SchemaMapping[urlAndSchema.length / 2];
        for (int i = 0; i < mappings.length; i++) {
            mappings[i] = new SchemaMapping(new PatternTemplate(urlAndSchema[2 * i]),
                    new PatternTemplate(urlAndSchema[2 * i + 1]));
        }
        return new UrlRouter(base, mappings);
    }

    @Test
    public void oneCharacterTrailingLiteralIsKept() {
        UrlRouter router = router("https://guides.test/", "guia/$[guide]/", "showguide://$[guide]");
        assertEquals("showguide://12", router.rewrite("https://guides.test/guia/12/"));
    }
}
