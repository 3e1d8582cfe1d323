package app.download;

/**
 * Adapter that allows the client to only override one or two methods
 */
public abstract class DownloadListenerAdapter implements DownloadListener {

    @Override
    public void onProgress(DownloadRequest request, float progress) {

    }

    @Override
    public boolean wantsProgress(DownloadRequest request) {
        return false;
    }

    @Override
    public void onCancelled(DownloadRequest request) { }
}
