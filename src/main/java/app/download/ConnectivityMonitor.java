/*
 * Watches the device's active network and reports it to one listener as a type code from 0 to 3
 * plus a roaming flag. start registers a receiver for connectivity broadcasts and runs it once at
 * once, so the listener learns the current state without waiting for a broadcast. Each run asks
 * the ConnectivityManager for the active network and sorts it into a code. The listener is called
 * only when that code differs from the last one. stop unregisters the receiver and drops the
 * context.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityMonitor {

  /**
   * Starts at -1, outside the 0 to 3 range, so the first check always notifies the listener.
   */
  private int networkType = -1;
  private boolean roaming;
  private Context context;
  private NetworkReceiver receiver;
  private ConnectivityListener listener = null;

  public ConnectivityMonitor() {
  }

  private void setNetworkType(int type) {
    // Only the type is compared, so a roaming change while the type stays the same is not
    // reported.
    if (type == networkType) {
      return;
    }
    networkType = type;
    if (listener != null) {
      listener.onNetworkChanged(networkType, roaming);
    }
  }

  // 0: no connection, 1: slow mobile or other, 2: fast mobile, 3: wifi
  private void checkNetwork(ConnectivityManager conn) {
    // Reset on each check, so Wi-Fi and no connection are always reported as not roaming.
    roaming = false;
    NetworkInfo network = conn.getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      setNetworkType(0);
    } else {
      int nt = network.getType();
      int type;
      if (nt == ConnectivityManager.TYPE_WIFI) {
        type = 3;
      } else {
        roaming = network.isRoaming();
        if (nt == ConnectivityManager.TYPE_MOBILE) {
          switch (network.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // An unknown mobile subtype is grouped with the slow ones.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
              type = 1;
              break;
            // Any mobile subtype not listed above, LTE for example, counts as fast.
            default:
              type = 2;
              break;
          }
        } else {
          type = 1;
        }
      }
      setNetworkType(type);
    }
  }

  public void setListener(ConnectivityListener listener) {
    this.listener = listener;
  }

  public void start(Context context) {
    // Stopping first means a second start does not leave the earlier receiver registered.
    stop();
    this.context = context;
    receiver = new NetworkReceiver();
    this.context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    // The receiver ignores its intent, so passing null just runs an immediate check.
    receiver.onReceive(this.context, null);
  }

  public void stop() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
    context = null;
  }

  public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conn != null) {
        checkNetwork(conn);
      }
    }
  }

}
