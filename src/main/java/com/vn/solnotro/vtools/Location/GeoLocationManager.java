/*
 * Wraps the Android LocationManager and passes location fixes, GPS on/off changes and satellite
 * status to one LocationEventListener. start checks permission, sends any cached fix and then
 * registers this object for updates. The provider set and update rates depend on service mode,
 * quickly mode and stored preferences. It also registers one satellite-status callback chosen by
 * Android version and sets the optional FAB spinner. stop undoes those registrations, and restart
 * calls stop and then start so changed settings take effect. Only fixes that arrive through
 * onLocationChanged are kept as lastLocation.
 */
package com.vn.solnotro.vtools.Location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Location.GNSS.GnssUtils;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;

import java.util.List;

@SuppressLint("MissingPermission")
public class GeoLocationManager implements LocationListener {
    /**
     * Command names handed to sendExtraCommand for the GPS provider.
     */
    public static String CMD_FORCE_XTRA_INJECTION = "force_xtra_injection";
    public static String CMD_FORCE_TIME_INJECTION = "force_time_injection";
    public static String CMD_DELETE_AIDING_DATA = "delete_aiding_data";

    private final LocationManager locationManager;
    private final LocationEventListener locationListener;
    private final Context context;
    private final boolean isServiceMode;

    // Minimum GPS measurement time: milliseconds
    private long LOCATION_GPS_TIME = 1000;
    /**
     * Update interval for the network provider and for any other provider, used only outside
     * service mode when the A-GPS preference is on.
     */
    private final long LOCATION_NET_TIME = 3000;
    private final long LOCATION_EXT_TIME = 5000;

    // Minimum GPS measurement distance: meters
    private float LOCATION_GPS_MIN_DISTANCE = 1.0f;
    /**
     * Minimum distance that goes with the two intervals above.
     */
    private final float LOCATION_NET_MIN_DISTANCE = 3.0f;
    private final float LOCATION_EXT_MIN_DISTANCE = 5.0f;

    /**
     * Set only in onLocationChanged; the cached fix that start sends out is not stored here, so
     * this stays null until a live update arrives.
     */
    private Location lastLocation;

    /**
     * The status callbacks are created lazily and kept, so stop can unregister the same instances
     * that start registered.
     */
    private GnssStatus.Callback gnssStatusCallback;
    private GpsStatus.Listener gpsStatusListener;
    /**
     * Passed back into getGpsStatus so the platform refills it on each event; it is null on the
     * first event.
     */
    private GpsStatus gpsStatus;
    /**
     * Read only in start, so a change needs restart to take effect.
     */
    private boolean isQuicklyMode;
    /**
     * Optional; when set, start turns its indeterminate spinner on and stop turns it off.
     */
    private FabProgressView fabLocation;

    public GeoLocationManager(final Context context, final LocationEventListener locationListener) {
        this(context, locationListener, false);
    }

    public interface LocationEventListener {
        void onLocationEnabled();

        void onLocationDisabled();

        void onLocationChanged(Location location);

        void onLocationError();

        void onGnssStatusChanged(GnssStatus status);

        void onGpsStatusChanged(int event, GpsStatus status);
    }

    /**
     * locationManager can be null if the system service is missing; start and stop report
     * onLocationError in that case.
     */
    public GeoLocationManager(final Context context, final LocationEventListener locationListener, boolean isServiceMode) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = locationListener;
        this.isServiceMode = isServiceMode;
        this.isQuicklyMode = false;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only GPS provider changes are forwarded, so network provider toggles are ignored.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            locationListener.onLocationEnabled();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            locationListener.onLocationDisabled();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The listener runs before lastLocation is updated, so calling getLastLocation inside the
        // callback still returns the previous fix.
        locationListener.onLocationChanged(location);
        lastLocation = location;
    }

    /**
     * Calling stop first stops the start that follows from adding a second set of registrations;
     * start then reads quickly mode and preferences again.
     */
    public void restart() {
        stop();
        start();
    }

    public boolean sendExtraCommand(String command) {
        // Returns the LocationManager result for the GPS provider with no extras bundle.
        return locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, command, null);
    }

    public void setFabLocation(FabProgressView fabLocation) {
        this.fabLocation = fabLocation;
    }

    public void setQuicklyMode(boolean quicklyMode) {
        isQuicklyMode = quicklyMode;
    }


    public void start() {
        // Without fine location permission, the error is reported and nothing is registered.
        int currentPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (currentPermission != PackageManager.PERMISSION_GRANTED) {
            locationListener.onLocationError();
            return;
        }

        if (locationManager == null) {
            locationListener.onLocationError();
            return;
        }

        Location location = null;
        // A cached fix is looked up only when GPS is enabled, and the network cache is used only
        // when the GPS cache is empty and network is enabled.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        if (location != null) {
            // mark the cached fix as passive before handing it out
            location.setProvider(LocationManager.PASSIVE_PROVIDER);
            // The cached fix goes straight to the listener without going through
            // onLocationChanged.
            locationListener.onLocationChanged(location);
        }

        // Quickly mode asks for every GPS update (0 ms, 0 m). Otherwise the interval is 1000 ms
        // and the distance comes from the preference, which defaults to 0.5 m.
        if (isQuicklyMode) {
            LOCATION_GPS_TIME = 0;
            LOCATION_GPS_MIN_DISTANCE = 0;
        } else {
            LOCATION_GPS_TIME = 1000;
            LOCATION_GPS_MIN_DISTANCE = PreferencesManager.getFloat("KEY_PREFERENCES_GPS_FILTER", 0.5f);
        }

        // Service mode uses only the GPS provider and ignores the A-GPS preference.
        if (isServiceMode) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_GPS_TIME, LOCATION_GPS_MIN_DISTANCE, this);
        } else {
            boolean fUseAGPS = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_USING_AGPS", true);
            if (fUseAGPS) {
                // Every provider the device lists is registered, enabled or not. GPS and network
                // use their own rates, and any other name, such as passive, gets 5000 ms and 5 m.
                List<String> providers = locationManager.getAllProviders();
                for (String name : providers) {
                    switch (name) {
                        case LocationManager.GPS_PROVIDER:
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_GPS_TIME, LOCATION_GPS_MIN_DISTANCE, this);
                            break;
                        case LocationManager.NETWORK_PROVIDER:
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_NET_TIME, LOCATION_NET_MIN_DISTANCE, this);
                            break;
                        default:
                            locationManager.requestLocationUpdates(name, LOCATION_EXT_TIME, LOCATION_EXT_MIN_DISTANCE, this);
                            break;
                    }
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_GPS_TIME, LOCATION_GPS_MIN_DISTANCE, this);
            }
        }

        // The satellite-status API is picked by SDK level; stop makes the same test, so it removes
        // the same kind of listener.
        if (GnssUtils.isGnssStatusListenerSupported()) {
            if (gnssStatusCallback == null) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        locationListener.onGnssStatusChanged(status);
                    }
                };
            }

            locationManager.registerGnssStatusCallback(gnssStatusCallback);

        } else {
            if (gpsStatusListener == null) {
                gpsStatusListener = event -> {
                    // Each event replaces gpsStatus with the refilled object before it is
                    // forwarded along with the event code.
                    gpsStatus = locationManager.getGpsStatus(gpsStatus);
                    locationListener.onGpsStatusChanged(event, gpsStatus);
                };
            }

            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        if (fabLocation != null) {
            fabLocation.setIndeterminateFab(true);
        }
    }

    public void stop() {
        // If permission has been revoked, stop reports an error and returns before removing any
        // registration.
        int currentPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (currentPermission != PackageManager.PERMISSION_GRANTED) {
            locationListener.onLocationError();
            return;
        }

        if (locationManager == null) {
            locationListener.onLocationError();
            return;
        }
        // removeUpdates() stops monitoring for a specific LocationListener
        locationManager.removeUpdates(this);
        // Only a callback that start created is unregistered; before the first start both fields
        // are null, so nothing is removed.
        if (GnssUtils.isGnssStatusListenerSupported()) {
            if (gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        } else {
            if (gpsStatusListener != null) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        }

        // Turns the spinner off to match start turning it on.
        if (fabLocation != null) {
            fabLocation.setIndeterminateFab(false);
        }
    }
}
