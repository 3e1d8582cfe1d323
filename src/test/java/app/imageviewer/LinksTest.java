package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.GuideMap;
import app.guide.RouteItem;
import app.guidepending.GuidePendingFragment;
import app.server.SessionManager;
import card.CardFragment;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKIntroActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import contentserver.ContentServer;

/**
 * Links from outside: each scheme DeepLink parses opens its screen, and a link to a guide not downloaded
 * waits for its download from the content server stand-in (localhost:8765) before opening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 8765 is the one the app's data points to; the server is shared across the class.
        server = new ContentServer(new File("stubs/data"), 8765);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
    }

    @Before
    public void start() throws Exception {
        // Mounted storage lets downloaded guides go to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 1 s sound, because the host's media player knows no media by itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppStart.fresh();
    }

    /**
     * With guide 1 downloaded, each link opens the screen it names: web and phone links hand over to
     * the browser and the dialler, and none of this app's screens takes them (a guide's web link opens
     * the guide with the settings' base_url_schema, https; an http one goes to the browser); the others
     * open their fragment (links that name nothing the app shows start on the guide menu).
     */
    @Test
    public void eachSchemeOpensItsScreen() throws Exception {
        AppStart.downloadGuide(1);
        AppStart.downloadGuide(2);
        // the guide's marker atlases, as ServerManager's import builds them
        DatabaseManager databases = SessionManager.getInstance().getActiveSession().getDatabase();
        // acquire and release take the same (7, 1) pair; the database is open only while the
        // atlases are built.
        JgDatabase guide = databases.acquire(7, 1, databases.buildSubPath(7, "1.db"));
        guide.open();
        GuideMap.buildMaps(guide, 1, databases);
        guide.close();
        databases.release(7, 1);
        // Each row pairs a link with the screen it must open, written the way the loop builds
        // screen.
        String[][] links = {
                {"https://www.example.org/visit", "android.intent.action.VIEW https://www.example.org/visit"},
                {"showphone://954000000", "android.intent.action.DIAL tel:954000000"},
                {"https://guides.example.org/guia/1", "GuideFragment"},
                {"https://guides.example.org/guia/1/", "ProjectFragment"},
                {"http://guides.example.org/guia/1", "android.intent.action.VIEW http://guides.example.org/guia/1"},
                {"showguide://?guide=1", "GuideFragment"},
                {"showpoi://?guide=1&poi=2", "GuideFragment"},
                {"showficha://?guide=1&card=3", "CardFragment"},
                {"showficha://?guide=2&card=1", "CardFragment Torre del Oro"},
                {"showprogram://?program=1", "ProjectFragment"},
                {"showpackage://?package=10", "ProjectFragment"},
                {"showimage://?guide=1&image=1", "ProjectFragment"},
                {"showmap://1", "ProjectFragment"},
        };
        // Both lists are compared in one assertion, so a failure shows every link with what it
        // opened, not only the first mismatch.
        StringBuilder expected = new StringBuilder(), opened = new StringBuilder();
        for (String[] link : links) {
            SKMainActivity activity = CardJobsTest.open(link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only a link that leaves the app starts an activity; it is shown as action and data.
            String screen = started != null ? started.getAction() + " " + started.getData() : "";
            // a link that leaves the app is one no screen of this app takes
            if (started != null)
                for (ResolveInfo taker : activity.getPackageManager().queryIntentActivities(started, 0))
                    screen += " " + taker.activityInfo.name;
            for (String tag : new String[]{"GuideFragment", "CardFragment", "ProjectFragment"}) {
                Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
                // Used only when nothing was started, and only for an added fragment. Tags are
                // checked in order, so a later added one wins: ProjectFragment over the others.
                if (started == null && f != null && f.isAdded())
                    screen = tag;
            }
            // Only the guide 2 card row also checks the title shown.
            if (link[0].contains("guide=2")) {
                // guide 2's card shows its title
                screen += " " + ((TextView) activity.findViewById(R.id.descripTitle)).getText();
            }
            expected.append(link[0]).append(" -> ").append(link[1]).append('\n');
            opened.append(link[0]).append(" -> ").append(screen).append('\n');
        }
        assertEquals(expected.toString(), opened.toString());
    }

    /** A redeem link given to the launcher goes to the server, and the server's answer shows as a toast. */
    @Test
    public void redeemLinkReachesTheServerAndToastsItsAnswer() throws Exception {
        // The code must be registered before the launcher sends it.
        server.addRedeemCode("giralda", "Guide 2 is yours.");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("show://giralda"));
        Robolectric.buildActivity(SKIntroActivity.class, link).setup();
        AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Code redeemed. Guide 2 is yours.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A link to a card of guide 1, not downloaded, for a user whose subscription opens it: the pending
     * screen shows while the guide downloads from the server, and once the download has ended the card opens.
     */
    @Test
    public void linkWaitsForItsGuideDownloadThenOpens() throws Exception {
        AppStart.subscribe();
        SKMainActivity activity = CardJobsTest.open("showcard://?guide=1&card=1");
        assertTrue(activity.getFragmentManager().findFragmentByTag("GuidePendingFragment") instanceof GuidePendingFragment);

        AppStart.waitFor(() -> activity.getFragmentManager().findFragmentByTag("CardFragment") instanceof CardFragment);
        // The acknowledgements are the failure message; the first must report the downloaded
        // guide.
        assertTrue(server.getAcknowledgements().toString(), server.getAcknowledgements().get(0).startsWith("downloadedGuide:"));
        // The pending screen stays in the manager but is hidden once the card opens.
        assertTrue(activity.getFragmentManager().findFragmentByTag("GuidePendingFragment").isHidden());
    }

    /**
     * The same link for the guest, whose subscriptions don't open guide 1: the pending screen asks the
     * server for nothing, the guide stays not downloaded, and the screen says it is not available.
     */
    @Test
    public void linkToAGuideTheUserCannotOpenDownloadsNothing() throws Exception {
        // Counts of requests before the link; the same total afterwards shows that nothing was
        // asked.
        int requests = server.getDownloadOffsets().size() + server.getAcknowledgements().size();
        SKMainActivity activity = CardJobsTest.open("showcard://?guide=1&card=2");
        assertTrue(activity.getFragmentManager().findFragmentByTag("GuidePendingFragment") instanceof GuidePendingFragment);
        RouteItem guide = SessionManager.getInstance().getActiveSession().getGuideStore().getSenda(1);
        assertEquals(String.format(activity.getString(R.string.view_02_alert_pending_guide_message), guide.getText()),
                ShadowToast.getTextOfLatestToast());
        assertNull(guide.getGuide());
        assertEquals(requests, server.getDownloadOffsets().size() + server.getAcknowledgements().size());
        // The state stays below 4, the value the intro test writes for a downloaded guide.
        assertTrue(guide.getState() < 4);
    }
}
