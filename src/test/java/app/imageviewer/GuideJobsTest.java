package app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.GuideFixture;
import app.guide.RouteItem;
import app.server.ServerManager;
import app.server.SessionManager;
import app.ui.items.DownloadSwipeViewHolder;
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
        // Storage is set to mounted before the app starts again in fresh().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStart.fresh();
    }

    @After
    public void stopServer() {
        // server is null when a test fails before open().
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
        // subscribe() restarts the app after the server has started, so the new start loads from
        // it.
        AppStart.subscribe();
        activity = Robolectric.buildActivity(SKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment menu = activity.getFragmentManager().findFragmentByTag("ProjectFragment");
        guides = menu.getView().findViewById(R.id.guideList);
    }

    private View row(int position) {
        // The list is laid out on every call, because a download or delete rebinds its rows.
        guides.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        guides.layout(0, 0, 1280, 800);
        return guides.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RouteItem guide(int id) {
        return SessionManager.getInstance().getActiveSession().getGuideStore().getSenda(id);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog exists lets waitFor poll for a dialog before one appears.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Answers the question on screen with its yes button. */
    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap on the row of a guide not downloaded downloads it: the row shows its progress, the
     * finished dialog names the guide. Its delete button, on the row slid open, then asks, and yes
     * deletes it and closes the row.
     */
    @Test
    public void downloadShowsProgressThenFinishedAndDeleteAsksFirst() throws Exception {
        open(new File("stubs/data"));
        RouteItem guide = guide(1);

        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressView).getVisibility());
        AppStart.waitFor(() -> dialogMessage().contains("is ready to use"));
        // The message names the guide through its toString().
        assertEquals(guide + " is ready to use.", dialogMessage());
        assertEquals(4, guide.getState());

        ((DownloadSwipeViewHolder) guides.findViewHolderForAdapterPosition(0)).setSwipeOpen(true, false);
        assertFalse(row(0).isClickable());
        row(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Delete " + guide + " from this device?", dialogMessage());
        answerYes();
        AppStart.waitFor(() -> guide.getState() == 3);
        AppStart.waitFor(() -> dialogMessage().equals("The guide was deleted."));
        assertTrue("the deleted guide's row is closed", row(0).isClickable());
    }

    /**
     * A guide downloaded at version 0 while the catalogue has 1 shows its update; a tap updates it
     * once: the server's full version replaces the guide's database and guias takes its version.
     */
    @Test
    public void updateFromTheRowReplacesTheGuideAtTheNewVersion() throws Exception {
        DatabaseManager databases = SessionManager.getInstance().getActiveSession().getDatabase();
        // The guide is installed in the current session's files. open() restarts the app on these
        // same files.
        JgDatabase installed = GuideFixture.install(RuntimeEnvironment.getApplication(), databases, 1);
        installed.open();
        // Version 0 is set both in the guide's own metadata and in guias, so both sources are
        // behind the catalogue's 1.
        installed.execSqlArgs("UPDATE metadata SET value = ? WHERE id = ?", new Object[]{"0", "dataVersion"});
        installed.close();
        JgDatabase app = databases.getDatabase(0);
        app.open();
        app.execSqlArgs("UPDATE guias SET dataVersion = ?", new Object[]{0});
        app.close();
        open(new File("stubs/data"));
        RouteItem guide = guide(1);
        assertEquals(5, guide.getState());

        row(0).performClick();
        AppStart.waitFor(() -> dialogMessage().contains("is ready to use"));
        assertEquals(4, guide.getState());
        // A single download offset means the guide was fetched once, not resumed.
        assertEquals(1, server.getDownloadOffsets().size());
        app.open();
        CursorReader version = app.query("SELECT dataVersion FROM guias WHERE id_guia = 1");
        assertTrue(version.advance());
        assertEquals(1, version.getIntAt(0));
        version.close();
        app.close();
        // The installed handle reads the replaced file, which is now at the server's version.
        assertEquals(1, installed.readMetadata().getInt("dataVersion", -1));
    }

    /** A server that has not got the guide: its download ends on the error dialog. */
    @Test
    public void failedDownloadShowsItsError() throws Exception {
        // The empty directory serves no guide data, so the download fails.
        open(Files.createTempDirectory("nodata").toFile());
        RouteItem guide = guide(2);

        // Row 1 is guide 2.
        row(1).performClick();
        AppStart.waitFor(() -> dialogMessage().contains("could not be downloaded"));
        assertEquals(3, guide.getState());
    }

    /** A download in progress is cancelled from its row after the question. */
    @Test
    public void downloadIsCancelledAfterTheQuestion() throws Exception {
        open(new File("stubs/data"));
        RouteItem guide = guide(1);
        // Cutting the download keeps it in progress, so the delete button below asks to stop it.
        server.cutNextDownloadAfter(4096);

        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While a download runs, the row's delete button cancels it, and the row does not need to
        // be slid open.
        row(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Stop downloading " + guide + "?", dialogMessage());
        answerYes();
        AppStart.waitFor(() -> dialogMessage().equals("The download was cancelled."));
        assertEquals(3, guide.getState());
    }

    /**
     * A download cancelled while its arrived file is imported (the import held where it records the
     * guide) leaves no guide and acknowledges nothing.
     */
    @Test
    public void downloadCancelledDuringItsImportLeavesNoGuide() throws Exception {
        open(new File("stubs/data"));
        RouteItem guide = guide(1);
        ServerManager session = SessionManager.getInstance().getActiveSession();
        Field field = ServerManager.class.getDeclaredField("worker");
        field.setAccessible(true);
        Executor worker = (Executor) field.get(session);
        // The worker's private queue is read so the test can see when the download's work is
        // waiting.
        Field queue = worker.getClass().getDeclaredField("queue");
        queue.setAccessible(true);
        Collection<?> pending = (Collection<?>) queue.get(worker);
        CountDownLatch held = new CountDownLatch(1);
        // This task holds the worker, so the download's work queues behind it.
        worker.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        row(0).performClick();
        // Once the queue is not empty, the download's work is waiting behind the held task.
        AppStart.waitFor(() -> !pending.isEmpty());
        JgDatabase app = session.getDatabase().getDatabase(0);
        // Holding app's monitor stops the import where it records the guide. The cancel is made
        // inside this block, so it lands during the import.
        synchronized (app) {
            // The worker is released only once the monitor is held, so the import cannot get past
            // that point first.
            held.countDown();
            // This waits until a blocked thread has importGuide on its stack, meaning the import
            // is waiting on the monitor.
            AppStart.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("importGuide"))));
            row(0).findViewById(R.id.btnDelete).performClick();
            answerYes();
        }
        CountDownLatch drained = new CountDownLatch(1);
        // This task is queued behind the import's work. Once it has run, that work is done.
        worker.execute(drained::countDown);
        AppStart.waitFor(() -> drained.getCount() == 0 && dialogMessage().equals("The download was cancelled."));
        assertTrue(server.getAcknowledgements().isEmpty());
        app.open();
        CursorReader row = app.query("SELECT COUNT(*) FROM guias");
        row.advance();
        // A count of 0 means the cancelled import left no row in guias.
        assertEquals(0, row.getIntAt(0));
        row.close();
        app.close();
        assertEquals(3, guide.getState());
    }

}
