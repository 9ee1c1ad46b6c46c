/*
 * Turns connectivity change broadcasts into a sticky EventBus NetworkServiceBus event. The event
 * holds an internet-connected flag from NetworkUtils and a transport type from
 * getConnectivityType. The owner registers the receiver with the CONNECTIVITY_ACTION filter from
 * getIntentFilter. Each broadcast replaces the held event, so subscribers that register later see
 * the latest state. networkServiceBusLast is a copy that callers set and read; onReceive does not
 * update it.
 */
package com.vn.solnotro.vtools.Utility.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.vn.solnotro.vtools.Utility.Extent.NetworkUtils;
import com.vn.solnotro.vtools.Utility.Message.NetworkServiceBus;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Private: returned when there is no connectivity service or no active network, or when the
     * transport is neither Wi-Fi nor cellular.
     */
    private static final int TYPE_NETWORK_NOT_CONNECTED = 0;
    public static final int TYPE_NETWORK_WIFI = 1;
    public static final int TYPE_NETWORK_MOBILE = 2;

    private final EventBus eventBus = EventBus.getDefault();
    private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final NetworkUtils networkUtils = new NetworkUtils();
    private NetworkServiceBus networkServiceBusLast;

    /**
     * Classifies the active network as one of the three TYPE_ constants. It uses
     * NetworkCapabilities transports on API 28+ and the older NetworkInfo type below that.
     */
    private int getConnectivityType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                        // transports counts as Wi-Fi.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return TYPE_NETWORK_WIFI;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return TYPE_NETWORK_MOBILE;
                        }
                    }
                }
            } else {
                // Below API 28 the legacy NetworkInfo type is compared against TYPE_WIFI and
                // TYPE_MOBILE.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return TYPE_NETWORK_WIFI;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return TYPE_NETWORK_MOBILE;
                    }
                }
            }
        }
        // Reached whenever no branch above returned, for example an active Ethernet network, which
        // gives 0.
        return TYPE_NETWORK_NOT_CONNECTED;
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    public NetworkServiceBus getNetworkServiceBusLast() {
        return networkServiceBusLast;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Removes the held event before posting the new one, so late subscribers see only the
        // newest connectivity state.
        eventBus.removeStickyEvent(NetworkServiceBus.class);
        // The connected flag and the network type come from two separate queries made at this
        // moment.
        eventBus.postSticky(new NetworkServiceBus(networkUtils.isConnected(context), getConnectivityType(context)));
    }

    public void setNetworkServiceBusLast(NetworkServiceBus networkServiceBus) {
        // Copies both fields into a new object, so the stored value does not follow later changes
        // to the caller's instance.
        networkServiceBusLast = new NetworkServiceBus(networkServiceBus.isInternetConnected(), networkServiceBus.getNetworkType());
    }

}
