package app.news;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.graphics.BitmapCache;
import app.graphics.BitmapCache.ImageSize;
import app.graphics.BitmapCache.RecyclingBitmapDrawable;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.route.PositionedDeepLink;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

public class BackgroundNews extends AsyncLoader<Integer> implements Comparable<BackgroundNews> {
    private static Random I = new Random();

    public static final JgDatabase.ResourceSpec J
            = new JgDatabase.ResourceSpec("Fondo", "image", "id_fondo", "f_%s");
    public static final JgDatabase.ResourceSpec K
            = new JgDatabase.ResourceSpec("Fondo", "imageBtn%@", "id_fondo", "b_%s_%@_on");
    public static final JgDatabase.ResourceSpec L
            = new JgDatabase.ResourceSpec("Fondo", "imageBtnOn%@", "id_fondo", "b_%s_%@_off");
    public static BitmapCache.BitmapLruCache<Long> M;

    private JgDatabase.ResourceSpec k;
    private JgDatabase.ResourceSpec l;
    private Date n;
    private Date o;
    private Spannable p;
    private String q;
    private int r;
    private int s;
    private int t;
    private PositionedDeepLink u;
    private int v;
    private String w;
    private int x;
    private Boolean y;
    private Boolean z;
    private ImageSize A;
    private ImageSize B;
    private ImageSize C;
    private RecyclingBitmapDrawable D;
    private RecyclingBitmapDrawable E;
    private RecyclingBitmapDrawable F;
    private ImageLoadTask G;
    private ReadyListener H;

    private int m;

    private void loadImages() {
        JgDatabase d = createItem(m);

        if(d != null) {
            if(D == null) {
                if(A == null) {
                    // Probing the size consumes the stream, so the resource is opened a second
                    // time for decoding.
                    A = loadImageSource(d.openResourceStream(String.valueOf(item), J));
                    if(A != null) {
                        BitmapCache.getInstance().computeSampleSize(A, 1, 1, true);
                    }
                }
                if(A != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), J);
                    D = M.loadStream((long)item, s, A);
                    closeStream(s);
                }
            }
            // E and F are read without a null check on z, so z must be set by parseRecord before
            // images load.
            if(z && E == null) {
                if(B == null) {
                    B = loadImageSource(d.openResourceStream(String.valueOf(item), k));
                }
                if(B != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), k);
                    E = M.loadStream(onImageKey(item), s, B);
                    closeStream(s);
                }
            }
            if(z && F == null) {
                if(C == null) {
                    C = loadImageSource(d.openResourceStream(String.valueOf(item), l));
                }
                if(C != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), l);
                    F = M.loadStream(offImageKey(item), s, C);
                    closeStream(s);
                }
            }
        }
    }

    private boolean allImagesCached() {
        // Each cache hit also sets D, E and F to the hit and marks it not recycled, so the caller
        // can skip loading for those.
        int badKeys = z ? 2 : 0;

        if(M != null) {
            D = M.get((long)item);
            if(D != null) {
                D.setRecycled(false);
                --badKeys;
            }
            if(z) {
                E = M.get(onImageKey(item));
                if(E != null) {
                    E.setRecycled(false);
                    --badKeys;
                }
                F = M.get(offImageKey(item));
                if(F != null) {
                    F.setRecycled(false);
                    --badKeys;
                }
            }
        }

        // badKeys starts at 2 only when button images are used, so a hit on every expected image
        // drives it below zero. With buttons, all three hits give -1; without buttons, the main
        // image alone gives -1.
        return badKeys < 0;
    }

    private void readFromDatabase() {
        JgDatabase d = createItem(m);

        if(d != null && d.open()) {
            queryRecord(d);
            d.close();
        }
    }

    private void queryRecord(JgDatabase d) {
        CursorReader r = d.queryArgs(buildSelectByIdQuery(v),
                new String[] { String.valueOf(item) });

        if(r.advance()) {
            parseRecord(r);
        }
        r.close();
    }

    private void parseRecord(CursorReader r) {
        boolean onGMT = r.getBooleanAt(3);

        n = r.getDateAt(1, CursorReader.MIN_DATE);
        o = r.getDateAt(2, CursorReader.MAX_DATE);
        if(!onGMT) {
            // shift the start date by the local time zone offset
            Calendar cal = new GregorianCalendar();
            TimeZone localTz = cal.getTimeZone();

            cal.setTime(n);
            // The local offset is taken for the stored instant, so daylight saving at that date is
            // included. Only the start date is shifted; the end date is left as read.
            n = new Date(cal.getTimeInMillis() + localTz.
                    getOffset(cal.getTimeInMillis()));
        }
        p = TextManager.fromHtml(r.getStringAt(4));
        q = r.getStringAt(5);
        this.r = r.getIntAt(6);
        y = true;
        s = 0;
        // x is 0 when the category has no "%$" marker, 1 when exactly "100" follows the marker,
        // and 2 otherwise. q must be non-null here.
        int ort = q.indexOf("%$");

        if(ort == -1) {
            x = 0;
        } else if(q.substring(ort + 2).equals("100")) {
            x = 1;
        } else {
            x = 2;
        }
        // Columns 7 to 10 exist only in query versions 1 and up, and column 11 only in version 2
        // and up, matching buildSelectByIdQuery(v).
        if(v >= 1) {
            String url = r.getStringAt(7);

            if(!TextManager.isEmpty(url)) {
                u = new PositionedDeepLink(url, r.getStringAt(8),
                        r.getStringAt(9), r.getIntAt(10));
            }
        }
        // Button images are loaded only for banners that carry the position flag.
        z = u != null && u.hasPositionFlag();
        if(v >= 2) {
            w = r.getStringAt(11);
        } else {
            w = "";
        }

        updateSortKey();
    }

    private void closeStream(InputStream s) {
        if(s != null) {
            try {
                s.close();
            } catch(IOException e) {
                // A close failure is only logged. The decoded image stays valid.
                android.util.Log.e("BDBackgroundNews", "error closing file");
            }
        }
    }

    private int getDrawableResId(Context c) {
        if(w.length() > 0) {
            Resources r = c.getResources();
            return r.getIdentifier(w, "drawable", c.getPackageName());
        }
        return 0;
    }

    /**
     * The stream is always closed, so callers must reopen the resource before decoding it.
     */
    private ImageSize loadImageSource(InputStream s) {
        try {
            return s != null ? BitmapCache.getInstance().getImageSizeFromStream(s) : null;
        } finally {
            closeStream(s);
        }
    }

    // offsets keep the button image cache keys apart from the main image key
    private static Long onImageKey(int id) {
        return id + 0x100000000L;
    }

    private static Long offImageKey(int id) {
        return id + 0x200000000L;
    }

    public static String buildSelectQuery(int v) {
        switch(v) {
            case 0:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad FROM Fondo"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
            case 1:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
            default:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
        }
    }

    public static String buildSelectByIdQuery(int v) {
        switch(v) {
            case 0:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad FROM Fondo WHERE id_fondo = ?"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
            case 1:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo WHERE id_fondo = ?"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
            default:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo WHERE id_fondo = ?"
                        .replace("%@", TextManager.getInstance().getCurrentLanguage());
        }
    }

    public static String buildDeleteQuery(boolean d) {
        // d selects GMT rows (1) or local-time rows (0). The bound parameter is the cutoff for the
        // end date.
        return "DELETE FROM Fondo WHERE fin <= ? AND isGMT = " + (d ? "1" : "0");
    }

    private synchronized void applyLoadResult(RecyclingBitmapDrawable[] r, ImageLoadTask t) {
        // Only the task currently stored in G may apply results. A cancelled or superseded task
        // leaves the state untouched.
        if(t == G) {
            // A null result comes from cancellation: no images are set and no listeners are told,
            // but G is still cleared below.
            if(r != null) {
                if(r[0] != null) {
                    D = r[0];
                }
                if(r[1] != null) {
                    E = r[1];
                }
                if(r[2] != null) {
                    F = r[2];
                }
                for(LoadListener l : t.listeners) {
                    l.onRelease(this, 1);
                }
                // Readiness waits for images only when the banner has the position flag;
                // setReadyListener fires at once otherwise.
                if(H != null && u != null && u.hasPositionFlag()) {
                    H.onReady(this);
                }
            }
            G = null;
        }
    }

    private void releaseImages() {
        if(D != null) {
            D.setRecycled(true);
            D = null;
        }
        if(E != null) {
            E.setRecycled(true);
            E = null;
        }
        if(F != null) {
            F.setRecycled(true);
            F = null;
        }
    }

    public BackgroundNews(CursorReader csr, int flags, DatabaseManager manager, boolean app,
                          int tv) {
        super(csr.getIntAt(0), manager);

        v = tv;
        // Selects which database getDatabase returns: 4 for the app source and 5 otherwise.
        m = app ? 4 : 5;
        // The cursor supplies the key at column 0 and, through flags, may fill the record and
        // images immediately.
        applyListener(csr, flags);
    }

    public boolean isActiveAt(Date d) {
        // The end date counts as inclusive and the start date as exclusive.
        return !d.after(o) && d.after(n);
    }

    public void setEnabled(Boolean e) {
        y = e;
    }

    /**
     * Note the crossed assignment: the first argument becomes l, used for the off image, and the
     * second becomes k, used for the on image.
     */
    public void setButtonSpecs(JgDatabase.ResourceSpec o, JgDatabase.ResourceSpec f) {
        k = f;
        l = o;
    }

    public void setSortOrder(int i) {
        s = i;
    }

    public void updateSortKey() {
        // The priority goes in the high bits and a random value from 0 to 1023 in the low 10 bits,
        // so equal priorities are ordered at random. For example, priority 3 gives a value from
        // 3072 to 4095.
        t = (r << 10) + I.nextInt(0x400);
    }

    public synchronized void setReadyListener(ReadyListener l) {
        H = l;
        if(H != null) {
            if(u == null || !u.hasPositionFlag() || isRetained(1)) {
                H.onReady(this);
            }
        }
    }

    // flag bit 1: record data (level 0), flag bit 2: images (level 1)
    @Override
    public synchronized void applyListener(CursorReader csr, int flags) {
        if((flags & 1) != 0) {
            if(acquireLevel(0)) {
                parseRecord(csr);
            }
        }
        if((flags & 2) != 0) {
            if(acquireLevel(1)) {
                if(!allImagesCached()) {
                    loadImages();
                }
            }
        }
    }

    @Override
    public synchronized void releaseWith(int l, LoadListener r) {
        // c holds the levels whose state changes with this release. Resources are freed only when
        // no holder still needs them.
        int c = computeMask(l);

        if((c & 2) != 0) {
            // If images are still wanted elsewhere, only this listener is detached from the
            // running task.
            if(releaseLevelInternal(1)) {
                if(G != null) {
                    G.cancel(false);
                    G = null;
                }
                releaseImages();
            } else if(G != null && r != null) {
                G.listeners.remove(r);
            }
            // Listeners are notified even when nothing was freed, so each release call is
            // acknowledged.
            notifyAttached(r, 1);
        }
        if((c & 1) != 0) {
            if(releaseLevelInternal(0)) {
                clearData();
            }
            notifyAttached(r, 0);
        }
    }

    @Override
    public synchronized void retainWith(int l, LoadListener r) {
        if((l & 1) != 0) {
            if(acquireLevel(0)) {
                readFromDatabase();
            }
            notifyDetached(r, 0);
        }
        if((l & 2) != 0) {
            if(acquireLevel(1)) {
                if(!allImagesCached()) {
                    if(r != null) {
                        G = new ImageLoadTask(createItem(m));
                        G.listeners.add(r);
                        // Each flag is 1 only for an image not already found in the cache, so the
                        // task skips the rest.
                        G.execute(new Integer[] {
                                D == null ? 1 : 0,
                                z && E == null ? 1 : 0,
                                z && F == null ? 1 : 0
                        });
                        return;
                    } else {
                        loadImages();
                    }
                }
            } else if(G != null) {
                if(r != null) {
                    G.listeners.add(r);
                    return;
                }
                Log.e("CityGuide", getClass().getSimpleName() + " - " +
                        String.valueOf(item) + " - Try to load level while background load pending");
            }
            // Reached when the images are cached, loaded synchronously, or already available.
            notifyDetached(r, 1);
        }
    }

    @Override
    public synchronized void applyAction(JgDatabase d, int flags) {
        if((flags & 1) != 0) {
            if(acquireLevel(0)) {
                queryRecord(d);
            }
        }
        if((flags & 2) != 0) {
            if(acquireLevel(1)) {
                if(!allImagesCached()) {
                    loadImages();
                }
            }
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getLevelMask() {
        return 3;
    }

    @Override
    public int compareTo(BackgroundNews b) {
        // Orders by s descending, then by t descending. Subtraction is used, so values whose
        // difference overflows int would order wrongly.
        return s == b.s ? b.t - t : b.s - s;
    }

    protected void clearData() {
        p = null;
        q = null;
        n = null;
        o = null;
        A = null;
        B = null;
        C = null;
        u = null;
    }

    public Boolean getEnabled() {
        return y;
    }

    public Drawable getDrawable(Context c) {
        return ViewUtils.getDrawable(c, getDrawableResId(c));
    }

    public BitmapDrawable getOnImage() {
        return E;
    }

    public BitmapDrawable getOffImage() {
        return F;
    }

    public BitmapDrawable getMainImage() {
        return D;
    }

    public String getCategory() {
        return q;
    }

    public Spannable getText() {
        return p;
    }

    public PositionedDeepLink getBanner() {
        return u;
    }

    public boolean hasBanner() {
        return u != null;
    }

    private class ImageLoadTask extends AsyncTask<Integer, Void,
            RecyclingBitmapDrawable[]> {
        private final JgDatabase database;
        private final ArrayDeque<LoadListener> listeners;

        private ImageLoadTask(JgDatabase db) {
            database = db;
            listeners = new ArrayDeque<>(1);
        }

        @Override
        protected RecyclingBitmapDrawable[] doInBackground(Integer ... p) {
            RecyclingBitmapDrawable[] images = new RecyclingBitmapDrawable[] {
                    null, null, null
            };

            if(database != null) {
                if(!isCancelled() && p[0] != 0) {
                    ImageSize i = A;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), J));
                        if(i != null) {
                            BitmapCache.getInstance().
                                    computeSampleSize(i, 1, 1, true);
                            // Sizes are published under the outer lock because the synchronized
                            // methods read and clear them concurrently.
                            synchronized(BackgroundNews.this) {
                                A = i;
                            }
                        }
                    }
                    // Cancellation is rechecked before each decode, so a released item does not
                    // keep decoding.
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), J);

                        images[0] = M.loadStream((long)item, s, i);
                        closeStream(s);
                    }
                }
                if(!isCancelled() && p[1] != 0) {
                    ImageSize i = B;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), k));
                        synchronized(BackgroundNews.this) {
                            B = i;
                        }
                    }
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), k);

                        images[1] = M.loadStream(onImageKey(item), s, i);
                        closeStream(s);
                    }
                }
                if(!isCancelled() && p[2] != 0) {
                    ImageSize i = C;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), l));
                        synchronized(BackgroundNews.this) {
                            C = i;
                        }
                    }
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), l);

                        images[2] = M.loadStream(offImageKey(item), s, i);
                        closeStream(s);
                    }
                }
            }

            return images;
        }

        @Override
        protected void onCancelled(RecyclingBitmapDrawable[] r) {
            // Passing null clears G without touching the images, which releaseImages already
            // recycled.
            applyLoadResult(null, this);
        }

        @Override
        protected void onPostExecute(RecyclingBitmapDrawable[] r) {
            applyLoadResult(r, this);
        }
    }
}
