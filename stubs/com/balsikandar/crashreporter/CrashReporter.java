// Stand-in for CrashReporter (com.balsikandar), not the original library: installs an
// uncaught-exception handler that writes each crash (device details and stack trace) as a text file
// in the given folder and then hands on to the previous handler; logException writes a caught
// exception the same way. Initializing again changes the folder and keeps the one handler.
package com.balsikandar.crashreporter;

import android.content.Context;

import com.balsikandar.crashreporter.utils.CrashUtil;

public final class CrashReporter {
    private static Context context;
    private static String crashReportPath;
    private static boolean installed;

    private CrashReporter() {
    }

    public static void initialize(Context context, String crashReportPath) {
        CrashReporter.context = context;
        CrashReporter.crashReportPath = crashReportPath;
        if (installed) return;
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashUtil.writeReport(CrashReporter.context, throwable, CrashUtil.CRASH_SUFFIX);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static String getCrashReportPath() {
        return crashReportPath;
    }

    public static void logException(Exception exception) {
        CrashUtil.writeReport(context, exception, CrashUtil.EXCEPTION_SUFFIX);
    }
}
