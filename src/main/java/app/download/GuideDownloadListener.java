/*
 * Receives a GuideDownload's final status, state changes and progress updates.
 */
package app.download;

public interface GuideDownloadListener {
  void onFinished(GuideDownload download, int status);
  void onStateChanged(GuideDownload download, int state);
  void onProgress(GuideDownload download);
}
