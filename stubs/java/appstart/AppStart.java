package appstart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.SKIntroActivity;
import contentserver.ContentServer;

/**
 * THE APP'S START in its host, Robolectric, as a phone starts it: the application MainApp, then the
 * launcher SKIntroActivity, with the content server stand-in ({@link ContentServer}, stubs/data) on
 * localhost:8765, where res/raw/app_data points the app. With {@code -Dlink=URL} the app is started
 * through the VIEW intent of that link instead (as when a link is opened from another app). Each
 * screen it shows is followed in turn (a screen that starts another, e.g. the intro opening the main
 * screen for a link, hands over to it) and saved as a picture, target/screens/NN-Activity.png, once it
 * has run for -Dsettle=ms (5000 by default). Not a test: the normal test run leaves it out (its name
 * matches no test pattern); run it with {@code mvn -B -o -q test -Dtest=AppStart [-Dlink=URL]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ContentServer(new File("stubs/data"), 8765);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void start() throws Exception {
        // The host's media player knows no media by itself: each sound plays as a 0.5 s one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setClass(app, SKIntroActivity.class);
        long settle = Long.parseLong(System.getProperty("settle", "5000"));
        File dir = new File("target/screens");
        dir.mkdirs();

        // At most ten screens are followed, so screens that keep starting others end the run; a
        // phone sets no such bound.
        for (int n = 1; intent != null && n <= 10; n++) {
            Activity screen = show(intent);
            run(settle);
            File picture = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
            save(screen, picture);
            System.out.println("screen " + n + ": " + screen.getClass().getName() + " -> " + picture);
            intent = shadowOf(screen).getNextStartedActivity();
            // Intents for activities outside the app's manifest are only logged and skipped; a
            // phone would open the other app.
            while (intent != null && (intent.getComponent() == null || !isOwn(intent.getComponent()))) {
                System.out.println("  (leaves the app: " + intent + ")");
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
    }

    /** Creates and shows the activity the intent names, turned the way its manifest entry asks. */
    private static Activity show(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        switch (info.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                RuntimeEnvironment.setQualifiers("+land");
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                RuntimeEnvironment.setQualifiers("+port");
                break;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean isOwn(ComponentName component) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lets the app run: the main thread's clock moves on while the background threads work. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void save(Activity screen, File file) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
