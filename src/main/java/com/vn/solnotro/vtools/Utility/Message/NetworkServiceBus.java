/*
 * Carries an internet-connected flag and a numeric network type. Both are fixed at construction,
 * and the type can also be read as a label.
 */
package com.vn.solnotro.vtools.Utility.Message;

public class NetworkServiceBus {

    private final int mNetworkType;
    private final boolean mIsInternetConnected;

    public NetworkServiceBus(boolean isInternetConnected, int networkType) {
        mIsInternetConnected = isInternetConnected;
        this.mNetworkType = networkType;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    /**
     * Maps the type to a label. 1 gives WIFI, 2 gives MOBILE, and any other value, such as 0 or
     * -1, gives N/A.
     */
    public String getNetworkTypeString() {
        String networkType = "N/A";
        if (this.getNetworkType() == 2) {
            networkType = "MOBILE";
        } else if (this.getNetworkType() == 1) {
            networkType = "WIFI";
        }
        return networkType;
    }

    public boolean isInternetConnected() {
        return mIsInternetConnected;
    }

}
