package app.imageviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.cache.LockedCache;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.guide.GuideFixture;
import app.guide.RouteItem;
import app.server.ServerManager;
import app.server.SessionManager;
import data.content.ItemContentLoader;
import data.content.Program;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start for tests that run it: the session singleton and the guide, package and program
 * caches live as long as the JVM, so what earlier tests left there is dropped and MainApp starts again,
 * as a new process would.
 */
public final class AppStart {

    private AppStart() {
    }

    public static void fresh() throws Exception {
        // the load of this test's earlier start (on its files) ends first, as its process would: its
        // thread would go on beside the new start's
        ServerManager earlier = SessionManager.getInstance() != null ? SessionManager.getInstance().getActiveSession() : null;
        // An earlier session counts as this test's own only if its data folder lies under this
        // application's data directory. A session left by another test's application is not waited
        // on.
        String files = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        if (earlier != null && earlier.getDatabase().getDataFolder(0, 0).getPath().startsWith(files)) {
            // Waits until the earlier load reaches state 3 or -2. Like every waitFor, it fails
            // after 60 s.
            waitFor(() -> earlier.getDataState() == 3 || earlier.getDataState() == -2);
        }
        // The singleton is dropped only after that wait, so onCreate below builds a new session
        // rather than reusing the old one.
        Field session = SessionManager.class.getDeclaredField("sInstance");
        session.setAccessible(true);
        session.set(null, null);
        clear(RouteItem.class, "cache");
        clear(Program.class, "instanceCache");
        clear(ItemContentLoader.class, "CACHE");
        // onCreate comes last, once the caches are empty, so the new start fills them from its own
        // files.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Both fields must be static and hold a LockedCache. Its map is emptied in place, so the cache
     * object the owner refers to stays the same.
     */
    public static void clear(Class<?> owner, String name) throws Exception {
        Field cache = owner.getDeclaredField(name);
        cache.setAccessible(true);
        Field map = LockedCache.class.getDeclaredField("map");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(cache.get(null))).clear();
    }

    /** Records for the session's guest a subscription (as a purchase records it) that opens both guides. */
    public static void recordSubscription(ServerManager session) {
        JgDatabase users = session.getDatabase().getDatabase(0);
        assertTrue(users.open());
        // There is no WHERE clause, so every row in users gets the subscription.
        users.execSqlArgs("UPDATE users SET suscription = ?", new Object[]{"<suscripciones><suscripcion guia=\"1|2\"/></suscripciones>"});
        users.close();
    }

    /** The app again, once its session has loaded, for a guest whose subscription opens both guides. */
    public static void subscribe() throws Exception {
        ServerManager session = SessionManager.getInstance().getActiveSession();
        waitFor(() -> session.getDataState() == 3);
        recordSubscription(session);
        // The restart comes after the record so that the new session reads the subscription.
        fresh();
        waitFor(() -> SessionManager.getInstance().getActiveSession().getDataState() == 3);
    }

    /** Guide id downloaded as the app records it: imported, its download finished at the catalogue's version. */
    public static void downloadGuide(int id) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager databases = SessionManager.getInstance().getActiveSession().getDatabase();
        GuideFixture.install(context, databases, id);
        JgDatabase app = databases.getDatabase(0);
        app.open();
        // The row is inserted so that GuideDownload is built from a real cursor. Its toVersion is
        // 1.
        app.execSql("INSERT INTO download (id, idUser, idItem, created, toVersion, codDownload, size) VALUES (" + id + ", 1, " + id + ", 0, 1, 'c', 1)");
        CursorReader row = app.query("SELECT * FROM download WHERE id = " + id);
        // The cursor is moved onto the row before GuideDownload reads it.
        row.advance();
        GuideDownload download = new GuideDownload(row, databases);
        row.close();
        app.close();
        RouteItem guide = SessionManager.getInstance().getActiveSession().getGuideStore().getSenda(id);
        guide.setGuide(download);
        guide.applyGuideVersion();
        guide.releaseBase();
        // a finished download leaves the queue, as ServerManager removes it
        app.open();
        // Deleting the row while the guide keeps its download object matches the state after a
        // finished download.
        app.execSql("DELETE FROM download WHERE id = " + id);
        app.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run, the main thread's clock moving on with the background threads, until done (60 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses the wall clock, because the main looper's clock is moved by hand.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper's clock is advanced 20 ms for each 20 ms of real sleep, so timed
            // work on the main thread keeps pace with the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
