/*
 * Checks that an animated ViewportController moves a zoom change gradually. The test drives the
 * Robolectric main looper clock and calls updateAnimations to step the animation.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import app.geo.GeoPoint;
import app.sensor.SensorTracker;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class ViewportControllerTest {

    @After
    public void resetTracker() throws Exception {
        // Clears the static SensorTracker instance by reflection so the next test does not get the
        // one this test left behind.
        Field instance = SensorTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** An animated controller moves its zoom listeners from the old zoom to a new one. */
    @Test
    public void zoomChangeIsAnimated() {
        ViewportController controller = new ViewportController(RuntimeEnvironment.getApplication());
        GeoPoint point = new GeoPoint(-5.9845, 37.3891);
        controller.setFocusAndZoom(point, 15);
        controller.setAnimated(true);
        final float[] zoom = new float[1];
        controller.addListener(new ViewportListener() {
            @Override
            public void onViewChanged(ViewportController sender, GeoPoint focus, float z) {
                zoom[0] = z;
            }
        }, ViewportListener.FLAG_ZOOM);
        // Registering the listener reports the current zoom at once, before any change.
        assertEquals(15f, zoom[0], 0f);

        controller.setFocusAndZoom(point, 17);
        // Time only advances on the looper clock, and the listener hears the new zoom only when
        // updateAnimations is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.updateAnimations();
        assertEquals(true, zoom[0] > 15f && zoom[0] < 17f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.updateAnimations();
        // 2500 ms in total is enough for the animation to reach 17 within 0.001.
        assertEquals(17f, zoom[0], 0.001f);
    }
}
