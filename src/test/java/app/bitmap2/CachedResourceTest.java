package app.bitmap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.database.DatabaseManager;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;
import app.guide.GuideFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachedResourceTest {

    /** A guide's bitmap and card text load through the memory cache and are freed when released. */
    @Test
    public void loadsFromTheGuideThroughTheMemoryCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        BitmapCache.init(context);
        DatabaseManager databases = new DatabaseManager(context, "");
        GuideFixture.install(context, databases, 1);
        databases.acquire(7, 1, databases.buildSubPath(7, "1.db"));
        // Cache limit of 1 << 20, that is 1048576.
        CachedResource.setCacheSize(1 << 20);

        BitmapResource icon = (BitmapResource) CachedResource.get(100L, 1, 0, databases, true);
        HtmlResource card = (HtmlResource) CachedResource.get(201L, 1, 5, databases, true);
        // The same key returns the same instance, not a second load.
        assertSame(icon, CachedResource.get(100L, 1, 0, databases, true));
        // Retained under mask 2 and released below with the same mask.
        icon.retainFor(2);
        card.retainFor(2);
        assertEquals(24, icon.getCurrentDrawable().getBitmap().getWidth());
        assertTrue(card.getHtml().contains("<h1>Catedral</h1>"));
        int cached = CachedResource.getCacheSize();
        assertTrue(cached > 0);

        // Released: the data goes, the cache keeps it and serves the next use without the database.
        icon.releaseMask(2);
        card.releaseMask(2);
        assertNull(icon.getCurrentDrawable());
        assertNull(card.getHtml());
        // The guide database is released first, so the reload below can only come from the cache.
        databases.release(7, 1);
        assertTrue(icon.tryLoadFromCache());
        assertNotNull(icon.getCurrentDrawable());
        icon.releaseMask(2);

        // A trim frees what is no longer in use.
        CachedResource.trimCache(cached);
        assertEquals(0, CachedResource.getCacheSize());
        // card was dropped by the trim, so it cannot come back without the database.
        assertFalse(card.tryLoadFromCache());
        // Closing the guide drops its resources from the resource cache.
        CachedResource.invalidateResources(1);
    }
}
