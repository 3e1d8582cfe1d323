/*
 * Keeps one process-wide SessionManager, created by init from a plist array of session
 * dictionaries. It holds the sessions sorted by descending priority and tracks which one is
 * active. Listeners register in a copy-on-write list with an optional session filter, and the
 * inner ListenerDispatcher sends each callback to the entries whose filter matches. Connectivity
 * changes arrive through onNetworkChanged, which passes the new network type to each session on a
 * background pool thread and may start its server load. Running time adds up across start and stop
 * calls and is persisted to preferences under "runningTime".
 */
package app.server;

import app.bitmap.ParamMap;
import app.bitmap.TextManager;

import app.download.ConnectivityListener;
import app.download.ConnectivityMonitor;
import app.download.GuideDownload;

import app.graphics.DialogQueue;

import app.guide.RouteItem;

import app.imageviewer.AppSettings;

import app.settings.ArrayValue;
import app.settings.DictValue;
import app.settings.PlistValue;

import app.user.UserAccount;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation") // AsyncTask.THREAD_POOL_EXECUTOR
/**
 * Singleton that manages the server sessions, their listeners,
 * connectivity changes and the accumulated running time.
 */
public class SessionManager implements ConnectivityListener {

    /**
     * Static instance of the SessionManager
     */
    private static SessionManager sInstance;

    /**
     * Ordered by descending getPriority through addSession, so the first match in a forward scan
     * is the highest-priority one; it is assigned once in the constructor.
     */
    private final ArrayList<ServerManager> sessions;
    /**
     * Calling any SessionListener method on this object forwards it to every registered listener
     * whose session filter accepts the event.
     */
    ListenerDispatcher dispatcher = new ListenerDispatcher();
    /**
     * Built from the persists flag; it receives Bundle state in saveState and restoreState and the
     * on/off switch from setTracking.
     */
    private final DialogQueue settings;
    /**
     * The brand and model are joined by a space, then passed to TextManager.truncate with a limit
     * of 80.
     */
    private String deviceName;
    /**
     * Fixed at construction by computeScale; for example, a density of 2.6 gives 3.
     */
    private int scale;
    /**
     * Bound to the main looper, so anything posted through getHandler runs on the UI thread.
     */
    private Handler handler;
    /**
     * Copy-on-write, so the dispatcher can iterate while listeners are added or removed; each loop
     * walks the snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<ListenerEntry> listeners;
    /**
     * Milliseconds carried over from earlier runs, read from preferences when the manager is
     * built, with 0 when the key is absent.
     */
    private long runningTime = AppSettings.getPreferences().getLong("runningTime", 0);
    /**
     * Start of the interval still being counted; it is null between stopRunning and startRunning,
     * so updateRunningTime adds nothing then.
     */
    private Date sessionStart = new Date();

    /**
     * Holds the active session
     */
    private ServerManager activeSession = null;
    /**
     * Last network type reported to onNetworkChanged, or 0 before the first report; it is written
     * under the manager's lock.
     */
    private int connectivityType = 0;
    /**
     * False while a program check has queued downloads.
     */
    private boolean upToDate = true;
    /**
     * Last roaming flag reported to onNetworkChanged, written together with connectivityType under
     * the same lock.
     */
    private boolean roaming = false;

    /**
     * Every field is set before any ServerManager is built, because each session is handed this
     * manager while the constructor is still running.
     */
    public SessionManager(Context cxt, ArrayValue values, float screenDensity, boolean persists) {
        settings = new DialogQueue(persists);
        deviceName = TextManager.truncate(String.format("%s %s", Build.BRAND, Build.MODEL), 80);
        scale = computeScale(screenDensity);
        handler = new Handler(Looper.getMainLooper());
        listeners = new CopyOnWriteArrayList<>();

        // A null or empty array leaves an empty list and no active session, and no server load
        // starts.
        if (values != null && values.size() > 0) {
            sessions = new ArrayList<>(values.size());

            // Each entry is cast to DictValue, so an entry of another plist type throws
            // ClassCastException here.
            for (PlistValue value : values.getList()) {
                addSession(new ServerManager((DictValue)value, this, cxt));
            }

            // Runs after all sessions are added, so the pick sees the final priority order.
            updateActiveSession();

            if (activeSession != null) {
                // Only the active session starts loading here; the others can start later from
                // onNetworkChanged.
                activeSession.startServerLoad();
            }
        } else {
            sessions = new ArrayList<>(0);
        }

        // The monitor starts only after the session list is complete, so network callbacks find
        // every session in place.
        ConnectivityMonitor monitor = new ConnectivityMonitor();
        monitor.setListener(this);
        monitor.start(cxt);
    }

    private void updateActiveSession() {
        // Cleared first, so if no session reports isActive the field ends up null rather than
        // keeping a stale session.
        activeSession = null;

        for (ServerManager session : sessions) {
            if (session.isActive()) {
                activeSession = session;
                break;
            }
        }
    }

    private boolean matches(RouteItem g, ServerManager s) {
        // A null session never matches, so callers that check matches first simply do nothing for
        // it.
        return s != null && g.belongsTo(s);
    }

    private void updateRunningTime() {
        if (sessionStart != null) {
            Date now = new Date();
            // Adds the milliseconds elapsed since sessionStart, then moves sessionStart to now so
            // the same span is not counted twice; started at 1000 and called at 4000, it adds
            // 3000, and the next call counts from 4000.
            runningTime = runningTime + (now.getTime() - sessionStart.getTime());
            sessionStart = now;

            // Saved through apply on each update, so the stored total follows every getRunningTime
            // and stopRunning.
            AppSettings.getPreferences().edit().putLong("runningTime", runningTime).apply();
        }
    }

    // Keeps the sessions ordered by descending priority.
    private void addSession(ServerManager s) {
        if (sessions.size() > 0) {
            for (int i = 0; sessions.size() > i; i++) {
                ServerManager c = sessions.get(i);

                // The comparison is strict, so a newcomer goes after existing sessions of equal
                // priority: adding priority 3 to [5, 3, 3] gives [5, 3, 3, 3], while adding 4
                // gives [5, 4, 3, 3].
                if (c.getPriority() < s.getPriority()) {
                    sessions.add(i, s);
                    return;
                }
            }
        }

        // Reached when the list is empty or no existing session has a lower priority, so the
        // session goes last.
        sessions.add(s);
    }

    /**
     * Get the singleton instance of the SessionManager
     *
     * @return a SessionManager instance
     */
    public static SessionManager getInstance() {
        // Returns null until init has run.
        return sInstance;
    }

    public static void init(Context cxt, ArrayValue values, float screenDensity, boolean persists) {
        // Only the first call builds the instance; later calls with other arguments change
        // nothing.
        if (sInstance == null) {
            sInstance = new SessionManager(cxt, values, screenDensity, persists);
        }
    }

    /**
     * Maps a display density factor to the scale used by the sessions.
     *
     * @param density the display density factor
     * @return 1 below 1.4, 150 from 1.4 up to 1.9, the rounded
     * density below 4, and 4 otherwise
     */
    public static int computeScale(float density) {
        if (density < 1.9) {
            if (density < 1.4) {
                return 1;
            } else {
                return 150;
            }
        } else if (density < 4.0) {
            // Math.round rounds halves up, so 2.5 gives 3 and 3.5 gives 4.
            return Math.round(density);
        } else {
            return 4;
        }
    }

    /**
     * Forward the guide to a session,
     * if the guide belongs to it.
     *
     * @param guide    the guide to forward
     * @param action   the target session
     */
    public void forwardToSession(RouteItem guide, ServerManager action) {
        if (!matches(guide, action)) {
            return;
        }

        // Reached only when the guide belongs to the given session.
        action.deleteGuideIfRemovable(guide);
    }

    /**
     * Remove a listener from the list of listeners
     *
     * @param listener the listener to remove
     * @return true if the listener was registered
     */
    public synchronized boolean removeListener(SessionListener listener) {
        boolean ret = false;

        for (ListenerEntry e : listeners) {
            // Compared by identity, and every matching entry is removed, so a listener registered
            // for several sessions is dropped from all of them; removal while looping is allowed
            // because the iterator walks a snapshot.
            if (e.listener == listener) {
                listeners.remove(e);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Passes the Bundle to the settings' and every session's restoreState.
     *
     * @param instanceData the Bundle
     */
    public void saveState(Bundle instanceData) {
        settings.restoreState(instanceData);

        for (ServerManager s : sessions) {
            s.restoreState(instanceData);
        }
    }

    /**
     * Passes the Bundle to the settings' and every session's saveState.
     *
     * @param instanceData the Bundle
     */
    public void restoreState(Bundle instanceData) {
        settings.saveState(instanceData);

        for (ServerManager s : sessions) {
            s.saveState(instanceData);
        }
    }

    /**
     * Suspends or resumes the service of every session.
     *
     * @param b true to suspend each session's service, false to resume it
     */
    public void setAllSuspended(boolean b) {
        for (ServerManager s: sessions) {
            // The flag is inverted: true disables each session's service and false enables it.
            s.setServiceEnabled(!b);
        }
    }

    /**
     * Sets the active session.
     *
     * @param session the new active session
     */
    public synchronized void setActiveSession(ServerManager session) {
        // Stored as given, with no check that the session is in the list; a later
        // updateActiveSession replaces it.
        activeSession = session;
    }

    /**
     * Does nothing.
     */
    public void setLowPower(boolean b) {
    }

    public void setTracking(boolean b) {
        settings.setEnabled(b);
    }

    public void stopRunning() {
        // The current interval is added to the total before sessionStart is cleared, so no time is
        // lost.
        updateRunningTime();
        sessionStart = null;
    }

    public void startRunning() {
        // Counting restarts from now, so the time between stopRunning and this call is never
        // added.
        sessionStart = new Date();
    }

    public boolean isReady() {
        // The loop body is empty; the result is whether the last program check left downloads
        // queued.
        for (ServerManager session : sessions) {
            // NO OP
        }

        return !upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    @Override
    public void onNetworkChanged(int type, boolean roaming) {
        // Both fields change together under the lock, so a reader holding the lock never sees a
        // type from one report and a roaming flag from another.
        synchronized (this) {
            connectivityType = type;
            this.roaming = roaming;
        }

        for (final ServerManager session : sessions) {
            // One pool task per session, so sessions are updated in parallel and this method
            // returns before any of them finishes.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // Reads the fields when the task runs rather than the arguments, so a later
                    // network report may already show here.
                    session.setConnectionOption(connectivityType, SessionManager.this.roaming);

                    if (session.isOnline()) {
                        synchronized (SessionManager.this) {
                            // Starts loading only when there is no active session or this session
                            // has a higher priority than the active one; the lock keeps the check
                            // in step with setActiveSession.
                            if (activeSession == null || activeSession.getPriority() < session.getPriority()) {
                                session.startServerLoad();
                            }
                        }
                    }
                }
            });
        }

        Log.i("ArchiSevilla", "Changed Connectivity: " + type + " Roaming " + roaming);
    }

    /**
     * Enqueues the guide in the session, if the guide belongs to it.
     *
     * @param item   the guide to enqueue
     * @param action the target session
     * @return true if the guide was queued
     */
    public boolean isAllowed(RouteItem item, ServerManager action) {
        if (!matches(item, action)) {
            return false;
        }

        return action.queueGuide(item);
    }

    /**
     * Add a listener to the list of listeners. If a session is given,
     * the listener only receives that session's events and is told
     * its current state right away.
     *
     * @param listener the listener to add
     * @param session  the session to listen to, or null for all
     */
    public synchronized void addListener(SessionListener listener, ServerManager session) {
        // The entry is added before the immediate progress callback, so the listener is registered
        // by the time that callback runs.
        listeners.add(new ListenerEntry(listener, session));

        if (session != null) {
            // Sends the session's current getDataState as the progress value; a listener added
            // with a null session gets no such call.
            listener.onSessionProgress(session, session.getDataState());
        }
    }

    public void renameSession(String pid, String sid) {
        // Looked up through findSession, so an unknown or null id does nothing.
        final ServerManager as = findSession(sid);

        if (as != null) {
            as.scheduleRedeem(pid);
        }
    }

    public void handleResult(RouteItem guide, ServerManager action) {
        if (!matches(guide, action)) {
            return;
        }

        action.scheduleRemoveGuide(guide);
    }

    public void onTimeChanged(long ms) {
        // Read once into a local, so the null check and the call use the same session even if the
        // field changes meanwhile.
        ServerManager session = activeSession;

        if (session != null) {
            session.trimCache(ms);
        }
    }

    public RouteItem getItem(int index, String sid) {
        ServerManager as = findSession(sid);

        if (as == null) {
            return null;
        }

        // Returns null when no session has the given id.
        return as.getGuideStore().getSenda(index);
    }

    public synchronized ServerManager getActiveSession() {
        return activeSession;
    }

    int getScale() {
        return scale;
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Returns the settings object.
     *
     * @return the settings
     */
    public DialogQueue getSettings() {
        return settings;
    }

    String getDeviceName() {
        return deviceName;
    }

    public long getRunningTime() {
        // Also folds the current interval into the total and saves it, so each call both updates
        // and reads the stored time.
        updateRunningTime();
        return runningTime;
    }

    public ServerManager findSession(String sid) {
        if (sid != null && sessions.size() > 0) {
            // Only the query is lowercased; a stored server id is compared as it is, so an id
            // containing uppercase letters never matches.
            String scid = sid.toLowerCase();

            for (ServerManager s : sessions) {
                String tid = s.getServerId();

                if (tid.equals(scid)) {
                    return s;
                }
            }
        }

        return null;
    }

    public void notifyLevel(int patchId) {
        ServerManager session = activeSession;

        if (session != null) {
            // Does nothing when there is no active session; the id goes to that session's data
            // store.
            session.getDataStore().logEvent(patchId);
        }
    }

    public void notifyMessage(int cardId, String message) {
        ServerManager session = activeSession;

        if (session != null) {
            session.getDataStore().logEventWithData(cardId, message);
        }
    }

    /**
     * Frees the memory of every session.
     */
    public void refreshAll() {
        for (ServerManager s : sessions) {
            s.freeMemory();
        }
    }

    /**
     * Forwards each callback to the registered listeners whose session filter matches.
     */
    class ListenerDispatcher implements SessionListener {
        @Override
        public void onZoomChanged(ServerManager session, float zoom) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onZoomChanged(session, zoom);
                }
            }
        }

        @Override
        public boolean onItemClicked(ServerManager session, RouteItem guide) {
            for (ListenerEntry e : listeners) {
                // Listeners are asked in registration order, and the first one that returns true
                // ends the dispatch, so later listeners never see the click.
                if (e.matches(session) && e.listener.onItemClicked(session, guide)) {
                    return true;
                }
            }

            // False means no matching listener handled the click.
            return false;
        }

        @Override
        public void onSessionStarted(ServerManager session) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionStarted(session);
                }
            }
        }

        @Override
        public void onSessionDataChanged(ServerManager session, UserAccount account) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionDataChanged(session, account);
                }
            }
        }

        @Override
        public void onSessionProgress(ServerManager session, int percent) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionProgress(session, percent);
                }
            }
        }

        @Override
        public void onSessionStopped(ServerManager session) {
            for (ListenerEntry e : listeners) {
                // No filter check: every registered listener gets the stop, whatever session it
                // asked for.
                e.listener.onSessionStopped(session);
            }
        }

        public void onSessionChanged(ServerManager session, boolean isStarted) {
            synchronized (SessionManager.this) {
                if (isStarted) {
                    onSessionStopped(session);
                } else if (session == activeSession) {
                    updateActiveSession();
                    onSessionStarted(session);
                }
            }
        }

        @Override
        public void onItemUpdated(ServerManager session, RouteItem route, GuideDownload item) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onItemUpdated(session, route, item);
                }
            }
        }

        @Override
        public void onSessionPaused(ServerManager session) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionPaused(session);
                }
            }
        }

        @Override
        public void onLayerAdded(ServerManager session, int which, ParamMap entry) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onLayerAdded(session, which, entry);
                }
            }
        }

        @Override
        public void onSessionResumed(ServerManager session) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionResumed(session);
                }
            }
        }

        @Override
        public void onLayersChanged(ServerManager session, int index, Set<Object> entries) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onLayersChanged(session, index, entries);
                }
            }
        }

        @Override
        public void onLayerMoved(ServerManager session, int from, int to) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onLayerMoved(session, from, to);
                }
            }
        }

        @Override
        public void onItemMoved(ServerManager session, RouteItem item, int type) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onItemMoved(session, item, type);
                }
            }
        }

        @Override
        public void onSessionStatus(ServerManager session, int state) {
            for (ListenerEntry e : listeners) {
                if (e.matches(session)) {
                    e.listener.onSessionStatus(session, state);
                }
            }
        }
    }

    /**
     * Pairs a listener with the one session it asked for, or with null to receive events from
     * every session.
     */
    private static class ListenerEntry {
        final SessionListener listener;
        final ServerManager session;

        ListenerEntry(SessionListener listener, ServerManager session) {
            this.listener = listener;
            this.session = session;
        }

        boolean matches(ServerManager session) {
            // A null filter accepts any session; otherwise sessions are compared by identity.
            return this.session == null || this.session == session;
        }
    }
}
