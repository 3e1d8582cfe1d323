/*
 * Follows guide 1's catalogue entry, a RouteItem, through a download. It inserts a download row in
 * the app database, wraps it in a GuideDownload and attaches it to the entry. It then reports half
 * the data, finishes, installs the guide and applies its version, and finally lowers the recorded
 * guide version and refreshes all entries. The listener turns each callback into a label, and the
 * whole sequence is checked at the end.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import app.bitmap.TextManager;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.GuideDownload;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.resources2.ResourceIds;
import app.settings.PlistSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RouteItemTest {

    /**
     * Filled only by the listener below; compared as one string at the end.
     */
    private final ArrayList<String> events = new ArrayList<>();

    /**
     * Each callback name differs from what it records: onItemRemoved logs a state change from old
     * to new, onItemMoved logs progress, and onItemChanged logs a result.
     */
    private final TileListener listener = new ListenerAdapter() {
        @Override
        public void onItemRemoved(RouteItem track, int state, int oldState) {
            events.add("state " + oldState + ">" + state);
        }

        @Override
        public void onItemMoved(RouteItem track, GuideDownload download, int progress, int total) {
            events.add("progress " + progress + "/" + total);
        }

        @Override
        public void onItemChanged(RouteItem track, GuideDownload download, int result) {
            events.add("finished " + result);
        }
    };

    /**
     * Opens, runs one statement and closes, so each exec leaves the database closed.
     */
    private static void exec(JgDatabase db, String sql) {
        db.open();
        db.execSql(sql);
        db.close();
    }

    /** The catalogue entry of guide 1 follows its download: in progress, progress, finished, downloaded, outdated. */
    @Test
    public void followsItsGuideDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        PlistSettings.loadFromAssets(context, "appData.plist");
        TextManager.init(context, ResourceIds.class);
        DatabaseManager databases = new DatabaseManager(context, "");
        // Database 1 holds the catalogue the entry is read from; database 0 holds the download and
        // guias tables.
        JgDatabase catalogue = databases.getDatabase(1);
        catalogue.open();
        RouteItem item = RouteItem.openCached(1, databases, catalogue);
        catalogue.close();
        item.addListener(listener);

        // A download the server has given a code and 1000 bytes to, its data not yet downloaded (result 3).
        JgDatabase app = databases.getDatabase(0);
        // The download row with code c1, toVersion 1 and size 1000; the size is the total that
        // progress is reported against.
        exec(app, "INSERT INTO download (id, idUser, idItem, created, toVersion, codDownload, size) VALUES (7, 1, 1, 0, 1, 'c1', 1000)");
        app.open();
        CursorReader row = app.query("SELECT * FROM download WHERE id = 7");
        row.advance();
        // The row is closed right after, so the GuideDownload keeps what it read.
        GuideDownload download = new GuideDownload(row, databases);
        row.close();
        app.close();
        item.setGuide(download);
        shadowOf(Looper.getMainLooper()).idle();
        // Half of 1000 bytes gives the logged "progress 500/1000".
        download.setDataProgress(0.5f);
        // finish(0) yields the logged "finished 0"; the earlier "finished 3" comes from attaching
        // the download.
        download.finish(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The guide is imported (ServerManager writes its guias row) and the entry takes its version.
        GuideFixture.install(context, databases, 1);
        item.applyGuideVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // The version read from the guias row that install wrote from the guide's dataVersion.
        assertEquals(1, item.getCachedVersion());

        // A catalogue refresh that reads an older guide version marks the entry outdated.
        exec(app, "UPDATE guias SET dataVersion = 0 WHERE id_guia = 1");
        // The refresh rereads the app database and picks up dataVersion 0.
        RouteItem.refreshAll(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, item.getCachedVersion());
        // The whole sequence, ending in state 5, the state the entry keeps after the refresh.
        assertEquals("[finished 3, state 0>7, progress 500/1000, finished 0, state 7>6, state 6>4, state 4>5]", events.toString());
        assertEquals(5, item.getState());
    }
}
