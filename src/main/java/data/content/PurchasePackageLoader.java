package data.content;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import loader.AsyncLoader;
import loader.LoadListener;
import loader.LoadTask;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.bitmap.TextManager;
import app.user.SubscriptionList;

import java.util.ArrayDeque;

/**
 * Loads a purchase package row keyed by product id, then its small image (level 1) and large image
 * (level 2).
 */
public class PurchasePackageLoader extends AsyncLoader<String> {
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

    private boolean available;

    public PurchasePackageLoader(String productId, DatabaseManager databaseManager) {
        super(productId, databaseManager);
    }

    private String title;
    private String shortText;
    private String largeText;

    private String productId;
    private BitmapResource image;
    private BitmapResource smallImage;

    private LoadTask pendingPackage;
    private LoadTask pendingImage;
    private int loadedMask;

    /**
     * Drops only the large image bit, 2, so a loaded small image is still tracked.
     */
    private void reloadImage() {
        unloadResource(image, 2, loadedMask, 2);
        loadedMask &= ~2;
    }

    private void clearContent() {
        // Clears the content fields; available and the image references are not reset here.
        title = shortText = largeText = productId = null;
        subscriptions = null;
        releaseResource(image, 1);
        releaseResource(smallImage, 1);
    }

    /**
     * Clears only bit 1 of loadedMask so the large image's bit is kept.
     */
    private void clearSmallImage() {
        unloadResource(image, 2, loadedMask, 1);
        loadedMask &= ~1;
    }

    private void applySmallImageIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()) {
            applySmallImage(db);
            db.close();
        }
    }

    /**
     * Records the large image under mask bit 2.
     */
    private void applySmallImage(JgDatabase db) {
        loadedMask |= loadFromDb(image, db, 2);
    }

    /**
     * Uses pendingPackage, the task for the large image; the small image has its own task so each
     * can be cancelled on its own.
     */
    private boolean startImageLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        loadedMask |= collectPending(image, res, 2);

        if(res.size() > 0) {
            pendingPackage = new LoadTask(this, listener);
            pendingPackage.start(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    private void loadPackageIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()) {
            queryPackage(db);
            db.close();
        }
    }

    private void queryPackage(JgDatabase db) {
        String[] args = { key };
        CursorReader rs = db.queryArgs("SELECT * FROM paquetes WHERE paqueteId = ?",args);

        if(rs.advance()) {
            readPackageRow(rs);
        }

        rs.close();
    }

    private void readPackageRow(CursorReader rs) {
        TextManager textManager = TextManager.getInstance();

        // Reset on each row read; availability is set later through setAvailable.
        available = false;
        title = rs.getString(textManager.withResourceLanguage("title"));
        shortText = rs.getString(textManager.withResourceLanguage("shortText"));
        largeText = rs.getString(textManager.withResourceLanguage("largeText"));

        productId = rs.getString("productId");

        // An empty or missing suscriptions column gives null instead of an empty list.
        subscriptions = rs.getString("suscriptions","").length()>0?new SubscriptionList(rs.getString("suscriptions"),true):null;
        smallImage = (BitmapResource)CachedResource.getByType(rs.getLong("smallImage_res"),0, 0, databaseManager, true);
        image = (BitmapResource)CachedResource.getByType(rs.getLong("image_res"),0, 0, databaseManager, true);
    }

    private void loadSmallImageIfReady() {
        JgDatabase db;
        if ((db = acquireDb(1)) != null && db.open()){
            applyImage(db);
            db.close();
        }
    }

    /**
     * Records the small image under mask bit 1.
     */
    private void applyImage(JgDatabase db) {
        loadedMask |= loadFromDb(smallImage, db, 1);
    }

    private boolean startSmallImageLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();

        loadedMask |= collectPending(smallImage, res, 1);

        if (res.size() > 0) {
            pendingImage = new LoadTask(this, listener);
            pendingImage.start(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    @Override
    public void onRowLoaded(CursorReader rs, int mask) {
        if((mask & 1) != 0 && isLevelActive(0)) {
            readPackageRow(rs);
        }
    }

    /**
     * Each image level cancels only its own task, then the row is cleared last.
     */
    @Override
    public void onLoadStateChanged(int mask, LoadListener listener) {
        int levels = getChangedLevels(mask);

        if ((levels & 4) != 0) {
            if (shouldRelease(2)) {
                if (pendingPackage != null) {
                    pendingPackage.cancel();
                    pendingPackage = null;
                }

                reloadImage();
            } else if (pendingPackage != null && listener != null) {
                pendingPackage.getListeners().remove(listener);
            }

            notifyLevel(listener, 2);
        }

        if ((levels & 2) != 0) {
            if (shouldRelease(1)) {
                if (pendingImage != null) {
                    pendingImage.cancel();
                    pendingImage = null;
                }

                clearSmallImage();
            } else if (pendingImage != null && listener != null) {
                pendingImage.getListeners().remove(listener);
            }

            notifyLevel(listener, 1);
        }

        if ((levels & 1) != 0) {
            if (shouldRelease(0)) {
                clearContent();
            }

            notifyLevel(listener, 0);
        }
    }

    /**
     * Each task sets only its own bit and tells listeners its own level.
     */
    @Override
    public synchronized void onTaskDone(LoadTask task) {
        if (task == pendingPackage) {
            loadedMask |= 2;

            for (LoadListener listener : task.getListeners()) {
                listener.onLevelChanged(this, 2);
            }

            pendingPackage = null;
        } else if (task == pendingImage) {
            loadedMask |= 1;

            for (LoadListener listener : task.getListeners()) {
                listener.onLevelChanged(this, 1);
            }

            pendingImage = null;
        }
    }

    // mask bit 1: package row, bit 2: small image, bit 4: image
    @Override
    public void load(int mask, LoadListener listener) {
        if ((mask & 1) != 0) {
            if (isLevelActive(0)) {
                loadPackageIfReady();
            }

            completeLevel(listener, 0);
        }

        if ((mask & 2) != 0) {
            // Small image: a listener gets an async load, otherwise it is read from the database
            // synchronously.
            if (isLevelActive(1)) {
                if (listener == null) {
                    loadSmallImageIfReady();
                } else if (startSmallImageLoad(listener)) {
                    return;
                }
            } else if (pendingImage != null) {
                if (listener != null) {
                    pendingImage.getListeners().add(listener);

                    return;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + key + " - Try to load level while image load pending");
                }
            }

            completeLevel(listener, 2);
        }

        // Large image: returns early while its task runs; otherwise level 2 is completed in every
        // branch.
        if ((mask & 4) != 0) {
            if (isLevelActive(2)) {
                if (listener == null) {
                    applySmallImageIfReady();
                } else if (startImageLoad(listener)) {
                    return;
                }

                completeLevel(listener, 2);
            } else if (pendingPackage != null) {
                if (listener != null) {
                    pendingPackage.getListeners().add(listener);

                    return;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + key + " - Try to load level while image load pending");
                    completeLevel(listener, 2);
                }
            } else {
                completeLevel(listener, 2);
            }
        }
    }

    @Override
    public void onDbLoaded(JgDatabase db, int mask) {
        if((mask & 1) != 0 && isLevelActive(0)) {
            queryPackage(db);
        }

        if ((mask & 2) != 0 && isLevelActive(1)) {
            applySmallImage(db);
        }

        if ((mask & 4) != 0 && isLevelActive(2)) {
            applySmallImage(db);
        }
    }

    @Override
    public int getMinLevel() {
        return 3;
    }

    @Override
    public int getMaxLevel() {
        return 7;
    }
}
