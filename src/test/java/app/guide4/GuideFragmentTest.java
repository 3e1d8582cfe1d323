package app.guide4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.GuideFixture;
import app.guide.GuideMap;
import app.guide.Poi;
import app.geometry.DistanceInfo;
import app.maparea.DrawableArea;
import app.guide.RouteItem;
import app.poi.view.PoiInfoView;
import app.poi.view.PoiListAdapter;
import app.poi.view.PoiListFragment;
import app.sensor.SensorTracker;
import app.geo.GeoPoint;
import app.tiles.MapLayer;
import app.tiles.TrailLayer;
import app.server.ServerManager;
import app.server.SessionManager;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import com.meldetec.rutando.archiSevilla.SKView_04.MapRef.MapRefFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The guide's map screen from the app's start: a downloaded guide opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class GuideFragmentTest {

    SKMainActivity activity;
    GuideFragment guide;
    JGMapView map;

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Installs guide 1 as a download leaves it, opens it from the main screen and waits for its layers and metadata. */
    void openGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerManager server = SessionManager.getInstance().getActiveSession();
        DatabaseManager databases = server.getDatabase();
        JgDatabase db = GuideFixture.install(context, databases, 1);
        db.open();
        GuideMap.buildMaps(db, 1, databases);
        db.close();
        // the map's origin on POI 1, away from the other POIs
        JgDatabase app = databases.getDatabase(0);
        app.open();
        app.execSql("UPDATE guias SET xOrig = -667137.7, yOrig = 4493019.6 WHERE id_guia = 1");
        app.close();
        activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        idle(1000);
        JgDatabase catalogue = databases.getDatabase(1);
        catalogue.open();
        RouteItem item = RouteItem.openCached(1, databases, catalogue);
        catalogue.close();
        RouteItem.refreshAll(databases.getDatabase(0));
        idle(100);
        activity.openGuide(item, 0, 0, server.getServerId(), "");
        java.lang.reflect.Field shown = GuideFragment.class.getDeclaredField("poisShown");
        shown.setAccessible(true);
        for (int i = 0; i < 100 && (guide == null || !shown.getBoolean(guide)); ++i) {
            Thread.sleep(50);
            idle(100);
            guide = (GuideFragment) activity.getFragmentManager().findFragmentByTag("GuideFragment");
        }
        // the guide's metadata (its category groups) may load after its POIs
        for (int i = 0; i < 100 && getField("groups") == null; ++i) {
            Thread.sleep(50);
            idle(100);
        }
        map = (JGMapView) guide.getView().findViewById(R.id.mapView);
        idle(1000);
    }

    /** Taps the map where a POI is drawn. */
    void tapOn(Poi poi) {
        DrawableArea area = map.getDrawableArea();
        float scale = map.getContentScale();
        tap((float) (map.getWidth() / 2f + (poi.getPosition().x - area.getCenter().x) / area.getResolution() * scale),
                (float) (map.getHeight() / 2f - (poi.getPosition().y - area.getCenter().y) / area.getResolution() * scale));
    }

    Object getField(String name) throws Exception {
        java.lang.reflect.Field f = GuideFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(guide);
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Fingers on the map's middle row, each half apart from the map's centre. */
    void fingers(long down, long time, int action, int count, float half) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = map.getWidth() / 2f + (i == 0 ? -half : half);
            at[i].y = map.getHeight() / 2f;
        }
        map.dispatchTouchEvent(MotionEvent.obtain(down, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A pinch: two fingers from half apart to another half apart. */
    void pinch(float from, float to) {
        long t = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(t, t, MotionEvent.ACTION_DOWN, 1, from);
        fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, from);
        for (int i = 1; i <= 10; i++)
            fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10);
        fingers(t, t + 220, MotionEvent.ACTION_POINTER_UP | second, 2, to);
        fingers(t, t + 230, MotionEvent.ACTION_UP, 1, to);
        idle(500);
    }

    @Test
    public void openedGuideShowsItsLayersATappedPoisMarkerAndTheReferenceMap() throws Exception {
        openGuide();
        GuideMap guideMap = (GuideMap) getField("guideMap");
        java.lang.reflect.Field renderer = JGMapView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        MapRenderer layers = (MapRenderer) renderer.get(map);
        assertEquals(1, layers.getOverlays().size());
        // the tile layer of the guide's map under its trail
        assertEquals(MapLayer.class, layers.getLayers().get(0).getClass());
        assertTrue(layers.getLayers().get(1) instanceof TrailLayer);
        // the guide's area leaves a pinch room to zoom in and out
        assertTrue(map.getDrawableArea().getMaxZoom() > map.getDrawableArea().getMinZoom() + 0.5);
        TextView scale = guide.getView().findViewById(R.id.scaleText_1);
        assertFalse(scale.getText().toString().isEmpty());

        Poi poi = guideMap.getPoi("1");
        tapOn(poi);
        assertTrue(poi.getZoomRange().isSelected());
        assertEquals(2, map.getChildCount());
        assertSame(poi, ((PoiInfoView) map.getChildAt(1)).getItem());

        // the Categories list holds the guide's four POIs
        guide.getView().findViewById(R.id.btnFilteredList).performClick();
        idle(500);
        ListView categories = activity.getFragmentManager().findFragmentByTag("FilteredPOIListFragment").getView().findViewById(R.id.listView);
        // each row shows its POI's number
        assertEquals("1", ((TextView) settle(categories, 4).getView(0, null, categories).findViewById(R.id.indexLabel)).getText().toString());

        // the reference map of the guide's area opens from its button
        guide.getView().findViewById(R.id.btnMapRef).performClick();
        idle(500);
        assertTrue(activity.getFragmentManager().findFragmentByTag("MapRefFragment") instanceof MapRefFragment);

        // its rectangle dragged to the left moves the map west, as far as the guide's area allows
        View ref = activity.getFragmentManager().findFragmentByTag("MapRefFragment").getView().findViewById(R.id.mapRefView);
        View bounds = ref.findViewById(R.id.boundsRect);
        float x = bounds.getTranslationX() + bounds.getWidth() / 2f, y = bounds.getTranslationY() + bounds.getHeight() / 2f;
        double before = map.getCenter().x;
        long t = SystemClock.uptimeMillis();
        ref.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ref.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 20, y, 0));
        ref.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 40, y, 0));
        idle(1000);
        assertTrue(map.getCenter().x < before);

        // pinches zoom out and in as far as the area allows: the map's zoom is the one it shows
        double zoom = map.getZoom();
        pinch(150, 50);
        assertTrue(map.getZoom() <= zoom);
        assertEquals(map.getDrawableArea().getZoom(), map.getZoom(), 1e-9);
        zoom = map.getZoom();
        pinch(50, 150);
        assertTrue(map.getZoom() >= zoom);
        assertEquals(map.getDrawableArea().getZoom(), map.getZoom(), 1e-9);
    }

    @Test
    public void poiPickedInTheSearchedListIsCentredOnTheMap() throws Exception {
        openGuide();
        guide.getView().findViewById(R.id.btnPoiList).performClick();
        idle(1000);
        PoiListFragment list = (PoiListFragment) activity.getFragmentManager().findFragmentByTag("POIListFragment");
        ((SearchView) list.getView().findViewById(R.id.searchView)).setQuery("salvador", false);
        ListView rows = list.getView().findViewById(R.id.listView);
        for (int i = 0; i < 20 && rows.getAdapter().getCount() != 2; ++i) {
            Thread.sleep(50);
            idle(100);
        }
        // The section of the POI's group, then the POI.
        assertEquals(2, rows.getAdapter().getCount());
        // the category filter offers the guide's categories; the row shows the POI's name
        assertEquals(3, ((Spinner) list.getView().findViewById(R.id.itemList)).getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Church of El Salvador", ((TextView) row.findViewById(R.id.descripTitle)).getText().toString());
        DistanceInfo before = new DistanceInfo(map.getCenter());
        row.performClick();
        idle(1000);

        // The map moves to the POI as far as the guide's area allows, and shows its marker.
        Poi poi = ((GuideMap) getField("guideMap")).getPoi("3");
        assertSame(poi, ((PoiInfoView) map.getChildAt(1)).getItem());
        assertTrue(map.getCenter().distanceTo(poi.getPosition()) < before.distanceTo(poi.getPosition()) / 2);
    }

    /** Rows of the list once its filter pass settles at the given count. */
    static ListAdapter settle(ListView rows, int count) throws Exception {
        for (int i = 0; i < 20 && rows.getAdapter().getCount() != count; ++i) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals(count, rows.getAdapter().getCount());
        return rows.getAdapter();
    }

    @Test
    public void nearMeSortsThePoiListByTheLocationOnlyWhileOn() throws Exception {
        openGuide();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        guide.getView().findViewById(R.id.btnPoiList).performClick();
        idle(1000);
        View list = activity.getFragmentManager().findFragmentByTag("POIListFragment").getView();
        ListView rows = list.findViewById(R.id.listView);
        // Four POIs in two sections.
        settle(rows, 6);

        Poi poi = ((GuideMap) getField("guideMap")).getPoi("4");
        GeoPoint here = poi.getPosition().toGeoPoint();
        View nearMe = list.findViewById(R.id.viewNearMe);

        // Near me switched on and off before there is a location: a location that comes later
        // leaves the list as it is.
        nearMe.performClick();
        nearMe.performClick();
        SensorTracker.getInstance().setSimulatedLocation(here.x, here.y, 0);
        Thread.sleep(200);
        idle(500);
        assertEquals(6, rows.getAdapter().getCount());

        // Near me on, at POI 4: the POIs alone, nearest first.
        nearMe.performClick();
        assertSame(poi, ((PoiListAdapter.PoiRow) settle(rows, 4).getItem(0)).getPoi());
    }
}
