package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.database.JgDatabase;
import app.guide.RouteItem;
import app.server.ServerManager;
import app.server.SessionManager;
import com.meldetec.rutando.archiSevilla.MainApp;
import com.meldetec.rutando.archiSevilla.R;
import com.meldetec.rutando.archiSevilla.SKMainActivity;
import contentserver.ContentServer;

/**
 * The guide menu's jobs from the app's start, with the content server stand-in on localhost:8765: a
 * package's guides, downloading a guide from its row, and the questions of delete and cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideJobsTest {

    private ContentServer server;
    private SKMainActivity activity;
    private RecyclerView guides;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStart.fresh();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Starts the stand-in serving dataDir, then the app again for a user whose subscription (as a
     * purchase records it) opens both guides, on the main screen's guide menu.
     */
    private void open(File dataDir) throws Exception {
        server = new ContentServer(dataDir, 8765);
        server.start();
        ServerManager session = SessionManager.getInstance().getActiveSession();
        AppStart.waitFor(() -> session.getDataState() == 3);
        JgDatabase users = session.getDatabase().getDatabase(0);
        users.open();
        users.execSqlArgs("UPDATE users SET suscription = ?", new Object[]{"<suscripciones><suscripcion guia=\"1|2\"/></suscripciones>"});
        users.close();
        AppStart.fresh();
        AppStart.waitFor(() -> guide(1).getState() == 3);
        activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        guides = menu.getView().findViewById(R.id.guideList);
    }

    private View row(int position) {
        guides.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        guides.layout(0, 0, 1280, 800);
        return guides.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RouteItem guide(int id) {
        return SessionManager.getInstance().getActiveSession().getGuideStore().getSenda(id);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Answers the question on screen with its yes button. */
    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap on the row of a guide not downloaded downloads it: the row shows its progress, the
     * finished dialog names the guide. Its delete button then asks, and yes deletes it.
     */
    @Test
    public void downloadShowsProgressThenFinishedAndDeleteAsksFirst() throws Exception {
        open(new File("stubs/data"));
        RouteItem guide = guide(1);

        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressView).getVisibility());
        AppStart.waitFor(() -> dialogMessage().contains("is ready to use"));
        assertEquals(guide + " is ready to use.", dialogMessage());
        assertEquals(4, guide.getState());

        row(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Delete " + guide + " from this device?", dialogMessage());
        answerYes();
        AppStart.waitFor(() -> guide.getState() == 3);
        AppStart.waitFor(() -> dialogMessage().equals("The guide was deleted."));
    }

    /** A server that has not got the guide: its download ends on the error dialog. */
    @Test
    public void failedDownloadShowsItsError() throws Exception {
        open(Files.createTempDirectory("nodata").toFile());
        RouteItem guide = guide(2);

        row(1).performClick();
        AppStart.waitFor(() -> dialogMessage().contains("could not be downloaded"));
        assertEquals(3, guide.getState());
    }

    /** A download in progress is cancelled from its row after the question. */
    @Test
    public void downloadIsCancelledAfterTheQuestion() throws Exception {
        open(new File("stubs/data"));
        RouteItem guide = guide(1);
        server.cutNextDownloadAfter(4096);

        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Stop downloading " + guide + "?", dialogMessage());
        answerYes();
        AppStart.waitFor(() -> dialogMessage().equals("The download was cancelled."));
        assertEquals(3, guide.getState());
    }
}
