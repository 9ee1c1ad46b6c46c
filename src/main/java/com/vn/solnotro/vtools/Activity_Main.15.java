package com.vn.solnotro.vtools;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import com.carto.core.MapRange;
import com.carto.geometry.Geometry;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoSourceCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.GeoWaypointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapMbtilesAddTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;

import es.dmoral.toasty.Toasty;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener,
        ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        GeoWaypointLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeocoderSearchTask.AddressSearchListener,
        GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener,
        GeoTracklogLoadTask.GeoTracklogCallback, MapMbtilesAddTask.MbtilesLoadListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback {

    /** UI component */
    MapViewCustom mapView;
    private View cardPanel;
    private View editPanel;
    private View measurePanel;
    private AppCompatTextView statusText;
    SatelliteTileLayerCustom satelliteLayer;
    SatelliteTileLayerCustom satelliteLayerB;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabLayers;
    private FloatingActionButton fabLocate;
    private DgnAdapter dgnAdapter;

    /** UI component */
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog layersSheet;
    private BottomSheetDialog pointSheet;
    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog exifSheet;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog mbtilesDialog;

    int activeMode;
    private float zoomBias;

    /** Map Layers */
    private SegmentVectorLayerCustom segmentLayer;
    private LocationVectorLayerCustom locationLayer;
    private PopupVectorLayerCustom popupLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private PointVectorLayerCustom pointLayer;
    private MeasureVectorLayerCustom measureLayer;
    private EditableVectorLayerCustom editableLayer;
    ExifVectorLayerCustom exifLayer;
    ExifVectorLayerCustom exifLayer2;
    private WmsInfoLayerCustom wmsInfoLayer;
    private ContourTileLayerCustom contourLayer;
    private VectorClickListener elementListener;
    private ContourTileListener editListener;
    private RasterTileClickListener rasterListener;

    /** Database Components */
    private PolylineAdapter polylineAdapter;

    /** Access Tools */
    private GeoUtility utils;
    private GeoLocationManager locationManager;
    private CompassAssistant compassAssistant;

    private void renamePolyline(GeoPolyline polyline, ControlGeoPolyline controller) {
        View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText txtName = view.findViewById(R.id.txtNameInput);
        txtName.setHint(R.string.polyline_dialog_rename);
        txtName.setFloatingLabelText(getString(R.string.polyline_dialog_rename));
        txtName.setText(polyline.getPolyline_name());
        txtName.setSelection(polyline.getPolyline_name().length());
        txtName.setAccentTypeface(utils.getTypefaceHelper().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (txtName.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    if (!name.equals(polyline.getPolyline_name())) {
                        polyline.setPolyline_name(name);
                        if (controller != null && controller.save(polyline) != null) {
                            reloadPolylines();
                        } else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                } else {
                    // Flash the field red for three seconds on empty input
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void showGeometry(Geometry geometry) {
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        segmentLayer.setGeometry(geometry, mapView.getZoom() < 13f, true, true);
    }

    private boolean checkLicense() {
        if (DeviceInfo.rooted) {
            return true;
        } else {
            MaterialStyledDialog.Builder msd = new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.lic_before_check_msg, R.color.alert_primary, R.drawable.lock)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        loadLicense(true);
                        return null;
                    });
            if (activeMode == 0) {
                msd.setNeutralText(R.string.btn_active).onNeutral(dialog -> {
                    showLicenseKeyDialog();
                    return null;
                });
            }
            msd.show();
            return false;
        }
    }

    // Layer type codes: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void showRenameDialog(long layerType, long featureId) {
        if (layerType == 3L) {
            ControlGeoPoint point = new ControlGeoPoint();
            GeoPoint feature = point.getById(featureId);
            if (feature != null) {
                renamePoint(feature, point);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 4L) {
            ControlGeoPolyline polyline = new ControlGeoPolyline();
            GeoPolyline feature = polyline.getById(featureId);
            if (feature != null) {
                renamePolyline(feature, polyline);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 5L) {
            ControlGeoPolygon polygon = new ControlGeoPolygon();
            GeoPolygon feature = polygon.getById(featureId);
            if (feature != null) {
                renamePolygon(feature, polygon);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 1L) {
            ControlGeoTracklog tracklog = new ControlGeoTracklog();
            GeoTracklog feature = tracklog.getById(featureId);
            if (feature != null) {
                renameTracklog(feature, tracklog);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 2L) {
            ControlGeoWaypoint waypoint = new ControlGeoWaypoint();
            GeoWaypoint feature = waypoint.getById(featureId);
            if (feature != null) {
                renameWaypoint(feature, waypoint);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void addWaypoint(LatLng latLng) {
        if (!checkLicense()) {
            return;
        }
        View view = View.inflate(this, R.layout.item_input_text, null);
        MaterialEditText txtName = view.findViewById(R.id.txtInputContent);
        txtName.setHint(R.string.waypoint_input_name_hint);
        txtName.setFloatingLabelText(getString(R.string.waypoint_input_name_hint));
        txtName.setAccentTypeface(utils.getTypefaceHelper().getTypefaceRobotoCondensedRegular(this));
        MaterialEditText txtDescription = view.findViewById(R.id.txtInputDescription);
        txtDescription.setHint(R.string.waypoint_input_desc_hint);
        txtDescription.setFloatingLabelText(getString(R.string.waypoint_input_desc_hint));
        txtDescription.setAccentTypeface(utils.getTypefaceHelper().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_warning, false, false, view)
                .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).onPositive(dialog -> {
            if (txtName.getText() != null && txtDescription.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    ControlGeoWaypoint waypoint = new ControlGeoWaypoint();
                    // Mode -1 is limited to a single stored waypoint
                    if (activeMode == -1 && waypoint.countAllRecords() > 0L) {
                        GeoUtility.showFreeLimitDialog(this);
                        dialog.dismiss();
                        return null;
                    }
                    GeoWaypoint newWaypoint = new GeoWaypoint();
                    newWaypoint.setCreated_time(new Date());
                    newWaypoint.setWaypoint_name(name);
                    newWaypoint.setWaypoint_data(latLng);
                    newWaypoint.setVisible(true);
                    try {
                        newWaypoint.setWaypointAttributeArray(new JSONArray()
                                .put(new JSONObject()
                                .put(getString(R.string.waypoint_desc_note), txtDescription.getText().toString().trim())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (waypoint.save(newWaypoint)) {
                        mapView.getMapManager().focusOnLatLng(newWaypoint.getWaypoint_data());
                        reloadWaypoints();
                    } else {
                        Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                } else {
                    txtName.requestFocus();
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void initLayers() {
        elementListener = new VectorClickListener();
        editListener = new ContourTileListener();
        rasterListener = new RasterTileClickListener();
        mapView = findViewById(R.id.mapView);
        mapView.setProjTransformer(new ProjTransformer(utils.getCurrentProjection()));
        mapView.setMapEventListener(new MapEventHandler());
        mapView.setScaleView(findViewById(R.id.scaleBarView));
        mapView.setRotateView(findViewById(R.id.imgRotate));
        mapView.setLoadingView(findViewById(R.id.spbMapLoading));
        mapView.setCenterView(findViewById(R.id.centerMapLayout));
        mapView.setPreviewController(findViewById(R.id.viewPreviewLayout));
        mapView.setRadarController(findViewById(R.id.viewRadarLayout), findViewById(R.id.fabSatellite));
        mapView.setCoordinateController(findViewById(R.id.expandCoordinate), findViewById(R.id.imgCoordinateOpen));
        mapView.setEditableController(findViewById(R.id.expandEditable), findViewById(R.id.imgEditableInfo));
        mapView.setMeasureController(findViewById(R.id.expandMeasure), findViewById(R.id.imgMeasureInfo));
        mapView.setOverlayController(findViewById(R.id.expandOverlay), findViewById(R.id.imgOverlayOpen), () -> {
            mapView.executeLayerInitTask(this);
        });
        mapView.setContourController(findViewById(R.id.expandContour), (visible, chbContour, swContour) -> {
            if (activeMode == -1) {
                GeoUtility.showFreeLimitDialog(this);
                if (visible) {
                    chbContour.setChecked(false);
                    swContour.setEnabled(false);
                }
            } else {
                contourLayer.setVisible(visible);
                if (visible && mapView.getZoom() < 8f) {
                    mapView.getMapManager().focusOnPosition(mapView.getFocusPos(), 8f);
                }
            }
        });
        mapView.setCompareController(findViewById(R.id.expandCompare));
        mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
        mapView.getMapManager().initialize();
        zoomBias = utils.getZoomLevel(mapView);

        satelliteLayer = new SatelliteTileLayerCustom(new SatelliteTileSourceCustom());
        satelliteLayer.setZoomLevelBias(utils.getZoomLevel(mapView));
        satelliteLayer.setVisible(false);
        mapView.getCompareController().setSatelliteTileLayerFirst(satelliteLayer);

        satelliteLayerB = new SatelliteTileLayerCustom(new SatelliteTileSourceCustom());
        satelliteLayerB.setZoomLevelBias(utils.getZoomLevel(mapView));
        satelliteLayerB.setVisible(false);
        mapView.getCompareController().setSatelliteTileLayerSecond(satelliteLayerB);

        locationLayer = new LocationVectorLayerCustom(new LocationDataSourceCustom(mapView));
        locationLayer.setVectorElementEventListener(elementListener);
        locationLayer.setTextViewNavigation(statusText);
        mapView.getCoordinateController().setLocationVectorLayer(locationLayer);

        popupLayer = new PopupVectorLayerCustom(new PopupDataSourceCustom(mapView));
        popupLayer.setVectorElementEventListener(elementListener);
        geocoderLayer = new GeocoderVectorLayerCustom(new GeocoderDataSourceCustom(mapView));
        geocoderLayer.setVectorElementEventListener(elementListener);

        tracklogLayer = new TracklogVectorLayerCustom(new TracklogDataSourceCustom(mapView));
        tracklogLayer.setVectorElementEventListener(elementListener);

        waypointLayer = new WaypointVectorLayerCustom(new WaypointDataSourceCustom(mapView));
        waypointLayer.setVectorElementEventListener(elementListener);

        polygonLayer = new PolygonVectorLayerCustom(new PolygonDataSourceCustom(mapView));
        polygonLayer.setVectorElementEventListener(elementListener);

        polylineLayer = new PolylineVectorLayerCustom(new PolylineDataSourceCustom(mapView));
        polylineLayer.setVectorElementEventListener(elementListener);

        pointLayer = new PointVectorLayerCustom(new PointDataSourceCustom(mapView));
        pointLayer.setVectorElementEventListener(elementListener);

        editableLayer = new EditableVectorLayerCustom(new EditableDataSourceCustom(mapView));
        editableLayer.setVectorEditEventListener(new EditEventHandler());

        measureLayer = new MeasureVectorLayerCustom(new MeasureDataSourceCustom(mapView));
        measureLayer.setVectorEditEventListener(new MeasureEditListener());

        contourLayer = new ContourTileLayerCustom();
        contourLayer.setVectorTileEventListener(editListener);
        contourLayer.setVisibleZoomRange(new MapRange(8f, 24f));
        contourLayer.setVisible(false);
        mapView.getContourController().setContourTileLayer(contourLayer);

        exifLayer = new ExifVectorLayerCustom(new ExifDataSourceCustom(mapView));
        exifLayer.setVectorElementEventListener(elementListener);
        exifLayer.setVisible(false);
        mapView.getPreviewController().setVectorLayerGeotag(exifLayer);
        exifLayer2 = new ExifVectorLayerCustom(new ExifDataSourceCustom(mapView));
        exifLayer2.setVectorElementEventListener(elementListener);
        exifLayer2.setVisible(false);
        mapView.getPreviewController().setVectorLayerThumbnail(exifLayer2);

        wmsInfoLayer = new WmsInfoLayerCustom(new WmsInfoSourceCustom(mapView));
        wmsInfoLayer.setVectorElementEventListener(elementListener);
        wmsInfoLayer.setVisible(false);

        segmentLayer = new SegmentVectorLayerCustom(new SegmentDataSourceCustom(mapView));
        mapView.getEditableController().setSegmentVectorLayer(segmentLayer);
        mapView.getEditableController().setImageSegmentToggle(editPanel.findViewById(R.id.imgEditableSegmentToggle), true);
        mapView.getMeasureController().setSegmentVectorLayer(segmentLayer);
        mapView.getMeasureController().setImageSegmentToggle(measurePanel.findViewById(R.id.imgMeasureSegmentToggle), true);
    }

    private void renameTracklog(GeoTracklog tracklog, ControlGeoTracklog controller) {
        View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText txtName = view.findViewById(R.id.txtNameInput);
        txtName.setHint(R.string.tracklog_dialog_rename);
        txtName.setFloatingLabelText(getString(R.string.tracklog_dialog_rename));
        txtName.setText(tracklog.getTrack_name());
        txtName.setSelection(tracklog.getTrack_name().length());
        txtName.setAccentTypeface(utils.getTypefaceHelper().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (txtName.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    if (!name.equals(tracklog.getTrack_name())) {
                        tracklog.setTrack_name(name);
                        if (controller != null && controller.save(tracklog)) {
                            reloadTracklogs();
                        } else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                } else {
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void addWaypointAtCenter() {
        addWaypoint(new LatLng(mapView.getProjectionBase(), mapView.getFocusPos()));
    }

    private void zoomToElement(VectorElement element) {
        mapView.getMapManager().focusOnBounds(element.getBounds());
        highlightElement(element);
    }
}
