/*
 * Drives the collapsible coordinate panel over the map, showing the current GPS fix and the map
 * center in the active projection, plus elevation, accuracy, speed and the center-to-GPS distance.
 * The host feeds location updates through onLocationChanged and map moves through onMapMoved, and
 * both refresh text only while the panel is expanded. lastKnowLocation keeps the latest fix so it
 * can be replayed when the panel opens. Reaching the expanded state resets every field through
 * setLocationProjection, while collapsing hides the center-to-GPS line on the optional layer given
 * by setLocationVectorLayer. The copy, share and settings buttons act only when DeviceInfo.rooted
 * is set and otherwise show a warning toast.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.carto.core.MapPos;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateController implements ExpandableLayout.OnExpansionUpdateListener {
    private final MapViewCustom mapView;
    private final ExpandableLayout expandLayout;
    private final GeoUtility global;
    private final Context context;
    private final AppCompatTextView txtPrjName;
    private final AppCompatTextView txtPrjX;
    private final AppCompatTextView txtPrjY;
    private final AppCompatTextView txtPrjElevation;
    private final AppCompatTextView txtPrjAccuracy;
    private final AppCompatTextView txtPrjSpeed;
    private final AppCompatTextView txtPrjCenterX;
    private final AppCompatTextView txtPrjCenterY;
    private final AppCompatTextView txtPrjDistanceCenterToGps;
    private final AppCompatImageView imgCoordinateOpen;
    private final int colorRed;
    private final int colorOrange;
    private final int colorWhite;
    /**
     * Null until the first non-null fix arrives, so copy and share produce nothing before then; it
     * is kept even while the panel is collapsed.
     */
    private Location lastKnowLocation;
    /**
     * Optional and assigned after construction; every use is null-checked, so the line drawing is
     * skipped until it is set.
     */
    private LocationVectorLayerCustom locationVectorLayer;
    /**
     * Passed to each distance and coordinate formatter; it starts false and is refreshed from
     * preferences only in setCenterCoordinateVisible.
     */
    private boolean isRoundToInt = false;

    public CoordinateController(MapViewCustom mapView, ExpandableLayout expandLayout, AppCompatImageView imgCoordinateOpen){
        //biến
        this.mapView = mapView;
        this.expandLayout = expandLayout;
        // Registers this object so that onExpansionUpdate toggles the open button and refreshes
        // the panel as it opens and closes.
        this.expandLayout.setOnExpansionUpdateListener(this);
        global = new GeoUtility();
        context = expandLayout.getContext();
        IcDrawableCustom menuIcon = new IcDrawableCustom(context);

        txtPrjName = expandLayout.findViewById(R.id.txtPrjName);
        txtPrjX = expandLayout.findViewById(R.id.txtPrjX);
        txtPrjY = expandLayout.findViewById(R.id.txtPrjY);
        txtPrjElevation = expandLayout.findViewById(R.id.txtPrjElevation);
        txtPrjAccuracy = expandLayout.findViewById(R.id.txtPrjAccuracy);
        txtPrjSpeed = expandLayout.findViewById(R.id.txtPrjSpeed);
        txtPrjCenterX = expandLayout.findViewById(R.id.txtPrjCenterX);
        txtPrjCenterY = expandLayout.findViewById(R.id.txtPrjCenterY);
        txtPrjDistanceCenterToGps = expandLayout.findViewById(R.id.txtPrjDistanceCenterToGps);
        this.imgCoordinateOpen = imgCoordinateOpen;

        //imglogo mở
        this.imgCoordinateOpen.setImageDrawable(menuIcon.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_information_variant,35));
        // The open button expands with animation, and onExpansionUpdate hides it once the layout
        // is fully expanded.
        this.imgCoordinateOpen.setOnClickListener(view -> expandLayout.expand(true));
        TooltipCompat.setTooltipText(this.imgCoordinateOpen,context.getString(R.string.tooltip_coordinates_info));

        //nút coppy
        AppCompatImageView imgCoordinateCopy = expandLayout.findViewById(R.id.imgCoordinateCopy);
        imgCoordinateCopy.setImageDrawable(menuIcon.IcActionBarWhite(GoogleMaterial.Icon.gmd_content_copy));
        imgCoordinateCopy.setOnClickListener(view -> {
            // getCoordinateContent returns null when no fix exists yet, and nothing is copied in
            // that case.
            if(DeviceInfo.rooted){
                String content = getCoordinateContent();
                if(content!=null){
                    global.copyToClipboard(context, content);
                }
            }
            else{
                Toasty.warning(context, R.string.lic_invalid_msg,Toast.LENGTH_LONG).show();
            }
        });
        //nút chia sẻ
        AppCompatImageView imgCoordinateShare = expandLayout.findViewById(R.id.imgCoordinateShare);
        imgCoordinateShare.setImageDrawable(menuIcon.IcActionBarWhite(CommunityMaterial.Icon3.cmd_share));
        imgCoordinateShare.setOnClickListener(view -> {
            if(DeviceInfo.rooted){
                String content = getCoordinateContent();
                if(content!=null){
                    // Sends the same text that copy builds as a plain-text share through a
                    // chooser, with a fixed subject.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,"vTools for Survey");
                    intent.putExtra(Intent.EXTRA_TEXT,content);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.export_share_msg)));
                }
            }
            else{
                Toasty.warning(context, R.string.lic_invalid_msg,Toast.LENGTH_LONG).show();
            }
        });
        //nút đóng
        AppCompatImageView imgCoordinateClose = expandLayout.findViewById(R.id.imgCoordinateClose);
        imgCoordinateClose.setImageDrawable(menuIcon.IcActionBarWhite(GoogleMaterial.Icon.gmd_close));
        imgCoordinateClose.setOnClickListener(view -> expandLayout.collapse(true));
        //nút setting
        AppCompatImageView imgProjSetting = expandLayout.findViewById(R.id.imgProjSetting);
        imgProjSetting.setImageDrawable(menuIcon.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgProjSetting.setOnClickListener(view -> {
            if(DeviceInfo.rooted){
                Intent intent = new Intent(context, Activity_Options.class);
                // Opens the options screen on its first tab, index 0.
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 0);
                context.startActivity(intent);
            }
            else{
                Toasty.warning(context, R.string.lic_invalid_msg,Toast.LENGTH_LONG).show();
            }
        });

        //màu chữ
        colorRed = context.getColor(R.color.material_red_500);
        colorOrange = context.getColor(R.color.material_orange_500);
        colorWhite = context.getColor(R.color.white);

        //phong chữ
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(expandLayout);
    }

    //tính khoảng cách từ center đến vị trí gps
    private void calDistanceCenterToGps(MapPos center, Location location){
        if(center!=null && location!=null){
            try{
                // The distance is the length of a two-point ComputerPolyline from the GPS fix to
                // the center. The center is turned into a LatLng through the map's base
                // projection.
                double meter = new ComputerPolyline(
                        new LatLng(location.getLatitude(), location.getLongitude()),
                        new LatLng(mapView.getProjectionBase(), center)
                ).getLength();
                txtPrjDistanceCenterToGps.setText(context.getString(
                        R.string.prj_distance_center_to_gps,
                        global.formatDistanceValue(meter,isRoundToInt)
                ));

                //hiện line
                if(locationVectorLayer!=null){
                    // The line is redrawn only if the layer exists and its center-to-GPS line is
                    // currently shown. The fix is converted from lat/long into map coordinates for
                    // drawing.
                    if(locationVectorLayer.lineCenterToGpsIsVisible()){
                        locationVectorLayer.drawCenterToGps(
                                center,
                                mapView.getProjectionBase().fromLatLong(location.getLatitude(), location.getLongitude())
                        );
                    }
                }
            }
            catch (Exception e){
                // Any failure in the distance or the drawing leaves the "..." placeholder, not a
                // stale value.
                txtPrjDistanceCenterToGps.setText(context.getString(R.string.prj_distance_center_to_gps, "..."));
            }
        }
        else{
            // With no center or no fix yet, the placeholder is shown.
            txtPrjDistanceCenterToGps.setText(context.getString(R.string.prj_distance_center_to_gps, "..."));
        }
    }
    private String getCoordinateContent(){
        // A null result tells the copy and share buttons to do nothing.
        if(lastKnowLocation!=null){
            String NewLine = System.lineSeparator();
            StringBuilder stringBuilder = new StringBuilder();
            // Long projection names were split onto several lines in setLocationProjection; they
            // are joined back with " / " so the name stays on one line of the shared text.
            stringBuilder.append(txtPrjName.getText().toString().replaceAll(NewLine," / "));
            stringBuilder.append(NewLine);
            stringBuilder.append(txtPrjX.getText());
            stringBuilder.append(NewLine);
            stringBuilder.append(txtPrjY.getText());
            stringBuilder.append(NewLine);
            stringBuilder.append(txtPrjElevation.getText());
            stringBuilder.append(NewLine);
            stringBuilder.append(txtPrjAccuracy.getText());
            stringBuilder.append(NewLine);
            stringBuilder.append(txtPrjSpeed.getText());
            stringBuilder.append(NewLine);
            // Center lines are included only while visible, which setCenterCoordinateVisible
            // controls.
            if(txtPrjCenterX.getVisibility()==View.VISIBLE){
                stringBuilder.append(txtPrjCenterX.getText());
                stringBuilder.append(NewLine);
            }
            if(txtPrjCenterY.getVisibility()==View.VISIBLE){
                stringBuilder.append(txtPrjCenterY.getText());
                stringBuilder.append(NewLine);
            }
            // A fixed tag ends the text, with no trailing line separator.
            stringBuilder.append("(vTools for Survey)");
            return stringBuilder.toString();
        }
        else return null;
    }
    //đổi màu thể hiện độ chính xác
    private void setLocationColor(Location location){
        int color = colorRed;
        if(location!=null){
            // The cast truncates the accuracy before the comparisons. For example, 10.7 becomes 10
            // and gives white, 30.9 becomes 30 and gives orange, and 31.2 becomes 31 and stays
            // red.
            int accuracy = (int) location.getAccuracy()*1;
            if(accuracy>10 && accuracy<=30){
                color = colorOrange;
            }
            else if(accuracy<=10){
                color = colorWhite;
            }
        }
        // One color is applied to every field, including the center lines and distance, so all
        // text reflects the GPS accuracy.
        txtPrjName.setTextColor(color);
        txtPrjX.setTextColor(color);
        txtPrjY.setTextColor(color);
        txtPrjSpeed.setTextColor(color);
        txtPrjElevation.setTextColor(color);
        txtPrjAccuracy.setTextColor(color);
        txtPrjCenterX.setTextColor(color);
        txtPrjCenterY.setTextColor(color);
        txtPrjDistanceCenterToGps.setTextColor(color);
    }
    //khi vừa mở mới cập nhật lại tên hiệm ở
    private void setLocationProjection(){
        //mặc định màu đỏ
        setLocationColor(null);
        //hỉ số chính
        if(global.getCurrentProjection().getName().length()>30){
            // Names longer than 30 characters are broken into lines at each " / " and then at any
            // remaining "/". For example, "A / B/C" becomes three lines, "A", "B" and "C", before
            // uppercasing.
            txtPrjName.setText(global.getCurrentProjection().getName().replaceAll(" / ","\n").replaceAll("/","\n").toUpperCase());
        }
        else{
            txtPrjName.setText(global.getCurrentProjection().getName().toUpperCase());
        }
        // Placeholders are written first so that a failed or skipped conversion never leaves
        // values from an earlier projection.
        txtPrjX.setText(context.getString(R.string.prj_x, "..."));
        txtPrjY.setText(context.getString(R.string.prj_y, "..."));
        txtPrjElevation.setText(context.getString(R.string.prj_elevation, "..."));
        txtPrjAccuracy.setText(context.getString(R.string.prj_accuracy, "..."));
        txtPrjSpeed.setText(context.getString(R.string.prj_speed, "..."));
        txtPrjCenterX.setText(context.getString(R.string.prj_x_center, "..."));
        txtPrjCenterY.setText(context.getString(R.string.prj_y_center, "..."));

        try{
            //tọa độ center
            LatLng latLng = new LatLng(mapView.getProjectionBase(), mapView.getFocusPos());
            // Without a transformer, the center lines keep their "..." placeholders.
            if(mapView.getProjTransformer()!=null){
                ProjCoordinate projCoordinate = mapView.getProjTransformer().transformWgs84ToEpsg(latLng.getLat(), latLng.getLng());
                if(projCoordinate!=null){
                    String epsgUnit = mapView.getProjTransformer().getCrsEpsgUnitChar();
                    // For a degree-based CRS, y is shown as latitude and x as longitude. The GPS
                    // X/Y fields switch to lat/lng placeholders until onLocationChanged fills
                    // them.
                    if(mapView.getProjTransformer().isUnitDegree()){
                        txtPrjX.setText(context.getString(R.string.prj_lat, "... "));
                        txtPrjY.setText(context.getString(R.string.prj_lng, "... "));

                        txtPrjCenterX.setText(context.getString(R.string.prj_lat_center, global.formatLatLon(projCoordinate.y)+epsgUnit));
                        txtPrjCenterY.setText(context.getString(R.string.prj_lng_center, global.formatLatLon(projCoordinate.x)+epsgUnit));
                    }
                    else{
                        txtPrjCenterX.setText(context.getString(R.string.prj_x_center, global.formatCoordinate(projCoordinate.x,isRoundToInt)+epsgUnit));
                        txtPrjCenterY.setText(context.getString(R.string.prj_y_center, global.formatCoordinate(projCoordinate.y,isRoundToInt)+epsgUnit));
                    }
                }
            }
        }
        catch (Exception e){
            // The error toast is shown only when the exception carries a message; the stack trace
            // is printed either way.
            e.printStackTrace();
            if(e.getMessage()!=null){
                Toasty.error(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        //nếu có giá trị
        if(lastKnowLocation!=null){
            // Replays the stored fix so the fields fill at once. onLocationChanged still updates
            // only when the panel is expanded and visible.
            onLocationChanged(lastKnowLocation);
        }
    }

    public void collapse(boolean animate){
        expandLayout.collapse(animate);
    }
    //kiểu tra có đang mở ko
    public boolean isExpanded(){
        return expandLayout.isExpanded();
    }
    //khi xóa doc trở về từ trang khác
    public void onCheckResume(){
        // Syncs the open button with the panel's expanded state after returning to this screen.
        if(expandLayout!=null){
            if(imgCoordinateOpen!=null){
                if(expandLayout.isExpanded()){
                    imgCoordinateOpen.setVisibility(View.GONE);
                }
                else{
                    imgCoordinateOpen.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    //đóng mỡ tọa độ
    @Override
    public void onExpansionUpdate(float expansionFraction, int state) {
        //đóng
        if(state == 0){
            // State 0 is ExpandableLayout's fully collapsed state; the open button comes back and
            // the center-to-GPS line is hidden.
            imgCoordinateOpen.setVisibility(View.VISIBLE);
            //đóng gps line
            if(locationVectorLayer!=null){
                locationVectorLayer.hideCenterToGps();
            }
        }
        //mở
        else if(state == 3){
           // State 3 is the fully expanded state. Intermediate animation states are ignored, so
           // the reset runs once per opening, not on every animation frame.
           imgCoordinateOpen.setVisibility(View.GONE);
           setLocationProjection();

           //cập nhật line gps
            if(locationVectorLayer!=null){
                //hiện khoảng cách từ trung tâm đến gps
                if(txtPrjDistanceCenterToGps.getVisibility()==View.VISIBLE){
                    // The line and distance are restored only when the distance field is enabled.
                    locationVectorLayer.showCenterToGps();
                    calDistanceCenterToGps(mapView.getFocusPos(), lastKnowLocation);
                }
            }
        }
    }
    //vị trí thay đổi
    public void onLocationChanged(Location location){
        if (location == null){
            // A null fix is ignored, so lastKnowLocation keeps the previous one.
            return;
        }
        // Stored before the expanded check so setLocationProjection can replay it when the panel
        // opens.
        lastKnowLocation = location;
        //nếu mở
        if(isExpanded()){
            // Requires both the expanded state and a visible layout; otherwise only the stored fix
            // changes.
            if(expandLayout.getVisibility() == View.VISIBLE){
                //đổi màu thể hiện độ chính xác
                setLocationColor(location);

                try{
                    // One try covers every update. An exception stops the remaining fields for
                    // this fix and shows the message as a toast.
                    txtPrjElevation.setText(context.getString(R.string.prj_elevation, global.formatDistanceValue(location.getAltitude(),isRoundToInt)));
                    txtPrjAccuracy.setText(context.getString(R.string.prj_accuracy, global.formatLengthValue(location.getAccuracy(),isRoundToInt)));
                    txtPrjSpeed.setText(context.getString(R.string.prj_speed, global.formatSpeedValue(location.getSpeed(),isRoundToInt)));

                    if(mapView.getProjTransformer()!=null){
                        ProjCoordinate projCoordinate = mapView.getProjTransformer().transformWgs84ToEpsg(location.getLatitude(), location.getLongitude());
                        if(projCoordinate!=null){
                            String epsgUnit = mapView.getProjTransformer().getCrsEpsgUnitChar();
                            if(mapView.getProjTransformer().isUnitDegree()){
                                txtPrjX.setText(context.getString(R.string.prj_lat, global.formatLatLon(projCoordinate.y)+epsgUnit));
                                txtPrjY.setText(context.getString(R.string.prj_lng, global.formatLatLon(projCoordinate.x)+epsgUnit));
                            }
                            else{
                                txtPrjX.setText(context.getString(R.string.prj_x, global.formatCoordinate(projCoordinate.x,isRoundToInt)+epsgUnit));
                                txtPrjY.setText(context.getString(R.string.prj_y, global.formatCoordinate(projCoordinate.y,isRoundToInt)+epsgUnit));
                            }
                        }
                    }
                    //cập nhật khoảng cách từ trung tâm đến gps
                    if(txtPrjDistanceCenterToGps.getVisibility()==View.VISIBLE){
                        // The distance is measured from the current map focus, so it stays correct
                        // without a map move.
                        calDistanceCenterToGps(mapView.getFocusPos(), lastKnowLocation);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        Toasty.error(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    //khi bản đồ di chuyển
    public void onMapMoved(){
        //nếu mở
        if(isExpanded()){
            // View.post queues the center update on the view's UI thread, so it reads the focus
            // position as it is when the task runs.
            if(txtPrjCenterX.getVisibility()==View.VISIBLE) {
                mapView.post(() -> {
                    try {
                        //tọa độ center
                        LatLng latLng = new LatLng(mapView.getProjectionBase(), mapView.getFocusPos());
                        if(mapView.getProjTransformer()!=null){
                            ProjCoordinate projCoordinate = mapView.getProjTransformer().transformWgs84ToEpsg(latLng.getLat(), latLng.getLng());
                            if(projCoordinate!=null){
                                String epsgUnit = mapView.getProjTransformer().getCrsEpsgUnitChar();
                                if(mapView.getProjTransformer().isUnitDegree()){
                                    txtPrjCenterX.setText(context.getString(R.string.prj_lat_center , global.formatLatLon(projCoordinate.y)+epsgUnit));
                                    txtPrjCenterY.setText(context.getString(R.string.prj_lng_center, global.formatLatLon(projCoordinate.x)+epsgUnit));
                                }
                                else{
                                    txtPrjCenterX.setText(context.getString(R.string.prj_x_center, global.formatCoordinate(projCoordinate.x,isRoundToInt)+epsgUnit));
                                    txtPrjCenterY.setText(context.getString(R.string.prj_y_center, global.formatCoordinate(projCoordinate.y,isRoundToInt)+epsgUnit));
                                }
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                });
            }
            //cập nhật khoảng cách từ trung tâm đến gps
            if(txtPrjDistanceCenterToGps.getVisibility()==View.VISIBLE){
                // The distance is posted separately and refreshes even when the center lines are
                // hidden.
                mapView.post(() -> calDistanceCenterToGps(mapView.getFocusPos(), lastKnowLocation));
            }
        }
    }
    //hỉ số trung tâm lấy theo preference
    public void setCenterCoordinateVisible(boolean isVisible){
        // The rounding preference is read before setLocationProjection so the reset center values
        // use the new setting. The visibility change follows the reset.
        isRoundToInt = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ROUND_TO_INTERGER",false);
        setLocationProjection();
        if(isVisible){
            txtPrjCenterX.setVisibility(View.VISIBLE);
            txtPrjCenterY.setVisibility(View.VISIBLE);
        }
        else{
            txtPrjCenterX.setVisibility(View.GONE);
            txtPrjCenterY.setVisibility(View.GONE);
        }
    }
    //trung tâm đến gps lấy theo preference
    public void setDistanceCenterToGpsVisible(boolean isVisible){
        // Visibility is set first because the final check below reads it.
        if(isVisible){
            txtPrjDistanceCenterToGps.setVisibility(View.VISIBLE);
        }
        else{
            txtPrjDistanceCenterToGps.setVisibility(View.GONE);
        }
        if(locationVectorLayer!=null){
            // The line is shown only when the panel is open and the distance is enabled; in every
            // other case it is hidden.
            if(isExpanded() && isVisible){
                //hiện line
                locationVectorLayer.showCenterToGps();
            }
            else{
                //đóng gps line
                locationVectorLayer.hideCenterToGps();
            }
        }

        //hiện khoảng cách từ trung tâm đến gps
        if(isExpanded() && txtPrjDistanceCenterToGps.getVisibility()==View.VISIBLE){
            // Recomputes at once from the current focus and stored fix, showing "..." if either is
            // missing.
            calDistanceCenterToGps(mapView.getFocusPos(), lastKnowLocation);
        }
    }
    public void setLocationVectorLayer(LocationVectorLayerCustom locationVectorLayer){
        // Replaces any earlier layer; later expansion and location events draw on this one.
        this.locationVectorLayer = locationVectorLayer;
    }
}
