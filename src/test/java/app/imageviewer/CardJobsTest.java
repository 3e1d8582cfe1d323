package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import card.CardFragment;
import com.meldetec.library.extensions.arrows.JGARView;
import ui.panorama.PanoFragment;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKGalleryActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import com.meldetec.rutando.jg.JGView_05.ContentView;
import com.meldetec.rutando.jg.qr_reader.QRActivityView;
import view.ResourceView;

/**
 * A POI card and its image gallery, opened by a link from the app's start with guide 1 downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {

    @Before
    public void start() throws Exception {
        // the host's media player knows no media by itself: the guide's sounds play as 1 s sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // fresh must come first: downloadGuide works on the active session that fresh creates.
        AppStart.fresh();
        AppStart.downloadGuide(1);
    }

    /** Opens the app on a link; returns the main screen. */
    static SKMainActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() takes the activity through create, start and resume. The idle then runs the work
        // the link posted.
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Card 2: its HTML, a font size button, the route to the POI as a maps link, its audio player and video link. */
    @Test
    public void cardShowsItsPageFontSizeRouteAudioAndVideo() {
        SKMainActivity activity = open("showcard://?guide=1&card=2");
        Fragment card = activity.getFragmentManager().findFragmentByTag("CardFragment");
        assertTrue(card instanceof CardFragment);
        View view = card.getView();
        WebView info = view.findViewById(R.id.infoContent);
        // The card's HTML goes through loadDataWithBaseURL, so the last such load holds the page.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Plaza Nueva"));

        View larger = view.findViewById(R.id.btnSize_1);
        larger.performClick();
        assertTrue(larger.isSelected());
        // btnSize_1 sets the font to 130 percent.
        assertEquals(130, ((ContentView) view.findViewById(R.id.contentView)).getFontSizePercentage());

        view.findViewById(R.id.routeToBtnView).performClick();
        // getNextStartedActivity takes intents off a queue in order. The route's intent must be
        // taken here, so that the video's intent comes next below.
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates are written with six decimals, latitude first.
        assertEquals("http://maps.google.com/maps?daddr=37.388900,-5.995700", maps.getDataString());

        assertEquals(View.VISIBLE, view.findViewById(R.id.audioPlayer).getVisibility());
        view.findViewById(R.id.videoBtnView).performClick();
        assertEquals("https://www.example.org/plaza.mp4", shadowOf(activity).getNextStartedActivity().getDataString());
        // a card without panoramas has no panorama button
        assertEquals(View.GONE, view.findViewById(R.id.panoBtnView).getVisibility());

        // the font size is kept: the next card opens at it
        View next = open("showcard://?guide=1&card=1").getFragmentManager().findFragmentByTag("CardFragment").getView();
        // The second open builds a new activity, so the size is kept beyond the first one.
        assertEquals(130, ((ContentView) next.findViewById(R.id.contentView)).getFontSizePercentage());
        assertTrue(next.findViewById(R.id.btnSize_1).isSelected());
    }

    /** The top-left pixel of the image the gallery shows, once its load has finished. */
    private static int shownColour(ViewSwitcher switcher) throws InterruptedException {
        ResourceView shown = (ResourceView) switcher.getCurrentView();
        // This waits at most 200 × 10 ms = 2 s. If the image has not loaded by then, the next line
        // fails with a NullPointerException rather than an assertion.
        for (int i = 0; i < 200 && shown.getImageDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return shown.getImageDrawable().getBitmap().getPixel(0, 0);
    }

    /**
     * A showimage link in the card's page opens the gallery on the card's images, read from the guide;
     * its indicators move between them.
     */
    @Test
    public void cardImageOpensTheGallery() throws Exception {
        SKMainActivity activity = open("showcard://?guide=1&card=1");
        View view = activity.getFragmentManager().findFragmentByTag("CardFragment").getView();
        WebView info = view.findViewById(R.id.infoContent);
        // Under Robolectric no page navigates, so the client is called directly. true means the
        // app took the link itself.
        assertTrue(shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "showimage://1,2"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SKGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the gallery is built from it by hand.
        SKGalleryActivity gallery = Robolectric.buildActivity(SKGalleryActivity.class, intent).setup().get();
        ViewSwitcher switcher = gallery.findViewById(R.id.imageSwitcher);
        LinearLayout indicators = gallery.findViewById(R.id.imageIndicator);
        // The link names two images, "1,2", so there are two indicators.
        assertEquals(2, indicators.getChildCount());
        int first = shownColour(switcher);
        indicators.getChildAt(1).performClick();
        // This only holds while the two images differ in their top-left pixel.
        assertNotEquals(first, shownColour(switcher));
    }

    /**
     * Card 4's panorama button opens its panoramas: the faces of the first, its two hotspots in the list,
     * a hotspot picked shows its minicard and plays its name, the audio toggles, and next moves to the
     * second panorama.
     */
    @Test
    public void panoramaShowsHotspotsMinicardAudioAndNext() throws Exception {
        SKMainActivity activity = open("showcard://?guide=1&card=4");
        activity.getFragmentManager().findFragmentByTag("CardFragment").getView().findViewById(R.id.panoBtnView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pano = activity.getFragmentManager().findFragmentByTag("PanoFragment");
        assertTrue(pano instanceof PanoFragment);
        View view = pano.getView();
        ListView hotspots = view.findViewById(R.id.listView);
        // there is no GL thread under Robolectric: the panorama's frames are drawn here, as that thread would
        Field field = JGARView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        // The renderer is a private field of JGARView and is reached by reflection.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view.findViewById(R.id.arView));
        renderer.onSurfaceCreated(null, null);
        // The surface size, 1280 × 800, matches the size the lists are laid out at in the other
        // tests.
        renderer.onSurfaceChanged(null, 1280, 800);
        // This draws frames until the hotspots are listed: at most 400 × 25 ms, about 10 s.
        for (int i = 0; i < 400 && hotspots.getAdapter().getCount() == 0; i++) {
            renderer.onDrawFrame(null);
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(2, hotspots.getAdapter().getCount());
        TextView progress = view.findViewById(R.id.progressText);
        assertEquals("1 / 2", progress.getText().toString());
        assertFalse(view.findViewById(R.id.btnPrevious).isEnabled());

        hotspots.getAdapter().getView(0, null, hotspots).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.minicardView).getVisibility());
        // the hotspot's name plays
        Field player = PanoFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // The play only works because of the media info provider set in start(). Without it the
        // shadow player knows no media.
        assertTrue(((MediaPlayer) player.get(pano)).isPlaying());

        View audio = view.findViewById(R.id.btnAudio);
        // The starting state is not fixed, so the check is that the click flips whatever state
        // there was.
        boolean on = audio.isSelected();
        audio.performClick();
        assertEquals(!on, audio.isSelected());

        view.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", progress.getText().toString());
        assertTrue(view.findViewById(R.id.btnPrevious).isEnabled());
        assertFalse(view.findViewById(R.id.btnNext).isEnabled());
    }

    /** The main screen's QR button starts the scanner; the link it hands back opens its card. */
    @Test
    public void scannedLinkOpensItsScreen() {
        SKMainActivity activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnQR).performClick();
        // The scanner is started for a result, so it is taken from the for-result queue, not from
        // getNextStartedActivity.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRActivityView.class.getName(), scan.intent.getComponent().getClassName());

        // The app reads the scanned link from the "qr_value" extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_value", "showcard://?guide=1&card=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("CardFragment") instanceof CardFragment);
    }

}
