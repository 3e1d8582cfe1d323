package app.poi.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bitmap.TextManager;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.geo.GeoPoint;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.GuideFixture;
import app.guide.GuideMap;
import app.guide.ListenerStub;
import app.guide.Poi;
import app.guide.RouteStep;
import app.marker.MapOverlay;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;

@RunWith(RobolectricTestRunner.class)
public class PoiListAdapterTest {
    private PoiListAdapter adapter;
    private boolean filtered;

    @Before
    public void loadGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Process-wide managers and settings are set up before the guide is installed and loaded.
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        DatabaseManager databases = new DatabaseManager(context, "");
        // The guide database is changed below before GuideMap reads it, so the load sees the new
        // column and the showGPS change.
        JgDatabase guide = GuideFixture.install(context, databases, 1);
        guide.open();
        // The section titles with their position and count.
        guide.execSql("ALTER TABLE pois_grupos ADD COLUMN descripEN TEXT DEFAULT '$[position]/$[count]'");
        // POI 4 shows no GPS position, so near me lists it after the located ones.
        guide.execSql("UPDATE pois SET showGPS = 0 WHERE id = '4'");
        guide.close();
        GuideMap map = new GuideMap(1, databases);
        final boolean[] done = {false};
        map.addListener(new ListenerStub() {
            @Override
            public void onTouchDown(GuideMap m, MapOverlay pois) {
            }

            @Override
            public void onCameraEnd(GuideMap m) {
                done[0] = true;
            }
        });
        map.startLoad();
        // Waits at most 200 x 50 ms = 10 s for onCameraEnd, idling the main looper each time so
        // posted callbacks run. After the limit the test goes on even if the load has not ended.
        for (int i = 0; i < 200 && !done[0]; ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Poi> pois = new ArrayList<>(map.getPois(new Poi.PoiFilter(true)));
        // Sorting by POI id gives the adapter a fixed input order, whatever order getPois returns.
        Collections.sort(pois, (a, b) -> a.getPoiId().compareTo(b.getPoiId()));
        adapter = new PoiListAdapter(pois, RouteStep.SEQ_ROUTE, context);
    }

    /** Runs a filtering pass (the search text, or null to keep it) and waits for its result. */
    private void search(String text) throws InterruptedException {
        filtered = false;
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                filtered = true;
            }
        });
        // The filter posts its result to the main looper, so idling it lets onFilterComplete run.
        // Waits at most 200 x 10 ms = 2 s.
        for (int i = 0; i < 200 && !filtered; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows shown: a POI by its id, a section header by its position/count title. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // A row is either a PoiRow or a SectionRow; any other row type would throw a
            // ClassCastException here.
            s.append(row instanceof PoiListAdapter.PoiRow ? ((PoiListAdapter.PoiRow) row).getPoi().getPoiId()
                    : "[" + ((PoiListAdapter.SectionRow) row).getGroup().getDescription() + "]").append(' ');
        }
        return s.toString().trim();
    }

    /** POIs come in sections; search text and a category keep the sections that still hold POIs. */
    @Test
    public void searchAndCategoryKeepTheirSections() throws Exception {
        assertEquals("[1/2] 1 2 [2/2] 3 4", rows());
        search("plaza");
        assertEquals("[1/1] 2", rows());
        // The empty text clears the "plaza" search before the category is set.
        search("");
        // category c11, the churches (POIs 1 and 3)
        adapter.setQuery("c11");
        // Null keeps the search text and re-runs the filter with the query set just above.
        search(null);
        assertEquals("[1/1] 1 [2/1] 3", rows());
    }

    /** Near me lists the POIs by distance without sections, also when the search text changes. */
    @Test
    public void nearMeOrdersByDistance() throws Exception {
        // No search text has been given yet.
        adapter.setNearMeEnabled(true);
        // At Plaza Nueva (POI 2): the Salvador (3) is nearer than the cathedral (1); 4 has no position.
        adapter.updateLocation(new GeoPoint(-5.9957, 37.3889));
        search(null);
        assertEquals("2 3 1 4", rows());
        // With near me on, the text "a" still keeps all four POIs in their distance order.
        search("a");
        assertEquals("2 3 1 4", rows());
        adapter.setNearMeEnabled(false);
        search(null);
        assertEquals("[1/2] 1 2 [2/2] 3 4", rows());
    }
}
