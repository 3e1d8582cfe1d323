/*
 * Loads guide 1 through GuideMap as a downloaded guide: the @Before step installs it with
 * GuideFixture, hides POI 4 and clears POI 2's showRef. The test then builds the guide's map
 * resources and starts an asynchronous load. It pumps the main looper until a listener has seen
 * every stage, then checks the stage order for that listener and for one added afterwards. It
 * finishes with a refresh, a POI duplicate and three POI filters.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.marker.MapOverlay;
import app.marker.ZoomRange;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;
import app.tiles.TrailLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideMapTest {

    private DatabaseManager databases;

    /** Records the stages a GuideMap hands its listener. */
    private static class Stages extends ListenerStub {
        /**
         * One label per callback, in call order; the POI and trail labels carry their counts, so
         * the asserted strings also check how many items each stage delivered.
         */
        final ArrayList<String> seen = new ArrayList<>();

        @Override
        public void onMarkerTapped(GuideMap map, ParamMap resources) { seen.add("resources"); }
        @Override
        public void onTouchDown(GuideMap map, MapOverlay pois) { seen.add("pois " + pois.getItems().size()); }
        @Override
        public void onRouteAreaChange(GuideMap map, RouteArea mapRef) { seen.add("mapRef"); }
        /**
         * The callback names differ from the labels recorded; the assertions compare only the
         * labels.
         */
        @Override
        public void onCameraStart(GuideMap map) { seen.add("accesses"); }
        @Override
        public void onTouchMove(GuideMap map, TrailLayer trails) { seen.add("trails " + trails.getPaths().size()); }
        @Override
        public void onTouchUp(GuideMap map, MapOverlay carto) { seen.add("carto"); }
        @Override
        public void onCameraEnd(GuideMap map) { seen.add("done"); }
    }

    @Before
    public void installGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        databases = new DatabaseManager(context, "");
        JgDatabase guide = GuideFixture.install(context, databases, 1);
        guide.open();
        // These two edits are what the filter assertions separate: POI 4 is missing from the
        // visible list, and POIs 2 and 4 from the highlighted one.
        guide.execSql("UPDATE pois SET hidden = 1 WHERE id = '4'");
        guide.execSql("UPDATE pois SET showRef = 0 WHERE id = '2'");
        guide.close();
        GuideMap.baseWidth = 1;
        GuideMap.baseHeight = 1;
    }

    /**
     * Sorted so the comparisons do not depend on the order getPois returns.
     */
    private static List<String> ids(List<Poi> pois) {
        ArrayList<String> ids = new ArrayList<>();
        for (Poi poi : pois) {
            ids.add(poi.getPoiId());
        }
        Collections.sort(ids);
        return ids;
    }

    /** The downloaded guide loads through its stages; a listener added late gets the stages already done. */
    @Test
    public void loadsTheGuideInStages() throws Exception {
        // Acquired under the same type 7 and sub path that install wrote to, and released after,
        // so the acquire and release calls stay paired.
        JgDatabase guide = databases.acquire(7, 1, databases.buildSubPath(7, "1.db"));
        guide.open();
        GuideMap.buildMaps(guide, 1, databases);
        guide.close();
        databases.release(7, 1);
        // buildMaps writes the poimap resource file that the load below reads.
        assertTrue(guide.resourceFileNamed("poimap").exists());

        GuideMap map = new GuideMap(1, databases);
        Stages early = new Stages();
        map.addListener(early);
        map.startLoad();
        // Waits at most 200 rounds of 50 ms, about 10 s, idling the main looper each round so the
        // callbacks the load posts are delivered.
        for (int i = 0; i < 200 && !early.seen.contains("done"); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[resources, pois 4, mapRef, accesses, trails 1, carto, done]", early.seen.toString());

        Stages late = new Stages();
        map.addListener(late);
        // Asserted straight after addListener with no looper idle, so a late listener gets the
        // finished stages replayed at once, in its own order.
        assertEquals("[pois 4, accesses, trails 1, carto, mapRef, resources, done]", late.seen.toString());
        assertNotNull(map.getPoi("1").getZoomRange().getIcon());
        assertEquals(1, map.getDefaultTrail().getId());

        // refreshLayers keeps a visible POI shown; a POI's duplicate keeps its icons.
        ZoomRange icon = map.getPoi("1").getZoomRange();
        map.refreshLayers();
        assertTrue(icon.isShownAt(icon.getMinZoom()));
        // The copy at 10, 10 keeps the original's icon, whose label at 6 is "1".
        assertEquals("1", new Poi(map.getPoi("1"), 10, 10).getIconLabel(6));

        // The POI filters: visible only, by icon name, highlighted.
        assertEquals("[1, 2, 3]", ids(map.getPois(new Poi.PoiFilter(true))).toString());
        // The names are passed as one semicolon-separated string.
        assertEquals("[1, 3]", ids(map.getPois(new Poi.NameFilter(false, "1; 3"))).toString());
        assertEquals("[1, 3]", ids(map.getPois(new Poi.HighlightFilter(true))).toString());
        map.release();
    }
}
