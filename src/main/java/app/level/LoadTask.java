package app.level;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.Collection;

import app.bitmap2.CachedResource;
import app.database.JgDatabase;

/**
 * Represents an AsyncTask that loads resources from their databases in the background. You should call the
 * {@link #cancelIfRunning()} method on this object if it is no more required.
 */
public class LoadTask extends AsyncTask<CachedResource, Void, ArrayDeque<CachedResource>> {

    private final ResourceOwner owner;
    private final ArrayDeque<LoadListener> listeners;
    private boolean finished;

    /**
     * Constructor
     * @param o             the owner of resources
     * @param listener      the listener to be retained
     */
    public LoadTask(ResourceOwner o, LoadListener listener) {
        owner = o;
        listeners = new ArrayDeque<LoadListener>(1);
        if (listener != null) {
            listeners.add(listener);
        }
        finished = false;
    }

    /**
     * Cancels this task if it is running
     * @return boolean      false if the task has already finished
     */
    public boolean cancelIfRunning() {
        // Returns true even if already cancelled. cancel(false) does not interrupt, so
        // doInBackground stops only after the resource it is loading.
        if (finished) {
            return false;
        } else if (!isCancelled()) {
            cancel(false);
        }
        return true;
    }

    /**
     * Loads a resource
     * @param r         array of resources to be loaded
     * @return ArrayDeque<CachedResource>
     */
    @Override
    protected ArrayDeque<CachedResource> doInBackground(CachedResource... r) {
        ArrayDeque<CachedResource> out;
        JgDatabase db;
        boolean run;

        out = new ArrayDeque<CachedResource>();
        if ((r != null) && (r.length > 0)) {
            for (CachedResource i : r) {
                db = i.getDatabase();
                // Resources whose database fails to open are skipped and never reach out, so
                // onCancelled does not release them.
                if (db.open()) {
                    i.applyAction(db, 2);
                    // Added before the cancel check, so every loaded resource is released in
                    // onCancelled.
                    out.add(i);

                    // Read before close() and acted on after it, so the database is closed before
                    // the loop ends.
                    run = isCancelled();
                    db.close();
                    if (run) {
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Executes this task on the given items
     * @param l         collection of items to be loaded
     */
    public void executeLevels(Collection<CachedResource> l) {
        CachedResource[] target;

        // l must not be null. AsyncTask allows execute only once per instance; a second call
        // throws IllegalStateException.
        target = new CachedResource[l.size()];
        l.toArray(target);
        super.execute(target);
    }

    /**
     * Gets the listeners of this task
     * @return ArrayDeque<LoadListener>
     */
    public ArrayDeque<LoadListener> getListeners() {
        return listeners;
    }

    /**
     * Event called after this task is cancelled
     * @param result        results of this task
     */
    @Override
    protected void onCancelled(ArrayDeque<CachedResource> result) {
        if (result != null) {
            for (CachedResource i : result) {
                // Undoes the mask-2 load from doInBackground. After cancellation AsyncTask skips
                // onPostExecute, so finished stays false and the owner is not told.
                i.releaseMask(2);
            }
        }
    }

    /**
     * Event called after this task is completed
     * @param out       results of this task
     */
    @Override
    protected void onPostExecute(ArrayDeque<CachedResource> out) {
        finished = true;
        if (owner != null) {
            owner.onTaskFinished(this);
        }
    }
}
