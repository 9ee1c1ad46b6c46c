/*
 * Configures app-wide libraries once per process in onCreate: a day-only theme, a default EventBus
 * built with the generated subscriber index, a networking client with long timeouts and Jackson
 * parsing, named private preferences, shared typefaces and toast styling. On Android O and later
 * it also creates the notification channel whose id the foreground services pass to their
 * notification builders. initWorkspace runs separately. It creates the storage folders and the
 * crash-report folder and stores their paths in GeoUtility's static fields.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.androidnetworking.AndroidNetworking;
import com.balsikandar.crashreporter.CrashReporter;
import com.jacksonandroidnetworking.JacksonParserFactory;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Event.AppBusIndex;
import com.vn.solnotro.vtools.Utility.Extent.FontsUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class Apps extends Application {

    /**
     * Call this only after the write-storage permission is granted. On Android M and later without
     * it, the method returns early and leaves the GeoUtility path fields as they were.
     */
    public void initWorkspace() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Storage storage = new Storage(getApplicationContext());

        // Every other folder is built from this root, so it must be assigned first. A storage root
        // R gives R/vTools here and R/vTools/Cache for dataDir.
        GeoUtility.defaultDbDir = storage.getExternalStorageDirectory() + File.separator + "vTools";
        storage.createDirectory(GeoUtility.defaultDbDir);

        GeoUtility.dataDir = GeoUtility.defaultDbDir + File.separator + "Cache";
        storage.createDirectory(GeoUtility.dataDir);

        GeoUtility.tempDir = GeoUtility.defaultDbDir + File.separator + "Photo";
        storage.createDirectory(GeoUtility.tempDir);

        GeoUtility.exportDir = GeoUtility.defaultDbDir + File.separator + "Export";
        storage.createDirectory(GeoUtility.exportDir);

        GeoUtility.projectDbDir = GeoUtility.defaultDbDir + File.separator + "Projects";
        storage.createDirectory(GeoUtility.projectDbDir);

        // importDir points at the Logs folder, which is also the folder handed to the crash
        // reporter below.
        GeoUtility.importDir = GeoUtility.defaultDbDir + File.separator + "Logs";
        storage.createDirectory(GeoUtility.importDir);

        // Crash reporting starts only when the folder exists, so a failed createDirectory leaves
        // it off.
        if (storage.isDirectoryExists(GeoUtility.importDir)) {
            CrashReporter.initialize(getApplicationContext(), GeoUtility.importDir);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // installDefaultEventBus makes EventBus.getDefault() return this bus, which the polygon
        // and polyline services post to. It must run before any getDefault call, and it throws if
        // a default bus already exists.
        EventBus.builder()
                .addIndex(new AppBusIndex())
                .installDefaultEventBus();

        // Initialize networking client
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(12, TimeUnit.MINUTES)
                .readTimeout(12, TimeUnit.MINUTES)
                .writeTimeout(12, TimeUnit.MINUTES)
                .build();
        // Every AndroidNetworking request shares this client, so the 12-minute connect, read and
        // write timeouts apply to all of them.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);
        AndroidNetworking.setParserFactory(new JacksonParserFactory());

        PreferencesManager preferencesManager = new PreferencesManager(getApplicationContext());
        // The preferences file is named after the application id and is private to the app.
        preferencesManager.setName(BuildInfo.APPLICATION_ID).setMode(Context.MODE_PRIVATE).init();

        GeoUtility.fontsUtil = new FontsUtil();
        // Each typeface is loaded once into a static field so other code can reuse it without
        // loading it again.
        FontsUtil.typefaceRobotoCondensedRegular = GeoUtility.fontsUtil.getTypefaceRobotoCondensedRegular(getApplicationContext());
        FontsUtil.typefaceRobotoCondensedLight = GeoUtility.fontsUtil.getTypefaceRobotoCondensedLight(getApplicationContext());
        FontsUtil.typefaceRobotoCondensedBold = GeoUtility.fontsUtil.getTypefaceRobotoCondensedBold(getApplicationContext());
        FontsUtil.typefaceRobotoCondensedItalic = GeoUtility.fontsUtil.getTypefaceRobotoCondensedItalic(getApplicationContext());
        FontsUtil.typefaceRobotoCondensedThin = GeoUtility.fontsUtil.getTypefaceRobotoCondensedThin(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id equals the application id, which the services pass to
            // NotificationCompat.Builder. Changing one without the other leaves the service
            // notifications without a channel on Android O and later.
            NotificationChannel notificationChannel = new NotificationChannel(BuildInfo.APPLICATION_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, and then no channel is created.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }

        // Customize toast
        Toasty.Config.getInstance()
                .allowQueue(false)
                .setToastTypeface(GeoUtility.fontsUtil.getTypefaceRobotoCondensedBold(getApplicationContext()))
                .apply();

    }
}
