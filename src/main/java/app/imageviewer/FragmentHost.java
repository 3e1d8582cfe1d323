/*
 * Declares the calls a fragment makes on the activity that hosts it: following deep links and
 * URLs, opening cards, galleries, guides and route directions, moving through the fragment stack,
 * and switching location and audio modes. The GuideListFragment and GuidePendingFragment shown
 * above call getGuide, releaseGuide and goBack on their host in this form.
 */
package app.imageviewer;

import app.database.JgDatabase;
import app.guide.GuideMap;
import app.guide.RouteItem;
import app.route.DeepLink;
import app.route.RouteSource;
import app.server.ServerManager;
import app.ui.BaseFragment;

import media.ResourceSize;

/**
 * What a fragment asks of the activity that hosts it (MainActivity): navigation, guides, and the
 * screens and settings outside the fragment stack.
 */
public interface FragmentHost {

    boolean openAction(DeepLink action, RouteSource from, boolean replace);

    boolean openUrl(String url);

    GuideMap getGuide(int guideId, ServerManager server);

    /**
     * GuideListFragment hands back, from onDestroyView, the map it got from getGuide, after which
     * it drops its own reference.
     */
    void releaseGuide(GuideMap map);

    void setLocationMode(int mode, boolean global);

    void setAudioEnabled(boolean enabled, boolean global);

    void openRoute(double longitude, double latitude, String origin);

    void openDirections(double longitude, double latitude, double destLng, double destLat, String origin);

    boolean openLocationSettings(int mode);

    BaseFragment getFragmentByTag(String tag);

    void openCard(String path, int type, int guideId, int ref1, int ref2, String server, String title,
                  String packageName, String extraName);

    MainActivity.NavEntry findEntry(String tag);

    void openGallery(ResourceSize[] images, JgDatabase catalog, int index);

    void openGuide(RouteItem item, int packageNumber, int programNumber, String server, String packageName);

    boolean pushFragment(BaseFragment fragment, String tag, int in, int out);

    /**
     * GuidePendingFragment calls this after cancelling a pending guide download.
     */
    void goBack();

    boolean hasNavigationHistory();

    void setHelpIndex(int index);

    void onTransitionEnd(boolean finished);
}
