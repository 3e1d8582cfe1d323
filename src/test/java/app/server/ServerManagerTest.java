/*
 * Exercises the data side of a content server. Catalogue and news are read from seed databases,
 * and guides are downloaded from a ContentServer on localhost serving a data directory. connect
 * starts that server and builds a server entry pointing at its port. It then starts the
 * ServerManager load and returns once the data state reaches 3. The guide tests wait on database
 * conditions, then check what the server recorded (download offsets, acknowledgements) and the
 * rows and tiles written.
 */
package app.server;

import static app.imageviewer.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.data.DataManager;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.guide.ListenerAdapter;
import app.guide.RouteItem;
import app.imageviewer.AppStart;
import app.news.NewsStore;
import app.settings.DictValue;
import com.meldetec.rutando.archiSevilla.MainApp;
import contentserver.ContentServer;

/**
 * The data side of a content server: catalogue, news and guide downloads against the content
 * server stand-in (stubs/) on localhost, with the app started as MainApp (in the app-start sandbox:
 * native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void mountStorage() {
        // Set before each test so code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // Null in tests that never call connect, such as the catalogue and news tests.
        if (server != null) {
            server.stop();
        }
    }

    private ServerManager connect(File data, String dbPath) throws Exception {
        // the guides (a static cache) start from this session's files, not an earlier test's
        AppStart.clear(RouteItem.class, "cache");
        // Port 0 is passed, and the port actually used is read back with getPort for the config
        // below.
        server = new ContentServer(data, 0);
        server.start();
        // The same name serves as id and dbPath, and each test passes its own name.
        DictValue cfg = new DictValue(new JSONObject().put("id", dbPath).put("hostName", "localhost")
                .put("port", server.getPort()).put("url", "/rutando").put("text_url", "text").put("bin_url", "bin")
                .put("dbPath", dbPath));
        final ServerManager sm = new ServerManager(cfg, SessionManager.getInstance(), context);
        sm.setConnectionOption(3, false);
        AppStart.recordSubscription(sm);
        sm.startServerLoad();
        // connect returns only after the load reaches data state 3, so callers can use the guide
        // store at once.
        waitFor(() -> sm.getDataState() == 3);
        return sm;
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no row. It closes the
     * cursor and the database each time, so repeated polling inside waitFor leaves nothing open.
     */
    private static int count(JgDatabase db, String sql) {
        assertTrue(db.open());
        CursorReader c = db.query(sql);
        int n = c.advance() ? c.getIntAt(0) : -1;
        c.close();
        db.close();
        return n;
    }

    @Test
    public void dataManagerLoadsTheCatalogueFromTheSeedDatabase() {
        DataManager catalogue = new DataManager(new DatabaseManager(context, "catalogue"));
        // reload must succeed before the counts mean anything. The two sendas keep their item
        // order 1 then 2.
        assertTrue(catalogue.reload(true));
        assertEquals(1, catalogue.getProgramCount());
        assertEquals(2, catalogue.getSendaCount());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(catalogue.getSendaAt(0).getItem(), catalogue.getSendaAt(1).getItem()));
    }

    @Test
    public void newsSlidesLoadFromTheNewsDatabase() {
        NewsStore news = new NewsStore(new DatabaseManager(context, "news"));
        news.load();
        assertEquals(1, news.getState());
        assertEquals(2, news.getSlides().size());
        // the higher prioridad comes first
        assertTrue(news.getSlides().get(0).getText().toString().endsWith("Giralda"));
    }

    /**
     * Info, the guide database cut off and resumed from its offset, import, the three
     * acknowledgements, the rows in download and guias, and the map tiles in the map database.
     */
    @Test
    public void guideDownloadsEndToEnd() throws Exception {
        // The server drops the next transfer after 4096 bytes. The offsets 0 and 4096 checked
        // below show the client resumed instead of restarting.
        final ServerManager sm = connect(new File("stubs/data"), "dl");
        final RouteItem item = sm.getGuideStore().getSenda(1);
        server.cutNextDownloadAfter(4096);
        assertTrue(sm.queueGuide(item));
        DatabaseManager dbs = sm.getDatabase();
        // Both conditions are needed: the item has let go of its download, and its guias row is
        // marked as retaining tiles.
        waitFor(() -> item.getGuide() == null && count(dbs.getDatabase(0), "SELECT COUNT(*) FROM guias WHERE retainedTiles = 1") == 1);

        assertEquals(Arrays.asList(0L, 4096L), server.getDownloadOffsets());
        List<String> acks = new ArrayList<>();
        for (String ack : server.getAcknowledgements()) {
            // Only the text before the first colon is compared. An acknowledgement with no colon
            // would make substring throw.
            acks.add(ack.substring(0, ack.indexOf(':')));
        }
        assertEquals(Arrays.asList("downloadedGuide", "downloadedPurchasesGuide", "downloadedExtraGuide"), acks);
        assertEquals(0, count(dbs.getDatabase(0), "SELECT COUNT(*) FROM download"));
        assertEquals(1, count(dbs.getDatabase(0), "SELECT COUNT(*) FROM guias WHERE id_guia = 1 AND base = '1.db' AND map = 1 AND zMin = 14"));
        // Each acquire is paired with a release of the same two numbers after the counts.
        JgDatabase guide = dbs.acquire(7, 1, dbs.buildSubPath(7, "1.db"));
        assertEquals(4, count(guide, "SELECT COUNT(*) FROM pois"));
        assertTrue(guide.resourceFileNamed("poimap").exists());
        dbs.release(7, 1);
        JgDatabase map = dbs.acquire(8, 1, null);
        // The map holds 26 tiles, and each of the 26 is retained once.
        assertEquals(26, count(map, "SELECT COUNT(*) FROM tiles"));
        assertEquals(26, count(map, "SELECT COUNT(*) FROM tilesInfo WHERE retainCount = 1"));
        dbs.release(8, 1);
    }

    /** A tile answered with a server error is sent again, and the map download still ends with every tile. */
    @Test
    public void aFailedTileIsSentAgain() throws Exception {
        final ServerManager sm = connect(new File("stubs/data"), "tiles");
        server.offerPackages(false);
        // One tile is answered with an error. The final count of 26 shows it was requested again.
        server.failNextTiles(1);
        final RouteItem item = sm.getGuideStore().getSenda(1);
        assertTrue(sm.queueGuide(item));
        DatabaseManager dbs = sm.getDatabase();
        waitFor(() -> item.getGuide() == null && count(dbs.getDatabase(0), "SELECT COUNT(*) FROM guias WHERE retainedTiles = 1") == 1);
        JgDatabase map = dbs.acquire(8, 1, null);
        assertEquals(26, count(map, "SELECT COUNT(*) FROM tiles"));
        dbs.release(8, 1);
    }

    /** The load's events reach the listeners on the main thread, where the screens change views. */
    @Test
    public void loadEventsReachTheListenersOnTheMainThread() throws Exception {
        // Synchronized because the listener adds entries while the test thread reads the list in
        // waitFor.
        List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());
        SessionManager.getInstance().addListener(new SessionListenerAdapter() {
            @Override
            public void onSessionProgress(ServerManager session, int value) {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onLayersChanged(ServerManager session, int type, Set<Object> positions) {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }, null);
        connect(new File("stubs/data"), "events");
        // Waits for at least two events, then requires that none of them arrived off the main
        // thread.
        waitFor(() -> onMain.size() >= 2);
        assertFalse(onMain.contains(false));
    }

    /** An answer respuesta value="false" ends the download and reaches its listener as -1. */
    @Test
    public void anErrorAnswerReachesTheDownloadListener() throws Exception {
        // An empty temporary directory is served, so the guide download gets an error answer.
        File empty = Files.createTempDirectory("nodata").toFile();
        ServerManager sm = connect(empty, "err");
        RouteItem item = sm.getGuideStore().getSenda(2);
        final List<Integer> results = new ArrayList<>();
        item.addListener(new ListenerAdapter() {
            @Override
            public void onItemChanged(RouteItem track, GuideDownload download, int result) {
                results.add(result);
            }

            @Override
            public void onItemMoved(RouteItem track, GuideDownload download, int current, int total) {
            }

            @Override
            public void onItemRemoved(RouteItem track, int state, int oldState) {
            }
        });
        assertTrue(sm.queueGuide(item));
        waitFor(() -> results.contains(-1));
        // Result 6 never arrives, and no download row is left uncanceled.
        assertFalse(results.contains(6));
        assertEquals(0, count(sm.getDatabase().getDatabase(0), "SELECT COUNT(*) FROM download WHERE canceled = 0"));
    }
}
