/*
 * Runs a map screen for a field survey, either watching a polyline or polygon that a background
 * service is recording, or reviewing a finished tracklog taken from the tracklog service. While a
 * service runs, each location event from the event bus moves the marker and extends the live line,
 * and the metrics are read from the service's static vertex list. The stop dialog copies that list
 * into this activity and stops the service. The simplify dialog or the line editor can then derive
 * a second vertex list. The save dialog passes one of the two lists on: polylines and polygons go
 * to the input screen through a sticky event, and tracklogs are written to the database.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.graphics.Color;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.layers.VectorTileLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementDragInfo;
import com.carto.ui.VectorElementDragMode;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.numberpicker.NumberPicker;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Layer.Basemap.Bing;
import com.vn.solnotro.vtools.Layer.Basemap.Esri;
import com.vn.solnotro.vtools.Layer.Basemap.Google;
import com.vn.solnotro.vtools.Layer.Basemap.Osm;
import com.vn.solnotro.vtools.Layer.Editable.EditableDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Survey.SurveyDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Survey.SurveyVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.LocationTrackBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.Simplify.MapPosSimplify;
import com.vn.solnotro.vtools.Utility.Simplify.MapPosSmoother;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every view whose id appears in onClick, and as the compass
 * listener whose smoothed heading turns the location marker. Between onStart and onStop it is also
 * an event-bus subscriber for location and photo-list events.
 */
public class Activity_Survey extends AppCompatActivity implements View.OnClickListener, CompassAssistant.CompassAssistantListener {

    /**
     * Intent extra holding one of the three Survey_Type values. If the intent has no extras at
     * all, surveyType keeps its field default of 0, which is Survey_Type_Tracklog. If extras exist
     * but this key is missing, surveyType becomes -1, matches no branch, and the activity finishes
     * in onCreate.
     */
    public static final String KEY_SURVEY_TYPE = "KEY_SURVEY_TYPE";
    /**
     * These values are compared with LocationTrackBus.getType() in onLocationBus, so location
     * events posted for any other survey type are ignored here.
     */
    public static final int Survey_Type_Tracklog = 0;
    public static final int Survey_Type_Polygon = 1;
    public static final int Survey_Type_Polyline = 2;

    /**
     * Values that locationViewState passes through on successive location-fab clicks: -1, then 0,
     * 1, 2, and back to -1. Only STATE_FOCUS makes later location events pan the map and compass
     * readings rotate it.
     */
    private static final int STATE_GPS = 0;
    private static final int STATE_FOCUS = 1;
    private static final int STATE_COMPASS = 2;

    /**
     * Created once in onCreate and shared. focusIcon is set on zoomExtentFab, on the editable
     * extent fab and, in one state of the cycle, on locationFab.
     */
    private IconicsDrawable gpsIcon, focusIcon, compassIcon;

    /**
     * Started in onStart and stopped in onStop, so heading callbacks arrive only while the
     * activity is visible.
     */
    private CompassAssistant compassAssistant;

    private EventBus eventBus;

    /**
     * The finished survey's vertices. For polyline and polygon it stays empty until the stop
     * dialog copies the service's list into it, so simplifying earlier only shows a warning. For
     * tracklog, restoreTracklog fills it from Service_Tracklog.
     */
    private ArrayList<LatLng> vertices;
    /**
     * Derived vertex list produced by simplify or by saving an edited line. Null means no derived
     * line exists, and the save dialog then offers only the original data. The clear option sets
     * it back to null.
     */
    private ArrayList<LatLng> magicalVertices;
    /**
     * Photo list used whenever the survey's service is not running. While the service runs, the
     * service's static photoList is read and written instead.
     */
    private ArrayList<Uri> photoUris;
    /**
     * Built by restoreTracklog, or lazily by saveAsTracklog when restoreTracklog left it null.
     */
    private GeoTracklog tracklog;

    private GeoUtility utils;
    private int surveyType;
    /**
     * -1 means no state of the location cycle is active. Each location-fab click increments it
     * before the state is tested.
     */
    private int locationViewState = -1;
    /**
     * Counts location events so the length and vertex texts are recomputed only on every sixth
     * event, not on every fix.
     */
    private int locationUpdateCount;

    // mapview
    private MapViewCustom mapView;
    /**
     * Second map inside the editable panel. It is shown only during a vertex drag and follows the
     * drag point zoomed closer than the main map.
     */
    private MapViewCustom miniMapView;

    /**
     * Panel holding the metric texts. Its collapsed and expanded states toggle expandTextButton
     * through the listener set in onCreate.
     */
    private ExpandableLayout expandTextLayout;
    /**
     * surveyLayout and editableLayout are swapped by the edit listener when an element is selected
     * or deselected, so only one of them shows at a time.
     */
    private View surveyLayout, editableLayout, miniMapLayout;

    /**
     * editableLayer holds the line loaded for vertex editing, and its events go to
     * SurveyEditListener. surveyLayer draws the live track, the stopped survey line and the
     * derived line. segmentLayer is cleared whenever an edit is saved or discarded.
     */
    private EditableVectorLayerCustom editableLayer;
    private SurveyVectorLayerCustom surveyLayer;
    private LocationVectorLayerCustom locationLayer;
    private SegmentVectorLayerCustom segmentLayer;

    /**
     * Starts disabled with a spinning progress indicator. The first location event whose provider
     * is "gps" enables it and stops the indicator.
     */
    private FabProgressView locationFab;
    private FloatingActionButton zoomExtentFab, magicalFab;
    /**
     * Visible only while a vertex is being dragged. Releasing a vertex drag over it deletes that
     * vertex.
     */
    private FloatingActionButton deleteVertexFab;

    private View mapLoadingView, textDivider;
    private AppCompatImageView stopButton, doneButton, editableRotateButton, surveyRotateButton;
    private AppCompatTextView lengthText, perimeterText, areaText, vertexText;
    private AppCompatTextView magicalLengthText, magicalPerimeterText, magicalAreaText, magicalVertexText;
    private AppCompatImageView expandTextButton;
    /**
     * Created only for polyline and polygon surveys, so updatePhotoBadge must tolerate null in
     * tracklog mode.
     */
    private BadgerView photoBadge;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // Only the bus reference is taken here. Registration happens in onStart, so nothing is
        // delivered during onCreate.
        eventBus = EventBus.getDefault();
        // ### config utility ###
        utils = new GeoUtility();
        utils.getFontsUtil()
                .applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        // Applies the user's keep-screen-on preference to this window.
        utils.applyKeepScreenOnPreference(getWindow());
        // ### variable init ###
        locationUpdateCount = 0;
        // This activity is passed as both context and listener, so heading changes arrive in
        // onNewSmoothedDegreesToNorth.
        compassAssistant = new CompassAssistant(this, this);
        vertices = new ArrayList<>();
        photoUris = new ArrayList<>();
        // ### navigation bar init ###
        IcDrawableCustom navIc = new IcDrawableCustom(this);
        // click for exit
        AppCompatImageView back = findViewById(R.id.imgBack);
        back.setImageDrawable(navIc.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        back.setOnClickListener(this);
        TooltipCompat.setTooltipText(back, getString(R.string.tooltip_back));
        // click for collect photo
        AppCompatImageView img = findViewById(R.id.imgPhoto);
        img.setOnClickListener(this);
        img.setImageDrawable(navIc.IcActionBarWhite(CommunityMaterial.Icon2.cmd_image_outline));
        TooltipCompat.setTooltipText(img, getString(R.string.tooltip_photo));
        // stop service, stop tracking
        stopButton = findViewById(R.id.imgStop);
        stopButton.setOnClickListener(this);
        stopButton.setImageDrawable(navIc.IcActionBarWhite(CommunityMaterial.Icon3.cmd_stop_circle_outline));
        TooltipCompat.setTooltipText(stopButton, getString(R.string.tooltip_stop));
        // done collect survey
        doneButton = findViewById(R.id.imgDone);
        doneButton.setOnClickListener(this);
        doneButton.setImageDrawable(navIc.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        // Saving only makes sense once recording has ended, so the done button stays hidden until
        // the stop dialog or the tracklog branch below shows it.
        doneButton.setVisibility(View.GONE);
        TooltipCompat.setTooltipText(doneButton, getString(R.string.tooltip_save));
        // fab rotate
        surveyRotateButton = findViewById(R.id.imgSurveyRotateReset);
        surveyRotateButton.setImageDrawable(navIc.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        // Both rotate buttons reset the main map's tilt and rotation, not the mini map's, with a
        // 0.5 duration.
        surveyRotateButton.setOnClickListener(v -> mapView.getMapManager().resetTiltAndRotation(0.5f));
        TooltipCompat.setTooltipText(surveyRotateButton, getString(R.string.tooltip_rotate_default));
        // fab rotate
        editableRotateButton = findViewById(R.id.imgEditableRotateReset);
        editableRotateButton.setImageDrawable(navIc.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        editableRotateButton.setOnClickListener(v -> mapView.getMapManager().resetTiltAndRotation(0.5f));
        TooltipCompat.setTooltipText(editableRotateButton, getString(R.string.tooltip_rotate_default));
        // open info text expand
        expandTextButton = findViewById(R.id.imgShowExpandText);
        expandTextButton.setImageDrawable(navIc.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_information_variant, 35));
        // Reopens the metrics panel. The button itself is visible only while the panel is
        // collapsed.
        expandTextButton.setOnClickListener(v -> expandTextLayout.expand(true));
        expandTextButton.setVisibility(View.GONE);
        // expand text layout: show the info button when collapsed, hide it when expanded
        expandTextLayout = findViewById(R.id.expandTextLayout);
        // States 1 and 2 are the in-between animation states of the expandable layout, and they
        // leave the button's visibility unchanged.
        expandTextLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            if (state == 0)
                expandTextButton.setVisibility(View.VISIBLE);
            else if (state == 3)
                expandTextButton.setVisibility(View.GONE);
        });
        // close info text expand
        AppCompatImageView closeExpandText = findViewById(R.id.imgExpandTextClose);
        closeExpandText.setImageDrawable(navIc.IcActionBarWhite(GoogleMaterial.Icon.gmd_close));
        closeExpandText.setOnClickListener(v -> expandTextLayout.collapse(true));

        // tracking info layout text init
        lengthText = findViewById(R.id.txtSurveyLength);
        perimeterText = findViewById(R.id.txtSurveyPerimeter);
        // Perimeter and area only apply to polygons, so they start hidden and only the polygon
        // branch below shows them.
        perimeterText.setVisibility(View.GONE);
        areaText = findViewById(R.id.txtSurveyArea);
        areaText.setVisibility(View.GONE);
        vertexText = findViewById(R.id.txtSurveyVertex);

        textDivider = findViewById(R.id.dividerTextInfo);
        // The divider and the four derived-line texts stay hidden until a derived line exists.
        // applySimplify or the editable save then shows them.
        textDivider.setVisibility(View.GONE);
        magicalLengthText = findViewById(R.id.txtMagicalLength);
        magicalLengthText.setVisibility(View.GONE);
        magicalPerimeterText = findViewById(R.id.txtMagicalPerimeter);
        magicalPerimeterText.setVisibility(View.GONE);
        magicalAreaText = findViewById(R.id.txtMagicalArea);
        magicalAreaText.setVisibility(View.GONE);
        magicalVertexText = findViewById(R.id.txtMagicalVertex);
        magicalVertexText.setVisibility(View.GONE);

        // mapview loading view
        mapLoadingView = findViewById(R.id.spbMapLoading);
        // fab init, location + collect survey
        gpsIcon = navIc.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
        // The crosshair GPS icon, the focus icon and the compass icon are swapped onto locationFab
        // as its state cycles in onClick.
        focusIcon = navIc.IcSizeDp(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500, 20);
        compassIcon = navIc.IcSizeDp(CommunityMaterial.Icon.cmd_compass, R.color.material_red_500, 21);
        // fab location view
        locationFab = findViewById(R.id.fabSurveyLocationView);
        locationFab.setImageDrawableFab(navIc.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20));
        // Disabled until the first GPS-provider fix, so the user cannot jump to a location that is
        // not known yet.
        locationFab.setEnabledFab(false);
        locationFab.setOnClickListenerFab(this);
        // zoom extent
        zoomExtentFab = findViewById(R.id.fabSurveyZoomExtent);
        zoomExtentFab.setImageDrawable(focusIcon);
        zoomExtentFab.setOnClickListener(this);
        // Zoom-extent and simplify fabs belong to review mode. They appear only after stop or in
        // tracklog mode.
        zoomExtentFab.setVisibility(View.GONE);
        // fab magical
        magicalFab = findViewById(R.id.fabSurveyMagical);
        magicalFab.setImageDrawable(navIc.IcSizeDpWhite(CommunityMaterial.Icon.cmd_auto_fix, 21));
        magicalFab.setOnClickListener(this);
        magicalFab.setVisibility(View.GONE);
        // fab camera
        FloatingActionButton cameraFab = findViewById(R.id.fabSurveyCamera);
        cameraFab.setImageDrawable(navIc.IcSizeDp(CommunityMaterial.Icon.cmd_camera_iris, R.color.green_500, 20));
        cameraFab.setOnClickListener(this);
        // zoom control
        FloatingActionButton zoomInFab, zoomOutFab;
        // zoom in
        zoomInFab = findViewById(R.id.fabSurveyZoomIn);
        zoomInFab.setImageDrawable(navIc.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        zoomInFab.setOnClickListener(v -> mapView.getMapManager().zoomIn());
        // zoom out
        zoomOutFab = findViewById(R.id.fabSurveyZoomOut);
        zoomOutFab.setImageDrawable(navIc.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        zoomOutFab.setOnClickListener(v -> mapView.getMapManager().zoomOut());

        // <editable mode layout --------------------------------------------->
        surveyLayout = findViewById(R.id.viewSurveyLayout);
        // editable layout
        editableLayout = findViewById(R.id.viewEditableLayout);
        editableLayout.setVisibility(View.GONE);
        // clear click listeners on the editable toolbar and panel
        editableLayout.findViewById(R.id.toolbarEditable).setOnClickListener(null);
        editableLayout.findViewById(R.id.expandEditable).setOnClickListener(null);
        // miniMap layout
        miniMapLayout = editableLayout.findViewById(R.id.viewMiniMapEditableLayout);

        // delete vertex
        deleteVertexFab = editableLayout.findViewById(R.id.fabEditableDeleteVertex);
        deleteVertexFab.setOnClickListener(this);
        // Shown by onDragStart only for vertex drags, and hidden again in onDragEnd.
        deleteVertexFab.setVisibility(View.GONE);
        deleteVertexFab.setImageDrawable(navIc.IcSizeDpWhite(CommunityMaterial.Icon.cmd_delete_forever, 20));
        // zoom control
        FloatingActionButton editZoomInFab = editableLayout.findViewById(R.id.fabEditableZoomIn);
        editZoomInFab.setImageDrawable(navIc.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        editZoomInFab.setOnClickListener(v -> mapView.getMapManager().zoomIn());
        FloatingActionButton editZoomOutFab = editableLayout.findViewById(R.id.fabEditableZoomOut);
        editZoomOutFab.setImageDrawable(navIc.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        editZoomOutFab.setOnClickListener(v -> mapView.getMapManager().zoomOut());

        // editable button control
        AppCompatImageView editableSaveButton = editableLayout.findViewById(R.id.imgEditableSave);
        editableSaveButton.setImageDrawable(navIc.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        editableSaveButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(editableSaveButton, getString(R.string.tooltip_save));
        AppCompatImageView editableDiscardButton = editableLayout.findViewById(R.id.imgEditableDiscard);
        editableDiscardButton.setImageDrawable(navIc.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        editableDiscardButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(editableDiscardButton, getString(R.string.tooltip_discard));
        AppCompatImageView editableUndoButton = editableLayout.findViewById(R.id.imgEditableUndo);
        editableUndoButton.setImageDrawable(navIc.IcActionBarWhite(GoogleMaterial.Icon.gmd_undo));
        editableUndoButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(editableUndoButton, getString(R.string.tooltip_undo));
        AppCompatImageView editableRedoButton = editableLayout.findViewById(R.id.imgEditableRedo);
        editableRedoButton.setImageDrawable(navIc.IcActionBarWhite(GoogleMaterial.Icon.gmd_redo));
        editableRedoButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(editableRedoButton, getString(R.string.tooltip_redo));
        // zoom extent editable layer
        FloatingActionButton zoomFabExtent = editableLayout.findViewById(R.id.fabEditableExtentElement);
        zoomFabExtent.setOnClickListener(this);
        // The same drawable as zoomExtentFab. This fab zooms to the element selected in the
        // editable layer instead.
        zoomFabExtent.setImageDrawable(focusIcon);
        // </editable mode layout --------------------------------------------->

        // navigation title init
        TextView titleText = findViewById(R.id.txtTitle);
        TextView subtitleText = findViewById(R.id.txtSubtitle);

        // survey type condition
        if (getIntent() != null && getIntent().getExtras() != null) {
            // -1 is the fallback when the key is absent. It matches no type below and ends in
            // finish().
            surveyType = getIntent().getExtras().getInt(KEY_SURVEY_TYPE, -1);
            if (surveyType == Survey_Type_Polyline) {
                titleText.setText(R.string.polyline_create_title);
                subtitleText.setText(R.string.polyline_create_gps);
            } else if (surveyType == Survey_Type_Polygon) {
                titleText.setText(R.string.polygon_create_title);
                subtitleText.setText(R.string.polygon_create_gps);
                perimeterText.setVisibility(View.VISIBLE);
                areaText.setVisibility(View.VISIBLE);
                perimeterText.setText(getString(R.string.gs_survey_perimeter, utils.formatDistanceUnit(0.0)));
                areaText.setText(getString(R.string.gs_survey_area, utils.formatArea(0.0)));
                magicalPerimeterText.setText(getString(R.string.gs_magical_perimeter, utils.formatDistanceUnit(0.0)));
                magicalAreaText.setText(getString(R.string.gs_magical_area, utils.formatArea(0.0)));
            } else if (surveyType == Survey_Type_Tracklog) {
                titleText.setText(getString(R.string.tracklog_edit_title));
                subtitleText.setVisibility(View.GONE);
                cameraFab.setVisibility(View.GONE);
                img.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                mapLoadingView.setVisibility(View.GONE);
                locationFab.setVisibility(View.GONE);
                magicalFab.setVisibility(View.VISIBLE);
                zoomExtentFab.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            }

            // The badge is drawn on the photo button, which stays visible only for polyline and
            // polygon surveys.
            if (surveyType != Survey_Type_Tracklog) {
                photoBadge = new BadgerView(this, img);
                photoBadge.setBadgePosition(2);
                photoBadge.setBadgeBackgroundColor(getColor(R.color.material_red_500));
                photoBadge.setTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedBold(this));
                photoBadge.show(false);
            }

        }

        // Polyline and polygon screens need their recording service. If it is not running, the
        // user is warned and the activity finishes. finish() only schedules the close and onCreate
        // keeps going, so the map and layers below are still initialised.
        if (surveyType != Survey_Type_Tracklog && !isServiceRunning()) {
            Toasty.warning(this, getString(R.string.gs_survey_init_warning_msg), Toast.LENGTH_LONG).show();
            finish();
        }
        // mapview init
        onMapViewInit();

        // Zoom buttons on both the survey and the editable panels follow one preference, which
        // defaults to shown.
        if (PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true)) {
            zoomInFab.setVisibility(View.VISIBLE);
            zoomOutFab.setVisibility(View.VISIBLE);
            editZoomInFab.setVisibility(View.VISIBLE);
            editZoomOutFab.setVisibility(View.VISIBLE);
        } else {
            zoomInFab.setVisibility(View.GONE);
            zoomOutFab.setVisibility(View.GONE);
            editZoomInFab.setVisibility(View.GONE);
            editZoomOutFab.setVisibility(View.GONE);
        }

        // When enabled, the marker is placed at the layer's focus location if one is known yet,
        // then made visible. Otherwise it stays hidden.
        if (PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", true)) {
            MapPos center = locationLayer.getFocusLocation();
            if (center != null) locationLayer.setMarkerLocationViewPosition(center);
            locationLayer.setMarkerLocationViewVisible(true);
        } else {
            locationLayer.setMarkerLocationViewVisible(false);
        }

        // Runs last because restoreTracklog draws on surveyLayer and zooms mapView, both created
        // in onMapViewInit.
        if (surveyType == Survey_Type_Tracklog) restoreTracklog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both map views get the lifecycle call, since the mini map is a separate map view.
        mapView.onResume();
        miniMapView.onResume();

        // Restarts the progress indicator on every resume. onLocationBus clears it at the next
        // GPS-provider fix.
        locationFab.setIndeterminateFab(true);

        // While the service is still recording, the live line and metrics are rebuilt from the
        // service's list, so vertices recorded while this screen was paused appear at once. After
        // stop the service no longer runs, so this block is skipped and the stopped survey line
        // stays.
        if (surveyType == Survey_Type_Polyline) {
            if (utils.isServiceRunning(this, Service_Polyline.class)) {
                lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(Service_Polyline.vertexList)));
                vertexText.setText(getString(R.string.gs_survey_vertex, Service_Polyline.vertexList.size()));
                surveyLayer.initTrackLine(Service_Polyline.vertexList);
                updatePhotoBadge(Service_Polyline.photoList.size());
            }
        } else if (surveyType == Survey_Type_Polygon) {
            if (utils.isServiceRunning(this, Service_Polygon.class)) {
                lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(Service_Polygon.vertexList)));
                vertexText.setText(getString(R.string.gs_survey_vertex, Service_Polygon.vertexList.size()));
                surveyLayer.initTrackLine(Service_Polygon.vertexList);
                updatePhotoBadge(Service_Polygon.photoList.size());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        miniMapView.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means events arrive only while the activity is started. Sticky events
        // posted meanwhile, such as PhotoOutputBus, are delivered as soon as registration happens.
        eventBus.register(this);
        compassAssistant.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered together with the compass, so neither location events nor heading updates
        // touch the views while the activity is stopped.
        eventBus.unregister(this);
        compassAssistant.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onExit();
                break;
            case R.id.imgStop:
                showStopDialog();
                break;
            case R.id.imgDone:
                showSaveDialog();
                break;
            case R.id.imgPhoto:
                onPhoto();
                break;
            case R.id.fabSurveyZoomExtent:
                // Frames everything on the survey layer: the live track, the survey line and any
                // derived line.
                mapView.getMapManager().zoomToBounds(surveyLayer.getDataExtent());
                break;
            case R.id.fabSurveyMagical:
                showMagicalDialog();
                break;
            case R.id.fabSurveyLocationView:
                // Cycle trace from -1. Click one gives 0 (GPS): jump to the focus location at zoom
                // 18 and show the compass icon. Click two gives 1 (FOCUS): the map now follows
                // fixes and compass rotation. Click three gives 2 (COMPASS): zoom to the survey
                // extent and reset to -1. The fourth click is therefore GPS again.
                locationViewState++;
                if (locationViewState == STATE_GPS) {
                    mapView.getMapManager().moveToPosWithZoom(locationLayer.getFocusLocation(), 18f);
                    locationFab.setImageDrawableFab(compassIcon);
                    surveyRotateButton.setVisibility(View.VISIBLE);
                } else if (locationViewState == STATE_FOCUS) {
                    locationFab.setImageDrawableFab(focusIcon);
                    surveyRotateButton.setVisibility(View.GONE);
                } else if (locationViewState == STATE_COMPASS) {
                    locationFab.setImageDrawableFab(gpsIcon);
                    mapView.getMapManager().zoomToBounds(surveyLayer.getDataExtent());
                    surveyRotateButton.setVisibility(View.VISIBLE);
                    locationViewState = -1;
                }
                break;
            case R.id.fabSurveyCamera:
                Intent intent = new Intent(this, Activity_Camera.class);
                // The photo path comes back through onActivityResult, which checks the result code
                // rather than this request code.
                startActivityForResult(intent, 1010);
                break;
            case R.id.fabEditableExtentElement:
                mapView.getMapManager().zoomToBounds(editableLayer.getSelectedVectorBounds());
                break;
            case R.id.imgEditableDiscard:
                // Drops the edit and its segments. magicalVertices and the drawn derived line stay
                // as they were.
                editableLayer.discardElement();
                segmentLayer.clearElementSegments();
                break;
            case R.id.imgEditableSave:
                // Saving an edited line turns its current vertices into the new derived list. Each
                // projected pose is converted back to LatLng through the main map's base
                // projection. If the selected element is not a Line, nothing is converted and the
                // layer is just cleared.
                VectorElement element = editableLayer.getSelectedVectorElement();
                if (element instanceof Line) {
                    magicalVertices = new ArrayList<>();
                    Geometry geometry = element.getGeometry();
                    if (geometry instanceof LineGeometry) {
                        MapPosVector posVector = ((LineGeometry) geometry).getPoses();
                        for (int i = 0; i < posVector.size(); i++) {
                            magicalVertices.add(new LatLng(mapView.getProjectionBase(), posVector.get(i)));
                        }
                    }

                    // Redraws the derived line and shows its metrics. Polygon surveys also show
                    // the derived perimeter and area, which updateMagicalMetrics has already
                    // filled in.
                    surveyLayer.initMagicalLine(magicalVertices);
                    textDivider.setVisibility(View.VISIBLE);
                    magicalLengthText.setText(getString(R.string.gs_magical_length, updateMagicalMetrics(magicalVertices)));
                    magicalLengthText.setVisibility(View.VISIBLE);
                    magicalVertexText.setText(getString(R.string.gs_magical_vertex, magicalVertices.size()));
                    magicalVertexText.setVisibility(View.VISIBLE);
                    if (surveyType == Survey_Type_Polygon) {
                        magicalPerimeterText.setVisibility(View.VISIBLE);
                        magicalAreaText.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for every element type, ending the edit session so the edit listener swaps
                // the panels back.
                editableLayer.clearElement();
                segmentLayer.clearElementSegments();
                break;
            case R.id.imgEditableUndo:
                // Undo and redo go through the map's editable controller, which keeps the geometry
                // history that onDragStart pushes.
                editableLayer.undoElement(mapView.getEditableController());
                break;
            case R.id.imgEditableRedo:
                editableLayer.redoElement(mapView.getEditableController());
                break;
        }
    }

    /**
     * Default greenrobot thread mode, so this runs on whatever thread posts the location event.
     */
    @Subscribe
    public void onLocationBus(LocationTrackBus mapPosBus) {
        // Only events for this screen's survey type are handled.
        if (mapPosBus.getType() == surveyType) {
            // Only the FOCUS state keeps the camera on the newest fix.
            if (locationViewState == STATE_FOCUS) {
                mapView.getMapManager().moveToLocation(mapPosBus.getLocation());
            }

            if (!locationLayer.isVisible()) {
                locationLayer.setVisible(true);
            }

            // Every accepted fix moves the marker, whatever provider produced it.
            locationLayer.onUpdateNewLocation(mapPosBus.getLocation());
            // Only fixes whose provider is "gps" enable the location fab and stop its progress
            // indicator. Each of those two changes is applied once, guarded by the current fab
            // state.
            if (mapPosBus.getLocation().getProvider().equals("gps")) {
                if (!locationFab.isEnabledFab()) {
                    locationFab.setImageDrawableFab(gpsIcon);
                    locationFab.setEnabledFab(true);
                }
                if (locationFab.isProgressShownFab()) {
                    locationFab.setIndeterminateFab(false);
                }
            }

            // Throttle trace: counts 1 to 5 only extend the line. On the sixth event the count
            // exceeds 5, the length and vertex texts are recomputed from the service's list, and
            // the counter goes back to 0.
            locationUpdateCount++;
            if (surveyType == Survey_Type_Polyline) {
                // The live line is extended on every event, while the heavier metric calculation
                // waits for the counter.
                surveyLayer.updateLocation(mapPosBus.getLocation());
                if (locationUpdateCount > 5) {
                    lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(Service_Polyline.vertexList)));
                    vertexText.setText(getString(R.string.gs_survey_vertex, Service_Polyline.vertexList.size()));
                    locationUpdateCount = 0;
                }
            } else if (surveyType == Survey_Type_Polygon) {
                surveyLayer.updateLocation(mapPosBus.getLocation());
                if (locationUpdateCount > 5) {
                    lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(Service_Polygon.vertexList)));
                    vertexText.setText(getString(R.string.gs_survey_vertex, Service_Polygon.vertexList.size()));
                    locationUpdateCount = 0;
                }
            }
        }
    }

    @Override
    public void onCompassStarted() {

    }

    @Override
    public void onCompassStopped() {

    }

    @Override
    public void onNewDegreesToNorth(float v) {

    }

    @Override
    public void onNewSmoothedDegreesToNorth(float rotation) {
        // The marker arrow turns with every smoothed heading when the location layer is visible.
        // The map itself turns, over 0.2, only in the FOCUS state.
        if (locationLayer != null && locationLayer.isVisible()) locationLayer.onUpdatedNewRotationView(rotation);
        if (mapView != null) {
            if (locationViewState == STATE_FOCUS) {
                mapView.setMapRotation(rotation, 0.2f);
            }
        }
    }

    @Override
    public void onAzimuthChanged(int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3101 is handled. The photo is recorded only if the returned path extra
        // is present and names an existing file.
        if (resultCode == 3101) {
            if (data != null) {
                String mPhotoPath = data.getStringExtra("REQUEST_PHOTO_PATH_OUTPUT");
                if (mPhotoPath != null) {
                    File mFile = new File(mPhotoPath);
                    if (mFile.exists()) {
                        // While the service runs the photo joins the service's list, otherwise the
                        // local list, and the badge shows that list's new size. Tracklog screens
                        // ignore returned photos.
                        if (surveyType == Survey_Type_Polyline) {
                            if (utils.isServiceRunning(this, Service_Polyline.class)) {
                                Service_Polyline.photoList.add(Uri.fromFile(mFile));
                                updatePhotoBadge(Service_Polyline.photoList.size());
                            } else {
                                photoUris.add(Uri.fromFile(mFile));
                                updatePhotoBadge(photoUris.size());
                            }
                        } else if (surveyType == Survey_Type_Polygon) {
                            if (utils.isServiceRunning(this, Service_Polygon.class)) {
                                Service_Polygon.photoList.add(Uri.fromFile(mFile));
                                updatePhotoBadge(Service_Polygon.photoList.size());
                            } else {
                                photoUris.add(Uri.fromFile(mFile));
                                updatePhotoBadge(photoUris.size());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sticky and delivered on the main thread. If the photo screen posts while this activity is
     * stopped, the event arrives when onStart registers again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPhotoOutputBus(PhotoOutputBus photoOutputBus) {
        if (surveyType == Survey_Type_Polyline) {
            if (utils.isServiceRunning(this, Service_Polyline.class)) {
                // The list is replaced with a copy of the event's list, not merged, so removals
                // made on the photo screen take effect.
                Service_Polyline.photoList = new ArrayList<>(photoOutputBus.getUriPhotoList());
                updatePhotoBadge(Service_Polyline.photoList.size());
            } else {
                photoUris = new ArrayList<>(photoOutputBus.getUriPhotoList());
                updatePhotoBadge(photoUris.size());
            }
        } else if (surveyType == Survey_Type_Polygon) {
            if (utils.isServiceRunning(this, Service_Polygon.class)) {
                Service_Polygon.photoList = new ArrayList<>(photoOutputBus.getUriPhotoList());
                updatePhotoBadge(Service_Polygon.photoList.size());
            } else {
                photoUris = new ArrayList<>(photoOutputBus.getUriPhotoList());
                updatePhotoBadge(photoUris.size());
            }
        }
        // Removing the sticky event stops the same list from being re-applied at every later
        // registration in onStart.
        eventBus.removeStickyEvent(PhotoOutputBus.class);
    }

    @Override
    public void onBackPressed() {
        if (expandTextLayout.isExpanded()) {
            expandTextLayout.collapse(true);
        } else {
            if (editableLayout.getVisibility() != View.VISIBLE) {
                onExit();
            }
        }
    }

    private void onMapViewInit() {
        // ### survey layout ###
        mapView = findViewById(R.id.mapViewSurvey);
        // The map listener keeps the rotate buttons in step with map moves.
        mapView.setMapEventListener(new SurveyMapListener());
        // Set center map view
        mapView.setCenterView(findViewById(R.id.centerMapLayout));
        mapView.setCenterViewVisible(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", true));
        mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
        // editable layout
        mapView.setEditableController(
                findViewById(R.id.expandEditable),
                findViewById(R.id.imgEditableInfo)
        );
        // Restores the saved camera state before any layer is added.
        mapView.getMapManager().restoreMapState();
        // rotate button visible on map moved event
        mapView.setRotateView(surveyRotateButton);
        // Lets the rotate button appear when the map has been rotated.
        mapView.setRotateViewOnMapMoved();
        // ### minimap initial ###
        miniMapView = miniMapLayout.findViewById(R.id.miniMapViewEditable);
        // The mini map only mirrors the drag point, so its zoom gestures are off and it stays flat
        // rather than spherical.
        miniMapView.getOptions().setZoomGestures(false);
        miniMapView.getOptions().setTiltGestureReversed(false);
        miniMapView.setSphericalMode(false);

        // ### base layer ###
        float bias = utils.getZoomLevel(mapView);
        // select base layer
        int position = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
        TileLayer baseLayer;
        // select base layer
        if (position == 0) {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        } else if (position == 1) {
            baseLayer = new Google().getGoogleRasterSatelliteTileLayer();
        } else if (position == 2) {
            baseLayer = new Google().getGoogleRasterTerrainTileLayer();
        } else if (position == 3) {
            baseLayer = new Google().getGoogleRasterRoadsTileLayer();
        } else if (position == 4) {
            baseLayer = new Bing().getBingRasterSatelliteTileLayer();
        } else if (position == 5) {
            baseLayer = new Esri().getEsriRasterSatelliteTileLayer();
        } else if (position == 6) {
            baseLayer = new Osm().getOsmRasterStandardTileLayer();
        } else if (position == 7) {
            baseLayer = new Osm().getOsmRasterHumanitarianTileLayer();
        } else {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        }

        // config baselayer
        if (baseLayer instanceof RasterTileLayer) {
            baseLayer.setZoomLevelBias(bias);
        }

        // The mini map gets its own layer object over the same data source, so both maps show the
        // same imagery.
        mapView.initBaseLayer(baseLayer);
        if (baseLayer instanceof RasterTileLayer) {
            RasterTileLayer miniMapLayer = new RasterTileLayer(baseLayer.getDataSource());
            miniMapLayer.setZoomLevelBias(bias);
            miniMapView.initBaseLayer(miniMapLayer);
        } else if (baseLayer instanceof VectorTileLayer) {
            VectorTileLayer miniMapLayer = new VectorTileLayer(
                    baseLayer.getDataSource(),
                    ((VectorTileLayer) baseLayer).getTileDecoder());
            miniMapView.initBaseLayer(miniMapLayer);
        }

        // ### location layer ###
        locationLayer = new LocationVectorLayerCustom(new LocationDataSourceCustom(mapView));
        // The marker and accuracy circle start hidden. onCreate then applies the marker preference
        // and onLocationBus shows the layer.
        locationLayer.setMarkerLocationViewVisible(false);
        locationLayer.setCircleLocationDistanceVisible(false);
        mapView.addLocationLayer(locationLayer);
        // ### survey layer ###
        surveyLayer = new SurveyVectorLayerCustom(new SurveyDataSourceCustom(mapView));
        mapView.addMeasureLayer(surveyLayer);
        // ### editable layer ###
        editableLayer = new EditableVectorLayerCustom(new EditableDataSourceCustom(mapView));
        // All drag, select, modify and delete events of the editable layer go to
        // SurveyEditListener.
        editableLayer.setVectorEditEventListener(new SurveyEditListener());
        mapView.addEditableLayer(editableLayer);
        // ### segment layer ###
        segmentLayer = new SegmentVectorLayerCustom(new SegmentDataSourceCustom(mapView));
        mapView.addSegmentLayer(segmentLayer);
        // The controller gets the segment layer and the segment toggle image, so it can show
        // segments for the edited geometry.
        mapView.getEditableController().setSegmentVectorLayer(segmentLayer);
        mapView.getEditableController().setImageSegmentToggle(editableLayout.findViewById(R.id.imgEditableSegmentToggle), true);


    }

    private void showMagicalDialog() {
        // Option 1 (simplify) is always offered. Options 2 (edit) and 3 (clear) need a derived
        // line with at least two points.
        AsDialogCustom mDialog = new AsDialogCustom(this)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.gs_survey_magical_simplify, R.color.accent);
        if (magicalVertices != null && magicalVertices.size() > 1) {
            mDialog.addSheetItem("2", R.string.gs_survey_magical_edit, R.color.green_500);
            mDialog.addSheetItem("3", R.string.gs_survey_magical_clear, R.color.material_orange_500);
        }
        mDialog.setListener((sheetItem, which) -> {
            switch (sheetItem.getId()) {
                case "1":
                    // The simplify form has a smoothing checkbox, an open-in-editor checkbox and a
                    // tolerance picker.
                    View itemView = View.inflate(Activity_Survey.this , R.layout.item_dialog_magical, null);
                    utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
                    AppCompatCheckBox smoothOption = itemView.findViewById(R.id.chbSmoothOption);
                    AppCompatCheckBox editableOption = itemView.findViewById(R.id.chbEditableOption);
                    NumberPicker npPicker = itemView.findViewById(R.id.npSimplifyOption);
                    npPicker.setTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
                    npPicker.setSelectedTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedBold(this));
                    // The picker starts at the last tolerance used, or 1 if none is stored.
                    // applySimplify stores the chosen value.
                    int survey_default_option = PreferencesManager
                            .getInt("KEY_SIMPLIFY_TOLERANCE", 1);
                    npPicker.setValue(survey_default_option);
                    new MsDialogCustom().MsBuilder(this, R.string.gs_survey_magical_dialog_desc, R.color.alert_success, itemView)
                            .setNegativeText(R.string.btn_cancel)
                            .setPositiveText(R.string.btn_accept)
                            .onPositive(dialog -> {
                                // The dialog is dismissed only on accept. Cancel closes it without
                                // running the simplify.
                                applySimplify(npPicker.getValue(), smoothOption.isChecked(), editableOption.isChecked());
                                dialog.dismiss();
                                return null;
                            })
                            .show();
                    break;
                case "2":
                    // Loads the derived line into the editable layer. Saving that edit in onClick
                    // replaces magicalVertices.
                    editableLayer.setElement(toLine(magicalVertices));
                    break;
                case "3":
                    // Clears the derived line, resets its texts to "...", hides them, and sets the
                    // list to null so the save dialog goes back to offering the original data.
                    surveyLayer.removeMagicalLine();
                    textDivider.setVisibility(View.GONE);
                    magicalLengthText.setText("...");
                    magicalLengthText.setVisibility(View.GONE);
                    magicalVertexText.setText("...");
                    magicalVertexText.setVisibility(View.GONE);
                    if (surveyType == Survey_Type_Polygon) {
                        magicalPerimeterText.setText("...");
                        magicalPerimeterText.setVisibility(View.GONE);
                        magicalAreaText.setText("...");
                        magicalAreaText.setVisibility(View.GONE);
                    }
                    if (magicalVertices != null) {
                        magicalVertices.clear();
                        magicalVertices = null;
                    }
                    break;
            }
        }).show();


    }

    private void applySimplify(int value, boolean isChecked, boolean isEditable) {
        // The tolerance is stored before the size check, so even an attempt that only produces the
        // warning remembers the picker value.
        PreferencesManager.putInt("KEY_SIMPLIFY_TOLERANCE", value);
        // Fewer than two original vertices cannot be simplified. This is always the case while the
        // service is still recording, because vertices is filled only by stop or restoreTracklog.
        if (vertices.size() < 2) {
            Toasty.warning(this, getString(R.string.gs_survey_data_warning_is_too_small), Toast.LENGTH_LONG).show();
        } else {
            // Vertices are converted to projected map positions through the base projection before
            // simplifying.
            ArrayList<MapPos> listMapPos = new ArrayList<>();
            for (LatLng latLng : vertices) {
                listMapPos.add(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()));
            }
            MapPosSimplify simplify = new MapPosSimplify(listMapPos);
            // The picker value is the tolerance passed to the simplifier.
            MapPos[] mapPos = simplify.getSimplify(value);
            // With smoothing checked, the simplified points pass through the smoother before being
            // converted back to LatLng. Otherwise the simplified points are used as they are.
            if (isChecked) {
                MapPosSmoother smoother = new MapPosSmoother(mapPos);
                ArrayList<MapPos> arrayList = smoother.getListSmoother();
                magicalVertices = new ArrayList<>();
                for (MapPos pos : arrayList) {
                    magicalVertices.add(new LatLng(mapView.getProjectionBase(), pos));
                }
            } else {
                magicalVertices = new ArrayList<>();
                for (MapPos pos : mapPos) {
                    magicalVertices.add(new LatLng(mapView.getProjectionBase(), pos));
                }
            }
            // The derived line is drawn and its metrics shown the same way as after an editable
            // save.
            surveyLayer.initMagicalLine(magicalVertices);
            textDivider.setVisibility(View.VISIBLE);
            magicalLengthText.setText(getString(R.string.gs_magical_length, updateMagicalMetrics(magicalVertices)));
            magicalLengthText.setVisibility(View.VISIBLE);
            magicalVertexText.setText(getString(R.string.gs_magical_vertex, magicalVertices.size()));
            magicalVertexText.setVisibility(View.VISIBLE);
            if (surveyType == Survey_Type_Polygon) {
                magicalPerimeterText.setVisibility(View.VISIBLE);
                magicalAreaText.setVisibility(View.VISIBLE);
            }
            // With the editor option checked, the result opens for vertex editing, but only when
            // it still has at least two points.
            if (isEditable) {
                if (magicalVertices != null && magicalVertices.size() > 1) {
                    editableLayer.setElement(toLine(magicalVertices));
                }
            }
        }
    }

    private Line toLine(ArrayList<LatLng> arrayList) {
        // Builds a Line in the main map's projection with a default style. onElementSelect later
        // replaces that style with the listener's lineStyle.
        MapPosVector vector = new MapPosVector();
        for (LatLng latLng : arrayList) {
            vector.add(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()));
        }
        return new Line(vector, new LineStyleBuilder().buildStyle());
    }

    /**
     * Returns the formatted length of the derived line. For polygons it also writes perimeter and
     * area into the derived texts as a side effect. Example: with two points on a polygon survey,
     * perimeter and area show 0 and the length is the distance between them. With fewer than two
     * points, or before mapView exists, the result is a zero length.
     */
    private String updateMagicalMetrics(ArrayList<LatLng> arrayList) {
        if (mapView != null && arrayList.size() > 1) {
            String length_text;
            if (surveyType == Survey_Type_Polygon) {
                if (arrayList.size() > 2) {
                    ComputerPolygon computerPolygon = new ComputerPolygon(arrayList);
                    magicalPerimeterText.setText(getString(R.string.gs_magical_perimeter, utils.formatDistanceUnit(computerPolygon.getPerimeter())));
                    magicalAreaText.setText(getString(R.string.gs_magical_area, utils.formatArea(computerPolygon.getArea())));
                } else {
                    magicalPerimeterText.setText(getString(R.string.gs_magical_perimeter, utils.formatDistanceUnit(0.0)));
                    magicalAreaText.setText(getString(R.string.gs_magical_area, utils.formatArea(0.0)));
                }
            }
            ComputerPolyline computerPolyline = new ComputerPolyline(arrayList);
            length_text = utils.formatDistanceUnit(computerPolyline.getLength());
            return length_text;
        }
        return utils.formatDistanceUnit(0.0);
    }

    /**
     * Same computation as updateMagicalMetrics, but writes the survey perimeter and area texts.
     * Polygon area and perimeter need more than two points, otherwise they show 0.
     */
    private String updateSurveyMetrics(ArrayList<LatLng> arrayList) {
        if (mapView != null && arrayList.size() > 1) {
            String length_text;
            if (surveyType == Survey_Type_Polygon) {
                if (arrayList.size() > 2) {
                    ComputerPolygon computerPolygon = new ComputerPolygon(arrayList);
                    perimeterText.setText(getString(R.string.gs_survey_perimeter, utils.formatDistanceUnit(computerPolygon.getPerimeter())));
                    areaText.setText(getString(R.string.gs_survey_area, utils.formatArea(computerPolygon.getArea())));
                } else {
                    perimeterText.setText(getString(R.string.gs_survey_perimeter, utils.formatDistanceUnit(0.0)));
                    areaText.setText(getString(R.string.gs_survey_area, utils.formatArea(0.0)));
                }
            }
            ComputerPolyline computerPolyline = new ComputerPolyline(arrayList);
            length_text = utils.formatDistanceUnit(computerPolyline.getLength());
            return length_text;
        }
        return utils.formatDistanceUnit(0.0);
    }

    private void onExit() {
        // The confirm view's checkbox means different things depending on the branch below. The
        // positive button's action is attached only inside those branches.
        View stopView = View.inflate(Activity_Survey.this , R.layout.item_dialog_confirm, null);
        AppCompatCheckBox stopOption = stopView.findViewById(R.id.chbConfirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(stopView);
        MaterialStyledDialog.Builder sBuilder = new MsDialogCustom().MsBuilder(this, getString(R.string.alert_title), "", R.color.alert_warning, true, false, stopView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept);
        // While the service runs, the checkbox asks whether to also stop it, and accept always
        // closes the screen. Once the service has stopped, the checkbox must be ticked for accept
        // to close anything, otherwise the dialog stays.
        if (surveyType == Survey_Type_Polyline) {
            if (utils.isServiceRunning(Activity_Survey.this, Service_Polyline.class)) {
                stopOption.setText(R.string.polyline_confirm_stop);
                sBuilder.setDescription(R.string.gs_survey_confirm_exit)
                        .onPositive(dialog -> {
                            if (stopOption.isChecked()) {
                                stopService(new Intent(Activity_Survey.this, Service_Polyline.class));
                            }
                            dialog.dismiss();
                            finish();
                            return null;
                        }).show();
            } else {
                stopOption.setText(R.string.confirm_title);
                sBuilder.setDescription(R.string.gs_survey_ask_exit)
                        .onPositive(dialog -> {
                            if (stopOption.isChecked()) {
                                dialog.dismiss();
                                finish();
                            }
                            return null;
                        })
                        .show();
            }
        } else if (surveyType == Survey_Type_Polygon) {
            if (utils.isServiceRunning(Activity_Survey.this, Service_Polygon.class)) {
                stopOption.setText(R.string.polygon_confirm_stop);
                sBuilder.setDescription(R.string.gs_survey_confirm_exit)
                        .onPositive(dialog -> {
                            if (stopOption.isChecked()) {
                                stopService(new Intent(Activity_Survey.this, Service_Polygon.class));
                            }
                            dialog.dismiss();
                            finish();
                            return null;
                        })
                        .show();
            } else {
                stopOption.setText(R.string.confirm_title);
                sBuilder.setDescription(R.string.gs_survey_ask_exit)
                        .onPositive(dialog -> {
                            if (stopOption.isChecked()) {
                                dialog.dismiss();
                                finish();

                            }
                            return null;
                        })
                        .show();
            }
        } else if (surveyType == Survey_Type_Tracklog) {
            stopOption.setText(R.string.confirm_title);
            sBuilder.setDescription(R.string.gs_survey_ask_exit)
                    .onPositive(dialog -> {
                        if (stopOption.isChecked()) {
                            dialog.dismiss();
                            finish();
                        }
                        return null;
                    })
                    .show();
        }
    }

    private void saveAsPolygon(ArrayList<LatLng> arrayList) {
        // A polygon needs at least three vertices. With fewer, the user is warned and the screen
        // closes without saving.
        if (arrayList.size() < 3) {
            Toasty.warning(this, getString(R.string.manual_init_error_polygon), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // Closes the ring by appending the first vertex to the list passed in. The caller's
            // own list is modified, for example [A, B, C] becomes [A, B, C, A].
            arrayList.add(arrayList.get(0));
            ControlGeoForm controlGeoForm = new ControlGeoForm();
            // The polygon form is read from the database. If none exists, an error is shown and
            // nothing is sent on.
            GeoForm geoForm = controlGeoForm.getFormPolygon();
            if (geoForm != null) {
                GeoPolygon geoObj = new GeoPolygon();
                geoObj.setPolygon_data(arrayList);
                geoObj.setField_photo(photoUris);
                geoObj.setPolygon_form(geoForm.getFormData());
                // Posted sticky so Activity_Input, started next, receives it when it registers.
                eventBus.postSticky(new GeoInputBus(geoObj));
                this.startActivity(new Intent(this, Activity_Input.class));
            } else {
                Toasty.error(Activity_Survey.this, getString(R.string.manual_init_error_form), Toast.LENGTH_LONG).show();
            }
            // The screen closes whether or not a form was found.
            Activity_Survey.this.finish();
        }
    }

    private void saveAsPolyline(ArrayList<LatLng> arrayList) {
        // Two vertices is the minimum for a polyline. Unlike polygons, no closing vertex is
        // appended.
        if (arrayList.size() < 2) {
            Toasty.warning(Activity_Survey.this, getString(R.string.manual_init_error_polyline), Toast.LENGTH_LONG).show();
            Activity_Survey.this.finish();
        } else {
            ControlGeoForm controlGeoForm = new ControlGeoForm();
            GeoForm geoForm = controlGeoForm.getFormPolyline();
            if (geoForm != null) {
                GeoPolyline geoObj = new GeoPolyline();
                geoObj.setPolyline_data(arrayList);
                // Photos always come from photoUris, which the stop dialog filled from the
                // service's list.
                geoObj.setField_photo(photoUris);
                geoObj.setPolyline_form(geoForm.getFormData());
                eventBus.postSticky(new GeoInputBus(geoObj));
                Activity_Survey.this.startActivity(new Intent(Activity_Survey.this, Activity_Input.class));
            } else {
                Toasty.error(Activity_Survey.this, getString(R.string.manual_init_error_form), Toast.LENGTH_LONG).show();
            }
            Activity_Survey.this.finish();
        }
    }

    private void saveAsTracklog(ArrayList<LatLng> arrayList) {
        // Unlike the other save methods, too few points only warns and the screen stays open.
        if (arrayList.size() < 2) {
            Toasty.warning(Activity_Survey.this, getString(R.string.manual_init_error_tracklog), Toast.LENGTH_LONG).show();
        } else {
            // Reached when restoreTracklog did not build a tracklog. Start and end times are then
            // both set to the moment of saving.
            if (tracklog == null) {
                tracklog = new GeoTracklog();
                tracklog.setStart_time(new Date());
                tracklog.setEnd_time(new Date());
            }
            ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
            // The name is the current maximum id plus one, so a maximum id of 4 gives "#5
            // Tracklog".
            tracklog.setTrack_name("#" + (controlGeoTracklog.getMaxId() + 1L) + " Tracklog");
            tracklog.setTrack_data(arrayList);
            tracklog.setVisible(true);
            // Only on a successful save is the tracklog posted sticky for other screens. A failed
            // save shows a database error, and either way the screen closes.
            if (controlGeoTracklog.save(tracklog)) {
                eventBus.postSticky(new GeoOutputBus(tracklog));
                Toasty.success(Activity_Survey.this, getString(R.string.tracklog_service_stop_with_save), Toast.LENGTH_LONG).show();
            } else {
                Toasty.error(Activity_Survey.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
            Activity_Survey.this.finish();
        }
    }

    /**
     * check survey service is running or not
     *
     * @return true if survey service is running, other wise return false
     */
    private boolean isServiceRunning() {
        // Tracklog and unknown types always give false, because only polyline and polygon have a
        // recording service here.
        if (surveyType == Survey_Type_Polyline) {
            return utils.isServiceRunning(this, Service_Polyline.class);
        } else if (surveyType == Survey_Type_Polygon) {
            return utils.isServiceRunning(this, Service_Polygon.class);
        }
        return false;
    }

    /**
     * restore tracklog from the tracklog service's recorded vertices
     */
    private void restoreTracklog() {
        // Runs only when no tracklog exists yet and the tracklog service has a vertex list. The
        // list is copied, so simplifying or saving later does not modify the service's list.
        if (tracklog == null && Service_Tracklog.vertexList != null) {
            tracklog = new GeoTracklog();
            tracklog.setStart_time(Service_Tracklog.startDate);
            tracklog.setEnd_time(new Date());
            vertices = new ArrayList<>(Service_Tracklog.vertexList);
            lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(vertices)));
            vertexText.setText(getString(R.string.gs_survey_vertex, vertices.size()));
            // Drawn as a track line, then framed after a 1600 ms delay posted on the map view.
            surveyLayer.initTrackLine(vertices);
            if (mapView != null) {
                mapView.postDelayed(() -> mapView.getMapManager().zoomToBounds(surveyLayer.getDataExtent()), 1600L);
            }
        }
    }

    private void showSaveDialog() {
        AsDialogCustom myDialog = new AsDialogCustom(Activity_Survey.this)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true).setCanceledOnTouchOutside(true);
        // Exactly one save option appears: the derived data when magicalVertices is non-null,
        // otherwise the original vertices.
        if (magicalVertices != null) {
            myDialog.addSheetItem("1", R.string.gs_survey_done_save_magical_data, R.color.green_500);
        } else {
            myDialog.addSheetItem("2", R.string.gs_survey_done_save_orgini_data, R.color.accent);
        }

        myDialog.setListener((sheetItem, which) -> {
            switch (sheetItem.getId()) {
                // Option 1 saves the derived list and option 2 the original, each through the save
                // method for the current survey type.
                case "1":
                    if (surveyType == Survey_Type_Polygon) {
                        saveAsPolygon(magicalVertices);
                    } else if (surveyType == Survey_Type_Polyline) {
                        saveAsPolyline(magicalVertices);
                    } else if (surveyType == Survey_Type_Tracklog) {
                        saveAsTracklog(magicalVertices);
                    }
                    break;
                case "2":
                    if (surveyType == Survey_Type_Polygon) {
                        saveAsPolygon(vertices);
                    } else if (surveyType == Survey_Type_Polyline) {
                        saveAsPolyline(vertices);
                    } else if (surveyType == Survey_Type_Tracklog) {
                        saveAsTracklog(vertices);
                    }
                    break;
            }
        }).show();

    }

    private void showStopDialog() {
        // The checkbox must be ticked for accept to do anything. Otherwise the dialog stays open.
        View stopView = View.inflate(Activity_Survey.this , R.layout.item_dialog_confirm, null);
        AppCompatCheckBox stopOption = stopView.findViewById(R.id.chbConfirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(stopView);
        new MsDialogCustom().MsBuilder(Activity_Survey.this, R.string.confirm_title, R.string.gs_survey_stop_msg, R.color.alert_warning, true, false, stopView)
                .setNegativeText(R.string.btn_cancel)
                // cancel
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                }).setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    if (stopOption.isChecked()) {
                        dialog.dismiss();
                        // Switches the screen from recording mode to review mode: recording
                        // controls hide, and the done, rotate, extent and simplify controls
                        // appear.
                        stopButton.setVisibility(View.GONE);
                        mapLoadingView.setVisibility(View.GONE);
                        doneButton.setVisibility(View.VISIBLE);
                        // The location cycle is reset because the location fab is hidden from now
                        // on.
                        locationViewState = -1;
                        locationFab.setVisibility(View.GONE);
                        surveyRotateButton.setVisibility(View.VISIBLE);
                        zoomExtentFab.setVisibility(View.VISIBLE);
                        magicalFab.setVisibility(View.VISIBLE);
                        mapView.getMapManager().resetTiltAndRotation(.5f);

                        if (surveyType == Survey_Type_Polyline) {
                            // The service's vertices and photos are copied before stopService is
                            // called, so these copies hold everything recorded up to this moment.
                            vertices = new ArrayList<>(Service_Polyline.vertexList);
                            photoUris = new ArrayList<>(Service_Polyline.photoList);
                            stopService(new Intent(Activity_Survey.this, Service_Polyline.class));
                            // A stopped polyline with fewer than two vertices cannot be saved, so
                            // the screen closes after the warning.
                            if (vertices.size() < 2) {
                                Toasty.warning(Activity_Survey.this, getString(R.string.manual_init_error_polyline), Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(vertices)));
                                vertexText.setText(getString(R.string.gs_survey_vertex, vertices.size()));
                                updatePhotoBadge(photoUris.size());
                                // Redrawn as the stopped survey line and framed. The location
                                // layer is hidden because no more fixes will extend the line.
                                surveyLayer.initSurveyLine(vertices);
                                mapView.getMapManager().zoomToBounds(surveyLayer.getDataExtent());
                                locationLayer.setVisible(false);
                            }

                        } else if (surveyType == Survey_Type_Polygon) {
                            vertices = new ArrayList<>(Service_Polygon.vertexList);
                            photoUris = new ArrayList<>(Service_Polygon.photoList);
                            // stop survey service
                            stopService(new Intent(Activity_Survey.this, Service_Polygon.class));
                            // Polygons need three vertices here, matching the minimum checked in
                            // saveAsPolygon.
                            if (vertices.size() < 3) {
                                Toasty.warning(Activity_Survey.this, getString(R.string.manual_init_error_polygon), Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                lengthText.setText(getString(R.string.gs_survey_length, updateSurveyMetrics(vertices)));
                                vertexText.setText(getString(R.string.gs_survey_vertex, vertices.size()));
                                updatePhotoBadge(photoUris.size());
                                surveyLayer.initSurveyLine(vertices);
                                mapView.getMapManager().zoomToBounds(surveyLayer.getDataExtent());
                                locationLayer.setVisible(false);
                            }
                        }
                    }
                    return null;
                }).show();

    }

    private void onPhoto() {
        // The photo screen gets a copy of the current list through a sticky event: the service's
        // list while recording, the local list after stop. Edits come back through
        // onPhotoOutputBus.
        if (surveyType == Survey_Type_Polyline) {
            if (utils.isServiceRunning(this, Service_Polyline.class)) {
                eventBus.postSticky(new PhotoInputBus(new ArrayList<>(Service_Polyline.photoList)));
            } else {
                eventBus.postSticky(new PhotoInputBus(new ArrayList<>(photoUris)));
            }
        } else if (surveyType == Survey_Type_Polygon) {
            if (utils.isServiceRunning(this, Service_Polygon.class)) {
                eventBus.postSticky(new PhotoInputBus(new ArrayList<>(Service_Polygon.photoList)));
            } else {
                eventBus.postSticky(new PhotoInputBus(new ArrayList<>(photoUris)));
            }
        }
        startActivity(new Intent(this, Activity_Photo.class));
    }

    private void updatePhotoBadge(int count) {
        // Badges exist only for polyline and polygon surveys, so tracklog calls do nothing.
        if (photoBadge != null) {
            photoBadge.setText(String.valueOf(count));
        }
    }

    private class SurveyMapListener extends MapEventListener {

        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            super.onMapClicked(mapClickInfo);
        }

        @Override
        public void onMapMoved() {
            super.onMapMoved();
            // In FOCUS state the camera follows the user, so the survey rotate button is not
            // driven by map moves then. The editable panel's rotate fab is updated on every move.
            if (locationViewState != STATE_FOCUS) {
                // rotate view visible after map scroll
                mapView.setRotateViewOnMapMoved();
            }
            // rotate view visible after map scroll (editable mode)
            mapView.setRotateFabOnMapMoved(editableLayout, editableRotateButton);
        }
    }

    private class SurveyEditListener extends VectorEditEventListener {
        /**
         * The style applied to any selected Line. It is built once when the listener is created
         * and reused for every selection.
         */
        final LineStyle lineStyle;

        final PointStyle selectedPointStyle;
        final PointStyle normalPointStyle;
        final PointStyle virtualPointStyle;

        /**
         * One point-style builder is reused. Each buildStyle call captures the size and bitmap set
         * just before it: 24 for normal vertices, 18 for virtual vertices and 32 for the selected
         * vertex.
         */
        SurveyEditListener() {
            // ### line style ###
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setWidth(2);
            lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#F1C40F")));
            lineStyle = lineStyleBuilder.buildStyle();
            // ### point style ###
            PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
            // drag point
            pointStyleBuilder.setSize(24);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Survey.this, R.drawable.vertex_normal)));
            normalPointStyle = pointStyleBuilder.buildStyle();
            // add point
            pointStyleBuilder.setSize(18);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Survey.this, R.drawable.vertex_virtual)));
            virtualPointStyle = pointStyleBuilder.buildStyle();
            // selected point
            pointStyleBuilder.setSize(32);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Survey.this, R.drawable.vertex_selected)));
            selectedPointStyle = pointStyleBuilder.buildStyle();
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
            // Marker drags push the old geometry for undo. Dragging a whole non-marker element is
            // stopped, so a line can only change vertex by vertex. A vertex drag pushes undo and
            // shows the delete fab and the mini map.
            if (dragInfo.getVectorElement() instanceof Marker) {
                editableLayer.pushStackUndo(dragInfo.getVectorElement().getGeometry());
            } else if (dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_ELEMENT) {
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_STOP;
            } else {
                editableLayer.pushStackUndo(dragInfo.getVectorElement().getGeometry());
                deleteVertexFab.setVisibility(View.VISIBLE);
                miniMapView.setVisibility(View.VISIBLE);
                miniMapLayout.setVisibility(View.VISIBLE);
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
            // The mini map copies the drag point, tilt and rotation without animation. Zoom rule:
            // a main zoom of 17.6 truncates to 17, which is below 20, so the mini map uses 19.6. A
            // zoom of 20.3 truncates to 20 and is copied unchanged.
            miniMapView.setFocusPos(dragInfo.getMapPos(), 0);
            miniMapView.setTilt(mapView.getTilt(), 0);
            miniMapView.setMapRotation(mapView.getMapRotation(), 0);
            if ((int) mapView.getZoom() < 20)
                miniMapView.setZoom(mapView.getZoom() + 2, 0);
            else
                miniMapView.setZoom(mapView.getZoom(), 0);
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
            // The delete fab's hit rectangle is read before the fab is hidden, then compared with
            // the drag's screen position.
            Rect rect = new Rect();
            deleteVertexFab.getHitRect(rect);
            deleteVertexFab.setVisibility(View.GONE);
            miniMapView.setVisibility(View.GONE);
            miniMapLayout.setVisibility(View.GONE);
            // Only a vertex drag released inside the delete fab deletes the vertex. The
            // controller's geometry is refreshed 300 ms later from the selected element, after the
            // deletion result has been applied.
            if (rect.contains((int) dragInfo.getScreenPos().getX(), (int) dragInfo.getScreenPos().getY())
                    && dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
                mapView.postDelayed(() -> mapView.getEditableController().updateGeometry(editableLayer.getSelectedVectorElement().getGeometry()), 300);
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE;
            } else {
                // Any other release keeps the change and passes the element's new geometry to the
                // controller.
                mapView.getEditableController().updateGeometry(dragInfo.getVectorElement().getGeometry());
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
            }
        }

        @Override
        public boolean onElementSelect(VectorElement element) {
            // Panel swap and rotate-fab setup are posted to the map view's queue rather than done
            // in this callback.
            mapView.post(() -> {
                surveyLayout.setVisibility(View.GONE);
                editableLayout.setVisibility(View.VISIBLE);
                mapView.setRotateFabOnMapMoved(editableLayout, editableRotateButton);
            });

            if (element instanceof Line) {
                ((Line) element).setStyle(lineStyle);
            }

            // The controller records the geometry as it was at selection time.
            mapView.getEditableController().setGeometryOld(element.getGeometry());

            // The mini map starts hidden and is shown only by the next vertex drag.
            miniMapView.setVisibility(View.GONE);
            miniMapLayout.setVisibility(View.GONE);
            return super.onElementSelect(element);
        }

        @Override
        public void onElementModify(VectorElement element, Geometry geometry) {
            // The edit is kept only when a Line receives a LineGeometry. Any other pairing is
            // ignored.
            if (element instanceof Line) {
                if (geometry instanceof LineGeometry) {
                    ((Line) element).setGeometry((LineGeometry) geometry);
                }
            }
        }

        @Override
        public void onElementDelete(VectorElement element) {
            // A delete request on a Line is answered with an undo step rather than removing the
            // line.
            if (element instanceof Line) {
                editableLayer.undoElement(mapView.getEditableController());
            } else {
                super.onElementDelete(element);
            }
        }

        @Override
        public void onElementDeselected(VectorElement element) {
            super.onElementDeselected(element);
            // The survey panel returns once the editable layer no longer has a selection.
            mapView.post(() -> {
                surveyLayout.setVisibility(View.VISIBLE);
                editableLayout.setVisibility(View.GONE);
            });
        }

        @Override
        public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle pointStyle) {
            // Selected and virtual drag points get their own styles. Every other drag-point style
            // falls back to normalPointStyle.
            if (pointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED)
                return selectedPointStyle;

            if (pointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL)
                return virtualPointStyle;

            return normalPointStyle;
        }

    }
}
