/*
 * Shows a settings screen that loads stored preferences from PreferencesManager into switches,
 * numeric pickers, colour pickers, image spinners and two text fields, and writes each change back
 * as it happens. Changes that affect map drawing also raise static refresh flags on
 * AppPreferences, so the screens that draw those layers know to redraw them. onCreate builds
 * everything through initViews. Switches, numeric pickers and colour pickers are handled by
 * recursive walks of the view tree that branch on view ids. The resumed flag stops the switch
 * callbacks fired during setup from raising refresh flags. The two text fields are saved only in
 * onPause.
 */
package com.vn.solnotro.vtools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Utility.Custom.ColorView;
import com.vn.solnotro.vtools.Utility.Custom.NumberView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class Activity_Preference extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onCreate before initViews runs. It is only used to reach getFontsUtil for
     * applying typefaces, so it must be set before any view setup.
     */
    private GeoUtility fontHelper;
    /**
     * Stays false through onCreate and becomes true in the first onResume. onCheckedChanged checks
     * it before raising refresh flags, so the setChecked calls made while switches are loaded only
     * persist values.
     */
    private boolean resumed = false;

    /**
     * Kept as fields because onPause reads and saves their text and restoreDefaults rewrites it.
     * Neither field is written to preferences while it is being edited.
     */
    private MaterialEditText gpsFilterEdit, antennaHeightEdit;
    /**
     * Kept as fields so restoreDefaults can move each spinner back to its first entry.
     */
    private AppCompatSpinner backgroundColorSpinner, pointMarkerSpinner, waypointMarkerSpinner;
    /**
     * The marker-type spinner listeners write into these pickers when the marker type moves into a
     * different size band. For that reason they are fields and not locals.
     */
    private NumberView waypointSizeView, pointSizeView;
    /**
     * Expanded or collapsed by loadSwitches and onCheckedChanged according to the switch that owns
     * each group of options.
     */
    private ExpandableLayout circleRadiusLayout, getAddressLayout, waypointLabelOptionsLayout,
            pointLabelOptionsLayout, polylineLabelOptionsLayout, polygonLabelOptionsLayout, tracklogLabelOptionsLayout;

    //region Private Methods
    private void initViews() {
        // The root of the layout. It is the starting node for the recursive switch and header-icon
        // walks below.
        View rootView = findViewById(R.id.rootView);
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
        circleRadiusLayout = findViewById(R.id.viewCircleRadiusLayout);
        getAddressLayout = findViewById(R.id.viewGetAddressLayout);
        waypointLabelOptionsLayout = findViewById(R.id.viewLabelOptionsWaypointLayout);
        pointLabelOptionsLayout = findViewById(R.id.viewLabelOptionsPointLayout);
        polylineLabelOptionsLayout = findViewById(R.id.viewLabelOptionsPolylineLayout);
        polygonLabelOptionsLayout = findViewById(R.id.viewLabelOptionsPolygonLayout);
        tracklogLabelOptionsLayout = findViewById(R.id.viewLabelOptionsTracklogLayout);

        // Builds the tinted icon drawables used for the action-bar buttons, the header indicators
        // and every picker icon in this method.
        IcDrawableCustom selector = new IcDrawableCustom(this);
        // Attaches this activity as the checked-change listener and then sets each switch from its
        // stored value. Since resumed is still false here, the resulting callbacks only write the
        // same values back.
        loadSwitches(rootView);
        // A single drawable object is created here and given to every image view tagged as a
        // header indicator.
        applyHeaderIcons(rootView, selector.IcActionBarBlue(CommunityMaterial.Icon.cmd_arrow_right));

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(selector.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));

        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgOptions = findViewById(R.id.imgOptions);
        imgOptions.setOnClickListener(this);
        imgOptions.setImageDrawable(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        TooltipCompat.setTooltipText(imgOptions, getString(R.string.tooltip_more_options));

        //region GPS
        gpsFilterEdit = findViewById(R.id.txtGpsFilter);
        // Shows the stored float through String.valueOf, so the default 0.5 appears as "0.5". The
        // edited text is parsed back only in onPause.
        gpsFilterEdit.setText(String.valueOf(PreferencesManager.getFloat("KEY_PREFERENCES_GPS_FILTER", 0.5F)));
        gpsFilterEdit.setMetTextColor(getColor(R.color.accent));
        gpsFilterEdit.setPrimaryColor(getColor(R.color.material_aqua_500));
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(gpsFilterEdit);

        antennaHeightEdit = findViewById(R.id.txtAntennaHeight);
        // Same pattern as the GPS filter, with a default of 0.0, shown as "0.0".
        antennaHeightEdit.setText(String.valueOf(PreferencesManager.getFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", 0.0F)));
        antennaHeightEdit.setMetTextColor(getColor(R.color.accent));
        antennaHeightEdit.setPrimaryColor(getColor(R.color.material_aqua_500));
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(antennaHeightEdit);
        //endregion

        //region Map
        //region Circle Radius
        int idxCircleRadiusValue = PreferencesManager.getInt("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS", 4);
        // The stored preference is an index from 1 to 10, not a distance. formatRadius turns it
        // into a label; for example, the default 4 displays as "100 M".
        NumberView nuvCircleRadiusValue = findViewById(R.id.nuvLocationCircleRadius);
        nuvCircleRadiusValue.setMin(1);
        nuvCircleRadiusValue.setMax(10);
        nuvCircleRadiusValue.setTitle(getString(R.string.dialog_picker_title));
        nuvCircleRadiusValue.setDesc(getString(R.string.pref_location_radius));
        nuvCircleRadiusValue.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius));
        nuvCircleRadiusValue.setValue(idxCircleRadiusValue);
        nuvCircleRadiusValue.setText(formatRadius(idxCircleRadiusValue));
        // Passing formatRadius as the formatter as well means the view and the setText calls share
        // one index-to-label mapping.
        nuvCircleRadiusValue.setFormatter(this::formatRadius);
        // Changing the radius saves the index and relabels the view. It raises no refresh flag.
        nuvCircleRadiusValue.setOnPickValueListener((view, value) -> {
            view.setText(formatRadius(value));
            PreferencesManager.putInt("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS", value);
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvCircleRadiusValue);
        //endregion

        //region Map Tile Size
        int idxMapTileIndex = PreferencesManager.getInt("KEY_PREFERENCES_TILE_SIZE", 3);
        // Stores a tile-size index from 1 to 7, not pixels. The default 3 formats to "256 PX".
        // Picking a value also sets refreshTileSize.
        NumberView nuvMapTileValue = findViewById(R.id.nuvMapTileSize);
        nuvMapTileValue.setMin(1);
        nuvMapTileValue.setMax(7);
        nuvMapTileValue.setTitle(getString(R.string.dialog_picker_title));
        nuvMapTileValue.setDesc(getString(R.string.pref_map_tile_size));
        nuvMapTileValue.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_microsoft));
        nuvMapTileValue.setValue(idxMapTileIndex);
        nuvMapTileValue.setText(formatTileSize(idxMapTileIndex));
        nuvMapTileValue.setFormatter(this::formatTileSize);
        nuvMapTileValue.setOnPickValueListener((view, value) -> {
            view.setText(formatTileSize(value));
            PreferencesManager.putInt("KEY_PREFERENCES_TILE_SIZE", value);
            AppPreferences.refreshTileSize = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvMapTileValue);
        //endregion

        //region Unit of App
        int idxLengthUnitIndex = PreferencesManager.getInt("KEY_PREFERENCES_UNIT_LENGTH", 1);
        // Stores a length-unit index from 1 to 6, where 1 is "Auto". A new choice raises the
        // tracklog, polyline and polygon refresh flags together.
        NumberView nuvLengthUnitValue = findViewById(R.id.nuvUnitLength);
        nuvLengthUnitValue.setMin(1);
        nuvLengthUnitValue.setMax(6);
        nuvLengthUnitValue.setTitle(getString(R.string.dialog_picker_title));
        nuvLengthUnitValue.setDesc(getString(R.string.pref_other_unit_for_length));
        nuvLengthUnitValue.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
        nuvLengthUnitValue.setValue(idxLengthUnitIndex);
        nuvLengthUnitValue.setText(formatLength(idxLengthUnitIndex));
        nuvLengthUnitValue.setFormatter(this::formatLength);
        nuvLengthUnitValue.setOnPickValueListener((view, value) -> {
            view.setText(formatLength(value));
            PreferencesManager.putInt("KEY_PREFERENCES_UNIT_LENGTH", value);
            AppPreferences.refreshTracklogs = true;
            AppPreferences.refreshPolylines = true;
            AppPreferences.refreshPolygons = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvLengthUnitValue);

        int idxAreaUnitIndex = PreferencesManager.getInt("KEY_PREFERENCES_UNIT_AREA", 1);
        // Stores an area-unit index from 1 to 7. Unlike the length unit, only the polygon refresh
        // flag is raised.
        NumberView nuvAreaUnitValue = findViewById(R.id.nuvUnitArea);
        nuvAreaUnitValue.setMin(1);
        nuvAreaUnitValue.setMax(7);
        nuvAreaUnitValue.setTitle(getString(R.string.dialog_picker_title));
        nuvAreaUnitValue.setDesc(getString(R.string.pref_other_unit_for_area));
        nuvAreaUnitValue.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));
        nuvAreaUnitValue.setValue(idxAreaUnitIndex);
        nuvAreaUnitValue.setText(formatArea(idxAreaUnitIndex));
        nuvAreaUnitValue.setFormatter(this::formatArea);
        nuvAreaUnitValue.setOnPickValueListener((view, value) -> {
            view.setText(formatArea(value));
            PreferencesManager.putInt("KEY_PREFERENCES_UNIT_AREA", value);
            AppPreferences.refreshPolygons = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvAreaUnitValue);
        //endregion
        //endregion

        //region Track
        //region Tracklog
        int idxTracklogStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_STROKE_WIDTH", 2);
        // Stroke widths are plain integers in the range 1 to 10, shown with formatDp, so the
        // default 2 reads "2 DP".
        NumberView nuvTracklogStrokeWidth = findViewById(R.id.nuvTracklogStrokeWidth);
        nuvTracklogStrokeWidth.setMin(1);
        nuvTracklogStrokeWidth.setMax(10);
        nuvTracklogStrokeWidth.setTitle(getString(R.string.dialog_picker_title));
        nuvTracklogStrokeWidth.setDesc(getString(R.string.pref_tracklog_stroke_width));
        nuvTracklogStrokeWidth.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvTracklogStrokeWidth.setValue(idxTracklogStrokeWidth);
        nuvTracklogStrokeWidth.setText(formatDp(idxTracklogStrokeWidth));
        nuvTracklogStrokeWidth.setFormatter(this::formatDp);
        nuvTracklogStrokeWidth.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_STROKE_WIDTH", value);
            AppPreferences.refreshTracklogs = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvTracklogStrokeWidth);

        // Label sizes for every layer share the range 8 to 38 and the default 18. resetNumberViews
        // restores that same 18.
        int idxTracklogLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_LABEL_SIZE", 18);
        NumberView nuvTracklogLabelSize = findViewById(R.id.nuvTracklogLabelSize);
        nuvTracklogLabelSize.setMin(8);
        nuvTracklogLabelSize.setMax(38);
        nuvTracklogLabelSize.setTitle(getString(R.string.dialog_picker_title));
        nuvTracklogLabelSize.setDesc(getString(R.string.pref_label_size));
        nuvTracklogLabelSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_variant_outline));
        nuvTracklogLabelSize.setValue(idxTracklogLabelSize);
        nuvTracklogLabelSize.setText(formatDp(idxTracklogLabelSize));
        nuvTracklogLabelSize.setFormatter(this::formatDp);
        nuvTracklogLabelSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_LABEL_SIZE", value);
            AppPreferences.refreshTracklogs = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvTracklogLabelSize);

        // Colour pickers store whatever int the ColorView reports, with no formatting step. The
        // default used here must match the one in resetColorViews, so that loading and restoring
        // agree.
        ColorView cvTracklogColorStyle = findViewById(R.id.covTracklogStroke);
        cvTracklogColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvTracklogColorStyle.setDesc(getString(R.string.pref_tracklog_stroke_color));
        cvTracklogColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        // GREEN_SEA_COLOR is the fallback when no colour has been stored yet.
        cvTracklogColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_STROKE_COLOR", AppPreferences.GREEN_SEA_COLOR));
        cvTracklogColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_STROKE_COLOR", value);
            AppPreferences.refreshTracklogs = true;
        });
        //endregion

        //region Polyline
        int idxPolylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_WIDTH", 2);
        // Polyline pickers follow the tracklog pattern but raise refreshPolylines instead.
        NumberView nuvPolylineStrokeWidth = findViewById(R.id.nuvPolylineStrokeWidth);
        nuvPolylineStrokeWidth.setMin(1);
        nuvPolylineStrokeWidth.setMax(10);
        nuvPolylineStrokeWidth.setTitle(getString(R.string.dialog_picker_title));
        nuvPolylineStrokeWidth.setDesc(getString(R.string.pref_polyline_stroke_width));
        nuvPolylineStrokeWidth.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvPolylineStrokeWidth.setValue(idxPolylineStrokeWidth);
        nuvPolylineStrokeWidth.setText(formatDp(idxPolylineStrokeWidth));
        nuvPolylineStrokeWidth.setFormatter(this::formatDp);
        nuvPolylineStrokeWidth.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_STROKE_WIDTH", value);
            AppPreferences.refreshPolylines = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvPolylineStrokeWidth);

        int idxPolylineStrokeSize = PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_LABEL_SIZE", 18);
        NumberView nuvPolylineLabelSize = findViewById(R.id.nuvPolylineLabelSize);
        nuvPolylineLabelSize.setMin(8);
        nuvPolylineLabelSize.setMax(38);
        nuvPolylineLabelSize.setTitle(getString(R.string.dialog_picker_title));
        nuvPolylineLabelSize.setDesc(getString(R.string.pref_label_size));
        nuvPolylineLabelSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_variant_outline));
        nuvPolylineLabelSize.setValue(idxPolylineStrokeSize);
        nuvPolylineLabelSize.setText(formatDp(idxPolylineStrokeSize));
        nuvPolylineLabelSize.setFormatter(this::formatDp);
        nuvPolylineLabelSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_LABEL_SIZE", value);
            AppPreferences.refreshPolylines = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvPolylineLabelSize);

        ColorView cvPolylineColorStyle = findViewById(R.id.covPolylineStroke);
        cvPolylineColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvPolylineColorStyle.setDesc(getString(R.string.pref_polyline_stroke_color));
        cvPolylineColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvPolylineColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_COLOR", AppPreferences.DEFAULT_POLYLINE_STROKE_COLOR));
        cvPolylineColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_STROKE_COLOR", value);
            AppPreferences.refreshPolylines = true;
        });
        //endregion

        //region Polygon
        int idxPolygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_WIDTH", 2);
        // Polygon pickers raise refreshPolygons. The fill and stroke colours below use separate
        // keys and separate defaults.
        NumberView nuvPolygonStrokeWidth = findViewById(R.id.nuvPolygonStrokeWidth);
        nuvPolygonStrokeWidth.setMin(1);
        nuvPolygonStrokeWidth.setMax(10);
        nuvPolygonStrokeWidth.setTitle(getString(R.string.dialog_picker_title));
        nuvPolygonStrokeWidth.setDesc(getString(R.string.pref_polygon_stroke_width));
        nuvPolygonStrokeWidth.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvPolygonStrokeWidth.setValue(idxPolygonStrokeWidth);
        nuvPolygonStrokeWidth.setText(formatDp(idxPolygonStrokeWidth));
        nuvPolygonStrokeWidth.setFormatter(this::formatDp);
        nuvPolygonStrokeWidth.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_STROKE_WIDTH", value);
            AppPreferences.refreshPolygons = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvPolygonStrokeWidth);

        int idxPolygonLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_LABEL_SIZE", 18);
        NumberView nuvPolygonLabelSize = findViewById(R.id.nuvPolygonLabelSize);
        nuvPolygonLabelSize.setMin(8);
        nuvPolygonLabelSize.setMax(38);
        nuvPolygonLabelSize.setTitle(getString(R.string.dialog_picker_title));
        nuvPolygonLabelSize.setDesc(getString(R.string.pref_label_size));
        nuvPolygonLabelSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_variant_outline));
        nuvPolygonLabelSize.setValue(idxPolygonLabelSize);
        nuvPolygonLabelSize.setText(formatDp(idxPolygonLabelSize));
        nuvPolygonLabelSize.setFormatter(this::formatDp);
        nuvPolygonLabelSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_LABEL_SIZE", value);
            AppPreferences.refreshPolygons = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvPolygonLabelSize);

        // The fill colour falls back to DEFAULT_POLYGON_FILL_COLOR, which resetColorViews also
        // uses.
        ColorView cvPolygonFillColorStyle = findViewById(R.id.covPolygonFill);
        cvPolygonFillColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvPolygonFillColorStyle.setDesc(getString(R.string.pref_polygon_fill_color));
        cvPolygonFillColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvPolygonFillColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_FILL_COLOR", AppPreferences.DEFAULT_POLYGON_FILL_COLOR));
        cvPolygonFillColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_FILL_COLOR", value);
            AppPreferences.refreshPolygons = true;
        });

        ColorView cvPolygonStrokeColorStyle = findViewById(R.id.covPolygonStroke);
        cvPolygonStrokeColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvPolygonStrokeColorStyle.setDesc(getString(R.string.pref_polygon_stroke_color));
        cvPolygonStrokeColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvPolygonStrokeColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_COLOR", AppPreferences.DEFAULT_POLYGON_STROKE_COLOR));
        cvPolygonStrokeColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_STROKE_COLOR", value);
            AppPreferences.refreshPolygons = true;
        });
        //endregion
        //endregion

        //region Import
        //region Point
        int idxImportPointSize = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_SIZE", 15);
        // Imported point size ranges from 1 to 30 with a default of 15. Every import-style change
        // in this region raises all eight import-layer flags, because the style keys are shared by
        // all layers.
        NumberView nuvImportPointSize = findViewById(R.id.nuvImportPointSize);
        nuvImportPointSize.setMin(1);
        nuvImportPointSize.setMax(30);
        nuvImportPointSize.setTitle(getString(R.string.dialog_picker_title));
        nuvImportPointSize.setDesc(getString(R.string.pref_import_point_size));
        nuvImportPointSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
        nuvImportPointSize.setValue(idxImportPointSize);
        nuvImportPointSize.setText(formatDp(idxImportPointSize));
        nuvImportPointSize.setFormatter(this::formatDp);
        nuvImportPointSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POINT_SIZE", value);
            // The eight flags are set one by one. A new import layer would need its flag added
            // here and in every other import listener, in onCheckedChanged for 3D mode, and in
            // restoreDefaults.
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvImportPointSize);

        // Imported point colour defaults to RED_COLOR. The same constant is written back by
        // resetColorViews.
        ColorView cvImportPointColorStyle = findViewById(R.id.covImportPointStyle);
        cvImportPointColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvImportPointColorStyle.setDesc(getString(R.string.pref_import_point_color));
        cvImportPointColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvImportPointColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        cvImportPointColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        //endregion

        //region Polyline
        int idxImportPolylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        // Imported polyline stroke width, 1 to 10 with a default of 2. It shares the all-layers
        // refresh pattern.
        NumberView nuvImportPolylineStrokeWidth = findViewById(R.id.nuvImportPolylineStrokeWidth);
        nuvImportPolylineStrokeWidth.setMin(1);
        nuvImportPolylineStrokeWidth.setMax(10);
        nuvImportPolylineStrokeWidth.setTitle(getString(R.string.dialog_picker_title));
        nuvImportPolylineStrokeWidth.setDesc(getString(R.string.pref_import_polyline_stroke_width));
        nuvImportPolylineStrokeWidth.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvImportPolylineStrokeWidth.setValue(idxImportPolylineStrokeWidth);
        nuvImportPolylineStrokeWidth.setText(formatDp(idxImportPolylineStrokeWidth));
        nuvImportPolylineStrokeWidth.setFormatter(this::formatDp);
        nuvImportPolylineStrokeWidth.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvImportPolylineStrokeWidth);

        // Imported polyline stroke colour defaults to ORANGE_COLOR.
        ColorView cvImportPolylineColorStyle = findViewById(R.id.covImportPolylineStroke);
        cvImportPolylineColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvImportPolylineColorStyle.setDesc(getString(R.string.pref_import_polyline_stroke_color));
        cvImportPolylineColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvImportPolylineColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        cvImportPolylineColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        //endregion

        //region Polygon
        int idxImportPolygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        // Imported polygon stroke width, 1 to 10 with a default of 2.
        NumberView nuvImportPolygonStrokeWidth = findViewById(R.id.nuvImportPolygonStrokeWidth);
        nuvImportPolygonStrokeWidth.setMin(1);
        nuvImportPolygonStrokeWidth.setMax(10);
        nuvImportPolygonStrokeWidth.setTitle(getString(R.string.dialog_picker_title));
        nuvImportPolygonStrokeWidth.setDesc(getString(R.string.pref_import_polygon_stroke_width));
        nuvImportPolygonStrokeWidth.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvImportPolygonStrokeWidth.setValue(idxImportPolygonStrokeWidth);
        nuvImportPolygonStrokeWidth.setText(formatDp(idxImportPolygonStrokeWidth));
        nuvImportPolygonStrokeWidth.setFormatter(this::formatDp);
        nuvImportPolygonStrokeWidth.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvImportPolygonStrokeWidth);

        // Imported polygon fill falls back to TRANSLUCENT_BLUE_COLOR and the stroke below falls
        // back to LIGHT_GREEN_COLOR. Both defaults are repeated in resetColorViews.
        ColorView cvImportPolygonFillColorStyle = findViewById(R.id.covImportPolygonFill);
        cvImportPolygonFillColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvImportPolygonFillColorStyle.setDesc(getString(R.string.pref_import_polygon_fill_color));
        cvImportPolygonFillColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvImportPolygonFillColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
        cvImportPolygonFillColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });

        ColorView cvImportPolygonStrokeColorStyle = findViewById(R.id.covImportPolygonStroke);
        cvImportPolygonStrokeColorStyle.setTitle(getString(R.string.dialog_color_title));
        cvImportPolygonStrokeColorStyle.setDesc(getString(R.string.pref_import_polygon_stroke_color));
        cvImportPolygonStrokeColorStyle.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        cvImportPolygonStrokeColorStyle.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        cvImportPolygonStrokeColorStyle.setOnPickValueListener(value -> {
            PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", value);
            AppPreferences.refreshImportLayer1 = true;
            AppPreferences.refreshImportLayer2 = true;
            AppPreferences.refreshImportLayer3 = true;
            AppPreferences.refreshImportLayer4 = true;
            AppPreferences.refreshImportLayer5 = true;
            AppPreferences.refreshImportLayer6 = true;
            AppPreferences.refreshImportLayer7 = true;
            AppPreferences.refreshImportLayer8 = true;
        });
        //endregion
        //endregion

        //region Marker Settings
        pointMarkerSpinner = findViewById(R.id.spnPointMarkerType);
        // The adapter offers 18 marker images at positions 0 to 17. The stored marker type counts
        // from 1, so position = type - 1; for example, a stored type 7 selects position 6.
        pointMarkerSpinner.setAdapter(new PointMarkerAdapter(this));
        pointMarkerSpinner.setSelection(PreferencesManager.getInt("KEY_PREFERENCES_POINT_MARKER_TYPE", 1) - 1);
        // The selection is set before this listener is attached. If the spinner still reports its
        // current position, oldIndex equals newIndex, none of the four branches below matches, and
        // nothing is written.
        pointMarkerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The previous type must be read before it is overwritten at the bottom of this
                // callback, because the band checks compare old and new values.
                int oldIndex = PreferencesManager.getInt("KEY_PREFERENCES_POINT_MARKER_TYPE", 1);
                int newIndex = position + 1;
                // Marker types fall into three size bands by 1-based index: 1–6, 7–12 and 13–18.
                // Entering a band from another band resets the point size to that band's default:
                // 40, 20 or 32. For example, going from type 8 to type 3 sets 40, while going from
                // 2 to 5 leaves the size alone.
                if (oldIndex >= 7 && newIndex < 7) {
                    int defaultSize = 40;
                    // pointSizeView is assigned further down in initViews, after this listener is
                    // registered. The callback relies on that assignment having happened before it
                    // is invoked.
                    pointSizeView.setText(formatDp(defaultSize));
                    pointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_POINT_SIZE", defaultSize);
                }

                // Matches only when arriving in the 7–12 band from the first or the last band. A
                // move within 7–12 keeps the current size.
                if ((oldIndex < 7 || oldIndex >= 13) && (newIndex >= 7 && newIndex < 13)) {
                    int defaultSize = 20;
                    pointSizeView.setText(formatDp(defaultSize));
                    pointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_POINT_SIZE", defaultSize);
                }

                // Matches any move from types 1–12 into 13–18. For example, moving from 12 to 13
                // gives a size of 32.
                if (oldIndex < 13 && newIndex >= 13) {
                    int defaultSize = 32;
                    pointSizeView.setText(formatDp(defaultSize));
                    pointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_POINT_SIZE", defaultSize);
                }

                // A band change always implies oldIndex != newIndex, so every size reset above is
                // followed by saving the type and setting refreshPoints.
                if (oldIndex != newIndex) {
                    PreferencesManager.putInt("KEY_PREFERENCES_POINT_MARKER_TYPE", newIndex);
                    AppPreferences.refreshPoints = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //region Point
        int idxPointStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_POINT_SIZE", 40);
        // The range 9 to 69 covers all three band defaults (20, 32 and 40), so the values written
        // by the spinner listener always fall within it.
        pointSizeView = findViewById(R.id.nuvPointSize);
        pointSizeView.setMin(9);
        pointSizeView.setMax(69);
        pointSizeView.setTitle(getString(R.string.dialog_picker_title));
        pointSizeView.setDesc(getString(R.string.pref_point_size_marker));
        pointSizeView.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
        pointSizeView.setValue(idxPointStrokeWidth);
        pointSizeView.setText(formatDp(idxPointStrokeWidth));
        pointSizeView.setFormatter(this::formatDp);
        pointSizeView.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POINT_SIZE", value);
            AppPreferences.refreshPoints = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(pointSizeView);

        // Point label size follows the shared 8–38 pattern and sets refreshPoints.
        int idxPointLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_POINT_LABEL_SIZE", 18);
        NumberView nuvPointLabelSize = findViewById(R.id.nuvPointLabelSize);
        nuvPointLabelSize.setMin(8);
        nuvPointLabelSize.setMax(38);
        nuvPointLabelSize.setTitle(getString(R.string.dialog_picker_title));
        nuvPointLabelSize.setDesc(getString(R.string.pref_label_size));
        nuvPointLabelSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_variant_outline));
        nuvPointLabelSize.setValue(idxPointLabelSize);
        nuvPointLabelSize.setText(formatDp(idxPointLabelSize));
        nuvPointLabelSize.setFormatter(this::formatDp);
        nuvPointLabelSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_POINT_LABEL_SIZE", value);
            AppPreferences.refreshPoints = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvPointLabelSize);
        //endregion

        //region Waypoint
        waypointMarkerSpinner = findViewById(R.id.spnWaypointMarkerType);
        // Uses the same 1-based storage as the point spinner, across 18 waypoint images.
        waypointMarkerSpinner.setAdapter(new WaypointMarkerAdapter(this));
        waypointMarkerSpinner.setSelection(PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_MARKER_TYPE", 1) - 1);
        waypointMarkerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int oldIndex = PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_MARKER_TYPE", 1);
                int newIndex = position + 1;
                // Same band boundaries as points (1–6, 7–12, 13–18), with waypoint defaults of 60,
                // 30 and 38. For example, moving from type 14 to type 9 sets 30.
                if (oldIndex >= 7 && newIndex < 7) {
                    int defaultSize = 60;
                    waypointSizeView.setText(formatDp(defaultSize));
                    waypointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_SIZE", defaultSize);
                }

                // Arriving in the 7–12 band from outside it resets the size to 30.
                if ((oldIndex < 7 || oldIndex >= 13) && (newIndex >= 7 && newIndex < 13)) {
                    int defaultSize = 30;
                    waypointSizeView.setText(formatDp(defaultSize));
                    waypointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_SIZE", defaultSize);
                }

                // Arriving in the 13–18 band from a lower type resets the size to 38.
                if (oldIndex < 13 && newIndex >= 13) {
                    int defaultSize = 38;
                    waypointSizeView.setText(formatDp(defaultSize));
                    waypointSizeView.setValue(defaultSize);
                    PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_SIZE", defaultSize);
                }

                // Saves the new type and raises refreshWaypoints only when it actually changed.
                if (oldIndex != newIndex) {
                    PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_MARKER_TYPE", newIndex);
                    AppPreferences.refreshWaypoints = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The default 60 matches the first band's default and the value written by
        // resetNumberViews.
        int idxWaypointStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_SIZE", 60);
        waypointSizeView = findViewById(R.id.nuvWaypointSize);
        waypointSizeView.setMin(9);
        waypointSizeView.setMax(69);
        waypointSizeView.setTitle(getString(R.string.dialog_picker_title));
        waypointSizeView.setDesc(getString(R.string.pref_waypoint_size_marker));
        waypointSizeView.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
        waypointSizeView.setValue(idxWaypointStrokeWidth);
        waypointSizeView.setText(formatDp(idxWaypointStrokeWidth));
        waypointSizeView.setFormatter(this::formatDp);
        waypointSizeView.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_SIZE", value);
            AppPreferences.refreshWaypoints = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(waypointSizeView);

        // Waypoint label size uses the shared 8–38 range and the default 18.
        int idxWaypointLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_LABEL_SIZE", 18);
        NumberView nuvWaypointLabelSize = findViewById(R.id.nuvWaypointLabelSize);
        nuvWaypointLabelSize.setMin(8);
        nuvWaypointLabelSize.setMax(38);
        nuvWaypointLabelSize.setTitle(getString(R.string.dialog_picker_title));
        nuvWaypointLabelSize.setDesc(getString(R.string.pref_label_size));
        nuvWaypointLabelSize.setIcon(selector.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_variant_outline));
        nuvWaypointLabelSize.setValue(idxWaypointLabelSize);
        nuvWaypointLabelSize.setText(formatDp(idxWaypointLabelSize));
        nuvWaypointLabelSize.setFormatter(this::formatDp);
        nuvWaypointLabelSize.setOnPickValueListener((view, value) -> {
            view.setText(formatDp(value));
            PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_LABEL_SIZE", value);
            AppPreferences.refreshWaypoints = true;
        });
        fontHelper.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvWaypointLabelSize);
        //endregion

        //endregion

        //region Other
        backgroundColorSpinner = findViewById(R.id.spnBackgroundMapColor);
        // The background adapter has 8 entries. Unlike the marker types, the stored value is the
        // 0-based position itself, with a default of 0.
        backgroundColorSpinner.setAdapter(new TileBackgroundAdapter(this));
        backgroundColorSpinner.setSelection(PreferencesManager.getInt("KEY_PREFERENCES_BACKGROUND_COLOR", 0));
        backgroundColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes and raises refreshBackgroundColor only when the position differs from the
                // stored one. A repeated callback for the same entry does nothing.
                int old = PreferencesManager.getInt("KEY_PREFERENCES_BACKGROUND_COLOR", 0);
                if (old != position) {
                    PreferencesManager.putInt("KEY_PREFERENCES_BACKGROUND_COLOR", position);
                    AppPreferences.refreshBackgroundColor = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //endregion
    }

    /**
     * Resets the whole screen to its built-in defaults. Switches are reset through their
     * checked-change callbacks. Numeric and colour pickers write their preferences directly. The
     * spinners go back to their first entry, and their listeners persist that choice when they
     * fire.
     */
    private void restoreDefaults() {
        View rootView = findViewById(R.id.rootView);
        // Runs after onResume, so resumed is true. Any switch that actually flips both saves its
        // value and raises its flags through onCheckedChanged.
        resetSwitches(rootView);
        // Runs before the spinner resets. The 40 DP and 60 DP sizes written here are the same
        // values the marker listeners write when they move back to type 1 from a higher band.
        resetNumberViews(rootView);
        resetColorViews(rootView);

        // Position 0 corresponds to stored marker type 1. Passing true for animate leaves the
        // saving to the listener.
        pointMarkerSpinner.setSelection(0, true);
        waypointMarkerSpinner.setSelection(0, true);
        backgroundColorSpinner.setSelection(0, true);

        // These lines only change the visible text. The defaults reach preferences when onPause
        // parses the fields.
        gpsFilterEdit.setText(String.valueOf(0.5F));
        antennaHeightEdit.setText(String.valueOf(0.0F));

        //region Need refresh
        AppPreferences.refreshPoints = true;

        // Together with refreshPoints above, this raises every refresh flag the screen uses,
        // whether or not a value differed from its default.
        AppPreferences.refreshPolylines = true;

        AppPreferences.refreshPolygons = true;

        AppPreferences.refreshTracklogs = true;

        AppPreferences.refreshWaypoints = true;

        AppPreferences.refreshImportLayer1 = true;
        AppPreferences.refreshImportLayer2 = true;
        AppPreferences.refreshImportLayer3 = true;

        AppPreferences.refreshImportLayer4 = true;
        AppPreferences.refreshImportLayer5 = true;
        AppPreferences.refreshImportLayer6 = true;
        AppPreferences.refreshImportLayer7 = true;
        AppPreferences.refreshImportLayer8 = true;

        AppPreferences.refreshBackgroundColor = true;

        AppPreferences.refreshTileSize = true;
        //endregion
        Toasty.success(this, getString(R.string.opt_restore_default_config_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks the tree depth-first. Every ViewGroup is descended into, and only the other views are
     * tested as ColorView. Each matching id has its default written to preferences and shown on
     * the view. Ids not listed are left unchanged.
     */
    private void resetColorViews(View v) {
        if (v == null)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                resetColorViews(vg.getChildAt(i));
            }
        } else {
            if (v instanceof ColorView) {
                ColorView cv = (ColorView) v;
                // The ids and defaults here must stay in step with the colour pickers set up in
                // initViews; changing a default in one place and not the other makes loading and
                // restoring disagree.
                switch (cv.getId()) {
                    case R.id.covTracklogStroke:
                        PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_STROKE_COLOR", AppPreferences.GREEN_SEA_COLOR);
                        cv.setColorValue(AppPreferences.GREEN_SEA_COLOR);
                        break;

                    case R.id.covPolylineStroke:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_STROKE_COLOR", AppPreferences.DEFAULT_POLYLINE_STROKE_COLOR);
                        cv.setColorValue(AppPreferences.DEFAULT_POLYLINE_STROKE_COLOR);
                        break;

                    case R.id.covPolygonStroke:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_STROKE_COLOR", AppPreferences.DEFAULT_POLYGON_STROKE_COLOR);
                        cv.setColorValue(AppPreferences.DEFAULT_POLYGON_STROKE_COLOR);
                        break;

                    case R.id.covPolygonFill:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_FILL_COLOR", AppPreferences.DEFAULT_POLYGON_FILL_COLOR);
                        cv.setColorValue(AppPreferences.DEFAULT_POLYGON_FILL_COLOR);
                        break;

                    case R.id.covImportPointStyle:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR);
                        cv.setColorValue(AppPreferences.RED_COLOR);
                        break;

                    case R.id.covImportPolylineStroke:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR);
                        cv.setColorValue(AppPreferences.ORANGE_COLOR);
                        break;

                    case R.id.covImportPolygonStroke:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR);
                        cv.setColorValue(AppPreferences.LIGHT_GREEN_COLOR);
                        break;

                    case R.id.covImportPolygonFill:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR);
                        cv.setColorValue(AppPreferences.TRANSLUCENT_BLUE_COLOR);
                        break;
                }
            }
        }
    }

    /**
     * Uses the same recursive walk to find image views whose tag string is "HEADER_INDICATOR".
     * Each one receives the shared icon. Views with no tag or another tag are skipped.
     */
    private void applyHeaderIcons(View v, IconicsDrawable icon) {
        if (v == null)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyHeaderIcons(vg.getChildAt(i), icon);
            }
        } else {
            if (v instanceof AppCompatImageView) {
                AppCompatImageView aciv = (AppCompatImageView) v;
                if ((aciv.getTag() != null) && (aciv.getTag().toString().equals("HEADER_INDICATOR"))) {
                    aciv.setImageDrawable(icon);
                }
            }
        }
    }

    /**
     * Resets each listed picker in three steps: saves the default, sets the view's value, and sets
     * its text through the same formatter initViews uses. For example, the tile-size picker gets
     * index 3 and the label "256 PX". This method raises no refresh flags; restoreDefaults raises
     * them.
     */
    private void resetNumberViews(View v) {
        if (v == null)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                resetNumberViews(vg.getChildAt(i));
            }
        } else {
            if (v instanceof NumberView) {
                NumberView nv = (NumberView) v;
                switch (nv.getId()) {
                    case R.id.nuvTracklogLabelSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_LABEL_SIZE", 18);
                        nv.setValue(18);
                        nv.setText(formatDp(18));
                        break;

                    case R.id.nuvPolylineLabelSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_LABEL_SIZE", 18);
                        nv.setValue(18);
                        nv.setText(formatDp(18));
                        break;

                    case R.id.nuvPolygonLabelSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_LABEL_SIZE", 18);
                        nv.setValue(18);
                        nv.setText(formatDp(18));
                        break;

                    case R.id.nuvPointLabelSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_POINT_LABEL_SIZE", 18);
                        nv.setValue(18);
                        nv.setText(formatDp(18));
                        break;

                    case R.id.nuvWaypointLabelSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_LABEL_SIZE", 18);
                        nv.setValue(18);
                        nv.setText(formatDp(18));
                        break;

                    case R.id.nuvTracklogStrokeWidth:
                        PreferencesManager.putInt("KEY_PREFERENCES_TRACKLOG_STROKE_WIDTH", 2);
                        nv.setValue(2);
                        nv.setText(formatDp(2));
                        break;

                    case R.id.nuvPolylineStrokeWidth:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYLINE_STROKE_WIDTH", 2);
                        nv.setValue(2);
                        nv.setText(formatDp(2));
                        break;

                    case R.id.nuvPolygonStrokeWidth:
                        PreferencesManager.putInt("KEY_PREFERENCES_POLYGON_STROKE_WIDTH", 2);
                        nv.setValue(2);
                        nv.setText(formatDp(2));
                        break;

                    case R.id.nuvPointSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_POINT_SIZE", 40);
                        nv.setValue(40);
                        nv.setText(formatDp(40));
                        break;

                    case R.id.nuvWaypointSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_WAYPOINT_SIZE", 60);
                        nv.setValue(60);
                        nv.setText(formatDp(60));
                        break;

                    case R.id.nuvImportPointSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POINT_SIZE", 15);
                        nv.setValue(15);
                        nv.setText(formatDp(15));
                        break;

                    case R.id.nuvImportPolylineStrokeWidth:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
                        nv.setValue(2);
                        nv.setText(formatDp(2));
                        break;

                    case R.id.nuvImportPolygonStrokeWidth:
                        PreferencesManager.putInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
                        nv.setValue(2);
                        nv.setText(formatDp(2));
                        break;

                    // Radius, tile size and the two unit pickers store indexes. They are
                    // relabelled through their own mappers and not formatDp.
                    case R.id.nuvLocationCircleRadius:
                        PreferencesManager.putInt("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS", 4);
                        nv.setValue(4);
                        nv.setText(formatRadius(4));
                        break;

                    case R.id.nuvMapTileSize:
                        PreferencesManager.putInt("KEY_PREFERENCES_TILE_SIZE", 3);
                        nv.setValue(3);
                        nv.setText(formatTileSize(3));
                        break;

                    case R.id.nuvUnitLength:
                        PreferencesManager.putInt("KEY_PREFERENCES_UNIT_LENGTH", 1);
                        nv.setValue(1);
                        nv.setText(formatLength(1));
                        break;

                    case R.id.nuvUnitArea:
                        PreferencesManager.putInt("KEY_PREFERENCES_UNIT_AREA", 1);
                        nv.setValue(1);
                        nv.setText(formatArea(1));
                        break;
                }
            }
        }
    }

    /**
     * Attaches the listener before calling setChecked, so loading a switch whose state changes
     * triggers onCheckedChanged, which writes the same value back. Because resumed is still false,
     * no refresh flag is raised. The defaults used here match the ones in resetSwitches case by
     * case.
     */
    private void loadSwitches(View v) {
        if (v == null)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                loadSwitches(vg.getChildAt(i));
            }
        } else {
            if (v instanceof SwitchCompat) {
                SwitchCompat sw = (SwitchCompat) v;
                // The listener is attached to every SwitchCompat found, including any not listed
                // in the switch statement below, whose ids then match no case in onCheckedChanged.
                sw.setOnCheckedChangeListener(this);
                switch (sw.getId()) {
                    case R.id.swtTracklogLabelLength:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_TRACKLOG_LABEL_LENGTH", false));
                        break;

                    case R.id.swtTracklogLabel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_TRACKLOG_LABEL", true));
                        // Expands or collapses the label-options group to match the loaded state,
                        // passing true for animation.
                        tracklogLabelOptionsLayout.setExpanded(sw.isChecked(), true);
                        break;

                    case R.id.swtPolylineLabelLength:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POLYLINE_LABEL_LENGTH", false));
                        break;

                    case R.id.swtPolylineLabel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POLYLINE_LABEL", true));
                        polylineLabelOptionsLayout.setExpanded(sw.isChecked(), true);
                        break;

                    case R.id.swtPolygonLabelArea:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL_AREA", false));
                        break;

                    case R.id.swtPolygonLabelPerimeter:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL_PERIMETER", false));
                        break;

                    case R.id.swtPolygonLabel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL", true));
                        polygonLabelOptionsLayout.setExpanded(sw.isChecked(), true);
                        break;

                    case R.id.swtPointLabel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POINT_LABEL", true));
                        pointLabelOptionsLayout.setExpanded(sw.isChecked(), true);
                        break;

                    case R.id.swtWaypointLabel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_WAYPOINT_LABEL", true));
                        waypointLabelOptionsLayout.setExpanded(sw.isChecked(), true);
                        break;

                    case R.id.swtPointCluster:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_POINT_CLUSTER", false));
                        break;

                    case R.id.swtWaypointCluster:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_WAYPOINT_CLUSTER", false));
                        break;

                    case R.id.swtRoundToInterger:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ROUND_TO_INTERGER", false));
                        break;

                    case R.id.swtRenderObject3D:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false));
                        break;

                    case R.id.swtRenderSphericalMode:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
                        break;

                    case R.id.swtCenterCoordinate:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_COORDINATE", true));
                        break;

                    case R.id.swtDistanceCenterToGps:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_DISTANCE_CENTER_TO_GPS", false));
                        break;

                    case R.id.swtKeepOnScreen:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_KEEP_ON_SCREEN", false));
                        break;

                    case R.id.swtLocationCircle:
                        // The radius picker is visible only while the location circle is enabled.
                        // Here the layout is set without animation, while onCheckedChanged
                        // animates it.
                        boolean isDisplayLocationCircle = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE", false);
                        sw.setChecked(isDisplayLocationCircle);
                        if (isDisplayLocationCircle) {
                            circleRadiusLayout.expand(false);
                        } else {
                            circleRadiusLayout.collapse(false);
                        }
                        break;

                    case R.id.swtLockRotationMode:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", false));
                        break;

                    case R.id.swtCompass:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_COMPASS", true));
                        break;

                    case R.id.swtLocationView:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", true));
                        break;

                    case R.id.swtCenterMap:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", true));
                        break;

                    case R.id.swtSatellite:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SATELLITE", true));
                        break;

                    case R.id.swtScalebar:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SCALE_BAR", true));
                        break;

                    case R.id.swtShowZoomLevel:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_LEVEL", true));
                        break;

                    case R.id.swtZoomControl:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true));
                        break;

                    case R.id.swtLongPressGetAddress:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GETADDRESS", false));
                        break;

                    case R.id.swtLongPressGestures:
                        // The get-address option group follows the long-press gestures switch,
                        // which defaults to on.
                        boolean isDisplayLongpressGesture = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GESTURES", true);
                        sw.setChecked(isDisplayLongpressGesture);
                        if (isDisplayLongpressGesture) {
                            getAddressLayout.expand(false);
                        } else {
                            getAddressLayout.collapse(false);
                        }
                        break;

                    case R.id.swtUsingAGPS:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_USING_AGPS", true));
                        break;

                    case R.id.swtShakeToPan:
                        sw.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_SHAKE_TO_PAN", false));
                        break;
                }
            }
        }
    }

    /**
     * Changes only the checked state. Saving happens in onCheckedChanged, which loadSwitches
     * attached. A switch already at its default does not fire a callback, and since every toggle
     * is saved immediately, its stored value already matches.
     */
    private void resetSwitches(View v) {
        if (v == null)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                resetSwitches(vg.getChildAt(i));
            }
        } else {
            if (v instanceof SwitchCompat) {
                SwitchCompat sw = (SwitchCompat) v;
                switch (sw.getId()) {
                    case R.id.swtTracklogLabelLength:
                        sw.setChecked(false);
                        break;

                    case R.id.swtTracklogLabel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtPolylineLabelLength:
                        sw.setChecked(false);
                        break;

                    case R.id.swtPolylineLabel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtPolygonLabelArea:
                        sw.setChecked(false);
                        break;

                    case R.id.swtPolygonLabelPerimeter:
                        sw.setChecked(false);
                        break;

                    case R.id.swtPolygonLabel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtPointLabel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtWaypointLabel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtPointCluster:
                        sw.setChecked(false);
                        break;

                    case R.id.swtWaypointCluster:
                        sw.setChecked(false);
                        break;

                    case R.id.swtRoundToInterger:
                        sw.setChecked(false);
                        break;

                    case R.id.swtRenderObject3D:
                        sw.setChecked(false);
                        break;

                    case R.id.swtRenderSphericalMode:
                        sw.setChecked(true);
                        break;

                    case R.id.swtCenterCoordinate:
                        sw.setChecked(true);
                        break;

                    case R.id.swtDistanceCenterToGps:
                        sw.setChecked(false);
                        break;

                    case R.id.swtKeepOnScreen:
                        sw.setChecked(false);
                        break;

                    // The location circle resets to off. The callback then collapses the radius
                    // picker with animation.
                    case R.id.swtLocationCircle:
                        sw.setChecked(false);
                        break;

                    case R.id.swtLockRotationMode:
                        sw.setChecked(false);
                        break;

                    case R.id.swtCompass:
                        sw.setChecked(true);
                        break;

                    case R.id.swtLocationView:
                        sw.setChecked(true);
                        break;

                    case R.id.swtCenterMap:
                        sw.setChecked(true);
                        break;

                    case R.id.swtSatellite:
                        sw.setChecked(true);
                        break;

                    case R.id.swtScalebar:
                        sw.setChecked(true);
                        break;

                    case R.id.swtShowZoomLevel:
                        sw.setChecked(true);
                        break;

                    case R.id.swtZoomControl:
                        sw.setChecked(true);
                        break;

                    case R.id.swtLongPressGetAddress:
                        sw.setChecked(false);
                        break;

                    // Resetting long-press gestures to on expands the get-address group through
                    // the callback.
                    case R.id.swtLongPressGestures:
                        sw.setChecked(true);
                        break;

                    case R.id.swtUsingAGPS:
                        sw.setChecked(true);
                        break;

                    case R.id.swtShakeToPan:
                        sw.setChecked(false);
                        break;
                }
            }
        }
    }
    //endregion

    //region implements CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle is saved as soon as it happens. Refresh flags are raised only after the
        // first onResume, so the calls made while switches load in onCreate write values without
        // scheduling redraws. Switches that affect no drawn layer only save their value.
        switch (buttonView.getId()) {
            case R.id.swtTracklogLabelLength:
                PreferencesManager.putBoolean("KEY_PREFERENCES_TRACKLOG_LABEL_LENGTH", isChecked);
                if (resumed)
                    AppPreferences.refreshTracklogs = true;
                break;

            case R.id.swtTracklogLabel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_TRACKLOG_LABEL", isChecked);
                // Keeps the label-options group in step with the switch every time it changes,
                // whether from the user, loading, or a restore.
                tracklogLabelOptionsLayout.setExpanded(isChecked, true);
                if (resumed)
                    AppPreferences.refreshTracklogs = true;
                break;

            case R.id.swtPolylineLabelLength:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POLYLINE_LABEL_LENGTH", isChecked);
                if (resumed)
                    AppPreferences.refreshPolylines = true;
                break;

            case R.id.swtPolylineLabel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POLYLINE_LABEL", isChecked);
                polylineLabelOptionsLayout.setExpanded(isChecked, true);
                if (resumed)
                    AppPreferences.refreshPolylines = true;
                break;

            case R.id.swtPolygonLabelArea:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POLYGON_LABEL_AREA", isChecked);
                if (resumed)
                    AppPreferences.refreshPolygons = true;
                break;

            case R.id.swtPolygonLabelPerimeter:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POLYGON_LABEL_PERIMETER", isChecked);
                if (resumed)
                    AppPreferences.refreshPolygons = true;
                break;

            case R.id.swtPolygonLabel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POLYGON_LABEL", isChecked);
                polygonLabelOptionsLayout.setExpanded(isChecked, true);
                if (resumed)
                    AppPreferences.refreshPolygons = true;
                break;

            case R.id.swtPointLabel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POINT_LABEL", isChecked);
                pointLabelOptionsLayout.setExpanded(isChecked, true);
                if (resumed)
                    AppPreferences.refreshPoints = true;
                break;

            case R.id.swtWaypointLabel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_WAYPOINT_LABEL", isChecked);
                waypointLabelOptionsLayout.setExpanded(isChecked, true);
                if (resumed)
                    AppPreferences.refreshWaypoints = true;
                break;

            case R.id.swtPointCluster:
                PreferencesManager.putBoolean("KEY_PREFERENCES_POINT_CLUSTER", isChecked);
                if (resumed)
                    AppPreferences.refreshPoints = true;
                break;

            case R.id.swtWaypointCluster:
                PreferencesManager.putBoolean("KEY_PREFERENCES_WAYPOINT_CLUSTER", isChecked);
                if (resumed)
                    AppPreferences.refreshWaypoints = true;
                break;

            // Only saves the value; no layer refresh is requested for this setting.
            case R.id.swtRoundToInterger:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_ROUND_TO_INTERGER", isChecked);
                break;

            case R.id.swtRenderObject3D:
                PreferencesManager.putBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", isChecked);
                // 3D rendering raises the tracklog, polyline and polygon flags and all eight
                // import-layer flags, but not points or waypoints.
                if (resumed) {
                    AppPreferences.refreshTracklogs = true;
                    AppPreferences.refreshPolylines = true;
                    AppPreferences.refreshPolygons = true;

                    AppPreferences.refreshImportLayer1 = true;
                    AppPreferences.refreshImportLayer2 = true;
                    AppPreferences.refreshImportLayer3 = true;

                    AppPreferences.refreshImportLayer4 = true;
                    AppPreferences.refreshImportLayer5 = true;
                    AppPreferences.refreshImportLayer6 = true;
                    AppPreferences.refreshImportLayer7 = true;
                    AppPreferences.refreshImportLayer8 = true;
                }
                break;

            case R.id.swtRenderSphericalMode:
                PreferencesManager.putBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", isChecked);
                // Spherical mode raises points, polylines, polygons, tracklogs and waypoints, but
                // none of the import layers.
                if (resumed) {
                    AppPreferences.refreshPoints = true;
                    AppPreferences.refreshPolylines = true;
                    AppPreferences.refreshPolygons = true;

                    AppPreferences.refreshTracklogs = true;
                    AppPreferences.refreshWaypoints = true;
                }
                break;

            case R.id.swtCenterCoordinate:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_CENTER_COORDINATE", isChecked);
                break;

            case R.id.swtDistanceCenterToGps:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_DISTANCE_CENTER_TO_GPS", isChecked);
                break;

            case R.id.swtKeepOnScreen:
                PreferencesManager.putBoolean("KEY_PREFERENCES_KEEP_ON_SCREEN", isChecked);
                break;

            case R.id.swtLockRotationMode:
                PreferencesManager.putBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", isChecked);
                break;

            case R.id.swtShakeToPan:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHAKE_TO_PAN", isChecked);
                break;

            // Expands or collapses the radius picker with animation. No refresh flag is raised for
            // this switch.
            case R.id.swtLocationCircle:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE", isChecked);
                if (isChecked) {
                    circleRadiusLayout.expand(true);
                } else {
                    circleRadiusLayout.collapse(true);
                }
                break;

            case R.id.swtCompass:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_COMPASS", isChecked);
                break;

            case R.id.swtLocationView:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", isChecked);
                break;

            case R.id.swtCenterMap:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", isChecked);
                break;

            case R.id.swtSatellite:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_SATELLITE", isChecked);
                break;

            case R.id.swtScalebar:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_SCALE_BAR", isChecked);
                break;

            case R.id.swtShowZoomLevel:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_ZOOM_LEVEL", isChecked);
                break;

            case R.id.swtZoomControl:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", isChecked);
                break;

            case R.id.swtLongPressGetAddress:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GETADDRESS", isChecked);
                break;

            // Shows or hides the get-address option with animation to match the gestures switch.
            case R.id.swtLongPressGestures:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GESTURES", isChecked);
                if (isChecked) {
                    getAddressLayout.expand(true);
                } else {
                    getAddressLayout.collapse(true);
                }
                break;

            case R.id.swtUsingAGPS:
                PreferencesManager.putBoolean("KEY_PREFERENCES_SHOW_USING_AGPS", isChecked);
                break;
        }
    }
    //endregion

    //region View.OnClickListener implementation
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Only the two header images registered in initViews
        // reach this method.
        switch (v.getId()) {
            case R.id.imgBack:
                // Closes the screen. The text fields are still saved, because finishing the
                // activity goes through onPause.
                finish();
                break;

            case R.id.imgOptions:
                AsDialogCustom dialog = new AsDialogCustom(this);
                // Opens a bottom sheet with a single item. Its listener ignores which item was
                // chosen and always calls restoreDefaults.
                dialog.setCancelText(R.string.btn_cancel, R.color.secondary_text).setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("0", R.string.opt_restore_default, R.color.accent).setListener((item, which) -> restoreDefaults())
                        .show();
                break;
        }
    }
    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the first focusable
        // view is a text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout must be inflated before initViews, since every findViewById there depends on
        // it.
        setContentView(R.layout.activity_preference);
        fontHelper = new GeoUtility();
        // Reset before initViews so the switch callbacks fired during loading do not raise refresh
        // flags.
        resumed = false;
        initViews();
    }

    /**
     * Saves the two free-text fields every time the screen pauses, including when it is closed. A
     * blank field stores the default, and so does text that Float.parseFloat rejects. For example,
     * "abc" falls back to 0.5, while " 1.5 " is trimmed and stored as 1.5.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (gpsFilterEdit.getText() != null) {
            String value = gpsFilterEdit.getText().toString().trim();
            if (value.length() == 0) {
                PreferencesManager.putFloat("KEY_PREFERENCES_GPS_FILTER", 0.5F);
            } else {
                try {
                    // parseFloat accepts any Java float literal, so inputs such as "2.5f" or "1e1"
                    // parse as 2.5 and 10.0.
                    float filter = Float.parseFloat(value);
                    PreferencesManager.putFloat("KEY_PREFERENCES_GPS_FILTER", filter);
                } catch (Exception e) {
                    PreferencesManager.putFloat("KEY_PREFERENCES_GPS_FILTER", 0.5F);
                }
            }
        }

        // The antenna height uses the same rules with a fallback of 0.0. For example, an empty
        // field stores 0.0.
        if (antennaHeightEdit.getText() != null) {
            String value = antennaHeightEdit.getText().toString().trim();
            if (value.length() == 0) {
                PreferencesManager.putFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", 0.0F);
            } else {
                try {
                    float height = Float.parseFloat(value);
                    PreferencesManager.putFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", height);
                } catch (Exception e) {
                    PreferencesManager.putFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", 0.0F);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing sets this back to false except onCreate, so it stays true across later pause and
        // resume cycles.
        resumed = true;
    }

    //region Format values for NumberView
    private String formatTileSize(int value) {
        // Maps the picker index n to 64 × (n + 1) pixels: 1 gives 128 and 7 gives 512. The default
        // case falls through to case 3, so any out-of-range index shows "256 PX".
        switch (value) {
            case 1:
                return "128 PX";
            case 2:
                return "192 PX";
            default:
            case 3:
                return "256 PX";
            case 4:
                return "320 PX";
            case 5:
                return "384 PX";
            case 6:
                return "448 PX";
            case 7:
                return "512 PX";
        }
    }

    private String formatRadius(int value) {
        // Indexes 1 to 10 follow a 1-2-5 sequence from 10 M to 10 KM. Any other value shows "0 M".
        switch (value) {
            case 1:
                return "10 M";
            case 2:
                return "20 M";
            case 3:
                return "50 M";
            case 4:
                return "100 M";
            case 5:
                return "200 M";
            case 6:
                return "500 M";
            case 7:
                return "1 KM";
            case 8:
                return "2 KM";
            case 9:
                return "5 KM";
            case 10:
                return "10 KM";
            default:
                return "0 M";
        }
    }

    private String formatArea(int value) {
        // Index 1 is "Auto" and 2 to 7 name fixed area units. Values outside 1–7 show "...".
        switch (value) {
            case 1:
                return "Auto";
            case 2:
                return "Sq. Metre (m\u00B2)";
            case 3:
                return "Sq. Kilometre (km\u00B2)";
            case 4:
                return "Hecta (ha)";
            case 5:
                return "Sq. Mile (mi\u00B2)";
            case 6:
                return "Sq. Yard (yd\u00B2)";
            case 7:
                return "Sq. Foot (ft\u00B2)";
            default:
                return "...";
        }
    }

    private String formatLength(int value) {
        // Index 1 is "Auto" and 2 to 6 name fixed length units. Values outside 1–6 show "...".
        switch (value) {
            case 1:
                return "Auto";
            case 2:
                return "Metre (m)";
            case 3:
                return "Kilometre (km)";
            case 4:
                return "Mile (mi)";
            case 5:
                return "Yard (yd)";
            case 6:
                return "Feet (ft)";
            default:
                return "...";
        }
    }

    /**
     * Appends the unit suffix to the raw number; for example, 18 becomes "18 DP".
     */
    private String formatDp(int value) {
        return value + " DP";
    }
    //endregion

    //region Adapter

    public static class TileBackgroundAdapter extends BaseAdapter {

        /**
         * Used only to get a LayoutInflater when a row view has to be created.
         */
        final Context context;
        /**
         * Holds drawable resource ids in the order shown. The list index is the spinner position,
         * and that position is what gets stored as the background preference.
         */
        final List<Integer> drawables;

        /**
         * Fills 8 entries, so valid positions are 0 to 7.
         */
        public TileBackgroundAdapter(Context ct) {
            context = ct;
            drawables = new ArrayList<>();
            drawables.add(R.drawable.tile_background_0);
            drawables.add(R.drawable.tile_background_1);
            drawables.add(R.drawable.tile_background_2);
            drawables.add(R.drawable.tile_background_3);
            drawables.add(R.drawable.tile_background_4);
            drawables.add(R.drawable.tile_background_5);
            drawables.add(R.drawable.tile_background_6);
            drawables.add(R.drawable.tile_background_7);
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns the drawable resource id boxed as an Integer. The item id is simply the
            // position.
            return drawables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }
    }

    /**
     * Lists the 18 point marker images. Position p corresponds to stored marker type p + 1, which
     * feeds the band checks in the point spinner listener.
     */
    static class PointMarkerAdapter extends BaseAdapter {

        /**
         * Used only to inflate the marker row layout.
         */
        final Context context;
        /**
         * Resource ids ordered to match marker types 1 to 18. Reordering them changes which image
         * each stored type selects.
         */
        final List<Integer> drawables;

        PointMarkerAdapter(Context ct) {
            context = ct;
            drawables = new ArrayList<>();
            drawables.add(R.drawable.marker_point_1);
            drawables.add(R.drawable.marker_point_2);
            drawables.add(R.drawable.marker_point_3);
            drawables.add(R.drawable.marker_point_4);
            drawables.add(R.drawable.marker_point_5);
            drawables.add(R.drawable.marker_point_6);
            drawables.add(R.drawable.marker_point_7);
            drawables.add(R.drawable.marker_point_8);
            drawables.add(R.drawable.marker_point_9);
            drawables.add(R.drawable.marker_point_10);
            drawables.add(R.drawable.marker_point_11);
            drawables.add(R.drawable.marker_point_12);
            drawables.add(R.drawable.marker_point_13);
            drawables.add(R.drawable.marker_point_14);
            drawables.add(R.drawable.marker_point_15);
            drawables.add(R.drawable.marker_point_16);
            drawables.add(R.drawable.marker_point_17);
            drawables.add(R.drawable.marker_point_18);
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns the resource id for the position; the listener in initViews does not use it.
            return drawables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }
    }

    /**
     * Same structure as PointMarkerAdapter, but for waypoint images. Position p corresponds to
     * stored waypoint type p + 1.
     */
    static class WaypointMarkerAdapter extends BaseAdapter {

        final Context context;
        /**
         * Ordered to match waypoint types 1 to 18, which the waypoint band checks rely on.
         */
        final List<Integer> drawables;

        WaypointMarkerAdapter(Context ct) {
            context = ct;
            drawables = new ArrayList<>();
            drawables.add(R.drawable.marker_waypoint_1);
            drawables.add(R.drawable.marker_waypoint_2);
            drawables.add(R.drawable.marker_waypoint_3);
            drawables.add(R.drawable.marker_waypoint_4);
            drawables.add(R.drawable.marker_waypoint_5);
            drawables.add(R.drawable.marker_waypoint_6);
            drawables.add(R.drawable.marker_waypoint_7);
            drawables.add(R.drawable.marker_waypoint_8);
            drawables.add(R.drawable.marker_waypoint_9);
            drawables.add(R.drawable.marker_waypoint_10);
            drawables.add(R.drawable.marker_waypoint_11);
            drawables.add(R.drawable.marker_waypoint_12);
            drawables.add(R.drawable.marker_waypoint_13);
            drawables.add(R.drawable.marker_waypoint_14);
            drawables.add(R.drawable.marker_waypoint_15);
            drawables.add(R.drawable.marker_waypoint_16);
            drawables.add(R.drawable.marker_waypoint_17);
            drawables.add(R.drawable.marker_waypoint_18);
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns the waypoint image resource id for the position.
            return drawables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_marker_type, parent, false);
            }

            ((AppCompatImageView) convertView.findViewById(R.id.imgMarkerIcon)).setImageResource(drawables.get(position));

            return convertView;
        }
    }

    //endregion
}
