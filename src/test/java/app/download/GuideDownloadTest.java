/*
 * Checks that a GuideDownload rebuilt from a stored download row resumes after the steps that the
 * row marks as done.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {

    /** A download restored from its row goes on after the steps it had done, purchases included. */
    @Test
    public void restoredDownloadKeepsItsDoneSteps() {
        DatabaseManager dbs = new DatabaseManager(RuntimeEnvironment.getApplication(), "restore");
        JgDatabase db = dbs.getDatabase(0);
        assertTrue(db.open());
        // Setting downloadedData and downloadedPurchases to 1 marks both steps as done for
        // download 7.
        db.execSql("INSERT INTO download (id, idUser, idItem, codDownload, downloadedData, downloadedPurchases) VALUES (7, 1, 1, '1-ab', 1, 1)");
        CursorReader row = db.query("SELECT * FROM download WHERE id = 7");
        assertTrue(row.advance());
        // The download is built while the cursor is still on the row; the cursor and database are
        // closed only afterwards.
        GuideDownload download = new GuideDownload(row, dbs);
        row.close();
        db.close();
        assertEquals(5, download.computeStatus());
    }
}
