package app.trace;

import android.os.Trace;

/**
 * Static methods used to check if tracing is enabled
 *
 */
public final class TraceState {
    /**
     * Returns if tracing is enabled
     *
     * @return result of trace.isEnabled()
     */
    public static boolean isEnabled() {
        // Delegates to the platform trace state, so the result can change between calls and should
        // not be cached.
        return Trace.isEnabled();
    }
}
