/*
 * Builds server URLs from the config and decides when DownloadRequests may start. A request starts
 * at once only if the link is ready and the request's canRetry accepts the current status and
 * forceRefresh flag. Otherwise it is queued in pending, or canceled if it does not allow retries.
 * update records the network status. When a check URL is configured, ready stays false until a
 * request to that URL returns HTTP 200, and only then is the queue drained. The listener is told
 * the resulting state after each update.
 */
package app.download;

import android.util.Log;

import app.bitmap.TextManager;
import app.settings.DictValue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ServerLink {

  private String binUrl;
  private String appId;
  private URL hostUrl;
  private String textUrl;
  private ServerLinkListener listener = null;
  private int status = 0;
  /**
   * Guarded by its own lock, while status, ready and forceRefresh are guarded by this object.
   */
  private final ArrayList<DownloadRequest> pending;
  /**
   * Becomes true in update when no check URL is configured, or in checkConnection once the check
   * URL answers 200.
   */
  private boolean ready;
  private int connTimeout;
  private String connUrl;
  private String urlPrefix;
  private boolean forceRefresh;

  public ServerLink(DictValue config) {
    pending = new ArrayList<DownloadRequest>();
    ready = false;
    loadConfig(config);
  }

  private synchronized boolean canProcess(DownloadRequest request) {
    return ready && request.canRetry(status, forceRefresh);
  }

  private String checkUrl(String url) {
    return toUrl(url) == null ? null : url;
  }

  /**
   * Resolves the path against hostUrl; a null, empty or malformed path gives null.
   */
  private URL toUrl(String url) {
    if (url == null || url.length() == 0) {
      return null;
    }
    try {
      return new URL(hostUrl, url);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Removes only the requests that start; the rest stay queued for the next drain.
   */
  private void processPending() {
    synchronized (pending) {
      if (pending.size() > 0) {
        for (Iterator<DownloadRequest> it = pending.iterator(); it.hasNext();) {
          DownloadRequest request = it.next();
          if (tryRun(request)) {
            it.remove();
          }
        }
      }
    }
  }

  /**
   * Starts the request, queues it, or cancels it; returns false only when it cancels.
   */
  private boolean enqueue(DownloadRequest request) {
    if (canProcess(request)) {
      request.start();
    } else if (request.isAllowRetry()) {
      synchronized (pending) {
        pending.add(request);
      }
    } else {
      request.cancel();
      return false;
    }
    return true;
  }

  private void loadConfig(DictValue config) {
    // Defaults: app id "23", a 500 ms connect timeout, plain http, and port -1, which makes URL
    // use the protocol's default port.
    appId = config.getString("idApp", "23");
    String host = config.getString("hostName", "");
    // The prefix always ends in "/", so a url of "api" gives "api/" before the bin and text paths
    // are added.
    urlPrefix = config.getString("url", "") + "/";
    connUrl = config.getString("conn_url", null);
    connTimeout = config.getInt("conn_timeout", 500);
    boolean useHttps = config.getBoolean("secure", false);
    int port = config.getInt("port", -1);
    try {
      hostUrl = new URL(useHttps ? "https" : "http", host, port, "");
      // checkUrl keeps the string only if it resolves against hostUrl; otherwise the field is
      // null.
      binUrl = checkUrl(urlPrefix + config.getString("bin_url", ""));
      textUrl = checkUrl(urlPrefix + config.getString("text_url", ""));
    } catch (MalformedURLException e) {
      hostUrl = null;
      binUrl = textUrl = null;
    }
  }

  private boolean tryRun(DownloadRequest request) {
    if (canProcess(request)) {
      request.start();
      return true;
    }
    return false;
  }

  /**
   * With restart false, this skips the check and only drains the queue. A timeout, any other I/O
   * error or a non-200 reply leaves ready false, so queued requests stay queued.
   */
  private void checkConnection(boolean restart) {
    if (restart) {
      int responseCode;
      try {
        URL url = new URL(connUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connTimeout);
        responseCode = connection.getResponseCode();
      } catch (SocketTimeoutException e) {
        return;
      } catch (IOException e) {
        Log.e("ArchiSevilla", "Error on Start Connectivity: " + e.getMessage());
        return;
      }
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return;
      }
      synchronized (this) {
        ready = true;
      }
    }
    processPending();
  }

  /**
   * Only paths starting with "~" are rewritten; for example, "~img/a.png" with prefix "api/"
   * becomes "api/img/a.png".
   */
  public String resolvePath(String path) {
    if (path == null || !path.startsWith("~")) {
      return path;
    }
    return urlPrefix + path.substring(1);
  }

  public synchronized int getStatus() {
    return status;
  }

  public String getAppId() {
    return appId;
  }

  /**
   * Returns 1 only when the link is ready and the status is nonzero; otherwise 0.
   */
  public synchronized int getState() {
    if (!ready) {
      return 0;
    }
    return status == 0
        ? 0
        : 1;
  }

  /**
   * Type 0 picks the text URL and any other type picks the bin URL.
   */
  URL getUrl(int type) {
    if (hostUrl == null) {
      return null;
    }
    return toUrl(type == 0
      ? textUrl
      : binUrl);
  }

  /**
   * When the request can run, its error code works as a count of tries left. For example, 3
   * becomes 2 and the request starts, while 1 refuses it and returns false. Unlike enqueue, a
   * request that cannot run is queued even if it does not allow retries.
   */
  boolean offer(DownloadRequest request) {
    if (canProcess(request)) {
      int errorCode = request.getErrorCode();
      if (errorCode == 1) {
        return false;
      }
      if (errorCode != 0) {
        request.setErrorCode(errorCode - 1);
      }
      request.start();
    } else {
      synchronized (pending) {
        pending.add(request);
      }
    }
    return true;
  }

  /**
   * Blocks in waitUntilSent and returns its result; the return value of enqueue is not used.
   */
  boolean executeTask(DownloadRequest request) {
    if (!request.acquirePolicy(this)) {
      return false;
    }
    request.createSentSignal();
    enqueue(request);
    return request.waitUntilSent();
  }

  public boolean submit(DownloadRequest request) {
    return request.acquirePolicy(this) && enqueue(request);
  }

  public void setListener(ServerLinkListener listener) {
    this.listener = listener;
  }

  /**
   * The status and flags are set under the lock, but the connection check runs outside it because
   * it does network I/O.
   */
  public void update(int status, boolean forceRefresh) {
    boolean state;
    boolean restart;
    synchronized (this) {
      this.status = status;
      this.forceRefresh = forceRefresh;
      // Reset on every update, so with a check URL each nonzero status leads to a new check before
      // queued requests can run.
      ready = TextManager.isEmpty(connUrl);
      state = this.status != 0;
      restart = !ready && state;
    }
    // Verificar la conexión del WebServer:
    if (state) {
      checkConnection(restart);
    }
    if (listener != null) {
      listener.onConnectionChanged(this, getState());
    }
  }

}
