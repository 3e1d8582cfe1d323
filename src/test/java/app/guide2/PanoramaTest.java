package app.guide2;

import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    /** A card's panorama from its XML: every angle, fovmin and fovmax included, comes in degrees and is kept in radians. */
    @Test
    public void readsThePanoramaAnglesInRadians() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        DatabaseManager databases = new DatabaseManager(context, "");
        JgDatabase guide = GuideFixture.install(context, databases, 1);
        // Card 4's panorama list, and the pano tables keyed as Panorama reads them.
        guide.open();
        if (!guide.hasColumn("pano", "id_pano")) {
            guide.execSql("ALTER TABLE pano ADD COLUMN id_pano INTEGER");
            guide.execSql("UPDATE pano SET id_pano = id");
        }
        if (!guide.hasColumn("pano_levels", "level")) {
            guide.execSql("ALTER TABLE pano_levels ADD COLUMN level INTEGER DEFAULT 0");
        }
        guide.execSqlArgs("UPDATE pois_fichas SET pano = ? WHERE id = 4",
                new Object[] { "<panoramicas><pano id=\"1\" fov=\"60\" fovmin=\"30\" fovmax=\"90\" hangle=\"180\"/></panoramicas>" });
        guide.close();

        ArrayList<Panorama> panos = PoiCard.loadPanos("4", 1, databases);
        assertEquals(1, panos.size());
        Panorama pano = panos.get(0);
        assertEquals(Math.PI / 3, pano.getFov(), 1e-5);
        assertEquals(Math.PI / 6, pano.getFovMin(), 1e-5);
        assertEquals(Math.PI / 2, pano.getFovMax(), 1e-5);
        assertEquals(Math.PI, pano.getHAngle(), 1e-5);
        CachedResource.invalidateResources(1);
    }
}
