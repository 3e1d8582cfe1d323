package app.download;

import app.bitmap.ParamMap;

/**
 * Listener for the events of a DownloadRequest
 *
 * Asynchronous calls reach desired listener, and thus the view layer, after they are finished or an error occurs
 */
public interface DownloadListener {

    /**
     * Asked once at the start of each attempt; returning false suppresses all onProgress calls.
     */
    boolean wantsProgress(DownloadRequest request);

    void onCancelled(DownloadRequest request);

    /**
     * Progress is a fraction of the content length, sent at most every 200 ms.
     */
    void onProgress(DownloadRequest request, float progress);

    void onSuccess(DownloadRequest request, DownloadResponse response);

    /**
     * errorKind uses the request's codes 1 to 6; params are only given when a response was parsed.
     */
    void onError(DownloadRequest request, int errorKind, int errorCode, ParamMap params);
}
