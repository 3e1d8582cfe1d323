/*
 * Drives JGARView and its MarkerGLRenderer on the test thread, because there is no GL surface.
 * setUp reads the private renderer through reflection and installs a listener that records every
 * selection and the last in-range list. It then gives the renderer a 1080 by 1920 surface. Each
 * test places items relative to CENTER, renders with frame(), and then taps, sends orientation
 * readings or picks a row in PanoListAdapter. screenPointOf projects an item through the
 * renderer's matrix so that taps land where the item is drawn.
 */
package com.meldetec.library.extensions.arrows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.bitmap.StringCache;
import app.bitmap.TextManager;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.geometry.DistanceInfo;
import app.guide.IconLoader;
import app.guide.PackageRegistry;
import app.guide.Poi;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;
import app.texture.GLTextureCache;
import app.texture.TextureEntry;
import com.meldetec.rutando.archiSevilla.R;
import events.ViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.panorama.PanoListAdapter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The AR view with its renderer driven frame by frame on this thread, as the GL thread would (there
 * is no GL surface under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class JGARViewTest {
    /**
     * Camera point; hotspot() places items at east/north offsets from it, in the units that
     * setRangeVision limits.
     */
    private static final DistanceInfo CENTER = new DistanceInfo(-667000, 4500000);

    private JGARView view;
    private MarkerGLRenderer renderer;
    /**
     * A copy of the items from each onSelectionChanged call, in call order; an empty entry records
     * a cleared selection.
     */
    private final List<ArrayList<ARItem>> selections = new ArrayList<>();
    /**
     * The last list onItemsUpdated reported; it stays null until a frame reports one.
     */
    private ArrayList<ARItem> inRange;

    @Before
    public void setUp() throws Exception {
        view = new JGARView(RuntimeEnvironment.getApplication(), null);
        // Reflection reads the view's private renderer so the test can call onDrawFrame itself in
        // place of a GL thread.
        Field field = JGARView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        renderer = (MarkerGLRenderer) field.get(view);
        view.setListener(new ViewListener() {
            @Override
            public void onSelectionChanged(JGARView v, ArrayList<ARItem> items) {
                selections.add(new ArrayList<>(items));
            }

            @Override
            public void onItemsUpdated(JGARView v, ArrayList<ARItem> items) {
                inRange = new ArrayList<>(items);
            }

            @Override
            public boolean isSelectable(JGARView v, ARItem item) {
                // Items whose data is null are reported as not selectable.
                return item.getData() != null;
            }
        });
        // Sets the viewport that screenPointOf assumes: its 540 and 960 are half of 1080 and 1920.
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    private ARItem hotspot(String poiId, double east, double north) {
        TextureEntry totem = new TextureEntry("totem", 0, 0, 0, 1);
        totem.offsetBounds(0, 0, 64, 128);
        // Offsets are added to CENTER, so hotspot("poi1", 0, 50) sits at (-667000, 4500050), 50
        // north of the camera.
        return new ARItem(new DistanceInfo(CENTER.x + east, CENTER.y + north), 0, totem, totem, null, poiId);
    }

    private void frame() {
        // Called with null because there is no GL context to pass.
        renderer.onDrawFrame(null);
        // Runs whatever the frame posted to the main thread, so listener results are in place
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap; idling 500 ms afterwards lets any
        // delayed tap handling finish.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Screen point where the middle of an item's quad is drawn.
     */
    private float[] screenPointOf(ARItem item) {
        // Rebuilds the quad's middle in world space: screenPoint x becomes world x, screenPoint y
        // becomes minus z, and the height is offsetZ - 1 + (scaleLimit - 0.5) * baseScale.
        float[] world = {item.screenPoint.x, item.offsetZ - 1 + (item.scaleLimit - 0.5f) * item.baseScale, -item.screenPoint.y, 1};
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, renderer.getMatrix(0), 0, world, 0);
        // Perspective divide, then viewport mapping: normalized 0 maps to pixel 540 across and 960
        // down, with y flipped because screen y grows downward.
        return new float[]{(clip[0] / clip[3] + 1) * 540, (1 - clip[1] / clip[3]) * 960};
    }

    @Test
    public void tapOnHotspotSelectsItAndSecondTapReportsItAgain() {
        // The hotspots lie 50 north, 60 south and 300 east; with a range of 100 the east one is
        // left out.
        ARItem ahead = hotspot("poi1", 0, 50);
        ARItem behind = hotspot("poi2", 0, -60);
        ARItem far = hotspot("poi3", 300, 0);
        view.setCameraPoint(CENTER);
        view.setRangeVision(100);
        view.setItems(Arrays.asList(ahead, behind, far));
        view.setImageListGL(new GLTextureCache(new File("panomap")));
        // Heading and pitch are snapped to 0, which faces the view toward "ahead" (the assertions
        // check that only it is highlighted).
        view.snapTo(0, 0);
        frame();

        // Items within the range, farthest first; only the one ahead is in view.
        assertEquals(Arrays.asList(behind, ahead), inRange);
        assertTrue(ahead.isHighlighted());
        assertFalse(behind.isHighlighted());

        float[] p = screenPointOf(ahead);
        tap(p[0], p[1]);
        assertTrue(ahead.isSelected());
        assertEquals(Arrays.asList(Arrays.asList(ahead)), selections);

        // A second tap on the selected item reaches the listener again, which opens its card.
        tap(p[0], p[1]);
        // Tapping the item again while it is selected still calls onSelectionChanged, with the
        // same item.
        assertEquals(2, selections.size());
        assertSame(ahead, selections.get(1).get(0));

        // A tap beside it clears the selection.
        tap(p[0] + 500, p[1]);
        assertFalse(ahead.isSelected());
        // The third callback carries an empty list, meaning nothing is selected.
        assertEquals(0, selections.get(2).size());
    }

    /**
     * Hotspots built from a guide's POI rows as PanoFragment builds them; the list shows the ones in
     * range, and picking a row selects its item in the view.
     */
    @Test
    public void listedHotspotPickedFromListIsSelected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Settings and TextManager must be loaded before withLanguageSuffix can name the
        // description column.
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        JgDatabase db = new JgDatabase(new File(context.getCacheDir(), "guide.db"));
        db.open();
        // Two rows built in SQL: p1 is 50 north of CENTER and p2 is 300 east, so only p1 falls
        // within a range of 100.
        CursorReader rows = db.query("SELECT 'p1' AS id, -667000 AS xp, 4500050 AS yp, 2 AS zp, 'Museo' AS "
                + TextManager.getInstance().withLanguageSuffix("descrip")
                + " UNION ALL SELECT 'p2', -666700, 4500000, 0, 'Torre'");
        GLTextureCache panoMap = new GLTextureCache(new File("panomap"));
        // The guide loader's own constructor of a POI from its row.
        Constructor<Poi> fromRow = Poi.class.getDeclaredConstructor(CursorReader.class, int.class, DatabaseManager.class,
                GLTextureCache.class, HashMap.class, StringCache.class, PackageRegistry.class);
        fromRow.setAccessible(true);
        ArrayList<ARItem> hotspots = new ArrayList<>();
        while (rows.advance()) {
            // Only the row and the texture cache are real; the other arguments are nulls or empty
            // containers.
            Poi poi = fromRow.newInstance(rows, 1, null, panoMap, new HashMap<String, IconLoader>(), new StringCache<String>(), null);
            hotspots.add(new ARItem(poi.getPosition(), poi.getZPosition(), panoMap.getEntry(poi.getIconLabel(6)),
                    panoMap.getEntry(poi.getIconLabel(7)), null, poi));
        }
        // The rows and database are closed once the Poi objects are built and before the view uses
        // them.
        rows.close();
        db.close();

        view.setCameraPoint(CENTER);
        view.setRangeVision(100);
        view.setItems(hotspots);
        frame();
        final PanoListAdapter list = new PanoListAdapter(context);
        list.setSelectionListener(new PanoListAdapter.SelectionListener() {
            @Override
            public void onItemSelected(PanoListAdapter adapter, ARItem item) {
                // Forwards a row pick to the view, which selects the item and notifies the test
                // listener.
                view.selectItem(item);
            }
        });
        // The adapter gets the in-range list from the frame, so it holds p1 only.
        list.setItems(inRange);
        assertEquals(Arrays.asList("p1"), list.getItems());

        View row = list.getView(0, null, new ListView(context));
        assertEquals("Museo", ((TextView) row.findViewById(R.id.panoRowTitle)).getText().toString());
        // The click goes through the adapter's SelectionListener to view.selectItem.
        row.performClick();
        assertTrue(hotspots.get(0).isSelected());
        assertSame(hotspots.get(0), selections.get(0).get(0));
    }

    @Test
    public void deviceOrientationTurnsViewWithinLimits() {
        // Yaw may range from -1 to 1 and pitch from -0.5 to 0.5; readings beyond these are
        // clamped.
        view.setYawLimits(-1, 1);
        view.setPitchLimits(-0.5f, 0.5f);
        view.onOrientationStateChanged(null, 2);
        // The first reading only rebases the sensor onto the current view, and the first jump locks
        // it where it is; from then on the view follows the device.
        view.onOrientationChanged(null, 0.2f, 0, 0);
        view.onOrientationChanged(null, 0.5f, 0, 0);
        view.onOrientationChanged(null, 0.8f, -0.1f, 0);
        // 0.8 minus the 0.5 where the view locked gives 0.3; the pitch reading -0.1 comes out as
        // 0.1, so its sign is inverted.
        assertEquals(0.3f, view.getHorizontalOrientation(), 1e-4);
        assertEquals(0.1f, view.getVerticalOrientation(), 1e-4);

        view.onOrientationChanged(null, 3.0f, -2.0f, 0);
        // 3.0 and -2.0 would give 2.5 and 2.0, so both are clamped to the limits 1 and 0.5.
        assertEquals(1.0f, view.getHorizontalOrientation(), 1e-4);
        assertEquals(0.5f, view.getVerticalOrientation(), 1e-4);
    }

    @Test
    public void labelOfFarItemRedrawnAfterTextureRelease() {
        ARItem item = hotspot("poi1", 0, 1500);
        item.setDistance(1500);
        // The first call for an item must draw its label.
        assertTrue(item.updateLabel());
        // A non-zero id stands for an uploaded label texture.
        item.labelTextureId = 7;
        item.setDistance(1501);
        // A change of distance by one does not require a new label while the texture exists.
        assertFalse(item.updateLabel());
        // The texture was released (labelTextureId 0): the same text must be drawn again.
        item.labelTextureId = 0;
        item.setDistance(1502);
        assertTrue(item.updateLabel());
    }
}
