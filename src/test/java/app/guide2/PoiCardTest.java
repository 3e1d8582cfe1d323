package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bitmap.TextManager;
import app.bitmap2.CachedResource;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.GuideFixture;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PoiCardTest {

    /** A POI's card: its position, and its head and body HTML, the head with the app's card template in it. */
    @Test
    public void buildsTheCardHtmlFromTheTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        // English is selected before the card is built, so its English metadata row is read.
        TextManager.getInstance().selectLanguage(Collections.singletonList("en"));
        DatabaseManager databases = new DatabaseManager(context, "");
        JgDatabase guide = GuideFixture.install(context, databases, 1);
        // Card 1's English metadata row gets a head that asks for the template.
        guide.open();
        // The marker the card replaces with the app's template.
        byte[] head = "<html><head><!--template--></head>".getBytes(StandardCharsets.UTF_8);
        // INSERT OR REPLACE writes the row whether or not the sample guide already has id 210;
        // dataSize is the blob's length.
        guide.execSqlArgs("INSERT OR REPLACE INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (210, 5, ?, 1, 0, 0, ?)",
                new Object[] { head.length, head });
        // Points card 1's metadata at the new head resource.
        guide.execSql("UPDATE pois_metadata SET head_res = 210, emptyHead = 0 WHERE id = 1");
        guide.close();

        // The guide stays open while its card is shown, as the guide screen holds it.
        databases.acquire(7, 1, databases.buildSubPath(7, "1.db"));
        PoiCard card = new PoiCard(context, 1, databases, "1", null);
        // The position is checked to 1e-9.
        assertEquals(-5.9930, card.getPosition().x, 1e-9);
        assertEquals(37.3858, card.getPosition().y, 1e-9);
        PoiMetadata metadata = card.getMetadata();
        String headHtml = metadata.getHeadHtml();
        assertTrue(headHtml, headHtml.startsWith("<html><head><meta name=\"viewport\""));
        assertTrue(headHtml.contains("<style type=\"text/css\">"));
        // The marker does not survive in the built head.
        assertFalse(headHtml.contains("<!--template-->"));
        assertTrue(metadata.getBodyHtml().contains("<h1>Catedral</h1>"));
        // Closing the guide drops its resources from the resource cache.
        CachedResource.invalidateResources(1);
    }
}
