/*
 * A map vector layer whose location drawing is handled by a LocationDataSourceCustom. Most public
 * methods forward straight to that data source, so the layer itself only sets the zoom range and
 * starting visibility and turns the circle preference into calls. Callers feed it GPS fixes and
 * map rotation, and switch the center-to-GPS line, the marker, the distance circle and navigation
 * mode on or off.
 */
package com.vn.solnotro.vtools.Layer.Location;

import android.location.Location;

import androidx.appcompat.widget.AppCompatTextView;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.layers.VectorLayer;
import com.vn.solnotro.vtools.Utility.AppPreferences;

public class LocationVectorLayerCustom extends VectorLayer {
    /**
     * The same object passed to super, kept with its own type so the layer can call the custom
     * methods that VectorLayer does not expose.
     */
    private final LocationDataSourceCustom locationDataSource;

    public LocationVectorLayerCustom(LocationDataSourceCustom dataSource) {

        super(dataSource);

        this.locationDataSource = dataSource;
        // The layer draws only from zoom 3 to zoom 24.
        this.setVisibleZoomRange(new MapRange(3, 24));

        // Starts hidden, so nothing shows until some caller calls setVisible(true).
        this.setVisible(false);
    }

    private void onUpdateNewDistanceRadius(int distanceAccuracy) {
        locationDataSource.onUpdateNewDistanceRadius(distanceAccuracy);
    }

    /** Ve duong lat long center to gps */
    public void drawCenterToGps(MapPos locationCenter, MapPos locationGps) {
        locationDataSource.drawCenterToGps(locationCenter, locationGps);
    }

    public MapPos getFocusLocation() {
        return locationDataSource.getFocusLocation();
    }

    public void hideCenterToGps() {
        locationDataSource.hideCenterToGps();
    }

    public boolean lineCenterToGpsIsVisible() {
        return locationDataSource.lineCenterToGpsIsVisible();
    }

    /** gps location received */
    public void onUpdateNewLocation(Location location) {
        locationDataSource.onUpdateNewLocation(location);
    }

    /** map rotation changed */
    public void onUpdatedNewRotationView(float rotation) {
        locationDataSource.onUpdatedNewRotationView(rotation);
    }

    /** show/hide distance circle */
    public void setCircleLocationDistanceVisible(boolean visible) {
        locationDataSource.setCircleLocationDistanceVisible(visible);
    }

    /* reset marker location view vi tri  */
    public void setMarkerLocationViewPosition(MapPos position) {
        locationDataSource.setMarkerLocationViewPosition(position);
    }

    /* show/hide marker location view */
    public void setMarkerLocationViewVisible(boolean visible) {
        locationDataSource.setMarkerLocationViewVisible(visible);
    }

    public void setPreferenceShowLocation(boolean isLocationVisible) {
        if (isLocationVisible) {
            // The stored radius is pushed before the circle is shown, so the circle appears at the
            // preference radius; the hide branch leaves the radius unchanged.
            onUpdateNewDistanceRadius(AppPreferences.getLocationCircleRadius());
            setCircleLocationDistanceVisible(true);
        } else {
            setCircleLocationDistanceVisible(false);
        }
    }

    /* TextView navigation */
    public void setTextViewNavigation(AppCompatTextView textViewNavigation) {
        locationDataSource.setTextViewNavigation(textViewNavigation);
    }

    public void showCenterToGps() {
        locationDataSource.showCenterToGps();
    }

    public void startNavigationMode(MapPos destinationLocation) {
        locationDataSource.startNavigationMode(destinationLocation);
    }

    public void stopNavigationMode() {
        locationDataSource.stopNavigationMode();
    }


}
