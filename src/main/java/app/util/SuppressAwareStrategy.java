package app.util;

import exceptions.SuppressionHelper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Strategy to add suppressed exceptions to a Throwable.
 *
 * It checks the Android sdk version and, if the sdk supports it, the exception is added to the Throwable directly,
 * else the super method is called.
 */
public class SuppressAwareStrategy extends SuppressionHelper {

    /**
     * checks if the sdk version matches
     *
     * @param version - check this version with sdk version
     * @return true - if the sdk version is unknown or at least version, else false
     */
    private final boolean isSdkAtLeast(final int version) {
        // Read once when the holder class is initialized.
        Integer sdk = SdkIntHolder.sdkInt;
        // An unknown sdk counts as new enough, so the direct call is tried.
        return sdk == null || (sdk.intValue() >= version);
    }

    /**
     * If the sdk is at least 19, adds the exception to cause directly, else calls the super method
     * @param cause      - addSuppressed the exception to this throwable
     * @param exception  - addSuppressed this exception
     */
    @Override
    public void addSuppressed(final Throwable cause, final Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");

        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        public static final Integer sdkInt;

        private SdkIntHolder() {
        }

        static {
            Integer version;
            try {
                // Reflection keeps this from failing when android.os.Build is absent; any error
                // leaves the version unknown.
                Object o = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (o instanceof Integer) {
                    version = (Integer) o;
                } else {
                    version = null;
                }
            } catch (Throwable t) {
                version = null;
            }
            // Zero or negative values are treated as unknown.
            sdkInt = version != null && version.intValue() > 0 ? version : null;
        }
    }
}
