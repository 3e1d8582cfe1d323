package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import app.bitmap.ParamMap;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.GuideFixture;
import app.guide.RouteItem;
import app.guide3.GuideMenuFragment;
import app.news.BackgroundNews;
import app.server.ServerManager;
import app.server.SessionListener;
import app.server.SessionManager;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKIntroActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import contentserver.ContentServer;
import ui.adapters.NoOpUpdateListener;

/**
 * The app from its start: MainApp, then the launcher SKIntroActivity, with the content server stand-in
 * on localhost:8765 (where res/raw/app_data points the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroActivityTest {

    /**
     * One server is shared by every test in the class; port 8765 is the one res/raw/app_data
     * names.
     */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The path is relative to the test's working directory.
        server = new ContentServer(new File("stubs/data"), 8765);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Stays null when the constructor threw, so there is nothing to stop.
        if (server != null)
            server.stop();
    }

    @Before
    public void introAudioPlays() {
        // The host's media player knows no media by itself: raw/intro plays as a 0.5 s sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Runs the main looper until the gallery holds the slides that the server's news store read. */
    private static JGGalleryView waitForSlides(SKIntroActivity intro) throws InterruptedException {
        JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        // At most 400 rounds of 25 ms sleep, about 10 s, while the news load runs off the main
        // thread; the loop ends as soon as an adapter is set.
        for (int i = 0; i < 400 && gallery.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more pass runs the work posted with the adapter, so the slides are bound before the
        // checks.
        ShadowLooper.idleMainLooper();
        return gallery;
    }

    private static Object field(Object target, String name) throws Exception {
        // Fields are looked up on IntroActivity itself; getDeclaredField finds none inherited or
        // declared in a subclass, and throws NoSuchFieldException for those.
        Field f = IntroActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void startsToIntroWithSlidesAndLogoAndEnterOpensTheGuideMenu() throws Exception {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        JGGalleryView gallery = waitForSlides(intro);

        assertNotNull("news slides in the gallery", gallery.getAdapter());
        assertTrue(gallery.getAdapter().getCount() > 0);
        assertEquals("logo slideshow frames", 2, ((AnimationDrawable) ((ImageView) intro.findViewById(R.id.logo)).getDrawable()).getNumberOfFrames());

        // Enter opens the main screen on the guide menu, once the package's content lets it show
        View bar = intro.findViewById(R.id.viewEnter);
        // Same 10 s bound as waitForSlides; the bar shows only once the package content allows it.
        for (int i = 0; i < 400 && bar.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // the server has no newer catalogue: nothing was downloaded
        assertEquals(View.GONE, intro.findViewById(R.id.downloadingFrame).getVisibility());
        intro.findViewById(R.id.labelEnter).performClick();
        // Robolectric records the started activity but never starts it, so the test builds the
        // main screen from the recorded intent.
        Intent enter = shadowOf(intro).getNextStartedActivity();
        assertEquals(SKMainActivity.class.getName(), enter.getComponent().getClassName());
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, enter).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentByTag("ProjectFragment") instanceof GuideMenuFragment);
    }

    /**
     * Session events with no package active at start: a stopping server is bound (it threw), and the
     * invalid-code result toasts its text (its key carried "_message" twice and showed nothing).
     */
    @Test
    public void packageEventsWithNoActivePackage() throws Exception {
        // The session is kept before it is cleared, so it can be handed to the listener as the
        // stopping server.
        ServerManager server = SessionManager.getInstance().getActiveSession();
        SessionManager.getInstance().setActiveSession(null);
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        SessionListener listener = (SessionListener) field(intro, "packageListener");

        // Stopping a server while none is active makes that server the active session.
        listener.onSessionStopped(server);
        ShadowLooper.idleMainLooper();
        assertSame(server, SessionManager.getInstance().getActiveSession());

        // A layer added with an empty ParamMap gives the invalid result; the toast must carry the
        // resource's text, not its key.
        listener.onLayerAdded(server, 1, new ParamMap());
        assertEquals(intro.getString(R.string.package_invalid_server_message), ShadowToast.getTextOfLatestToast());
    }

    /** Scrolling to past the last slide clears the title and hides the centre band (it threw). */
    @Test
    public void scrollPastLastSlideHidesBand() throws Exception {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        waitForSlides(intro);
        List<BackgroundNews> slides = SessionManager.getInstance().getActiveSession().getNewsStore().getSlides();
        NoOpUpdateListener scroll = (NoOpUpdateListener) field(intro, "galleryListener");
        View band = intro.findViewById(R.id.centerBand);

        // The first call sets slide 0 at rest, so the band's change is due to the 0.8 scroll
        // alone.
        scroll.onScroll(0f, null, slides.get(0), null);
        scroll.onScroll(0.8f, null, slides.get(0), null);
        assertEquals(View.INVISIBLE, band.getVisibility());
    }

    /**
     * The first slide's link card shows its title, readable on its background, and opens its web link in
     * a viewer; the audio button turns the intro audio off and on again;
     * back asks to close the app and only its yes finishes the activity.
     */
    @Test
    public void linkCardAudioAndBackToClose() throws Exception {
        AppStart.fresh();
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        waitForSlides(intro);
        View bar = intro.findViewById(R.id.viewEnter);
        for (int i = 0; i < 400 && bar.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }

        View card = intro.findViewById(R.id.backgroundLinkView);
        assertEquals(View.VISIBLE, card.getVisibility());
        TextView title = card.findViewById(R.id.titleLabelDown);
        assertEquals("Visit the Giralda", title.getText().toString());
        int background = ((GradientDrawable) card.getBackground()).getColor().getDefaultColor();
        // Luminance runs from 0 to 1; the text and card must differ by more than half of that
        // range.
        assertTrue(Math.abs(Color.luminance(title.getCurrentTextColor()) - Color.luminance(background)) > 0.5f);
        card.performClick();
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/giralda", opened.getDataString());

        View audio = intro.findViewById(R.id.btnAudio);
        // The player is dropped (null) when audio is turned off and created again when it is
        // turned on.
        assertTrue(((MediaPlayer) field(intro, "audioPlayer")).isPlaying());
        audio.performClick();
        assertNull(field(intro, "audioPlayer"));
        // Each read uses the default opposite to the expected value, so a missing key fails the
        // check.
        assertFalse(AppSettings.getPreferences().getBoolean("audioIntroEnabled", true));
        audio.performClick();
        assertTrue(((MediaPlayer) field(intro, "audioPlayer")).isPlaying());
        assertTrue(AppSettings.getPreferences().getBoolean("audioIntroEnabled", false));

        intro.onBackPressed();
        // No finishes nothing; only yes does, after the looper has run its posted work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(intro.isFinishing());
        intro.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(intro.isFinishing());
    }

    /**
     * With a single guide downloaded at version 1 and the catalogue at version 2, the intro updates it
     * from the server and shows its progress (the device's storage is mounted: the guide goes to
     * external storage); cancelling asks by the guide's name (the name came without its key), and its
     * yes stops the update and gives back the enter bar.
     */
    @Test
    public void guideUpdateShowsProgressAndCancels() throws Exception {
        AppStart.fresh();
        DatabaseManager databases = SessionManager.getInstance().getActiveSession().getDatabase();
        GuideFixture.install(RuntimeEnvironment.getApplication(), databases, 1);
        JgDatabase catalogue = databases.getDatabase(1);
        catalogue.open();
        // The catalogue now lists guide 1 with status 4 and data version 2, above the version 1
        // installed.
        catalogue.execSqlArgs("UPDATE Senda SET status = ?, dataVersion = ? WHERE id_senda = ?", new Object[]{4, 2, 1});
        catalogue.close();
        // A second fresh start makes the app read the changed catalogue.
        AppStart.fresh();
        // singleGuide is static and is reset in finally, so it cannot leak into later tests.
        AppSettings.singleGuide = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
            TextView status = intro.findViewById(R.id.progressText);
            // Up to 800 rounds, about 20 s, until the status shows a percentage.
            for (int i = 0; i < 800 && !status.getText().toString().contains("%"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertEquals(View.VISIBLE, intro.findViewById(R.id.downloadingFrame).getVisibility());
            // The status text is the failure message, so a mismatch shows what was shown.
            assertTrue(status.getText().toString(), status.getText().toString().matches("Updating \\d+%"));

            RouteItem guide = (RouteItem) field(intro, "guideItem");
            intro.findViewById(R.id.cancelButton).performClick();
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            // The question names the guide as its toString gives it.
            assertEquals("Stop updating " + guide + "?", shadowOf(question).getMessage().toString());
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            View bar = intro.findViewById(R.id.viewEnter);
            for (int i = 0; i < 200 && bar.getVisibility() != View.VISIBLE; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertEquals(View.VISIBLE, bar.getVisibility());
            // The state the guide keeps once its update has been stopped.
            assertEquals(5, guide.getState());
        } finally {
            AppSettings.singleGuide = false;
        }
    }
}
