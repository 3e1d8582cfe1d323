package app.imageviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * App-wide settings: the static switches the screens and the data code read, and the shared
 * preferences that keep the user's choices between runs. MainApp fills the settings from the
 * plist at start; the rest keep the defaults below.
 */
public final class AppSettings {

    /** One guide only: the intro opens it directly and no guide menu is shown (plist singleGuide). */
    public static boolean singleGuide = false;
    /** One program only: the intro works on a program (plist singleProgram). */
    public static boolean singleProgram = false;
    /** Id of the program used when singleProgram is set; 0 takes the first program (plist defaultProgram). */
    public static int defaultProgram = 0;
    /** Name of the settings array that lists the content servers. */
    public static String programsKey = "servers";
    /** Run by MainActivity when the options menu would be created; none by default. */
    public static Runnable menuAction = null;

    /** Shows the panorama's GL refresh view. */
    public static boolean showRefreshGl = false;
    /** Keeps guides older than the catalogue from being marked outdated (status 5). */
    public static boolean suppressOutdatedStatus = false;
    /** Cards with a panorama offer it. */
    public static boolean panoEnabled = true;
    /** An outdated guide may still be opened before it is updated. */
    public static boolean allowDeferredUse = false;
    /** Skips the guides' subscription checks. */
    public static boolean ignoreSubscriptions = false;
    /** Size of the texture atlases built for a guide's icons, in pixels. */
    public static int atlasWidth = 2048;
    public static int atlasHeight = 2048;
    /** Lists the POIs whose card is a 360 view (vistaficha360) among the map POIs. */
    public static boolean showPanoramaPois = false;

    /**
     * Held statically, so the whole process shares one file. Calling init again replaces it.
     */
    private static SharedPreferences preferences;

    private AppSettings() {
    }

    /**
     * Opens the app's preferences. The world-readable and world-writeable bits of mode (1 and 2)
     * are dropped, because Android 7 and later refuse them with a SecurityException; the file is
     * then private to the app.
     */
    @SuppressWarnings("deprecation")
    public static void init(int mode, Context context) {
        // Example: mode 3 (both bits) becomes 0, which is Context.MODE_PRIVATE. Other bits pass
        // through.
        int allowedMode = mode & ~(Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
        // This is the file name of the default shared preferences, so values written through
        // either name are the same.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", allowedMode);
    }

    /** Null until init has run. */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Redraws a view and its parent after the view was moved, so no trace of its old position
     * stays on screen (a view over a GL surface is not redrawn by the move alone).
     */
    public static void refreshView(View view) {
        if (view == null) return;
        view.invalidate();
        // The root view's parent is not a View, so only a View parent is invalidated.
        if (view.getParent() instanceof View) ((View) view.getParent()).invalidate();
    }
}
