/*
 * Rejects a null frame with Kotlin's parameter null check before resumeWith casts it.
 */
package app.coroutine2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public final class FrameGuardKt {
    public static final void checkFrame(Continuation<?> frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
    }
}
