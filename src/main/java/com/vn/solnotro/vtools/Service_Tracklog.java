/*
 * Foreground service that records a GPS tracklog. The first start command on an instance resets
 * the shared static state and starts location updates. Each fix with accuracy of 20 or better is
 * added to the static vertex list, and no event is posted. On destroy the updates stop, and,
 * unless forceStop is set, the track is checked. A track with more than one point and a length of
 * at least 10 opens the survey screen; any other track gets a warning that nothing was saved. The
 * vertex list is not cleared on stop.
 */
package com.vn.solnotro.vtools;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Date;

public class Service_Tracklog extends Service implements GeoLocationManager.LocationEventListener {

    /**
     * Notification id for startForeground. It differs from the polygon and polyline ids, so each
     * service keeps its own notification.
     */
    private static final int SERVICE_ID = 6868;
    private static final int LIMIT_ACCURACY = 20;

    private GeoUtility global;
    private GeoLocationManager geoLocationManager;

    /**
     * When true, stopping skips the survey screen and the warning toast. The first start of each
     * instance resets it to false.
     */
    public static boolean forceStop;
    public static Date startDate;
    public static ArrayList<LatLng> vertexList;

    public Service_Tracklog() {
    }

    private void postDataTracklog() {

        // A null list or a one-point list skips the length check and shows the warning. With two
        // or more points, the length computed by ComputerPolyline decides.
        if (vertexList != null && vertexList.size() > 1) {

            ComputerPolyline computerPolyline = new ComputerPolyline(vertexList);
            // The threshold is inclusive, so a length of exactly 10 opens the survey screen.
            if (computerPolyline.getLength() >= 10D) {

                Intent mapIntent = new Intent(getBaseContext(), Activity_Survey.class);
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mapIntent.putExtra("KEY_SURVEY_TYPE", 0);
                startActivity(mapIntent);

            } else {
                Toasty.warning(Service_Tracklog.this, getString(R.string.tracklog_service_stop_without_save), Toasty.LENGTH_LONG).show();
            }

        } else {
            Toasty.warning(Service_Tracklog.this, getString(R.string.tracklog_service_stop_without_save), Toasty.LENGTH_LONG).show();
        }

    }

    private void startLocation() {

        // This method has no guard like the other services have; onStartCommand calls it only
        // while geoLocationManager is still null.
        geoLocationManager = new GeoLocationManager(this, Service_Tracklog.this, true);
        geoLocationManager.start();

        global.vibrate(Service_Tracklog.this, 200);

    }

    private void stopLocation() {

        // Updates stop before the track is measured, so no fix is added while postDataTracklog
        // reads the list.
        geoLocationManager.stop();

        if (!forceStop) {
            postDataTracklog();
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        global.vibrate(Service_Tracklog.this, 200);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopLocation();

    }

    @Override
    public void onLocationChanged(Location location) {

        // A fix with accuracy 12 is kept; a fix with accuracy 25 is ignored.
        if (location.getAccuracy() <= LIMIT_ACCURACY) {

            double altitude = location.getAltitude();
            // Negative altitudes are stored as 0, so -3.5 becomes 0.0.
            if (altitude < 0) {
                altitude = 0D;
            }

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude(), altitude);

            // onStartCommand creates vertexList before it calls startLocation, so the list exists
            // when fixes arrive.
            vertexList.add(latLng);
        }

    }

    @Override
    public void onLocationEnabled() {

    }

    @Override
    public void onLocationDisabled() {

    }

    @Override
    public void onLocationError() {
        Toasty.error(Service_Tracklog.this, getString(R.string.location_service_error), Toasty.LENGTH_SHORT).show();
    }

    @Override
    public void onGpsStatusChanged(int event, GpsStatus status) {

    }

    @Override
    public void onGnssStatusChanged(GnssStatus status) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // global is created again on every start; startLocation and stopLocation vibrate through
        // it.
        global = new GeoUtility();

        // The first start of each service instance resets forceStop, the vertex list and startDate
        // before tracking begins; a later start keeps the running track.
        if (geoLocationManager == null) {
            forceStop = false;
            vertexList = new ArrayList<>();
            startDate = new Date();
            startLocation();
        }

        Toasty.success(Service_Tracklog.this, getString(R.string.tracklog_service_starting), Toasty.LENGTH_LONG).show();

        Notification notification = new NotificationCompat.Builder(Service_Tracklog.this, BuildInfo.APPLICATION_ID)
                .setSmallIcon(R.drawable.notify_tracklog)
                .setContentTitle(getString(R.string.tracklog_notify_title))
                .setContentText(getString(R.string.gs_create_service_is_running))
                .setShowWhen(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .build();

        // This runs on every start command, so a repeated start refreshes the notification but
        // keeps the running track.
        startForeground(SERVICE_ID, notification);

        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance has a null geoLocationManager, so it resets the track and starts again.
        return START_STICKY;
    }
}
