/*
 * Checks that two lookups of one cached HTML resource share a single object, which reads its text
 * from the project database only while some holder retains it. The text is dropped after the last
 * release and read again on the next retain. setData rewrites the stored row between phases, so
 * each assertion shows whether a fresh read took place.
 */
package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bitmap2.CachedResource;
import app.bitmap2.HtmlResource;
import app.database.DatabaseManager;
import app.database.JgDatabase;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

    /**
     * INSERT OR REPLACE on the fixed id 900 lets repeated calls overwrite the one row instead of
     * adding more. dataSize takes html.length(), which equals the byte count for the ASCII strings
     * used here. The database is opened and closed around the write so the resource later opens it
     * on its own.
     */
    private static void setData(JgDatabase db, String html) {
        db.open();
        db.execSqlArgs("INSERT OR REPLACE INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) "
                + "VALUES (900, 5, ?, 1, 0, 0, ?)", new Object[]{html.length(), html.getBytes()});
        db.close();
    }

    /** Two holders of one resource (a project html text): loaded once, released after the last. */
    @Test
    public void levelLoadsOnceAndIsReleasedAfterTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager databases = new DatabaseManager(context, "");
        JgDatabase project = databases.getDatabase(1);
        setData(project, "<p>one</p>");

        // Both lookups pass identical arguments, so assertSame shows the cache hands back the same
        // instance instead of building a second one.
        HtmlResource first = (HtmlResource) CachedResource.get(900L, -1, 5, databases, false);
        HtmlResource second = (HtmlResource) CachedResource.get(900L, -1, 5, databases, false);
        assertSame(first, second);
        // The first retain triggers the read, so getHtml returns the row as it stood at that
        // moment.
        first.retainFor(2);
        assertEquals("<p>one</p>", first.getHtml());

        // the second holder gets the level already loaded: the changed row is not read again
        setData(project, "<p>two</p>");
        second.retainFor(2);
        assertEquals("<p>one</p>", second.getHtml());

        first.releaseMask(2);
        assertTrue(second.isRetained(1));
        assertEquals("<p>one</p>", second.getHtml());
        second.releaseMask(2);
        // With both holders released, nothing retains the resource and its text is gone.
        assertNull(second.getHtml());

        // loaded again by the next holder
        first.retainFor(2);
        // This retain reads the row again and now sees the text written before the second holder
        // retained.
        assertEquals("<p>two</p>", first.getHtml());
    }
}
