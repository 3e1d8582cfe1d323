/*
 * Callback for network changes, carrying the network type code and roaming flag.
 */
package app.download;

public interface ConnectivityListener {
  void onNetworkChanged(int type, boolean isRoaming);
}
