package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    /** A link from outside reaches the launcher, which opens the main screen on the card it names. */
    @Test
    public void linkFromOutsideOpensItsScreen() throws Exception {
        // the host's media player knows no media by itself: the intro audio plays as a 0.5 s sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppStart.downloadGuide(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showcard://?guide=1&card=1"));
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class, link).setup().get();
        Intent next = null;
        for (int i = 0; i < 400 && (next = shadowOf(intro).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("CardFragment") instanceof CardFragment);
    }

    /** A showlist link opens the guide's POI list with the POIs its filter names (icons 1 and 3). */
    @Test
    public void listLinkOpensTheFilteredList() throws Exception {
        AppStart.downloadGuide(1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showlist://?guide=1&filter=1;3"));
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        for (int i = 0; i < 50 && listOf(activity) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PoiListAdapter list = listOf(activity);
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
        pending.getView().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static PoiListAdapter listOf(SKMainActivity activity) {
        Fragment list = activity.getFragmentManager().findFragmentByTag("GuideListFragment");
        return (PoiListAdapter) ((ListView) list.getView().findViewById(R.id.listView)).getAdapter();
    }

}
