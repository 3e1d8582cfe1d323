/*
 * Exercises JgDatabase against SQLite files built in the app cache directory: importing a server
 * download, applying an update to it, metadata keys that differ in case, and rollback of nested
 * transactions. serverFile writes the given SQL plus a resources table in the server layout. The
 * names and resource helpers read the poi rows and the resource bytes back, so each assertion
 * compares the imported state with the fixture values.
 */
package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JgDatabaseTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** A file as the server sends it: SQL statements, then resources (id, type, bytes). */
    private File serverFile(String name, String[] sql, Object[][] resources) {
        File file = new File(dir, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql)
            db.execSQL(s);
        // Each resource row stores its byte length in dataSize and fixed values for scale and
        // downloable, so only the id, type and bytes vary between fixtures.
        db.execSQL("CREATE TABLE resources (id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, "
                + "scale REAL, downloable BOOL, data BLOB)");
        for (Object[] r : resources) {
            ContentValues cv = new ContentValues();
            cv.put("id_resource", (Integer) r[0]);
            cv.put("type", (Integer) r[1]);
            cv.put("dataSize", ((byte[]) r[2]).length);
            cv.put("scale", 1.0);
            cv.put("downloable", 0);
            cv.put("data", (byte[]) r[2]);
            db.insert("resources", null, cv);
        }
        db.close();
        return file;
    }

    private static byte[] bytes(int size, int value) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) value);
        return b;
    }

    private static String names(JgDatabase db) {
        StringBuilder sb = new StringBuilder();
        // Builds a line such as "1=Giralda 2=Torre", ordered by id so the comparison does not
        // depend on storage order.
        CursorReader c = db.query("SELECT id, name FROM pois ORDER BY id");
        while (c.advance())
            sb.append(c.getIntAt(0)).append('=').append(c.getStringAt(1)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    private static byte[] resource(JgDatabase db, long id) throws Exception {
        CursorReader c = db.query("SELECT external, data FROM resources_ext WHERE id_resource = " + id);
        byte[] data = null;
        if (c.advance())
            data = c.getIntAt(0) != 0 ? Files.readAllBytes(db.resourceFileById(id).toPath()) : c.getBlob(1);
        c.close();
        return data;
    }

    /** A downloaded guide is imported (GuideDownload), then an update applied (DataManager.applyFullUpdate). */
    @Test
    public void importsADownloadThenAppliesAnUpdate() throws Exception {
        File download = serverFile("download.db", new String[]{
                "CREATE TABLE pois (id INTEGER PRIMARY KEY, name TEXT)",
                "INSERT INTO pois VALUES (1, 'Giralda'), (2, 'Torre')",
                "CREATE TABLE metadata (id TEXT, value TEXT)",
                "INSERT INTO metadata VALUES ('timestamp', '100')"},
                new Object[][]{{10, 0, bytes(100, 1)}, {11, 0, bytes(40 * 1024, 2)}, {12, 1, bytes(10, 3)}});
        // The import consumes the downloaded file, as the next assertion shows, and writes the
        // guide to guide.db.
        JgDatabase guide = JgDatabase.openImported(download, new File(dir, "guide.db"), true, null);
        assertNotNull(guide);
        assertFalse(download.exists());
        assertTrue(guide.open());
        assertEquals("1=Giralda 2=Torre", names(guide));
        assertArrayEquals(bytes(100, 1), resource(guide, 10));
        // a blob over 32 KB and any audio are kept as files beside the database
        assertTrue(guide.resourceFileById(11).exists());
        assertArrayEquals(bytes(40 * 1024, 2), resource(guide, 11));
        assertArrayEquals(bytes(10, 3), resource(guide, 12));
        // The import records exported = 1 in the guide's metadata, a key the download file did not
        // contain.
        assertEquals("1", guide.readMetadata().get("exported"));

        // the update deletes poi 1, changes poi 2, adds poi 3; keeps resource 12, drops 10, sends 11 again
        File update = serverFile("update.db", new String[]{
                "CREATE TABLE import_data ([table], pk, fields, type INTEGER)",
                "INSERT INTO import_data VALUES ('pois', 'id', 'id,name', 1)",
                "CREATE TABLE pois (id INTEGER PRIMARY KEY, name TEXT)",
                "INSERT INTO pois VALUES (2, 'Torre del Oro'), (3, 'Alcazar')",
                "CREATE TABLE del_pois (id INTEGER)",
                "INSERT INTO del_pois VALUES (1)",
                "CREATE TABLE nDel_resources (id_resource INTEGER)",
                "INSERT INTO nDel_resources VALUES (12)",
                "CREATE TABLE metadata (id TEXT, value TEXT)",
                "INSERT INTO metadata VALUES ('timestamp', '200')"},
                new Object[][]{{11, 0, bytes(50, 4)}});
        // The update is opened as a JgDatabase of its own. import_data names the table to merge
        // with its key and fields, del_pois the ids to delete and nDel_resources the resources to
        // keep, so 10 goes while 11, sent again, is replaced.
        assertTrue(guide.importData(new JgDatabase(update), true, null, null, false, false));
        assertEquals("2=Torre del Oro 3=Alcazar", names(guide));
        assertEquals(null, resource(guide, 10));
        // Dropping a resource also removes its file beside the database.
        assertFalse(guide.resourceFileById(10).exists());
        // Resource 11 now holds the update's 50 bytes of value 4, not the 40 KB from the download.
        assertArrayEquals(bytes(50, 4), resource(guide, 11));
        assertArrayEquals(bytes(10, 3), resource(guide, 12));
        // The update's timestamp replaces the download's 100.
        assertEquals("200", guide.readMetadata().get("timestamp"));
        guide.close();
    }

    /** Metadata read and written back under another case updates its row (ParamMap keys ignore case). */
    @Test
    public void metadataKeysIgnoreCase() {
        JgDatabase db = new JgDatabase(new File(dir, "meta.db"));
        assertTrue(db.open());
        db.execSql("CREATE TABLE metadata (id TEXT, value TEXT)");
        db.execSql("INSERT INTO metadata VALUES ('Timestamp', '1')");
        app.bitmap.ParamMap metadata = db.readMetadata();
        metadata.put("TimeStamp", "2");
        db.setMetadata(metadata);
        CursorReader c = db.query("SELECT group_concat(value) FROM metadata");
        c.advance();
        // group_concat joins every value, so "2" alone proves the row was updated in place; a
        // second row would give "1,2" or "2,1".
        assertEquals("2", c.getStringAt(0));
        c.close();
        db.close();
    }

    /** A rolled back nested transaction leaves the next transaction free to commit. */
    @Test
    public void rollbackEndsWithItsTransaction() {
        JgDatabase db = new JgDatabase(new File(dir, "tx.db"));
        assertTrue(db.open());
        db.execSql("CREATE TABLE t (v INTEGER)");
        db.beginTransaction();
        db.beginTransaction();
        db.execSql("INSERT INTO t VALUES (1)");
        db.endTransaction();
        // Both levels end without a commit, so the insert of 1 is rolled back.
        db.endTransaction();

        db.beginTransaction();
        db.execSql("INSERT INTO t VALUES (2)");
        db.commitTransaction();
        CursorReader c = db.query("SELECT group_concat(v) FROM t");
        c.advance();
        // Only 2 remains: the rollback ended with the outer transaction, and it neither made this
        // commit fail nor kept 1.
        assertEquals("2", c.getStringAt(0));
        c.close();
        db.close();
    }
}
