package app.livechat.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * The device's network state as the chat screen shows it.
 */
public class NetworkStateUtil {

    /**
     * True when the device has a connected network; false before the application is known.
     */
    public static boolean isConnected() {
        Context context = MobilistenInitProvider.getApplication();
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
