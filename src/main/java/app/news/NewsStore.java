package app.news;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.MemoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The news slides ("Fondo" rows) of one server for the intro's gallery: those of the server's news
 * database (5) when it holds any, else those the app ships (4). Slides whose time is over are
 * deleted; the others that are active now are kept in their sort order.
 */
public class NewsStore {

    private final DatabaseManager databases;
    private final ArrayList<BackgroundNews> slides = new ArrayList<>();
    /** 1 the app's slides, 2 the server's slides, 3 no slides. */
    private int state = 3;
    private volatile boolean stopped;

    public NewsStore(DatabaseManager databases) {
        this.databases = databases;
    }

    /**
     * Reads the slides; runs off the main thread.
     */
    public void load() {
        // Reset so that a stop from an earlier load does not cut this one short.
        stopped = false;
        // Class lock: the cache is a static field shared by every store, so two servers loading at
        // once create it only once.
        synchronized (NewsStore.class) {
            if (BackgroundNews.imageCache == null) {
                BackgroundNews.imageCache = new BitmapCache.BitmapLruCache<>(MemoryManager.getInstance().getLimit(0.1f, 16 * 1024 * 1024));
            }
        }
        ArrayList<BackgroundNews> list = read(5, false);
        int newState = 2;
        // The app's slides are read only when the server's news database gives none active.
        if (list.isEmpty()) {
            list = read(4, true);
            newState = 1;
        }
        // Sort orders are renumbered 0..n-1 after sorting, so each slide's order matches its place
        // in the list.
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSortOrder(i);
        }
        // Swapped in under the lock that getSlides and getState use, so readers never see a
        // half-filled list.
        synchronized (this) {
            slides.clear();
            slides.addAll(list);
            state = list.isEmpty() ? 3 : newState;
        }
    }

    private ArrayList<BackgroundNews> read(int type, boolean fromApp) {
        ArrayList<BackgroundNews> list = new ArrayList<>();
        JgDatabase db = databases.getDatabase(type);
        if (db == null || !db.exists() || !db.open()) {
            return list;
        }
        if (db.tableExists("Fondo")) {
            long now = System.currentTimeMillis();
            // The first delete gets epoch seconds. The second gets the same time shifted by the
            // default zone's offset, which is 3600 s more at UTC+1.
            db.execSqlArgs(BackgroundNews.buildDeleteQuery(true), new Object[]{now * 0.001});
            db.execSqlArgs(BackgroundNews.buildDeleteQuery(false), new Object[]{(now + TimeZone.getDefault().getOffset(now)) * 0.001});
            Date date = new Date(now);
            CursorReader c = db.query(BackgroundNews.buildSelectQuery(2));
            // A stop keeps the slides read so far, and the cursor and database are still closed.
            while (!stopped && c.advance()) {
                BackgroundNews news = new BackgroundNews(c, 1, databases, fromApp, 2);
                if (news.isActiveAt(date)) {
                    list.add(news);
                }
            }
            c.close();
        }
        db.close();
        return list;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized List<BackgroundNews> getSlides() {
        return new ArrayList<>(slides);
    }

    /**
     * Stops a load that is reading the slides.
     */
    public void stopLoading() {
        stopped = true;
    }
}
