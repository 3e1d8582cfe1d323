package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.server.ServerManager;
import app.server.SessionManager;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKIntroActivity;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import contentserver.ContentServer;

/**
 * The catalogue update from the app's start: the content server stand-in on localhost:8765 offers a
 * catalogue newer than the seed's, with one more guide (its data folder's catalogue.sql).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueUpdateTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        File data = Files.createTempDirectory("newer").toFile();
        // The path is relative to the working directory, so the test has to run from the module's
        // directory.
        String seed = new String(Files.readAllBytes(Paths.get("src/main/sql/datosProyectos.sql")), StandardCharsets.UTF_8);
        // The seed's timestamp is raised so the served catalogue is newer than the seed. Guide 3
        // comes with its Senda_Preview and Area_Senda rows.
        Files.write(new File(data, "catalogue.sql").toPath(), (seed
                + "UPDATE metadata SET value = '1800000000' WHERE id = 'timestamp';\n"
                + "INSERT INTO Senda (id_senda, id_header, titleES, titleEN, textES, textEN) VALUES (3, 1, 'Jardines', 'Gardens', 'Paseo por los jardines', 'A walk in the gardens');\n"
                + "INSERT INTO Senda_Preview VALUES (3);\nINSERT INTO Area_Senda VALUES (10, 3, 3);\n").getBytes(StandardCharsets.UTF_8));
        // GuideJobsTest uses the same port, so the two servers cannot run at once.
        server = new ContentServer(data, 8765);
        // the download is cut once and resumed, so its progress shows a fraction
        server.cutNextDownloadAfter(4096);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The intro shows the downloading frame and its progress, then Enter; the guide menu lists the new guide. */
    @Test
    public void newerCatalogueIsDownloadedAndTheMenuListsItsNewGuide() throws Exception {
        // the host's media player knows no media by itself: the intro audio plays as a 0.5 s sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View frame = intro.findViewById(R.id.downloadingFrame);
        ProgressBar progress = intro.findViewById(R.id.progressBar);
        // The progress is read only while the frame is visible, so the test sees a fraction shown
        // during the download.
        AppStart.waitFor(() -> frame.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
        View bar = intro.findViewById(R.id.viewEnter);
        ServerManager session = SessionManager.getInstance().getActiveSession();
        // Three guides means the seed's two plus guide 3. Enter is waited on together with the
        // count.
        AppStart.waitFor(() -> session.getGuideStore().getSendaCount() == 3 && bar.getVisibility() == View.VISIBLE);

        intro.findViewById(R.id.labelEnter).performClick();
        Intent enter = shadowOf(intro).getNextStartedActivity();
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, enter).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment menu = main.getFragmentManager().findFragmentByTag("ProjectFragment");
        RecyclerView guides = menu.getView().findViewById(R.id.guideList);
        // The RecyclerView is measured and laid out so that it binds its rows. Without that,
        // findViewHolderForAdapterPosition returns null.
        guides.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        guides.layout(0, 0, 1280, 800);
        // the package's three guides and the Web link
        assertEquals(4, guides.getAdapter().getItemCount());
        // Position 2 is the third guide, the one added above, shown with its English text.
        assertEquals("A walk in the gardens", ((TextView) guides.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.titleLabel)).getText().toString());
    }
}
