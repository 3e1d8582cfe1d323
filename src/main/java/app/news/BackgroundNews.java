/*
 * Represents one row of the Fondo table, keyed by item, and loads it in two levels. Level 0 is the
 * parsed record: dates, title, category, priority and an optional banner link. Level 1 is the main
 * image plus, for banners with a position flag, an on and an off button image, all kept in a
 * shared static LRU cache. Levels are taken with acquireLevel and dropped with
 * releaseLevelInternal. Images load either on the calling thread or in an ImageLoadTask, whose
 * result applyLoadResult applies under the object lock. parseRecord must run before any image
 * load, because it sets banner and hasButtonImages.
 */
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
    /**
     * One generator shared by all instances; it supplies the random low 10 bits of every sortKey.
     */
    private static Random random = new Random();

    /**
     * Passed to openResourceStream with the item id as a string to read the main image.
     */
    public static final JgDatabase.ResourceSpec IMAGE_SPEC
            = new JgDatabase.ResourceSpec("Fondo", "image", "id_fondo", "f_%s");
    /**
     * Both button specs keep a "%@" placeholder; this class reads button images only through
     * onImageSpec and offImageSpec, which setButtonSpecs assigns.
     */
    public static final JgDatabase.ResourceSpec BUTTON_IMAGE_SPEC
            = new JgDatabase.ResourceSpec("Fondo", "imageBtn%@", "id_fondo", "b_%s_%@_on");
    public static final JgDatabase.ResourceSpec BUTTON_ON_IMAGE_SPEC
            = new JgDatabase.ResourceSpec("Fondo", "imageBtnOn%@", "id_fondo", "b_%s_%@_off");
    /**
     * Shared by all instances. It must be assigned before any image load, because loadImages and
     * ImageLoadTask call it without a null check, while allImagesCached skips it when null.
     */
    public static BitmapCache.BitmapLruCache<Long> imageCache;

    /**
     * Both specs must be set whenever hasButtonImages is true, since every button image read goes
     * through them.
     */
    private JgDatabase.ResourceSpec onImageSpec;
    private JgDatabase.ResourceSpec offImageSpec;
    private Date startDate;
    private Date endDate;
    private Spannable titleText;
    private String category;
    private int priority;
    private int sortOrder;
    private int sortKey;
    private PositionedDeepLink banner;
    private int queryVersion;
    private String bannerType;
    private int categoryMarkerType;
    /**
     * parseRecord sets this to true on every parse, so a value from setEnabled lasts only until
     * the next parse.
     */
    private Boolean enabled;
    /**
     * Set only by parseRecord: true exactly when a banner exists and has its position flag.
     */
    private Boolean hasButtonImages;
    /**
     * The measured sizes are kept so later loads skip reading the image header again; clearData
     * resets them.
     */
    private ImageSize mainImageSize;
    private ImageSize onImageSize;
    private ImageSize offImageSize;
    private RecyclingBitmapDrawable mainImage;
    private RecyclingBitmapDrawable onImage;
    private RecyclingBitmapDrawable offImage;
    /**
     * At most one background load is pending; applyLoadResult ignores results from any task other
     * than this one.
     */
    private ImageLoadTask loadTask;
    private ReadyListener readyListener;

    /**
     * 4 when constructed with app true, else 5; every createItem call uses it.
     */
    private int databaseType;

    /**
     * Loads the missing images on the calling thread. Each image opens two streams:
     * loadImageSource consumes the first to measure, the second is decoded into the cache. Only
     * the main image size goes through computeSampleSize.
     */
    private void loadImages() {
        JgDatabase d = createItem(databaseType);

        if(d != null) {
            if(mainImage == null) {
                if(mainImageSize == null) {
                    mainImageSize = loadImageSource(d.openResourceStream(String.valueOf(item), IMAGE_SPEC));
                    if(mainImageSize != null) {
                        BitmapCache.getInstance().computeSampleSize(mainImageSize, 1, 1, true);
                    }
                }
                if(mainImageSize != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), IMAGE_SPEC);
                    // The main image is keyed by the item id widened to long; button images use
                    // the offset keys below.
                    mainImage = imageCache.loadStream((long)item, s, mainImageSize);
                    closeStream(s);
                }
            }
            // onImage and offImage are read without a null check on hasButtonImages, so
            // hasButtonImages must be set by parseRecord before images load.
            if(hasButtonImages && onImage == null) {
                if(onImageSize == null) {
                    onImageSize = loadImageSource(d.openResourceStream(String.valueOf(item), onImageSpec));
                }
                if(onImageSize != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), onImageSpec);
                    onImage = imageCache.loadStream(onImageKey(item), s, onImageSize);
                    closeStream(s);
                }
            }
            if(hasButtonImages && offImage == null) {
                if(offImageSize == null) {
                    offImageSize = loadImageSource(d.openResourceStream(String.valueOf(item), offImageSpec));
                }
                if(offImageSize != null) {
                    InputStream s = d.openResourceStream(String.valueOf(item), offImageSpec);
                    offImage = imageCache.loadStream(offImageKey(item), s, offImageSize);
                    closeStream(s);
                }
            }
        }
    }

    private boolean allImagesCached() {
        // Each cache hit also sets mainImage, onImage and offImage to the hit and marks it not
        // recycled, so the caller can skip loading for those.
        int badKeys = hasButtonImages ? 2 : 0;

        if(imageCache != null) {
            mainImage = imageCache.get((long)item);
            if(mainImage != null) {
                mainImage.setRecycled(false);
                --badKeys;
            }
            if(hasButtonImages) {
                onImage = imageCache.get(onImageKey(item));
                if(onImage != null) {
                    onImage.setRecycled(false);
                    --badKeys;
                }
                offImage = imageCache.get(offImageKey(item));
                if(offImage != null) {
                    offImage.setRecycled(false);
                    --badKeys;
                }
            }
        }

        // True only when every needed image was a hit. Without button images one main hit gives
        // 0-1=-1. With them, main and on hits alone give 2-2=0, so false, and all three give -1. A
        // null imageCache always gives false.
        return badKeys < 0;
    }

    private void readFromDatabase() {
        JgDatabase d = createItem(databaseType);

        // If the database does not open, nothing is parsed and the level 0 fields keep their old
        // values.
        if(d != null && d.open()) {
            queryRecord(d);
            d.close();
        }
    }

    private void queryRecord(JgDatabase d) {
        // The query version picks the column set parseRecord reads, so both must use the same
        // queryVersion.
        CursorReader r = d.queryArgs(buildSelectByIdQuery(queryVersion),
                new String[] { String.valueOf(item) });

        // With no matching row, the fields are left as they were.
        if(r.advance()) {
            parseRecord(r);
        }
        r.close();
    }

    private void parseRecord(CursorReader r) {
        // Column indices follow the select order: 0 id_fondo, 1 inicio, 2 fin, 3 isGMT, 4 text, 5
        // cat, 6 prioridad. Missing dates fall back to MIN_DATE and MAX_DATE.
        boolean onGMT = r.getBooleanAt(3);

        startDate = r.getDateAt(1, CursorReader.MIN_DATE);
        endDate = r.getDateAt(2, CursorReader.MAX_DATE);
        if(!onGMT) {
            // shift the start date by the local time zone offset
            Calendar cal = new GregorianCalendar();
            TimeZone localTz = cal.getTimeZone();

            cal.setTime(startDate);
            // Only startDate is shifted; endDate is left as stored. getOffset covers daylight
            // saving at that instant, so in a zone at UTC+2 the start moves two hours later.
            startDate = new Date(cal.getTimeInMillis() + localTz.
                    getOffset(cal.getTimeInMillis()));
        }
        titleText = TextManager.fromHtml(r.getStringAt(4));
        category = r.getStringAt(5);
        this.priority = r.getIntAt(6);
        // sortOrder is reset here too, so setSortOrder must be called again after any reparse.
        enabled = true;
        sortOrder = 0;
        // categoryMarkerType is 0 when the category has no "%$" marker, 1 when exactly "100"
        // follows the marker, and 2 otherwise. category must be non-null here.
        int ort = category.indexOf("%$");

        // For example, "abc%$100" gives 1, while "abc%$1000" gives 2, because the whole rest after
        // the marker must equal "100".
        if(ort == -1) {
            categoryMarkerType = 0;
        } else if(category.substring(ort + 2).equals("100")) {
            categoryMarkerType = 1;
        } else {
            categoryMarkerType = 2;
        }
        // Columns 7 to 10 exist only in query versions 1 and up, and column 11 only in version 2
        // and up, matching buildSelectByIdQuery(queryVersion).
        if(queryVersion >= 1) {
            String url = r.getStringAt(7);

            // An empty url leaves banner untouched, so a banner from an earlier parse stays unless
            // clearData ran first.
            if(!TextManager.isEmpty(url)) {
                // Columns 8 and 9 are read as strings and column 10 as an int, matching info, btn
                // and style in the select.
                banner = new PositionedDeepLink(url, r.getStringAt(8),
                        r.getStringAt(9), r.getIntAt(10));
            }
        }
        hasButtonImages = banner != null && banner.hasPositionFlag();
        if(queryVersion >= 2) {
            bannerType = r.getStringAt(11);
        } else {
            // An empty bannerType makes getDrawableResId return 0.
            bannerType = "";
        }

        // Each parse draws a fresh random tie-break, so equal priorities may order differently
        // after a reload.
        updateSortKey();
    }

    /**
     * Close failures are logged and swallowed so image loading goes on.
     */
    private void closeStream(InputStream s) {
        if(s != null) {
            try {
                s.close();
            } catch(IOException e) {
                android.util.Log.e("BDBackgroundNews", "error closing file");
            }
        }
    }

    private int getDrawableResId(Context c) {
        if(bannerType.length() > 0) {
            Resources r = c.getResources();
            // getIdentifier returns 0 when no drawable with that name exists in the package.
            return r.getIdentifier(bannerType, "drawable", c.getPackageName());
        }
        return 0;
    }

    /**
     * The stream is always closed, even on an exception, so callers must open a new stream to
     * decode.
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
        // For id 5 the on key is 4294967301 and the off key 8589934597. Int ids span under 2^32,
        // so main, on and off keys fall in separate ranges and never collide.
        return id + 0x100000000L;
    }

    private static Long offImageKey(int id) {
        return id + 0x200000000L;
    }

    /**
     * Version 0 selects 7 columns, 1 selects 11 and any higher version 12, each "%@" replaced by
     * the current language string; the column order matches buildSelectByIdQuery, so rows from
     * either fit parseRecord.
     */
    public static String buildSelectQuery(int version) {
        switch(version) {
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

    public static String buildSelectByIdQuery(int version) {
        switch(version) {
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
        // The end bound is bound to the ? parameter; d picks rows with isGMT 1 when true and 0
        // when false.
        return "DELETE FROM Fondo WHERE fin <= ? AND isGMT = " + (d ? "1" : "0");
    }

    /**
     * AsyncTask delivers onPostExecute and onCancelled on the main thread, and this lock keeps
     * them ordered against retainWith and releaseWith.
     */
    private synchronized void applyLoadResult(RecyclingBitmapDrawable[] r, ImageLoadTask t) {
        // Only the task currently stored in loadTask may apply results. A cancelled or superseded
        // task leaves the state untouched.
        if(t == loadTask) {
            // A null result comes from cancellation: no images are set and no listeners are told,
            // but loadTask is still cleared below.
            if(r != null) {
                // A null slot was not requested or failed to load, so the current image is kept.
                if(r[0] != null) {
                    mainImage = r[0];
                }
                if(r[1] != null) {
                    onImage = r[1];
                }
                if(r[2] != null) {
                    offImage = r[2];
                }
                for(LoadListener l : t.listeners) {
                    l.onRelease(this, 1);
                }
                // Same condition under which setReadyListener defers its call, so a waiting
                // listener is told once the images arrive.
                if(readyListener != null && banner != null && banner.hasPositionFlag()) {
                    readyListener.onReady(this);
                }
            }
            loadTask = null;
        }
    }

    /**
     * Only the references are marked recycled and dropped; the cache is not touched here, so a
     * later allImagesCached hit can reuse and un-recycle them.
     */
    private void releaseImages() {
        if(mainImage != null) {
            mainImage.setRecycled(true);
            mainImage = null;
        }
        if(onImage != null) {
            onImage.setRecycled(true);
            onImage = null;
        }
        if(offImage != null) {
            offImage.setRecycled(true);
            offImage = null;
        }
    }

    public BackgroundNews(CursorReader csr, int flags, DatabaseManager manager, boolean app,
                          int tv) {
        // The item id comes from column 0; applyListener then parses and loads on this thread,
        // following the flags.
        super(csr.getIntAt(0), manager);

        queryVersion = tv;
        // tv must match the column set of csr, because parseRecord reads columns by version.
        databaseType = app ? 4 : 5;
        applyListener(csr, flags);
    }

    public boolean isActiveAt(Date d) {
        // The start is exclusive and the end inclusive: a date equal to startDate is inactive, one
        // equal to endDate is active.
        return !d.after(endDate) && d.after(startDate);
    }

    public void setEnabled(Boolean e) {
        enabled = e;
    }

    /**
     * Note the crossed assignment: the first argument becomes offImageSpec, used for the off
     * image, and the second becomes onImageSpec, used for the on image.
     */
    public void setButtonSpecs(JgDatabase.ResourceSpec offSpec, JgDatabase.ResourceSpec onSpec) {
        onImageSpec = onSpec;
        offImageSpec = offSpec;
    }

    public void setSortOrder(int i) {
        sortOrder = i;
    }

    public void updateSortKey() {
        // Priority fills the high bits and the random value the low 10. Priority 3 gives 3072 to
        // 4095, so a higher non-negative priority always sorts above a lower one and equal
        // priorities tie-break at random.
        sortKey = (priority << 10) + random.nextInt(0x400);
    }

    public synchronized void setReadyListener(ReadyListener l) {
        readyListener = l;
        if(readyListener != null) {
            // Fires at once when no image wait applies: no banner, a banner without the position
            // flag, or level 1 already retained; otherwise applyLoadResult fires it later.
            if(banner == null || !banner.hasPositionFlag() || isRetained(1)) {
                readyListener.onReady(this);
            }
        }
    }

    // flag bit 1: record data (level 0), flag bit 2: images (level 1)
    @Override
    public synchronized void applyListener(CursorReader csr, int flags) {
        // Everything runs on the calling thread, using the row the cursor already points at.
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
        // Images, level 1, are released before record data, level 0, the reverse of the order
        // retainWith takes them.
        int c = computeMask(l);

        if((c & 2) != 0) {
            // Dropping the last hold cancels any pending task, and cancel(false) sends its result
            // to onCancelled; otherwise only this listener is detached from the pending task.
            if(releaseLevelInternal(1)) {
                if(loadTask != null) {
                    loadTask.cancel(false);
                    loadTask = null;
                }
                releaseImages();
            } else if(loadTask != null && r != null) {
                loadTask.listeners.remove(r);
            }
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
        // Record data is always read on the calling thread.
        if((l & 1) != 0) {
            if(acquireLevel(0)) {
                readFromDatabase();
            }
            notifyDetached(r, 0);
        }
        if((l & 2) != 0) {
            if(acquireLevel(1)) {
                if(!allImagesCached()) {
                    // With a listener, images load in the background. The three flags mark which
                    // slots are still missing after the cache check, and the early return defers
                    // the level 1 notice until applyLoadResult.
                    if(r != null) {
                        loadTask = new ImageLoadTask(createItem(databaseType));
                        loadTask.listeners.add(r);
                        loadTask.execute(new Integer[] {
                                mainImage == null ? 1 : 0,
                                hasButtonImages && onImage == null ? 1 : 0,
                                hasButtonImages && offImage == null ? 1 : 0
                        });
                        return;
                    } else {
                        loadImages();
                    }
                }
            } else if(loadTask != null) {
                if(r != null) {
                    loadTask.listeners.add(r);
                    return;
                }
                Log.e("CityGuide", getClass().getSimpleName() + " - " +
                        String.valueOf(item) + " - Try to load level while background load pending");
            }
            notifyDetached(r, 1);
        }
    }

    @Override
    public synchronized void applyAction(JgDatabase d, int flags) {
        // Same steps as applyListener, but the record is queried by id from the database passed
        // in.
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
        // Bit 1 is level 0 and bit 2 is level 1, the same bits the flags use in applyListener and
        // applyAction.
        return 3;
    }

    /**
     * For example, sortOrder 2 against 1 gives 1-2=-1, so the item with sortOrder 2 comes first.
     */
    @Override
    public int compareTo(BackgroundNews b) {
        // Orders by sortOrder descending, then by sortKey descending. Subtraction is used, so
        // values whose difference overflows int would order wrongly.
        return sortOrder == b.sortOrder ? b.sortKey - sortKey : b.sortOrder - sortOrder;
    }

    /**
     * Images, sortKey, sortOrder, bannerType, categoryMarkerType and hasButtonImages are kept;
     * sizes are cleared so the next load measures again.
     */
    protected void clearData() {
        titleText = null;
        category = null;
        startDate = null;
        endDate = null;
        mainImageSize = null;
        onImageSize = null;
        offImageSize = null;
        banner = null;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Drawable getDrawable(Context c) {
        // The resource id comes from the drawable named by bannerType, or 0 when bannerType is
        // empty.
        return ViewUtils.getDrawable(c, getDrawableResId(c));
    }

    public BitmapDrawable getOnImage() {
        return onImage;
    }

    public BitmapDrawable getOffImage() {
        return offImage;
    }

    public BitmapDrawable getMainImage() {
        return mainImage;
    }

    public String getCategory() {
        return category;
    }

    public Spannable getText() {
        return titleText;
    }

    public PositionedDeepLink getBanner() {
        return banner;
    }

    public boolean hasBanner() {
        return banner != null;
    }

    /**
     * Loads up to three image slots off the main thread, checking isCancelled between steps.
     * Measured sizes are written back under the outer lock so later loads reuse them, and the
     * result array goes to applyLoadResult.
     */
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
                // A nonzero parameter means that slot is still missing; slots 1 and 2 follow the
                // same two-stream pattern as loadImages.
                if(!isCancelled() && p[0] != 0) {
                    ImageSize i = mainImageSize;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), IMAGE_SPEC));
                        if(i != null) {
                            BitmapCache.getInstance().
                                    computeSampleSize(i, 1, 1, true);
                            // The lock covers only the field write, so decoding never blocks the
                            // main thread waiting on this object.
                            synchronized(BackgroundNews.this) {
                                mainImageSize = i;
                            }
                        }
                    }
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), IMAGE_SPEC);

                        images[0] = imageCache.loadStream((long)item, s, i);
                        closeStream(s);
                    }
                }
                if(!isCancelled() && p[1] != 0) {
                    ImageSize i = onImageSize;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), onImageSpec));
                        // Unlike the main size, the on and off sizes are stored even when null,
                        // and no sample size is computed for them.
                        synchronized(BackgroundNews.this) {
                            onImageSize = i;
                        }
                    }
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), onImageSpec);

                        images[1] = imageCache.loadStream(onImageKey(item), s, i);
                        closeStream(s);
                    }
                }
                if(!isCancelled() && p[2] != 0) {
                    ImageSize i = offImageSize;

                    if(i == null) {
                        i = loadImageSource(database.openResourceStream(
                                String.valueOf(item), offImageSpec));
                        synchronized(BackgroundNews.this) {
                            offImageSize = i;
                        }
                    }
                    if(i != null && !isCancelled()) {
                        InputStream s = database.openResourceStream(
                                String.valueOf(item), offImageSpec);

                        images[2] = imageCache.loadStream(offImageKey(item), s, i);
                        closeStream(s);
                    }
                }
            }

            return images;
        }

        @Override
        protected void onCancelled(RecyclingBitmapDrawable[] r) {
            // Passing null clears loadTask without touching the images, which releaseImages already
            // recycled.
            applyLoadResult(null, this);
        }

        @Override
        protected void onPostExecute(RecyclingBitmapDrawable[] r) {
            // Runs on the main thread after doInBackground; a superseded task is ignored by
            // applyLoadResult.
            applyLoadResult(r, this);
        }
    }
}
