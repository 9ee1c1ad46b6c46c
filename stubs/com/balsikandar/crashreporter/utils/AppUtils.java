// Stand-in for CrashReporter (com.balsikandar), not the original library: the device and app
// details written at the top of each report.
package com.balsikandar.crashreporter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class AppUtils {
    private AppUtils() {
    }

    public static String getDeviceDetails(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
            // An app always finds its own package.
        }
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp: " + context.getPackageName() + " " + version;
    }
}
