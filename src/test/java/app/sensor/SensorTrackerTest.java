/*
 * Drives the singleton SensorTracker through Robolectric's sensor manager. A rotation-vector
 * sensor feeds orientation callbacks, and a simulated location feeds location callbacks. Recorder
 * keeps every state change in arrival order but only the latest values. The tracker lives in a
 * static field, so it is cleared by reflection around each test, and initialize must run before
 * getInstance.
 */
package app.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorTrackerTest {

    /** Records what the tracker hands its listeners. */
    static class Recorder implements GestureListener {
        /**
         * Kept as lists so a test can check the order of state changes, not just the last one.
         */
        final List<Integer> orientationStates = new ArrayList<>();
        final List<Integer> locationStates = new ArrayList<>();
        /**
         * Overwritten on each callback, so it holds only the most recent reading.
         */
        float[] orientation;
        double[] location;

        @Override public void onOrientationStateChanged(SensorTracker t, int state) { orientationStates.add(state); }
        @Override public void onOrientationChanged(SensorTracker t, float azimuth, float pitch, float roll) {
            orientation = new float[]{azimuth, pitch, roll};
        }
        @Override public void onLocationStateChanged(SensorTracker t, int state) { locationStates.add(state); }
        @Override public void onLocationChanged(SensorTracker t, double lon, double lat, double alt) {
            location = new double[]{lon, lat, alt};
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after clears any tracker left by an earlier test and leaves none for
     * the next. The string must match the private field's name, or getDeclaredField throws
     * NoSuchFieldException.
     */
    @Before
    @After
    public void resetSingleton() throws Exception {
        Field instance = SensorTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A phone held upright with its camera facing east: the first sample seeds the reference, the
     * second, steady one activates tracking and is reported as azimuth pi/2 with no tilt.
     */
    @Test
    public void rotationVectorBecomesOrientation() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // The sensor is added to the shadow manager before the tracker is initialized and the
        // listener added.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadow.addSensor(sensor);

        SensorTracker.initialize(context);
        Recorder listener = new Recorder();
        SensorTracker.getInstance().addListener(listener, 1, context);

        // device x -> south, y -> up, z -> west, as the quaternion (0.5, -0.5, -0.5, 0.5)
        float[] eastUpright = {0.5f, -0.5f, -0.5f, 0.5f};
        // Two identical samples with timestamps 0 and 1: the repeat makes the second one steady.
        for (int i = 0; i < 2; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(eastUpright).setTimestamp(i).build());
        }

        assertEquals(List.of(1, 2), listener.orientationStates);
        // Azimuth pi/2 is about 1.5708, and pitch and roll are zero within 1e-4.
        assertArrayEquals(new float[]{(float) (Math.PI / 2), 0f, 0f}, listener.orientation, 1e-4f);
    }

    @Test
    public void simulatedLocationReachesListeners() {
        SensorTracker.initialize(context);
        SensorTracker tracker = SensorTracker.getInstance();
        // The location is set before any listener exists.
        tracker.setSimulatedLocation(-5.9845, 37.3891, 12);

        Recorder listener = new Recorder();
        tracker.addListener(listener, 2, context);
        // addListener alone reports the stored location, with no further call, as one state and
        // the values.
        assertEquals(List.of(2), listener.locationStates);
        assertArrayEquals(new double[]{-5.9845, 37.3891, 12}, listener.location, 1e-9);

        // A later change reaches the listener that is already registered.
        tracker.setSimulatedLocation(-6.0, 37.4, 15);
        assertArrayEquals(new double[]{-6.0, 37.4, 15}, listener.location, 1e-9);
    }
}
