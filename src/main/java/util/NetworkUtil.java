/*
 * Reports the active network's type, using -1 both when no ConnectivityManager exists and when no
 * network is connected.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * The type of the active network (ConnectivityManager.TYPE_...), or -1 when none is connected.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
