/*
 * Foreground service that records a GPS track for a polyline. Every start command sets up the
 * event bus and the helper, then starts location updates once per instance and moves the service
 * to the foreground with an ongoing notification. Each fix with accuracy of 20 or better is added
 * to the static vertex list and posted on the default EventBus as a reused LocationTrackBus tagged
 * 2. Destroy stops the updates, clears the static lists and removes the notification.
 */
package com.vn.solnotro.vtools;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.LocationTrackBus;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class Service_Polyline extends Service implements GeoLocationManager.LocationEventListener {

    /**
     * Notification id for startForeground. It differs from the polygon and tracklog ids, so each
     * service keeps its own notification.
     */
    private static final int SERVICE_ID = 9696;
    /**
     * Largest accepted Location accuracy; Android reports accuracy as a radius in meters.
     */
    private static final int LIMIT_ACCURACY = 20;

    private GeoUtility global;
    private EventBus eventBus;

    private GeoLocationManager geoLocationManager;
    private LocationTrackBus locationTrackBus;

    /**
     * These lists are static so other screens can read them while the service runs. The first
     * start of each service instance replaces them, and destroy clears them in place.
     */
    public static ArrayList<LatLng> vertexList;
    public static ArrayList<Uri> photoList;

    public Service_Polyline() {
    }

    private void startLocation() {

        // A repeated start on the same instance returns here and keeps the lists and the running
        // location manager. A non-null geoLocationManager serves as the started flag.
        if (geoLocationManager != null) {
            return;
        }

        vertexList = new ArrayList<>();
        photoList = new ArrayList<>();

        geoLocationManager = new GeoLocationManager(this, Service_Polyline.this, true);
        geoLocationManager.start();

        // global must already be set; onStartCommand sets it before calling this method.
        global.vibrate(Service_Polyline.this, 200);

    }

    private void stopLocation() {

        // The lists are cleared in place, so any screen holding these references sees them empty.
        vertexList.clear();
        photoList.clear();

        geoLocationManager.stop();

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        global.vibrate(Service_Polyline.this, 200);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopLocation();

    }

    @Override
    public void onLocationChanged(Location location) {

        // A fix with accuracy 20 is kept because the limit is inclusive; a fix with accuracy 21 is
        // dropped and nothing is posted.
        if (location.getAccuracy() <= LIMIT_ACCURACY) {

            double altitude = location.getAltitude();
            // Negative altitudes are stored as 0, so -3.5 becomes 0.0.
            if (altitude < 0) {
                altitude = 0D;
            }

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude(), altitude);

            vertexList.add(latLng);

            // One event object is created and then updated, so every post sends the same instance
            // with the latest location. A subscriber that keeps it will see later fixes. The tag 2
            // marks events from this service; the polygon service uses 1.
            if (locationTrackBus == null) {
                locationTrackBus = new LocationTrackBus(location, 2);
            } else {
                locationTrackBus.setLocation(location);
            }

            eventBus.post(locationTrackBus);

        }

    }

    @Override
    public void onLocationDisabled() {

    }

    @Override
    public void onLocationEnabled() {

    }

    @Override
    public void onLocationError() {
        Toasty.error(Service_Polyline.this, getString(R.string.location_service_error), Toasty.LENGTH_SHORT).show();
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

        // These are set before startLocation because it vibrates through global and later fixes
        // post through eventBus.
        eventBus = EventBus.getDefault();
        global = new GeoUtility();

        startLocation();

        Toasty.success(Service_Polyline.this, getString(R.string.polyline_service_starting), Toasty.LENGTH_LONG).show();

        Notification notification = new NotificationCompat.Builder(Service_Polyline.this, BuildInfo.APPLICATION_ID)
                .setSmallIcon(R.drawable.notify_polyline)
                .setContentTitle(getString(R.string.polyline_notify_title))
                .setContentText(getString(R.string.gs_create_service_is_running))
                .setShowWhen(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .build();

        // This runs on every start command, so each one refreshes the same notification id.
        startForeground(SERVICE_ID, notification);

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance starts with new lists.
        return START_STICKY;
    }
}
