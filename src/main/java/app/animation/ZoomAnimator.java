package app.animation;

import android.view.animation.Interpolator;

/**
 * Moves a float value from one end to another over a time span, through an interpolator. Times
 * are in milliseconds on any one clock.
 */
public class ZoomAnimator {
    private final Interpolator interpolator;
    private float from;
    private float to;
    private long startTime;
    private long duration;
    /**
     * Starts cancelled, so before the first start getValue returns the end value (0) and
     * isFinished is true.
     */
    private boolean cancelled = true;

    public ZoomAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start(float from, float to, long startTime, long duration) {
        this.from = from;
        this.to = to;
        this.startTime = startTime;
        this.duration = duration;
        this.cancelled = false;
    }

    /**
     * The value at a time: the start value before the start, the end value from the end (or once
     * cancelled).
     */
    public float getValue(long time) {
        // A zero or negative duration jumps straight to the end value, which also keeps the
        // division below from dividing by zero.
        if (cancelled || duration <= 0 || time >= startTime + duration) {
            return to;
        }
        // Example: start 1000, duration 200, time 1050 gives t = 0.25.
        float t = time <= startTime ? 0f : (float) (time - startTime) / duration;
        return from + (to - from) * interpolator.getInterpolation(t);
    }

    public boolean isFinished(long time) {
        return cancelled || time >= startTime + duration;
    }

    public void cancel() {
        cancelled = true;
    }
}
