/*
 * Handles picks from the satellite image list on the main screen. Picking the first or second
 * scene loads that image's tiles into one of two satellite layers and shows the layer. It also
 * turns the layer switch on, shows the erase button and puts the scene's date into the map's
 * compare controller. Picking zoom closes the sheet and fits the map to the image bounds. The
 * second scene is refused with a warning while the activity's activeMode is -1.
 */
package com.vn.solnotro.vtools;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImage;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImageAdapter;

import es.dmoral.toasty.Toasty;

class SatelliteListener implements SatelliteImageAdapter.ImageSatelliteListener {

    final Activity_Main activity;
    final RMSwitch rmSwitch;
    final AppCompatButton button;

    SatelliteListener(Activity_Main mainActivity, RMSwitch theRMSwitch, AppCompatButton btnErase) {
        activity = mainActivity;
        rmSwitch = theRMSwitch;
        button = btnErase;
    }

    @Override
    public void onImageSatelliteFirstListener(int position, SatelliteImage satelliteImage) {

        activity.satelliteLayer.updateTileUrl(satelliteImage.getImage_tile());

        if (!activity.satelliteLayer.isVisible()) {
            activity.satelliteLayer.setVisible(true);
        }

        // The switch is set only when it is off, so a switch that is already on is left alone.
        if (!rmSwitch.isChecked()) {
            rmSwitch.setChecked(true);
        }

        button.setVisibility(View.VISIBLE);

        // The image date fills the first-scene label format, and the result goes to the compare
        // controller.
        activity.mapView.getCompareController().setSatelliteFirstDate(activity.getString(R.string.earth_opacity_scene_date_first, satelliteImage.getImage_date()));

    }

    @Override
    public void onImageSatelliteSecondListener(int position, SatelliteImage satelliteImage) {

        // the second scene is not available without a license
        if (activity.activeMode == -1) {

            // Nothing else changes in this branch: no layer, switch, button or date label.
            Toasty.warning(activity, R.string.lic_has_plan_free_limited, Toasty.LENGTH_LONG).show();

        } else {

            activity.satelliteLayerB.updateTileUrl(satelliteImage.getImage_tile());

            if (!activity.satelliteLayerB.isVisible()) {
                activity.satelliteLayerB.setVisible(true);
            }

            if (!rmSwitch.isChecked()) {
                rmSwitch.setChecked(true);
            }

            button.setVisibility(View.VISIBLE);

            // This mirrors the first-scene steps, but uses the second layer and the second-scene
            // date label.
            activity.mapView.getCompareController().setSatelliteSecondDate(activity.getString(R.string.earth_opacity_scene_date_second, satelliteImage.getImage_date()));
        }

    }

    @Override
    public void onImageSatelliteZoomListener(int position, SatelliteImage satelliteImage) {

        // The sheet is dismissed before zooming, and the bounds are computed in the map view's
        // base projection.
        activity.satelliteSheet.dismiss();

        activity.mapView.getMapManager().zoomToBounds(satelliteImage.getImageMapBounds(activity.mapView.getProjectionBase()));

    }

}
