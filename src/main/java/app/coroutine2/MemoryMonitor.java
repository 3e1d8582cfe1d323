package app.coroutine2;

import java.lang.reflect.Field;

import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Stack trace elements of suspended frames, read from the debug metadata that the Kotlin compiler
 * writes on each continuation class (as kotlin.coroutines.jvm.internal.DebugMetadataKt does for
 * its own continuations).
 */
final class MemoryMonitor {

    private MemoryMonitor() {
    }

    /**
     * The source position at which the frame is suspended, or null when its class carries no
     * debug metadata.
     */
    static StackTraceElement describe(BaseContinuationImpl frame) {
        DebugMetadata metadata = frame.getClass().getAnnotation(DebugMetadata.class);
        if (metadata == null) {
            return null;
        }
        // Only the version-1 layout is read; newer metadata throws rather than being misread.
        if (metadata.v() > 1) {
            throw new IllegalStateException("Debug metadata version mismatch. Expected: 1, got "
                    + metadata.v() + ". Please update the Kotlin standard library.");
        }
        int label;
        try {
            Field field = frame.getClass().getDeclaredField("label");
            field.setAccessible(true);
            Object value = field.get(frame);
            // The stored label is one past the index into l(). A missing or non-Integer label
            // gives -1, and then line -1.
            label = (value instanceof Integer ? (Integer) value : 0) - 1;
        } catch (Exception e) {
            // Any reflection failure, such as no label field or denied access, gives line -1
            // instead of an exception.
            label = -1;
        }
        int line = label < 0 ? -1 : metadata.l()[label];
        return new StackTraceElement(metadata.c(), metadata.m(), metadata.f(), line);
    }
}
