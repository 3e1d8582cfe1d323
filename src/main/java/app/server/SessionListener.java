package app.server;

import java.util.Set;

import app.bitmap.ParamMap;

import app.download.GuideDownload;

import app.guide.RouteItem;

import app.user.UserAccount;

/**
 * Callbacks for session events, dispatched by {@link SessionManager}
 * to the registered listeners.
 */
public interface SessionListener {

    void onZoomChanged(ServerManager session, float level);

    /**
     * @return true to stop the dispatch to further listeners
     */
    boolean onItemClicked(ServerManager session, RouteItem guide);

    void onSessionStarted(ServerManager session);

    void onSessionDataChanged(ServerManager session, UserAccount c);

    void onSessionProgress(ServerManager session, int value);

    /**
     * Delivered to every listener, whatever session it was registered for.
     */
    void onSessionStopped(ServerManager session);

    void onItemUpdated(ServerManager session, RouteItem action, GuideDownload folder);

    void onSessionPaused(ServerManager session);

    void onLayerAdded(ServerManager session, int cat, ParamMap layer);

    void onSessionResumed(ServerManager session);

    void onLayersChanged(ServerManager session, int type, Set<Object> positions);

    void onLayerMoved(ServerManager session, int which, int delta);

    void onItemMoved(ServerManager session, RouteItem action, int which);

    void onSessionStatus(ServerManager session, int status);
}
