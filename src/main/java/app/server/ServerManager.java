package app.server;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.bitmap.NamedExecutor;
import app.bitmap.ParamMap;
import app.bitmap2.CachedResource;
import app.data.DataManager;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.download.DownloadListenerAdapter;
import app.download.DownloadRequest;
import app.download.DownloadResponse;
import app.download.GuideDownload;
import app.download.GuideMapDownloader;
import app.download.MapDownloadListener;
import app.download.ServerLink;
import app.graphics.LogStore;
import app.guide.GuideMap;
import app.guide.RouteItem;
import app.news.NewsStore;
import app.settings.DictValue;
import app.user.UserAccount;
import app.user.UserAccountHolder;

/**
 * One content server (package) of the settings' servers array: its databases, catalogue, news,
 * log and user, its link to the server, and the guide downloads it runs. It reports through the
 * SessionManager's dispatcher and dialog queue.
 * <p>A guide download goes through the steps of {@link GuideDownload#computeStatus()}: 0 asks the
 * download info, 3 downloads the guide database (resumed from the bytes on disk), imports it and
 * acknowledges it, 4 acknowledges the purchases, 5 downloads the guide's map tiles and acknowledges
 * them, 6 is done.</p>
 * <p>A server entry with autoUpdate asks, as its session loads, for a catalogue newer than the
 * device's: POST {@code tipo=getDownloadInfoData} (id, idUser, install_code, timestamp, dataVersion)
 * answers codDescarga and tamDescarga (and may answer dataVersion) when there is one, nothing else
 * when there is none; POST {@code tipo=downloadData} (codDescarga, posicion) sends the catalogue
 * database as downloadGuide sends a guide's. The new catalogue is applied in place of the device's
 * (state 2 while it downloads, its progress as onZoomChanged) before the load reports 3.</p>
 */
public class ServerManager {

    private final SessionManager owner;
    private final String serverId;
    private final int priority;
    private final boolean active;
    private final boolean autoUpdate;
    private final boolean sync;
    private final String activateMessage;
    private final ServerLink link;
    private final DatabaseManager databases;
    private final DataManager guideStore;
    private final NewsStore newsStore;
    private final LogStore dataStore;
    private final UserAccountHolder users = new UserAccountHolder();
    private final NamedExecutor worker;
    /** Running downloads by guide id. */
    private final HashMap<Integer, GuideJob> jobs = new HashMap<>();
    /**
     * -1 until the first load starts; see getDataState for the other states.
     */
    private int dataState = -1;
    private boolean loading;
    private boolean serviceEnabled = true;
    /**
     * 0 until setConnectionOption is called; queueGuide then builds downloads for class 1.
     */
    private int networkClass = 0;

    public ServerManager(DictValue cfg, SessionManager owner, Context context) {
        this.owner = owner;
        // The id falls back to hostName and is lowercased. It names the worker thread and the
        // saved-state key, so two servers with the same id would share a key.
        serverId = cfg.getString("id", cfg.getString("hostName", "")).toLowerCase();
        priority = cfg.getInt("priority", 0);
        active = cfg.getBoolean("active", true);
        autoUpdate = cfg.getBoolean("autoUpdate", true);
        sync = cfg.getBoolean("sync", false);
        activateMessage = cfg.getString("activateMessage", "");
        link = new ServerLink(cfg);
        databases = new DatabaseManager(context, cfg.getString("dbPath", ""));
        guideStore = new DataManager(databases);
        newsStore = new NewsStore(databases);
        dataStore = new LogStore(databases);
        worker = new NamedExecutor("server-" + serverId);
    }

    public String getServerId() {
        return serverId;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True while the link to the server is ready and the network class lets requests run.
     */
    public boolean isOnline() {
        return link.getState() == 1;
    }

    /**
     * -2 no catalogue and no server, -1 not loaded yet, 1 loading, 2 downloading a newer
     * catalogue, 3 catalogue ready.
     */
    public synchronized int getDataState() {
        return dataState;
    }

    public boolean isAutoUpdateEnabled() {
        return autoUpdate;
    }

    public boolean isSyncEnabled() {
        return sync;
    }

    public String getActivateMessage() {
        return activateMessage;
    }

    public DataManager getGuideStore() {
        return guideStore;
    }

    public DatabaseManager getDatabase() {
        return databases;
    }

    public NewsStore getNewsStore() {
        return newsStore;
    }

    public LogStore getDataStore() {
        return dataStore;
    }

    private void setDataState(int state) {
        synchronized (this) {
            // Repeats are dropped, so listeners hear each change once.
            if (dataState == state) {
                return;
            }
            dataState = state;
        }
        // a state already left by the time it arrives is not reported
        onMain(() -> {
            if (getDataState() == state) {
                owner.dispatcher.onSessionProgress(this, state);
            }
        });
    }

    /** Session events reach the screens on the main thread, where they change views. */
    private void onMain(Runnable event) {
        owner.getHandler().post(event);
    }

    /**
     * Loads the catalogue, the user, the news and the pending downloads on the server's thread,
     * once; a later call while loaded reports the ready state again.
     */
    public void startServerLoad() {
        synchronized (this) {
            // A load already running is not started twice; finishLoad clears the flag.
            if (loading) {
                return;
            }
            loading = true;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                setDataState(1);
                // A failed reload still counts as loaded when the cache holds an earlier
                // catalogue.
                boolean loaded = guideStore.reload(true) || !guideStore.isCacheEmpty();
                loadUser();
                newsStore.load();
                // Read here and captured, so the main-thread event carries the state of this load.
                int newsState = newsStore.getState();
                onMain(() -> owner.dispatcher.onLayersChanged(ServerManager.this, newsState, null));
                // Offline or without autoUpdate, the device's catalogue is used as it is.
                if (autoUpdate && isOnline()) {
                    checkCatalogue(loaded);
                } else {
                    finishLoad(loaded);
                }
            }
        });
    }

    /** The end of a load, on the server's thread: pending downloads go on, the screens hear the state. */
    private void finishLoad(boolean loaded) {
        // Pending downloads resume only when there is a catalogue.
        if (loaded) {
            resumeDownloads();
        }
        // Cleared before the state is reported, so a startServerLoad made by a listener reacting
        // to it is not ignored.
        synchronized (this) {
            loading = false;
        }
        // -2 when neither the device nor the server gave a catalogue.
        setDataState(loaded ? 3 : -2);
        onMain(() -> owner.dispatcher.onSessionChanged(ServerManager.this, false));
    }

    /**
     * Asks the server, once, for a catalogue newer than the device's and downloads it when there is
     * one; the load ends when the answer or the new catalogue is in.
     */
    private void checkCatalogue(final boolean loaded) {
        DownloadRequest info = new DownloadRequest(0, 1, form("getDownloadInfoData",
                "timestamp", String.valueOf(guideStore.getTimestamp()),
                "dataVersion", String.valueOf(guideStore.getVersionNumber())));
        // A single attempt; a failure ends the load with the device's catalogue.
        info.setErrorCode(1);
        info.setListener(new DownloadListenerAdapter() {
            @Override
            public void onSuccess(DownloadRequest request, DownloadResponse response) {
                String code = response.getString("codDescarga", null);
                // The folder must have room for tamDescarga bytes. A null folder skips the update,
                // as a missing code does.
                File folder = databases.getDataFolder(2, response.getInt("tamDescarga", 0));
                if (code != null && folder != null) {
                    // The version falls back to the device's own when the answer has no
                    // dataVersion.
                    downloadCatalogue(code, new File(folder, "updateDatosProyectos.tmp"), response.getInt("dataVersion", guideStore.getVersionNumber()), loaded);
                } else {
                    // finishLoad always runs on the server's thread.
                    worker.execute(() -> finishLoad(loaded));
                }
            }

            @Override
            public void onError(DownloadRequest request, int errorKind, int errorCode, ParamMap params) {
                // no answer: the device's catalogue stays
                worker.execute(() -> finishLoad(loaded));
            }
        });
        link.submit(info);
    }

    /** Downloads the newer catalogue (state 2), then applies it in place of the device's and loads it. */
    private void downloadCatalogue(String code, final File file, final int version, final boolean loaded) {
        // A leftover file from an earlier attempt is deleted, so the resumed request does not
        // continue its bytes.
        file.delete();
        DownloadRequest request = new DownloadRequest(1, 1, form("downloadData", "codDescarga", code));
        request.setOutputFile(file);
        request.setResume(true);
        // two more attempts, each resumed from the bytes on disk
        request.setErrorCode(3);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public boolean wantsProgress(DownloadRequest request) {
                return true;
            }

            @Override
            public void onProgress(DownloadRequest request, float progress) {
                owner.dispatcher.onZoomChanged(ServerManager.this, progress);
            }

            @Override
            public void onSuccess(DownloadRequest request, DownloadResponse response) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The version is recorded only when the file is taken and the reload
                        // succeeds; otherwise resetState runs, as on a download error.
                        boolean applied = guideStore.setPendingFile(file) && guideStore.reload(true);
                        if (applied) {
                            guideStore.setVersion(version);
                            // the user's subscriptions open the new catalogue's guides
                            loadUser();
                        } else {
                            guideStore.resetState();
                        }
                        // An applied catalogue counts as loaded even when the device had none
                        // before.
                        finishLoad(loaded || applied);
                    }
                });
            }

            @Override
            public void onError(DownloadRequest request, int errorKind, int errorCode, ParamMap params) {
                guideStore.resetState();
                worker.execute(() -> finishLoad(loaded));
            }
        });
        // The catalogue is marked pending and state 2 is set before the request is submitted.
        guideStore.markPending();
        setDataState(2);
        link.submit(request);
    }

    /**
     * Reports the loaded state (or the download of a newer catalogue) to the listeners, or loads
     * first.
     */
    public void load() {
        int state = getDataState();
        // States 2 and 3 only report. Any other state, including -2, starts a load, which is
        // ignored if one is running.
        if (state == 3 || state == 2) {
            owner.dispatcher.onSessionProgress(this, state);
        } else {
            startServerLoad();
        }
    }

    /** The user is the one who logged in last (the guest of the seed database at first), with the guides their subscriptions open. */
    private void loadUser() {
        JgDatabase db = databases.getDatabase(0);
        if (db.open()) {
            CursorReader c = db.query("SELECT idUser FROM users ORDER BY lastLogin DESC LIMIT 1");
            // -1 when the users table is empty, and then no user is loaded.
            long userId = c.advance() ? c.getLongAt(0) : -1;
            c.close();
            if (userId >= 0 && users.loadUser(db, userId)) {
                UserAccount user = users.getUser();
                onMain(() -> owner.dispatcher.onSessionDataChanged(this, user));
            }
            db.close();
        }
        // the user's subscriptions decide which guides of the catalogue can be downloaded
        if (users.getUser() != null) {
            RouteItem.refreshTimeRestriction(users.getUser().getSubscriptions(), databases.getDatabase(1));
        }
    }

    /** Downloads left unfinished by an earlier run continue where they stopped. */
    private void resumeDownloads() {
        JgDatabase db = databases.getDatabase(0);
        ArrayList<GuideDownload> pending = new ArrayList<>();
        if (db.open()) {
            // Cancelled rows are skipped; priority sets the order in which downloads start.
            CursorReader c = db.query("SELECT * FROM download WHERE canceled = 0 ORDER BY priority");
            while (c.advance()) {
                GuideDownload download = new GuideDownload(c, databases);
                // one queued while the session loaded runs already
                synchronized (jobs) {
                    if (!jobs.containsKey(download.getItemId())) {
                        pending.add(download);
                    }
                }
            }
            c.close();
            db.close();
        }
        for (RouteItem item : RouteItem.bindGuides(pending.toArray(new GuideDownload[0]))) {
            // Started on the main thread, as queueGuide's are, because start calls the dispatcher
            // directly.
            onMain(() -> start(item, item.getGuide()));
        }
    }

    /**
     * Starts the download of a guide that has none running, only where its menu row would: a guide
     * the user's subscriptions open (state 3) or an update (state 5).
     */
    public boolean queueGuide(RouteItem item) {
        UserAccount user = users.getUser();
        // A guide that already has a download is not queued again.
        if (item.getGuide() != null || user == null || (item.getState() != 3 && item.getState() != 5)) {
            return false;
        }
        // Without a known network class, the download is made for class 1.
        GuideDownload download = GuideDownload.create(item, user, networkClass > 0 ? networkClass : 1, databases);
        if (download == null) {
            return false;
        }
        start(item, download);
        return true;
    }

    private void start(RouteItem item, GuideDownload download) {
        GuideJob job = new GuideJob(item, download);
        synchronized (jobs) {
            // This replaces any job for the same guide. The old job then fails isCurrent and stops
            // at its next step.
            jobs.put(item.getItem(), job);
        }
        owner.dispatcher.onItemUpdated(this, item, download);
        job.next();
    }

    /**
     * Cancels the guide's running download.
     */
    public void scheduleRemoveGuide(RouteItem item) {
        GuideJob job;
        synchronized (jobs) {
            // Removing the job first turns its callbacks still in flight into no-ops through
            // isCurrent.
            job = jobs.remove(item.getItem());
        }
        GuideDownload download = item.getGuide();
        if (download != null) {
            download.cancel();
        }
        // Listeners hear of the cancel only when a job was running.
        if (job != null) {
            owner.dispatcher.onItemUpdated(this, item, download);
        }
    }

    /**
     * Deletes a downloaded guide, its files and its map tiles, when its guias row lets it be
     * removed.
     */
    public void deleteGuideIfRemovable(final RouteItem item) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (removeGuide(item)) {
                    // the screens hear of the deleted guide by its id
                    onMain(() -> owner.dispatcher.onSessionStatus(ServerManager.this, item.getItem()));
                }
            }
        });
    }

    /** Removes a removable guide's files, map tiles and guias row; false when there is none. */
    private boolean removeGuide(RouteItem item) {
        int id = item.getItem();
        JgDatabase db = databases.getDatabase(0);
        String base = null;
        if (db.open()) {
            // Only rows with removable = 1 qualify; importGuide always writes 1.
            CursorReader c = db.queryArgs("SELECT base FROM guias WHERE id_guia = ? AND removable = 1", new String[]{String.valueOf(id)});
            if (c.advance()) {
                base = c.getStringAt(0);
            }
            c.close();
            db.close();
        }
        if (base == null) {
            return false;
        }
        GuideMapDownloader.releaseGuide(id, databases);
        JgDatabase guide = databases.createDatabase(7, databases.buildSubPath(7, base));
        if (guide != null && guide.exists()) {
            guide.deleteDatabase();
        }
        // The guias row goes last, after the tiles and the database file.
        if (db.open()) {
            db.execSqlArgs("DELETE FROM guias WHERE id_guia = ?", new Object[]{id});
            db.close();
        }
        item.resetStatus();
        return true;
    }

    /**
     * Sends a redeem code; the answer reaches the listeners as onLayerAdded with 0 redeemed, the
     * server's code for a refused one, or 5 for a network error.
     */
    public void scheduleRedeem(String code) {
        DownloadRequest request = new DownloadRequest(0, 1, form("redeemCode", "code", code));
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onSuccess(DownloadRequest request, DownloadResponse response) {
                owner.dispatcher.onLayerAdded(ServerManager.this, 0, response.getParams());
            }

            @Override
            public void onError(DownloadRequest request, int errorKind, int errorCode, ParamMap params) {
                // Error kind 4 carries the server's refusal code, and any other kind reports 5.
                // Listeners never get null params.
                owner.dispatcher.onLayerAdded(ServerManager.this, errorKind == 4 ? errorCode : 5, params != null ? params : new ParamMap());
            }
        });
        link.submit(request);
    }

    /**
     * A request's form: its tipo, the app's id, the user's id and install code (none without a user),
     * then the given pairs.
     */
    private HashMap<String, String> form(String tipo, String... pairs) {
        UserAccount user = users.getUser();
        // The given pairs go in first, so tipo, id, idUser and install_code override a pair with
        // the same key.
        HashMap<String, String> params = DownloadRequest.createParams(pairs);
        params.putAll(DownloadRequest.createParams("tipo", tipo, "id", link.getAppId(),
                "idUser", user != null ? String.valueOf(user.getUserId()) : null,
                "install_code", user != null ? user.getInstallCode() : null));
        return params;
    }

    /**
     * Frees at least this many bytes of the resource cache.
     */
    public void trimCache(long bytes) {
        // Capped at Integer.MAX_VALUE because trimCache takes an int.
        CachedResource.trimCache((int) Math.min(bytes, Integer.MAX_VALUE));
    }

    public void freeMemory() {
        RouteItem.trimCache(true);
        CachedResource.trimCache(Integer.MAX_VALUE);
    }

    public void saveState(Bundle bundle) {
        bundle.putInt("server." + serverId + ".state", getDataState());
    }

    public void restoreState(Bundle bundle) {
        // Only a saved state of 3 reloads, and only when not already at 3.
        int state = bundle.getInt("server." + serverId + ".state", -1);
        if (state == 3 && getDataState() != 3) {
            startServerLoad();
        }
    }

    public void setServiceEnabled(boolean enabled) {
        synchronized (this) {
            serviceEnabled = enabled;
        }
        updateLink();
    }

    /**
     * Network class 0 none, 1 slow, 2 fast mobile, 3 wifi; roaming counts as slow.
     */
    public void setConnectionOption(int type, boolean roaming) {
        synchronized (this) {
            // Roaming caps the class at 1: wifi (3) while roaming counts as 1, and none stays 0.
            networkClass = roaming ? Math.min(type, 1) : type;
        }
        updateLink();
    }

    private void updateLink() {
        int status;
        synchronized (this) {
            // A disabled service sends class 0 to the link, whatever the network.
            status = serviceEnabled ? networkClass : 0;
        }
        link.update(status, false);
    }

    /** Ends a download that failed: it is cancelled and the error is queued for the main screen. */
    private void fail(GuideJob job, int errorType) {
        synchronized (jobs) {
            // Removed before the cancel, so callbacks from the cancelled requests fail isCurrent
            // and do not fail the job twice.
            jobs.remove(job.item.getItem());
        }
        job.download.cancel();
        Bundle extras = new Bundle();
        extras.putInt("guideId", job.item.getItem());
        extras.putString("server", serverId);
        extras.putInt("errorType", errorType);
        // Failures are queued as kind 1; complete queues kind 0.
        owner.getSettings().enqueue(1, extras);
        owner.dispatcher.onItemUpdated(this, job.item, job.download);
    }

    /**
     * One guide download moving through its steps.
     */
    private class GuideJob extends DownloadListenerAdapter implements MapDownloadListener {
        final RouteItem item;
        final GuideDownload download;
        /** The request type last sent ("getDownloadInfoGuide", "downloadGuide", an acknowledgement, "urlMapDownload"). */
        private String step;
        private GuideMapDownloader map;

        GuideJob(RouteItem item, GuideDownload download) {
            this.item = item;
            this.download = download;
        }

        private boolean isCurrent() {
            synchronized (jobs) {
                return jobs.get(item.getItem()) == this;
            }
        }

        private void send(String step, DownloadRequest request) {
            this.step = step;
            request.setListener(this);
            link.submit(request);
        }

        void next() {
            // A replaced or cancelled job stops here.
            if (!isCurrent()) {
                return;
            }
            UserAccount user = users.getUser();
            String appId = link.getAppId();
            // Any status other than those listed sends nothing.
            switch (download.computeStatus()) {
                case 0:
                    send("getDownloadInfoGuide", download.getDownloadInfoGuide(appId, user));
                    break;
                case 3:
                    File folder = databases.getDataFolder(7, download.getSize());
                    if (folder == null) {
                        // No folder with room for getSize bytes ends the download with error -1.
                        fail(this, -1);
                        return;
                    }
                    // Named by guide id, so a resumed download finds the same file.
                    File file = new File(folder, item.getItem() + ".tmp");
                    download.setFile(file);
                    send("downloadGuide", download.getDownloadGuide(appId, user, file));
                    break;
                case 4:
                    send("downloadedPurchasesGuide", download.getPurchasesGuide(appId, user));
                    break;
                case 5:
                    startMap();
                    break;
                case 6:
                    complete();
                    break;
            }
        }

        @Override
        public boolean wantsProgress(DownloadRequest request) {
            // Only the guide database request reports progress; the map's comes through onProgress
            // of the map downloader.
            return "downloadGuide".equals(step);
        }

        @Override
        public void onProgress(DownloadRequest request, float progress) {
            download.setDataProgress(progress);
        }

        @Override
        public void onSuccess(DownloadRequest request, final DownloadResponse response) {
            if (!isCurrent()) {
                return;
            }
            switch (step) {
                case "getDownloadInfoGuide":
                    download.updateFromServer(response);
                    next();
                    break;
                case "downloadGuide":
                    // The import runs on the server's thread, like the other database work.
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            // a download cancelled meanwhile imports nothing, and one cancelled
                            // during its import leaves no guide
                            if (!isCurrent()) {
                                return;
                            }
                            if (!importGuide()) {
                                onMain(() -> fail(GuideJob.this, 21));
                            } else if (isCurrent()) {
                                send("downloadedGuide", download.getDownloadedGuide(link.getAppId(), users.getUser()));
                            } else {
                                removeGuide(item);
                            }
                        }
                    });
                    break;
                case "downloadedGuide":
                    download.markDataDownloaded();
                    next();
                    break;
                case "downloadedPurchasesGuide":
                    download.markPurchasesDownloaded();
                    next();
                    break;
                case "urlMapDownload":
                    // The map downloader reports back to this job through MapDownloadListener.
                    map.setListener(this);
                    map.start(response.getString("tileUrl", null), response.getString("packageUrl", null), link, download.getConnection(), 2);
                    break;
                case "downloadedExtraGuide":
                    download.markExtraDownloaded();
                    next();
                    break;
            }
        }

        @Override
        public void onError(DownloadRequest request, int errorKind, int errorCode, ParamMap params) {
            if (isCurrent()) {
                // a server answer carries its own code; anything else is told as a network error
                fail(this, errorKind == 4 ? errorCode : -1);
            }
        }

        /**
         * Imports the downloaded file as the guide's database (a full version replaces it, a partial
         * one is merged into it), records it in guias and builds its marker atlases.
         */
        private boolean importGuide() {
            File file = download.getFile();
            int id = item.getItem();
            String base = id + ".db";
            // The target is id.db beside the temporary file, the same base that is recorded in
            // guias.
            JgDatabase imported = new JgDatabase(new File(file.getParentFile(), base));
            if (download.isFullVersion() ? !JgDatabase.replaceAndImportFile(file, imported, true, null)
                    : !imported.importData(new JgDatabase(file), true, null, null, false, false)) {
                return false;
            }
            ParamMap meta = imported.readMetadata();
            // The temporary file goes after a successful import. A file that will not delete is
            // only logged.
            if (file.exists() && !file.delete()) {
                Log.w("ServerManager", "temporary guide file left: " + file);
            }
            download.setFile(null);
            JgDatabase db = databases.getDatabase(0);
            // Without metadata the import counts as failed, although the imported database file
            // stays.
            if (meta == null || !db.open()) {
                return false;
            }
            ContentValues row = new ContentValues();
            row.put("id_guia", id);
            row.put("base", base);
            // -1 means no map; startMap fetches tiles only for map >= 0.
            row.put("map", meta.getInt("map", -1));
            row.put("area", meta.getString("area", ""));
            // 0 until onStart retains the tiles.
            row.put("retainedTiles", 0);
            // Falls back to the version the download went to.
            row.put("dataVersion", meta.getInt("dataVersion", download.getToVersion()));
            // Seconds since the epoch, with a fraction.
            row.put("lastAccess", System.currentTimeMillis() * 0.001);
            row.put("removable", 1);
            row.put("card", meta.getString("card", ""));
            row.put("cardType", meta.getInt("cardType", 0));
            row.put("openType", meta.getInt("openType", 0));
            // the map view's settings the guide carries
            for (String key : new String[]{"tipo", "zMin", "zMax", "xOrig", "yOrig", "zOrig", "defaultPerfil", "showPerfil"}) {
                if (meta.hasValue(key)) {
                    row.put(key, meta.getString(key));
                }
            }
            db.replaceRow("guias", row);
            db.close();
            // acquire and release pair up; release runs even when open fails.
            JgDatabase guide = databases.acquire(7, id, databases.buildSubPath(7, base));
            if (guide.open()) {
                GuideMap.buildMaps(guide, id, databases);
                guide.close();
            }
            databases.release(7, id);
            return true;
        }

        /** Step 5: the map tiles of the guide's areas, when it has a map. */
        private void startMap() {
            ParamMap params = new ParamMap();
            JgDatabase db = databases.getDatabase(0);
            if (db.open()) {
                CursorReader c = db.queryArgs("SELECT map, area FROM guias WHERE id_guia = ?", new String[]{String.valueOf(item.getItem())});
                // A negative map leaves params empty, so the downloader gets null.
                if (c.advance() && c.getIntAt(0) >= 0) {
                    params.put("map", c.getStringAt(0));
                    params.put("area", c.getStringAt(1));
                    params.put("idGuia", String.valueOf(item.getItem()));
                }
                c.close();
                db.close();
            }
            map = new GuideMapDownloader(params.isEmpty() ? null : params, databases);
            // With no extra to fetch, or a downloader already at status 2, the job moves straight
            // to step 6.
            if (!download.hasExtra() || map.getStatus() == 2) {
                download.markExtraDownloaded();
                next();
                return;
            }
            // the map database's folder, with room for the tiles
            if (databases.getDataFolder(8, download.getTotalSize() - download.getSize()) == null) {
                fail(this, -1);
                return;
            }
            download.setMapDownload(map);
            send("urlMapDownload", download.getMapGuide(link.getAppId()));
        }

        @Override
        public void onStart(GuideMapDownloader download) {
            // a map download that ends with status 0 has all its tiles: the guide retains them
            GuideMapDownloader.retainGuideTiles(download.getAreas(), download.getMapId(), this.download);
            JgDatabase db = databases.getDatabase(0);
            if (db.open()) {
                db.execSqlArgs("UPDATE guias SET retainedTiles = 1 WHERE id_guia = ?", new Object[]{item.getItem()});
                db.close();
            }
            // The acknowledgement goes out only after the tiles are retained and recorded.
            send("downloadedExtraGuide", this.download.getExtraGuide(link.getAppId(), users.getUser()));
        }

        @Override
        public void onProgress(GuideMapDownloader download, float value) {
            this.download.setExtraProgress(value);
        }

        @Override
        public void onStateChanged(GuideMapDownloader download, int state) {
            // 1 is a stop asked for by a cancel; other states are failures
            if (state != 1 && isCurrent()) {
                fail(this, -1);
            }
        }

        /** Step 6: the download row goes, the catalogue entry takes the guide's version. */
        private void complete() {
            synchronized (jobs) {
                // Removed first, so callbacks still in flight for this job do nothing.
                jobs.remove(item.getItem());
            }
            JgDatabase db = databases.getDatabase(0);
            if (db.open()) {
                // With its row deleted, resumeDownloads no longer picks the guide up.
                db.execSqlArgs("DELETE FROM download WHERE id = ?", new Object[]{download.getDownloadId()});
                db.close();
            }
            item.applyGuideVersion();
            Bundle extras = new Bundle();
            extras.putInt("guideId", item.getItem());
            extras.putString("server", serverId);
            owner.getSettings().enqueue(0, extras);
            owner.dispatcher.onItemUpdated(ServerManager.this, item, download);
        }
    }
}
