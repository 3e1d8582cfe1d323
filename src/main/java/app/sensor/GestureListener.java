package app.sensor;

/**
 * Receives SensorTracker's orientation (modes 0 and 1) and location (mode 2) events. States are
 * 0 idle, 1 waiting, 2 active.
 */
public interface GestureListener {

    void onOrientationStateChanged(SensorTracker tracker, int state);

    /** Angles in radians, as SensorManager.getOrientation gives them. */
    void onOrientationChanged(SensorTracker tracker, float azimuth, float pitch, float roll);

    void onLocationStateChanged(SensorTracker tracker, int state);

    void onLocationChanged(SensorTracker tracker, double longitude, double latitude, double altitude);
}
