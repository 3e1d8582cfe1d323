/*
 * Notified by ServerLink.update with the link's current state, 0 or 1.
 */
package app.download;

public interface ServerLinkListener {
  void onConnectionChanged(ServerLink source, int state);
}
