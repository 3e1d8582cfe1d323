/*
 * Receives start, progress values and state changes from a GuideMapDownloader.
 */
package app.download;

public interface MapDownloadListener {
  void onStart(GuideMapDownloader download);
  void onProgress(GuideMapDownloader download, float value);
  void onStateChanged(GuideMapDownloader download, int state);
}
