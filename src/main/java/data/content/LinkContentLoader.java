/*
 * Loads one row of the links table and its image as two levels: level 0 holds the text, the group
 * id and a DeepLink built from the action column, and level 1 holds the image. retainWith and
 * applyAction map mask bits 1 and 2 to those levels, while applyListener fills only level 0 from a
 * cursor. An image load started with a listener runs as a LoadTask whose completion, reported in
 * onTaskFinished, ends the level-1 retain; releaseWith cancels the task when the level is fully
 * released.
 */
package data.content;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.level.AsyncLoader;
import app.level.LoadListener;
import app.level.LoadTask;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.route.DeepLink;
import app.bitmap.TextManager;

import java.util.ArrayDeque;

public class LinkContentLoader extends AsyncLoader<Integer> {
    private String groupId;
    private DeepLink action;

    public LinkContentLoader(Integer id, DatabaseManager databaseManager) {
        super(id, databaseManager);
    }

    private String text;
    private BitmapResource image;

    private LoadTask pendingLoad;
    /**
     * Bit 1 marks the image as done; assigned from runIfNotDone or queueIfNotDone results and
     * OR-ed with 1 by onTaskFinished.
     */
    private int loadedMask;

    /**
     * Level-1 teardown: releases the image under its loadedMask bit and resets the mask.
     */
    private void reloadImage() {
        releaseIfMasked(image, 2, loadedMask, 1);
        loadedMask = 0;
    }

    /**
     * Level-0 teardown: clears text and group id and releases the image reference read with the
     * row.
     */
    private void clearContent() {
        text = groupId = null;
        releaseOther(image, 1);
    }

    private void applyImageIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            applyImage(db);
            db.close();
        }
    }

    private void applyImage(JgDatabase db) {
        loadedMask = runIfNotDone(image, db, 1);
    }

    /**
     * Starts one LoadTask only if queueIfNotDone adds the image; true means level 1 completes
     * later in onTaskFinished.
     */
    private boolean startImageLoad(LoadListener listener) {
        ArrayDeque<CachedResource> res = new ArrayDeque<>();
        loadedMask = queueIfNotDone(image, res, 1);

        if (res.size() > 0) {
            pendingLoad = new LoadTask(this, listener);
            pendingLoad.executeLevels(res);
        }

        //true when is pending
        return res.size() > 0;
    }

    private void loadLinksIfReady() {
        JgDatabase db;
        if ((db = createItem(1)) != null && db.open()) {
            queryLinks(db);
            db.close();
        }
    }

    /**
     * The key is bound as a string; when no row matches, the fields keep their previous values.
     */
    private void queryLinks(JgDatabase db) {
        String[] args = { item.toString() };
        CursorReader rs = db.queryArgs("SELECT * FROM links WHERE id_link = ?", args);
        if(rs.advance()) {
            readLinkRow(rs);
        }
        rs.close();
    }

    /**
     * An empty action string leaves action null, so getAction returns null for a link with no
     * target.
     */
    private void readLinkRow(CursorReader rs) {
        TextManager textManager = TextManager.getInstance();
        text = rs.getString(textManager.withResourceLanguage("text"));
        image = (BitmapResource) CachedResource.getByType(rs.getLong(textManager.withResourceLanguageRes("image")), 0, 0, factory, true);

        groupId = rs.getString("groupId");

        String actionV = rs.getString("action");
        action = actionV.length() > 0 ? new DeepLink(actionV) : null;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Null when no image reference has been read.
     */
    public BitmapDrawable getImageDrawable() {
        return image != null ? image.getCurrentDrawable() : null;
    }

    public String getText() {
        return text;
    }

    public DeepLink getAction() {
        return action;
    }

    @Override
    public void applyListener(CursorReader rs, int mask) {
        // Only bit 1 is handled from a cursor; the image level is left to retainWith and
        // applyAction.
        if((mask & 1) != 0 && acquireLevel(0)) {
            readLinkRow(rs);
        }
    }

    @Override
    public void releaseWith(int mask, LoadListener listener) {
        // Releases the image level before the row level, the reverse of retainWith; when level 1
        // is not fully released, only this listener is removed from the running task.
        int levels = computeMask(mask);

        if ((levels & 2) != 0) {
            if (releaseLevelInternal(1)) {
                if (pendingLoad != null) {
                    pendingLoad.cancelIfRunning();
                    pendingLoad = null;
                }

                reloadImage();
            } else if (pendingLoad != null && listener != null) {
                pendingLoad.getListeners().remove(listener);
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
        // Tasks other than pendingLoad, such as one cancelled in releaseWith, are ignored;
        // otherwise the image bit is set and each waiting listener gets onRelease(this, 1).
        if (task == pendingLoad) {
            loadedMask |= 1;

            for (LoadListener listener : task.getListeners()) {
                listener.onRelease(this, 1);
            }

            pendingLoad = null;
        }
    }

    // mask bit 1: link row, bit 2: image
    @Override
    public void retainWith(int mask, LoadListener listener) {
        if ((mask & 1) != 0) {
            if (acquireLevel(0)) {
                loadLinksIfReady();
            }

            notifyDetached(listener, 0);
        }

        if ((mask & 2) != 0) {
            // When the level is already held and the image task is running, a new listener waits
            // on that task instead of being notified now.
            if (acquireLevel(1)) {
                if (listener == null) {
                    applyImageIfReady();
                } else if (startImageLoad(listener)) {
                    // Returns without completing level 1; onTaskFinished reports it when the task
                    // finishes.
                    return;
                }
            } else if (pendingLoad != null) {
                if (listener != null) {
                    pendingLoad.getListeners().add(listener);
                    return;
                } else {
                    Log.e("GuideApp", this.getClass().getSimpleName() + " - "
                            + item + " - Try to load level while image load pending");
                }
            }

            notifyDetached(listener, 1);
        }
    }

    @Override
    public void applyAction(JgDatabase db, int mask) {
        // Level 0 queries the row with db and level 1 runs the image through it, each only when
        // acquireLevel returns true.
        if((mask & 1) != 0 && acquireLevel(0)) {
            queryLinks(db);
        }

        if ((mask & 2) != 0 && acquireLevel(1)) {
            applyImage(db);
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getLevelMask() {
        // Two levels, so mask 3 = bits 1 | 2.
        return 3;
    }
}
