/*
 * Tracks one guide download job and keeps it in step with its row in the download table. The job
 * has three parts: the main data, the purchases and the extra content, each with a size, a
 * progress fraction and a done flag. A job is made either by create, which inserts a new row, or
 * rebuilt from a stored row through the cursor constructor. The get methods build the
 * DownloadRequest for each server step, and updateFromServer stores the download code and sizes
 * the server sends back. The mark methods, cancel and updateFromServer write to the row and report
 * a status through finish: 0 means no code yet, 3 data pending, 4 purchases pending, 5 extra
 * pending, 6 done, and -1 canceled.
 */
package app.download;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;
import app.guide.RouteItem;
import app.user.UserAccount;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class GuideDownload {

  /**
   * Shared by all instances and bound to the main looper, so listener callbacks posted by finish,
   * setState and markDataDownloaded run on the main thread.
   */
  private final static Handler mainHandler = new Handler(Looper.getMainLooper());

  private DatabaseManager database;
  private GuideDownloadListener listener;
  private DownloadRequest currentRequest;
  private int size;
  private int extraSize;
  private boolean hasExtra;
  private boolean extraUnknown;
  /**
   * Sum of size, extraSize and purchasesSize, the full amount that getProgress counts toward.
   */
  private int totalSize;
  private String downloadCode;
  private int itemId;
  private String downloadId;
  private int type;
  private Date created;
  private int fromVersion;
  private int toVersion;
  private int priority;
  /**
   * Last status passed to finish; -1 marks the job as canceled, and cancel checks it.
   */
  private int result;
  private boolean dataDownloaded;
  private boolean extraDownloaded;
  private boolean extraRetained;
  /**
   * Connection mode sent with the data request; getConnectionOrDefault turns -1 into 3.
   */
  private int connection;
  private float dataProgress;
  private float extraProgress;
  private GuideMapDownloader mapDownload;
  private File file;
  private Runnable connectionCallback;
  /**
   * -1 until setState is first called with a different value.
   */
  private int state;
  private long userId;
  private float purchasesProgress;
  private int purchasesSize;
  private boolean purchasesDownloaded;

  /**
   * Used only by create: starts a job with no download code, nothing downloaded, connection mode 1
   * and versions taken from the route item.
   */
  private GuideDownload(RouteItem item, UserAccount userAccount, DatabaseManager database) {
    this.database = database;
    file = null;
    connectionCallback = null;
    listener = null;
    currentRequest = null;
    result = 0;
    state = -1;
    type = 0;
    created = new Date();
    userId = userAccount.getUserId();
    itemId = item.getItem();
    fromVersion = item.getCachedVersion();
    toVersion = item.getDataVersion();
    downloadCode = "";
    hasExtra = false;
    dataDownloaded = false;
    extraDownloaded = false;
    purchasesDownloaded = false;
    extraRetained = false;
    connection = 1;
    mapDownload = null;
  }

  /**
   * Rebuilds a job from a stored row and reports its status right away: -1 if it was canceled,
   * otherwise computeStatus. The report is posted to the main thread and reads the listener when
   * it runs, so a listener set just after construction on that thread still receives it.
   */
  public GuideDownload(CursorReader cursor, DatabaseManager database) {
    this.database = database;
    file = null;
    connectionCallback = null;
    listener = null;
    currentRequest = null;
    state = -1;
    downloadCode = cursor.getString("codDownload");
    // -1 means no extra data, -2 extra data of unknown size
    extraSize = cursor.getInt("extraSize", 0);
    hasExtra = extraSize != -1;
    extraUnknown = extraSize == -2;
    // A stored -1 gives no extra part, and -2 gives an extra part of unknown size; both are then
    // counted as 0 bytes in totalSize.
    extraSize = Math.max(extraSize, 0);
    size = cursor.getInt("size", 0);
    purchasesSize = cursor.getInt("purchasesSize", 0);
    totalSize = size + extraSize + purchasesSize;
    downloadId = cursor.getString("id");
    userId = cursor.getLong("idUser");
    itemId = cursor.getInt("idItem");
    type = cursor.getInt("type", 0);
    // The created time is stored as seconds; for example, 1.5 becomes 1500 ms.
    created = new Date((long) (cursor.getDouble("created") * 1000));
    // A missing fromVersion defaults to -1, which isFullVersion treats as a full download.
    fromVersion = cursor.getInt("fromVersion", -1);
    toVersion = cursor.getInt("toVersion");
    dataDownloaded = cursor.getBoolean("downloadedData");
    extraDownloaded = cursor.getBoolean("downloadedExtra");
    purchasesDownloaded = cursor.getBoolean("downloadedPurchases");
    extraRetained = cursor.getBoolean("retainedExtra");
    connection = cursor.getInt("connection");
    mapDownload = null;
    if (cursor.getBoolean("canceled")) {
      finish(-1);
    } else {
      finish(computeStatus());
    }
  }

  /**
   * Keeps the new request in currentRequest so that cancel can abort it.
   */
  private DownloadRequest buildRequest(String type, String requestId, UserAccount user) {
    HashMap<String, String> params = DownloadRequest.createParams(
      "tipo", type,
      "id", requestId,
      "idUser", String.valueOf(user.getUserId()),
      "install_code", user.getInstallCode(),
      "codDescarga", downloadCode
    );
    currentRequest = new DownloadRequest(0, 1, params);
    currentRequest.setErrorCode(0);
    return currentRequest;
  }

  /**
   * Returns null if the database cannot be opened. Otherwise it inserts a row and attaches the job
   * to the route item. downloadId stays null if the insert returns a negative row id.
   */
  public static GuideDownload create(RouteItem item, UserAccount user, int connectionMode, DatabaseManager database) {
    JgDatabase conn = database.getDatabase(0);
    if (conn == null || !conn.open()) {
      return null;
    }
    GuideDownload download = new GuideDownload(item, user, database);

    // COALESCE gives 0 for an empty table; otherwise the new job gets one more than the highest
    // priority so far.
    CursorReader cursor = conn.query("SELECT COALESCE(MAX(priority) + 1,0) from Download");
    download.priority = cursor.advance() ? cursor.getIntAt(0) : 0;
    download.connection = connectionMode;
    cursor.close();

    ContentValues row = new ContentValues(12);
    row.put("idUser", download.userId);
    row.put("idItem", download.itemId);
    row.put("type", download.type);
    row.put("priority", download.priority);
    // Stored as seconds to match how the cursor constructor reads it back.
    row.put("created", download.created.getTime() * 0.001);
    row.put("fromVersion", download.fromVersion);
    row.put("toVersion", download.toVersion);
    row.put("downloadedData", download.dataDownloaded ? 1 : 0);
    row.put("downloadedExtra", download.extraDownloaded ? 1 : 0);
    row.put("downloadedPurchases", download.purchasesDownloaded ? 1 : 0);
    row.put("retainedExtra", download.extraRetained ? 1 : 0);
    row.put("canceled", download.result == -1 ? 1 : 0);
    row.put("connection", download.connection);

    long rowid = conn.insertRow("download", row);
    if (rowid > -1) {
      download.downloadId = String.valueOf(rowid);
    }
    conn.close();
    item.setGuide(download);
    return download;
  }

  private void execSql(String sql, Object[] args) {
    JgDatabase conn = database.getDatabase(0);
    if (conn != null && conn.open()) {
      conn.execSqlArgs(sql, args);
      conn.close();
    }
  }

  /**
   * A connection mode of -1 is sent as 3.
   */
  private int getConnectionOrDefault() {
    int c = connection;
    return c == -1
        ? 3 : c;
  }

  public boolean isFullVersion() {
    return fromVersion == -1;
  }

  public boolean isExtraRetained() {
    return extraRetained;
  }

  public boolean hasDownloadCode() {
    return downloadCode.length() != 0;
  }

  /**
   * Takes the server's download code and sizes, resets all progress, saves the row and reports
   * status 3. An extra size of -1 means no extra part and -2 means unknown size. A positive extra
   * size is raised by half and rounded, so 100 becomes 150. A zero extra size takes the data size,
   * so size 40 gives extraSize 40. totalSize is then recomputed from the adjusted values.
   */
  public void updateFromServer(DownloadResponse r) {
    String compras = r.getString("compras", "");

    downloadCode = r.getString("codDescarga", "");
    size = r.getInt("tamDescarga", 0);
    extraSize = r.getInt("tamDescargaExtra", 0);
    purchasesSize = r.getInt("tamDescargaCompras", 0);
    switch (extraSize) {
      case -1:
        hasExtra = false;
        extraUnknown = false;
        break;
      case -2:
        hasExtra = true;
        extraUnknown = true;
        break;
      default:
        hasExtra = true;
        extraUnknown = false;
        if (extraSize > 0) {
          extraSize = Math.round(extraSize * 1.5f);
        } else if (extraSize == 0) {
          extraSize = size;
        }
    }
    totalSize = size + extraSize + purchasesSize;
    dataProgress = 0;
    extraProgress = 0;
    purchasesProgress = 0;
    // If the flag is missing, the download counts as a full version, setting fromVersion to -1.
    if (r.getBoolean("isFullVersion", true)) {
      fromVersion = -1;
    }
    // The purchase list is saved both as purchases and as pendingPurchases;
    // markPurchasesDownloaded later clears only pendingPurchases.
    execSql("UPDATE download SET codDownload = ?, size = ?, extraSize = ?," +
      "purchasesSize = ?, purchases= ?, pendingPurchases=?, fromVersion = ?  WHERE id = ?", new Object[]{
          downloadCode, size, extraSize,
          purchasesSize,
          compras, compras, fromVersion,
          downloadId
        }
      );
    finish(3);
  }

  public DownloadRequest getExtraGuide(String id, UserAccount user) {
    return buildRequest("downloadedExtraGuide", id, user);
  }

  /**
   * Unlike the other requests, this one uses the job's connection mode, writes into the given file
   * and asks for resume.
   */
  public DownloadRequest getDownloadGuide(String id, UserAccount user, File file) {
    HashMap<String, String> params = DownloadRequest.createParams(
      "tipo", "downloadGuide",
      "id", id,
      "idUser", String.valueOf(user.getUserId()),
      "install_code", user.getInstallCode(),
      "codDescarga", downloadCode
    );
    currentRequest = new DownloadRequest(1, getConnectionOrDefault(), params);
    currentRequest.setErrorCode(0);
    currentRequest.setOutputFile(file);
    currentRequest.setResume(true);
    return currentRequest;
  }

  public DownloadRequest getDownloadedGuide(String id, UserAccount user) {
    return buildRequest("downloadedGuide", id, user);
  }

  /**
   * Sends the version range; fromDataVersion is -1 for a full download.
   */
  public DownloadRequest getDownloadInfoGuide(String id, UserAccount user) {
    HashMap<String, String> params = DownloadRequest.createParams(
        "tipo", "getDownloadInfoGuide",
        "id", id,
        "idItem", String.valueOf(itemId),
        "idUser", String.valueOf(user.getUserId()),
        "install_code", user.getInstallCode(),
        "fullVersion", "0",
        "fromDataVersion", String.valueOf(fromVersion),
        "toDataVersion", String.valueOf(toVersion)
    );
    currentRequest = new DownloadRequest(0, 1, params);
    currentRequest.setErrorCode(0);
    return currentRequest;
  }

  public DownloadRequest getPurchasesGuide(String id, UserAccount user) {
    return buildRequest("downloadedPurchasesGuide", id, user);
  }

  /**
   * Returns null while no map downloader is attached.
   */
  public DownloadRequest getMapGuide(String requestId) {
    final GuideMapDownloader download = mapDownload;
    if (download == null) {
      return null;
    }
    HashMap<String, String> params = DownloadRequest.createParams(
        "tipo", "urlMapDownload",
        "id", requestId,
        "idMap", String.valueOf(download.getMapId())
    );
    currentRequest = new DownloadRequest(0, 1, params);
    currentRequest.setErrorCode(0);
    return currentRequest;
  }

  public boolean isValid() {
    return true;
  }

  public boolean isDataDownloaded() {
    return dataDownloaded;
  }

  public boolean isExtraUnknown() {
    return extraUnknown;
  }

  /**
   * Data progress is raised to 1 through setDataProgress on the main thread so the listener gets
   * one last onProgress; the other two mark methods set progress directly and do not notify.
   */
  public void markDataDownloaded() {
    if (dataProgress < 1) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          setDataProgress(1);
        }
      });
    }
    dataDownloaded = true;
    execSql("UPDATE download SET downloadedData = 1 WHERE id = ?", new Object[]{downloadId});
    // For example, if purchases are not done yet, this reports 4.
    finish(computeStatus());
  }

  public void markExtraDownloaded() {
    extraProgress = 1;
    extraDownloaded = true;
    execSql("UPDATE download SET downloadedExtra = 1 WHERE id = ?", new Object[]{downloadId});
    finish(computeStatus());
  }

  public void markPurchasesDownloaded() {
    purchasesProgress = 1;
    purchasesDownloaded = true;
    execSql("UPDATE download SET downloadedPurchases = 1, pendingPurchases = '' WHERE id = ?", new Object[]{downloadId});
    finish(computeStatus());
  }

  public void setListener(GuideDownloadListener listener) {
    this.listener = listener;
  }

  public void setMapDownload(GuideMapDownloader mapDownload) {
    this.mapDownload = mapDownload;
  }

  public void setConnectionCallback(Runnable callback) {
    this.connectionCallback = callback;
  }

  public void setDataProgress(float progress) {
    dataProgress = progress;
    if (listener != null) {
      listener.onProgress(this);
    }
  }

  public void setExtraProgress(float progress) {
    extraProgress = progress;
    if (listener != null) {
      listener.onProgress(this);
    }
  }

  public void setPurchasesProgress(float progress) {
    purchasesProgress = progress;
    if (listener != null) {
      listener.onProgress(this);
    }
  }

  void setExtraRetained(boolean retained) {
    extraRetained = retained;
  }

  /**
   * result is updated at once, but the listener is called later from the main thread, with the
   * status captured at the time of the call.
   */
  public void finish(final int status) {
    result = status;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onFinished(GuideDownload.this, status);
          }
        }
      });
    } else if (listener != null) {
      listener.onFinished(this, status);
    }
  }

  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Only the first cancel reports -1 and changes the row. If a download code exists, the row is
   * kept and marked canceled; otherwise it is deleted. The partial file, the running request and
   * the map downloader are handled on every call.
   */
  public void cancel() {
    if (result != -1) {
      finish(-1);
      execSql(hasDownloadCode()
        ? "UPDATE download SET canceled = 1 WHERE id = ?"
        : "DELETE FROM download WHERE id = ?", new Object[]{downloadId}
      );
    }
    if (file != null && file.exists()) {
      if (!file.delete()) {
        Log.e("JGGuideDownload", "unable to delete file " + file);
      }
      file = null;
    }
    if (currentRequest != null) {
      currentRequest.cancel();
    }
    GuideMapDownloader mapDownload = this.mapDownload;
    if (mapDownload != null) {
      mapDownload.resume();
    }
  }

  /**
   * A repeated value is ignored; a new value is posted to the listener on the main thread.
   */
  public void setState(final int state) {
    if (this.state != state) {
      this.state = state;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onStateChanged(GuideDownload.this, state);
          }
        }
      });
    }
  }

  /**
   * The row is written only when the mode changes, but the callback runs on every call.
   */
  public void setConnection(int value) {
    if (connection != value) {
      connection = value;
      execSql("UPDATE download SET connection = ? WHERE id = ?", new Object[]{value, downloadId});
    }
    if (connectionCallback != null) {
      connectionCallback.run();
    }
  }

  /**
   * Weighs each part's fraction by its size. For example, size 100 at 0.5, extra 150 at 0 and
   * purchases 20 at 1 give 50 + 0 + 20 = 70.
   */
  public int getProgress() {
    return (int) (size * dataProgress + extraSize * extraProgress + purchasesProgress * purchasesSize);
  }

  /**
   * Seconds, the same unit used in the table.
   */
  public double getCreatedTime() {
    return created.getTime() * 0.001;
  }

  public int getSize() {
    return size;
  }

  public DatabaseManager getDatabase() {
    return database;
  }

  public String getDownloadCode() {
    return downloadCode;
  }

  public int getItemId() {
    return itemId;
  }

  public String getDownloadId() {
    return downloadId;
  }

  public GuideMapDownloader getMapDownload() {
    return mapDownload;
  }

  public int getState() {
    return state;
  }

  /**
   * Checks the parts in a fixed order: code, data, purchases, extra. For example, a job with a
   * code, data and purchases done but extra not done gives 5. hasExtra is not consulted, so a job
   * without extra still returns 5 until markExtraDownloaded is called.
   */
  public int computeStatus() {
    if (downloadCode.length() == 0) {
      return 0;
    }
    if (!dataDownloaded) {
      return 3;
    }
    if (!purchasesDownloaded) {
      return 4;
    }
    if (!extraDownloaded) {
      return 5;
    }
    return 6;
  }

  public int getConnection() {
    return connection;
  }

  public int getResult() {
    return result;
  }

  public File getFile() {
    return file;
  }

  public int getToVersion() {
    return toVersion;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public boolean hasExtra() {
    return hasExtra;
  }

}
