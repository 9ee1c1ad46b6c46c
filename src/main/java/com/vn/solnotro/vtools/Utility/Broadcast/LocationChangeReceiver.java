/*
 * Turns location-provider change broadcasts into a sticky EventBus event that holds a single mode
 * code. The owner registers this receiver with the filter from getIntentFilter. Each broadcast
 * clears the held LocationServiceBus and posts a new reading from checkLocationService, so
 * subscribers that register later still get the latest state. locationServiceBusLast is a separate
 * copy that callers write and read; onReceive never touches it.
 */
package com.vn.solnotro.vtools.Utility.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.vn.solnotro.vtools.Utility.Message.LocationServiceBus;

import org.greenrobot.eventbus.EventBus;

public class LocationChangeReceiver extends BroadcastReceiver {

    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Matches only PROVIDERS_CHANGED_ACTION, so onReceive runs whenever a location provider is
     * switched on or off.
     */
    private final IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    /**
     * Stays null until setLocationServiceBusLast is first called.
     */
    private LocationServiceBus locationServiceBusLast;

    // Location modes: 1 = GPS, 2 = network only, 3 = off
    public LocationServiceBus checkLocationService(Context context) {
        // Starts at the "off" code, which is what gets returned on API 28+ when no LocationManager
        // is available.
        LocationServiceBus locationServiceBus = new LocationServiceBus(3);

        // API 28+ asks LocationManager directly; older versions read the LOCATION_MODE secure
        // setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                if (locationManager.isLocationEnabled()) {
                    // Location is on here, so it comes down to GPS: for example, network-only
                    // location with GPS disabled gives 2.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationServiceBus.setLocationMode(1);
                    } else {
                        locationServiceBus.setLocationMode(2);
                    }
                } else {
                    locationServiceBus.setLocationMode(3);
                }
            }
        } else {
            // If the setting is missing, LOCATION_MODE_OFF is read back, which falls to the
            // default branch and gives 3.
            int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);

            switch (locationMode) {
                // Both of these modes use GPS, so both map to 1.
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    locationServiceBus.setLocationMode(1);
                    break;

                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    locationServiceBus.setLocationMode(2);
                    break;

                default:
                    locationServiceBus.setLocationMode(3);
                    break;
            }
        }
        return locationServiceBus;
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    public LocationServiceBus getLocationServiceBusLast() {
        return locationServiceBusLast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Drops the held event before posting a new one, so late subscribers get only this
        // reading.
        eventBus.removeStickyEvent(LocationServiceBus.class);
        eventBus.postSticky(checkLocationService(context));
    }

    public void setLocationServiceBusLast(LocationServiceBus locationServiceBus) {
        // Stores a new object holding just the mode, so later changes to the caller's object don't
        // alter the saved value.
        locationServiceBusLast = new LocationServiceBus(locationServiceBus.getLocationMode());
    }

}
