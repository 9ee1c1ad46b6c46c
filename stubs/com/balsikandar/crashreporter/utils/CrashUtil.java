// Stand-in for CrashReporter (com.balsikandar), not the original library: where reports go
// and how each is written: one file per report, named by time and kind.
package com.balsikandar.crashreporter.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.balsikandar.crashreporter.CrashReporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashUtil {
    public static final String CRASH_SUFFIX = "_crash";
    public static final String EXCEPTION_SUFFIX = "_exception";

    private CrashUtil() {
    }

    /** The folder used when no crash report path was given. */
    public static String getDefaultPath() {
        return new File(Environment.getExternalStorageDirectory(), "crashReports").getAbsolutePath();
    }

    public static void writeReport(Context context, Throwable throwable, String suffix) {
        String path = CrashReporter.getCrashReportPath();
        File folder = new File(TextUtils.isEmpty(path) ? getDefaultPath() : path);
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date()) + suffix + ".txt";
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, name)))) {
            if (context != null) {
                writer.println(AppUtils.getDeviceDetails(context));
                writer.println();
            }
            throwable.printStackTrace(writer);
        } catch (IOException ignored) {
            // Nowhere to report a report that cannot be written.
        }
    }
}
