/*
 * Loads one row of the paquetes table, keyed by a string id, together with two images as three
 * levels: level 0 holds texts, product id, subscriptions and both image references, level 1 the
 * smallImage resource and level 2 the image resource. Each image level has its own LoadTask,
 * pendingImage for level 1 and pendingPackage for level 2, and its own bit in the shared
 * loadedMask, 1 and 2. retainWith maps mask bits 1, 2 and 4 to levels 0 to 2, onTaskFinished
 * completes whichever image level's task finished, and releaseWith tears the levels down from 2 to
 * 0.
 */
package data.content;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap.TextManager;
import app.user.SubscriptionList;

import java.util.ArrayDeque;

public class PurchasePackageLoader extends AsyncLoader<String> {
    /**
     * Built from the suscriptions column when it is non-empty; null otherwise and after level 0 is
     * released.
     */
    private SubscriptionList subscriptions;

    public SubscriptionList getSubscriptions() {
        return subscriptions;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Reset to false each time a row is read; in this class only setAvailable sets it to true.
     */
    private boolean available;

    public PurchasePackageLoader(String productId, DatabaseManager databaseManager) {
        super(productId, databaseManager);
    }

    private String title;
    private String shortText;
    private String largeText;

    /**
     * Read from the productId column; the loader's key is matched against paqueteId instead.
     */
    private String productId;
    private BitmapResource image;
    private BitmapResource smallImage;

    private LoadTask pendingPackage;
    private LoadTask pendingImage;
    /**
     * Bit 1 marks smallImage as done and bit 2 marks image; since both image levels share the
     * mask, bits are OR-ed in and cleared one at a time so one level never wipes the other's bit.
     */
    private int loadedMask;

    /**
     * Level-2 teardown: releases image under bit 2 and clears only that bit, leaving smallImage's
     * bit 1 intact.
     */
    private void reloadImage() {
        releaseIfMasked(image, 2, loadedMask, 2);
        loadedMask &= ~2;
    }

    /**
     * Level-0 teardown: clears texts, product id and subscriptions and releases both image
     * references; available is left unchanged.
     */
    private void clearContent() {
        title = shortText = largeText = productId = null;
        subscriptions = null;
        releaseOther(image, 1);
        releaseOther(smallImage, 1);
    }

    /**
     * Level-1 teardown: releases smallImage under bit 1 and clears only that bit.
     */
    private void clearSmallImage() {
        releaseIfMasked(smallImage, 2, loadedMask, 1);
        loadedMask &= ~1;
    }

    private void applySmallImageIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            applySmallImage(db);
            db.close();
        }
    }

    private void applySmallImage(JgDatabase db) {
        // Runs the image resource with bit 2; this is the level-2 path for retainWith without a
        // listener and for applyAction.
        loadedMask |= runIfNotDone(image, db, 2);
    }

    /**
     * Level-2 async path: queues image under bit 2 and starts pendingPackage for it; true means
     * onTaskFinished will finish level 2.
     */
    private boolean startImageLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        loadedMask |= queueIfNotDone(image, res, 2);

        if(res.size() > 0) {
            pendingPackage = new LoadTask(this, listener);
            pendingPackage.executeLevels(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    private void loadPackageIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            queryPackage(db);
            db.close();
        }
    }

    private void queryPackage(JgDatabase db) {
        // The string key is bound directly; when no row matches, the fields stay unchanged.
        String[] args = { item };
        CursorReader rs = db.queryArgs("SELECT * FROM paquetes WHERE paqueteId = ?",args);

        if(rs.advance()) {
            readPackageRow(rs);
        }

        rs.close();
    }

    private void readPackageRow(CursorReader rs) {
        // Resets available, reads texts from columns named through TextManager, the optional
        // subscription list, and the two image references from smallImage_res and image_res.
        TextManager textManager = TextManager.getInstance();

        available = false;
        title = rs.getString(textManager.withResourceLanguage("title"));
        shortText = rs.getString(textManager.withResourceLanguage("shortText"));
        largeText = rs.getString(textManager.withResourceLanguage("largeText"));

        productId = rs.getString("productId");

        // The column is read with "" as fallback for the length check, so an empty value leaves
        // subscriptions null.
        subscriptions = rs.getString("suscriptions","").length()>0?new SubscriptionList(rs.getString("suscriptions"),true):null;
        smallImage = (BitmapResource)CachedResource.getByType(rs.getLong("smallImage_res"),0, 0, factory, true);
        image = (BitmapResource)CachedResource.getByType(rs.getLong("image_res"),0, 0, factory, true);
    }

    private void loadSmallImageIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()){
            applyImage(db);
            db.close();
        }
    }

    private void applyImage(JgDatabase db) {
        // Runs smallImage with bit 1; this is the level-1 path for retainWith without a listener
        // and for applyAction.
        loadedMask |= runIfNotDone(smallImage, db, 1);
    }

    /**
     * Level-1 async path using pendingImage, which is separate from pendingPackage, so both image
     * tasks can be pending at the same time.
     */
    private boolean startSmallImageLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        loadedMask |= queueIfNotDone(smallImage, res, 1);

        if (res.size() > 0) {
            pendingImage = new LoadTask(this, listener);
            pendingImage.executeLevels(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    @Override
    public void applyListener(CursorReader rs, int mask) {
        // Only the row level is filled from a cursor.
        if((mask & 1) != 0 && acquireLevel(0)) {
            readPackageRow(rs);
        }
    }

    @Override
    public void releaseWith(int mask, LoadListener listener) {
        // Tears down levels 2, 1 and 0 in that order; for each image level a full release cancels
        // that level's own task, and a partial one only removes this listener from it.
        int levels = computeMask(mask);

        if ((levels & 4) != 0) {
            if (releaseLevelInternal(2)) {
                if (pendingPackage != null) {
                    pendingPackage.cancelIfRunning();
                    pendingPackage = null;
                }

                reloadImage();
            } else if (pendingPackage != null && listener != null) {
                pendingPackage.getListeners().remove(listener);
            }

            notifyAttached(listener, 2);
        }

        if ((levels & 2) != 0) {
            if (releaseLevelInternal(1)) {
                if (pendingImage != null) {
                    pendingImage.cancelIfRunning();
                    pendingImage = null;
                }

                clearSmallImage();
            } else if (pendingImage != null && listener != null) {
                pendingImage.getListeners().remove(listener);
            }

            notifyAttached(listener, 1);
        }

        if ((levels & 1) != 0) {
            if (releaseLevelInternal(0)) {
                clearContent();
            }

            notifyAttached(listener, 0);
        }
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        // The finished task is matched against both pending fields: pendingPackage completes level
        // 2 with bit 2 and pendingImage completes level 1 with bit 1; any other task is ignored.
        if (task == pendingPackage) {
            loadedMask |= 2;

            for (LoadListener listener : task.getListeners()) {
                listener.onRelease(this, 2);
            }

            pendingPackage = null;
        } else if (task == pendingImage) {
            loadedMask |= 1;

            for (LoadListener listener : task.getListeners()) {
                listener.onRelease(this, 1);
            }

            pendingImage = null;
        }
    }

    // mask bit 1: package row, bit 2: small image, bit 4: image
    @Override
    public void retainWith(int mask, LoadListener listener) {
        if ((mask & 1) != 0) {
            if (acquireLevel(0)) {
                loadPackageIfReady();
            }

            notifyDetached(listener, 0);
        }

        if ((mask & 2) != 0) {
            // smallPending defers level 1's notification to onTaskFinished without returning, so
            // level 2 in the same mask is still processed.
            boolean smallPending = false;
            if (acquireLevel(1)) {
                if (listener == null) {
                    loadSmallImageIfReady();
                } else if (startSmallImageLoad(listener)) {
                    smallPending = true;
                }
            } else if (pendingImage != null) {
                if (listener != null) {
                    pendingImage.getListeners().add(listener);

                    smallPending = true;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + item + " - Try to load level while image load pending");
                }
            }

            if (!smallPending) {
                notifyDetached(listener, 1);
            }
        }

        if ((mask & 4) != 0) {
            if (acquireLevel(2)) {
                if (listener == null) {
                    applySmallImageIfReady();
                } else if (startImageLoad(listener)) {
                    return;
                }

                notifyDetached(listener, 2);
            } else if (pendingPackage != null) {
                if (listener != null) {
                    pendingPackage.getListeners().add(listener);

                    return;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + item + " - Try to load level while image load pending");
                    notifyDetached(listener, 2);
                }
            } else {
                notifyDetached(listener, 2);
            }
        }
    }

    @Override
    public void applyAction(JgDatabase db, int mask) {
        // Level 1 runs smallImage and level 2 runs image on db, matching retainWith's paths for a
        // null listener.
        if((mask & 1) != 0 && acquireLevel(0)) {
            queryPackage(db);
        }

        if ((mask & 2) != 0 && acquireLevel(1)) {
            applyImage(db);
        }

        if ((mask & 4) != 0 && acquireLevel(2)) {
            applySmallImage(db);
        }
    }

    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getLevelMask() {
        // Three levels, so mask 7 = bits 1 | 2 | 4.
        return 7;
    }
}
