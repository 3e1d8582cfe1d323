package app.imageviewer;

import org.robolectric.RuntimeEnvironment;

import app.cache.LockedCache;
import app.guide.RouteItem;
import app.server.SessionManager;
import data.content.ItemContentLoader;
import data.content.Program;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's start for tests that run it: the session singleton and the guide, package and program
 * caches live as long as the JVM, so what earlier tests left there is dropped and MainApp starts again,
 * as a new process would.
 */
public final class AppStart {

    private AppStart() {
    }

    public static void fresh() throws Exception {
        Field session = SessionManager.class.getDeclaredField("sInstance");
        session.setAccessible(true);
        session.set(null, null);
        clear(RouteItem.class, "cache");
        clear(Program.class, "instanceCache");
        clear(ItemContentLoader.class, "CACHE");
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field cache = owner.getDeclaredField(name);
        cache.setAccessible(true);
        Field map = LockedCache.class.getDeclaredField("map");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(cache.get(null))).clear();
    }
}
