package app.server;

import java.util.Set;

import app.bitmap.ParamMap;

import app.download.GuideDownload;

import app.guide.RouteItem;

import app.user.UserAccount;

/**
 * Empty implementation of {@link SessionListener};
 * subclasses override only the callbacks they need.
 */
public abstract class SessionListenerAdapter implements SessionListener {
    /**
     * Every callback is empty. onItemClicked returns false, so it never stops the dispatch.
     */
    @Override
    public void onZoomChanged(ServerManager session, float level) {
        // NO OP
    }

    @Override
    public boolean onItemClicked(ServerManager session, RouteItem guide) {
        // False lets the click reach the next listener.
        return false;
    }

    @Override
    public void onSessionStarted(ServerManager session) {
        // NO OP
    }

    @Override
    public void onSessionDataChanged(ServerManager session, UserAccount c) {
        // NO OP
    }

    @Override
    public void onSessionProgress(ServerManager session, int value) {
        // NO OP
    }

    @Override
    public void onSessionStopped(ServerManager session) {
        // NO OP
    }

    @Override
    public void onItemUpdated(ServerManager session, RouteItem action, GuideDownload folder) {
    }

    @Override
    public void onSessionPaused(ServerManager session) {
        // NO OP
    }

    @Override
    public void onLayerAdded(ServerManager session, int cat, ParamMap layer) {
        // NO OP
    }

    @Override
    public void onSessionResumed(ServerManager session) {
        // NO OP
    }

    @Override
    public void onLayersChanged(ServerManager session, int type, Set<Object> objects) {
        // no OP
    }

    @Override
    public void onLayerMoved(ServerManager session, int which, int delta) {
        // no OP
    }

    @Override
    public void onItemMoved(ServerManager session, RouteItem action, int which) {
        // no OP
    }

    @Override
    public void onSessionStatus(ServerManager session, int status) {
        // no OP
    }
}
