package app.coroutine2;

import app.coroutine.Continuation;
import app.internal.Intrinsics;

public final class FrameGuardKt {
    /**
     * Rejects only a null frame.
     */
    public static final void checkFrame(Continuation<?> frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
    }
}
