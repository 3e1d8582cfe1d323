package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import app.guidepending.GuidePendingFragment;
import app.poi.view.PoiListAdapter;
import card.CardFragment;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKIntroActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;

/**
 * The main screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MainActivityTest {

    @Before
    public void start() throws Exception {
        AppStart.fresh();
    }

    /**
     * Links from outside reach the launcher, which opens the main screen on the card each names: the
     * first starts the app, the second comes while it runs.
     */
    @Test
    public void linkFromOutsideOpensItsScreen() throws Exception {
        // the host's media player knows no media by itself: the intro audio plays as a 0.5 s sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppStart.downloadGuide(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showcard://?guide=1&card=1"));
        // setup runs create, start and resume, so the launcher handles the link at once.
        ActivityController<SKIntroActivity> intro = Robolectric.buildActivity(SKIntroActivity.class, link).setup();
        assertTrue(openedBy(intro.get()).getFragmentManager().findFragmentByTag("CardFragment") instanceof CardFragment);

        // the platform hands the second link to the running launcher (onNewIntent) where its launch
        // mode is singleTask or singleInstance, and starts a new launcher with it otherwise
        Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse("showcard://?guide=1&card=2"));
        // The launch mode is read from the manifest, so the test follows whichever mode the
        // launcher declares.
        int mode = intro.get().getPackageManager().getActivityInfo(intro.get().getComponentName(), 0).launchMode;
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
            intro.newIntent(second);
        else
            intro = Robolectric.buildActivity(SKIntroActivity.class, second).setup();
        Fragment card = openedBy(intro.get()).getFragmentManager().findFragmentByTag("CardFragment");
        assertTrue(card instanceof CardFragment);
        WebView info = card.getView().findViewById(R.id.infoContent);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Plaza Nueva"));
    }

    /**
     * The main screen the launcher starts, once it has started one (on the guide menu when it starts
     * none). No content server runs here: the load asks for a newer catalogue once, and goes on after
     * the second it waits before giving up.
     */
    private static SKMainActivity openedBy(SKIntroActivity intro) throws InterruptedException {
        Intent next = null;
        // Up to 400 rounds: the main looper's clock moves on 25 ms, so delayed posts such as the 1
        // s catalogue wait come due, and real time also passes for background work.
        for (int i = 0; i < 400 && (next = shadowOf(intro).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, next).setup().get();
        // A final idle runs the work the main screen posted while it was set up, so its fragments
        // are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A showlist link opens the guide's POI list with the POIs its filter names (icons 1 and 3). */
    @Test
    public void listLinkOpensTheFilteredList() throws Exception {
        AppStart.downloadGuide(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showlist://?guide=1&filter=1;3"));
        // Started without the launcher, so the link goes straight to the main screen.
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        // Up to 50 rounds of 100 ms, about 5 s, for the list to get its adapter.
        for (int i = 0; i < 50 && listOf(activity) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PoiListAdapter list = listOf(activity);
        // The filter 1;3 leaves two POIs on screen.
        assertEquals(2, list.getVisiblePois().size());
    }

    /** A link to a guide not downloaded yet waits on the pending screen; cancel leaves it. */
    @Test
    public void linkToPendingGuideWaitsAndCancels() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showcard://?guide=1&card=1"));
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment pending = activity.getFragmentManager().findFragmentByTag("GuidePendingFragment");
        assertTrue(pending instanceof GuidePendingFragment);
        // Cancelling on the pending screen finishes the main activity.
        pending.getView().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static PoiListAdapter listOf(SKMainActivity activity) {
        Fragment list = activity.getFragmentManager().findFragmentByTag("GuideListFragment");
        return (PoiListAdapter) ((ListView) list.getView().findViewById(R.id.listView)).getAdapter();
    }

}
