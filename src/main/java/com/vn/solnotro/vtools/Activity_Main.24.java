package com.vn.solnotro.vtools;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.VectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateGeocoder;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlDataSourceCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoSourceCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;

/**
 * Main map screen. It receives the callbacks of the listed loaders, sensors and widgets, and
 * routes clicks on map vector elements through VectorClickListener.
 */
public class Activity_Main extends AppCompatActivity implements
        View.OnClickListener, OnSlideChangedListener,
        ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener, MbtilesLoadTask.MbtilesLoadListener,
        GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback,
        GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback,
        GeocoderSearchTask.AddressSearchListener {

    private GeoUtility utils;

    MapViewCustom mapView;
    private AppCompatTextView statusText;
    private AppCompatTextView titleText;

    private PopupVectorLayerCustom popupLayer;
    private ContourTileListener editListener;
    private RasterTileClickListener rasterListener;
    private EditableVectorLayerCustom editableLayer;
    private MeasureVectorLayerCustom measureLayer;
    private WmsInfoLayerCustom wmsInfoLayer;

    private View editPanel;
    private View measurePanel;

    private GeocoderVectorLayerCustom geocoderLayer;

    private FloatingActionButton fabLayers;
    private FloatingActionButton fabLocate;

    private BottomSheetDialog mbtilesDialog;
    private BottomSheetDialog layerSheet;
    private RecyclerView recyclerView;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog optionsSheet;
    private BottomSheetDialog actionsSheet;

    private BadgerView badgerView;

    private DgnAdapter dgnAdapter;
    private RecyclerView polygonRecycler;
    private HashMap<String, BottomSheetDialog> dialogMap;

    /**
     * Decides what a click on a vector element does. Edit mode wins over measure mode, and both
     * win over popups. After that the element's class and its layer's data source pick the action.
     */
    private class VectorClickListener extends VectorElementEventListener {

        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo info) {

            // Only single clicks are routed by element and layer. Long clicks go to
            // onMapLongPress. Any other click type does nothing and is still reported as handled.
            if (info.getClickType() == ClickType.CLICK_TYPE_SINGLE) {

                // While an editable element is selected or the edit panel is showing, every single
                // click adds a vertex (see the else branch at the end) instead of opening
                // anything. This check comes before the measure check, so editing takes priority
                // if both are active.
                if (editableLayer.getSelectedVectorElement() == null && editPanel.getVisibility() != View.VISIBLE) {

                    // Same rule for measuring: a selected measure element or a visible measure
                    // panel turns the click into a new measure point.
                    if (measureLayer.getSelectedVectorElement() == null && measurePanel.getVisibility() != View.VISIBLE) {

                        Layer layer = info.getLayer();
                        VectorElement vectorElement = info.getVectorElement();

                        // Only vector layers expose a data source. Clicks on other layer types
                        // fall through with no action.
                        if (layer instanceof VectorLayer) {

                            VectorDataSource dataSource = ((VectorLayer) layer).getDataSource();

                            // Balloon popups are handled by the metadata they carry. Every other
                            // element type is handled by its layer's data source in the else
                            // branch.
                            if (vectorElement instanceof BalloonPopup) {

                                if (dataSource instanceof PopupDataSourceCustom) {

                                    // A popup with a layer name is an attribute popup. Without the
                                    // layer name it is shown through showPopupElement.
                                    if (vectorElement.containsMetaDataKey("KEY_POPUP_LAYERNAME")) {

                                        // With a stored GeoJSON shape the user gets an action
                                        // sheet. Without one, the attribute screen opens directly.
                                        if (vectorElement.containsMetaDataKey("KEY_POPUP_GEOMSHAPE")) {

                                            // Posting to the map view builds the dialog on the UI
                                            // thread, whichever thread delivers the click.
                                            mapView.post(() -> {

                                                AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                        .setCancelable(true)
                                                        .setCanceledOnTouchOutside(true)
                                                        .addSheetItem("1", R.string.geo_menu_view_attribute, R.color.accent);

                                                // At most one of the three typed references is set,
                                                // and only when parsing succeeds. They stay null for
                                                // other geometry kinds or on a parse error.
                                                Geometry geometry = null;
                                                PointGeometry pointGeometry = null;
                                                LineGeometry lineGeometry = null;
                                                PolygonGeometry polygonGeometry = null;

                                                // If reading the GeoJSON fails, the sheet is still
                                                // shown, holding only the "view attribute" item
                                                // added above.
                                                try {

                                                    GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                                                    geometry = reader.readGeometry(vectorElement.getMetaDataElement("KEY_POPUP_GEOMSHAPE").getString());

                                                    if (geometry instanceof PointGeometry) {
                                                        pointGeometry = (PointGeometry) geometry;
                                                        dialog.addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500);
                                                        dialog.addSheetItem("3", R.string.geo_menu_make_point, R.color.material_aqua_500);
                                                    } else if (geometry instanceof LineGeometry) {
                                                        lineGeometry = (LineGeometry) geometry;
                                                        dialog.addSheetItem("4", R.string.geo_menu_make_polyline, R.color.material_aqua_500);
                                                        // The "make polygon" item needs at least three
                                                        // vertices, because fewer cannot enclose an area.
                                                        if (lineGeometry.getPoses().size() >= 3) {
                                                            dialog.addSheetItem("5", R.string.geo_menu_make_polygon, R.color.material_aqua_500);
                                                        }
                                                    } else if (geometry instanceof PolygonGeometry) {
                                                        polygonGeometry = (PolygonGeometry) geometry;
                                                        dialog.addSheetItem("6", R.string.geo_menu_make_polyline, R.color.material_aqua_500);
                                                        dialog.addSheetItem("7", R.string.geo_menu_make_polygon, R.color.material_aqua_500);
                                                    }

                                                    // Points have no shape view
                                                    if (pointGeometry == null) {
                                                        dialog.addSheetItem("8", R.string.geo_menu_view_shape, R.color.primary_text);
                                                    }
                                                    // Coordinates list and both share formats are
                                                    // offered for every parsed geometry kind, including
                                                    // points.
                                                    dialog.addSheetItem("9", R.string.fnd_input_list_hind_label, R.color.primary_text);
                                                    dialog.addSheetItem("10", R.string.geo_menu_share_to_geojson, R.color.primary_text);
                                                    dialog.addSheetItem("11", R.string.geo_menu_share_to_kml, R.color.primary_text);

                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    // The error toast is skipped when the exception has
                                                    // no message. The stack trace is printed either way.
                                                    if (ex.getMessage() != null) {
                                                        Toasty.error(Activity_Main.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                // Lambdas may only capture effectively final locals,
                                                // so the values assigned inside the try are copied
                                                // here.
                                                PointGeometry finalPointGeometry = pointGeometry;
                                                LineGeometry finalLineGeometry = lineGeometry;
                                                PolygonGeometry finalPolygonGeometry = polygonGeometry;
                                                Geometry finalGeometry = geometry;

                                                // The ids matched here are the string ids given to
                                                // addSheetItem above. Each case checks for null
                                                // again because a parse failure leaves the geometry
                                                // null.
                                                dialog.setListener((i, position) -> {

                                                    switch (i.getId()) {

                                                        case "1":
                                                            // Posted again so the activity starts after the
                                                            // sheet's click callback has returned.
                                                            mapView.post(() -> {
                                                                Intent intent = new Intent(Activity_Main.this, Activity_Attribute.class);
                                                                intent.putExtra("KEY_META_DATA", vectorElement.getMetaDataElement("KEY_POPUP_METADATA").toString());
                                                                intent.putExtra("KEY_LAYER_NAME", vectorElement.getMetaDataElement("KEY_POPUP_LAYERNAME").toString());
                                                                startActivity(intent);
                                                            });
                                                            break;

                                                        case "2":
                                                            if (finalPointGeometry != null) {
                                                                showAddWaypointDialog(new LatLng(mapView.getProjectionBase(), finalPointGeometry.getPos()));
                                                            }
                                                            break;

                                                        case "3":
                                                            if (finalPointGeometry != null) {
                                                                createPointFromLatLng(new LatLng(mapView.getProjectionBase(), finalPointGeometry.getPos()));
                                                            }
                                                            break;

                                                        case "4":

                                                            if (finalLineGeometry != null) {
                                                                // This line is built only to zoom to it. It is
                                                                // passed to zoomToElement and is not added to any
                                                                // layer here.
                                                                Line line = new Line(finalLineGeometry, new LineStyleBuilder().buildStyle());
                                                                zoomToElement(line);
                                                            }
                                                            break;

                                                        case "5":

                                                            if (finalLineGeometry != null) {
                                                                // Repeats the three-vertex rule used when the item
                                                                // was added.
                                                                if (finalLineGeometry.getPoses().size() >= 3) {
                                                                    MapPosVector mapPosVector = finalLineGeometry.getPoses();
                                                                    // Closes the ring by appending a copy of the first
                                                                    // vertex. For example, A, B, C becomes A, B, C, A
                                                                    // before the polygon is built.
                                                                    mapPosVector.add(new MapPos(mapPosVector.get(0).getX(), mapPosVector.get(0).getY()));

                                                                    Polygon polygon = new Polygon(mapPosVector, new PolygonStyleBuilder().buildStyle());
                                                                    zoomToElement(polygon);
                                                                }
                                                            }
                                                            break;

                                                        case "6":

                                                            if (finalPolygonGeometry != null) {

                                                                // The polygon's outline is turned into a line built
                                                                // from its vertices, again only for zooming.
                                                                Line line = new Line(finalPolygonGeometry.getPoses(), new LineStyleBuilder().buildStyle());
                                                                zoomToElement(line);
                                                            }
                                                            break;

                                                        case "7":

                                                            if (finalPolygonGeometry != null) {
                                                                Polygon polygon = new Polygon(finalPolygonGeometry, new PolygonStyleBuilder().buildStyle());
                                                                zoomToElement(polygon);
                                                            }
                                                            break;

                                                        case "8":
                                                            if (finalGeometry != null) {
                                                                showGeometry(finalGeometry);
                                                            }
                                                            break;

                                                        case "9":
                                                            if (finalGeometry != null) {
                                                                showGeometryCoordinates(finalGeometry);
                                                            }
                                                            break;

                                                        case "10":
                                                            if (finalGeometry != null) {
                                                                shareGeometryToGeojson(finalGeometry);
                                                            }
                                                            break;

                                                        case "11":
                                                            if (finalGeometry != null) {
                                                                shareGeometryToKml(finalGeometry);
                                                            }
                                                            break;
                                                    }
                                                }).show();
                                            });
                                        } else {
                                            // Attribute-only popup, with no shape and so nothing
                                            // else to offer.
                                            mapView.post(() -> {
                                                Intent intent = new Intent(Activity_Main.this, Activity_Attribute.class);
                                                intent.putExtra("KEY_META_DATA", vectorElement.getMetaDataElement("KEY_POPUP_METADATA").toString());
                                                intent.putExtra("KEY_LAYER_NAME", vectorElement.getMetaDataElement("KEY_POPUP_LAYERNAME").toString());
                                                startActivity(intent);
                                            });
                                        }
                                    } else {
                                        mapView.post(() -> showPopupElement(vectorElement));
                                    }
                                } else if (dataSource instanceof GeocoderDataSourceCustom) {

                                    // Geocoder results are acted on at the element's center rather
                                    // than at the exact click position.
                                    mapView.post(() -> {
                                        MapPos clickPos = utils.getElementCenter(vectorElement);

                                        // If no center can be computed, no sheet is shown.
                                        if (clickPos != null) {
                                            LatLng latLng = new LatLng(mapView.getProjectionBase(), clickPos);

                                            AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true)
                                                    .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                                                    .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                                                    .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                                                    .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                                                    .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text);

                                            dialog.setListener((i, position) -> {

                                                switch (i.getId()) {

                                                    case "1":
                                                        // The geocoder popup is cleared before a point or
                                                        // waypoint is created from the result. Opening the
                                                        // location in an external map keeps the popup.
                                                        geocoderLayer.clearElementPopup();
                                                        createPointFromLatLng(latLng);
                                                        break;

                                                    case "2":
                                                        geocoderLayer.clearElementPopup();
                                                        showAddWaypointDialog(latLng);
                                                        break;

                                                    case "3":
                                                        openInGoogleMaps(latLng);
                                                        break;

                                                    case "4":
                                                        openInGoogleEarth(latLng);
                                                        break;

                                                    case "5":
                                                        // The location detail dialog opens only when
                                                        // DeviceInfo.rooted is true. Otherwise a license
                                                        // warning toast is shown.
                                                        if (DeviceInfo.rooted) {
                                                            utils.createGeocoder(latLng, mapView)
                                                                    .show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
                                                        } else {
                                                            Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                }
                                            }).show();
                                        }
                                    });
                                }
                            } else {

                                // Clicking a WMS info element shows its popup. Clicking any other
                                // non-popup element clears the WMS info layer if it is showing.
                                if (dataSource instanceof WmsInfoSourceCustom) {
                                    popupLayer.showPopupWmsInfo(info.getElementClickPos(), vectorElement);
                                    showMainPanel();
                                } else {

                                    if (wmsInfoLayer.isShowing()) {
                                        wmsInfoLayer.clearElementData();
                                    }

                                    // Each data source type has its own popup method. After
                                    // showing the popup the main panel is brought back with
                                    // showMainPanel.
                                    if (dataSource instanceof TracklogDataSourceCustom) {
                                        popupLayer.showPopupTracklog(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PolygonDataSourceCustom) {
                                        popupLayer.showPopupPolygon(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PolylineDataSourceCustom) {
                                        popupLayer.showPopupPolyline(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PointDataSourceCustom) {

                                        // POINT IS GROUPED BY MARKER
                                        if (vectorElement instanceof Marker) {

                                            // A marker carrying a bound is a group of points.
                                            // Clicking it zooms to the group's bounds instead of
                                            // opening a popup.
                                            if (vectorElement.containsMetaDataKey("KEY_GROUP_POINT_MARKER_BOUND")) {
                                                mapView.getMapManager().zoomToBounds(vectorElement.getMetaDataElement("KEY_GROUP_POINT_MARKER_BOUND").getString());
                                            } else {
                                                // A single ungrouped point shows its own popup.
                                                popupLayer.showPopupPoint((Marker) vectorElement);
                                                showMainPanel();
                                            }
                                        }
                                    } else if (dataSource instanceof WaypointDataSourceCustom) {
                                        // WAYPOINT IS GROUPED BY MARKER
                                        if (vectorElement instanceof Marker) {

                                            // Same grouping rule as for points, with the waypoint
                                            // bound key.
                                            if (vectorElement.containsMetaDataKey("KEY_GROUP_WAYPOINT_MARKER_BOUND")) {
                                                mapView.getMapManager().zoomToBounds(vectorElement.getMetaDataElement("KEY_GROUP_WAYPOINT_MARKER_BOUND").getString());
                                            } else {
                                                popupLayer.showPopupWaypoint((Marker) vectorElement);
                                                showMainPanel();
                                            }
                                        }
                                    } else if (dataSource instanceof GeojsonDataSourceCustom) {
                                        popupLayer.showPopupGeojson(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof KmlDataSourceCustom) {
                                        popupLayer.showPopupKml(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof GpxDataSourceCustom) {
                                        popupLayer.showPopupGpx(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof DxfDataSourceCustom) {
                                        popupLayer.showPopupDxf(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof DgnDataSourceCustom) {
                                        popupLayer.showPopupDgn(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof ShpDataSourceCustom) {
                                        popupLayer.showPopupShp(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof TabDataSourceCustom) {
                                        popupLayer.showPopupTab(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof GtpDataSourceCustom) {
                                        popupLayer.showPopupGtp(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof ExifDataSourceCustom) {
                                        // EXIF elements without a photo path are ignored.
                                        if (vectorElement.containsMetaDataKey("KEY_PHOTO_PATH_METADATA")) {

                                            String photoPath = vectorElement.getMetaDataElement("KEY_PHOTO_PATH_METADATA").getString();
                                            // The file's existence is checked inside the posted
                                            // block, at the moment the preview would open.
                                            File photo = new File(photoPath);
                                            mapView.post(() -> {
                                                if (photo.exists()) {
                                                    mapView.getPreviewController().showPreview(photo);
                                                } else {
                                                    Toasty.warning(Activity_Main.this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else if (dataSource instanceof FirmsDataSourceCustom) {

                                        // The sheet acts on the element's click position,
                                        // converted from the map projection into a LatLng.
                                        LatLng latLng = new LatLng(mapView.getProjectionBase(), info.getElementClickPos());

                                        mapView.post(() -> {
                                            // Same actions as the geocoder sheet. Points and
                                            // waypoints made here also clear the geocoder popup.
                                            AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true)
                                                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                    .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                                                    .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                                                    .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                                                    .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                                                    .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text);

                                            dialog.setListener((i, position) -> {

                                                switch (i.getId()) {

                                                    case "1":
                                                        geocoderLayer.clearElementPopup();
                                                        createPointFromLatLng(latLng);
                                                        break;

                                                    case "2":
                                                        geocoderLayer.clearElementPopup();
                                                        showAddWaypointDialog(latLng);
                                                        break;

                                                    case "3":
                                                        openInGoogleMaps(latLng);
                                                        break;

                                                    case "4":
                                                        openInGoogleEarth(latLng);
                                                        break;

                                                    case "5":
                                                        if (DeviceInfo.rooted) {
                                                            utils.createGeocoder(latLng, mapView)
                                                                    .show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
                                                        } else {
                                                            Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                }
                                            }).show();
                                        });

                                        // Runs right away, before the posted sheet appears.
                                        showMainPanel();
                                    } else {

                                        // A click on an element from any other source first closes
                                        // an open popup. Only a click made while no popup is
                                        // showing toggles the panel.
                                        if (popupLayer.isShowing()) {
                                            popupLayer.clearElementPopup();
                                        } else {
                                            togglePanel();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Measure mode: the raw click position becomes the next measured point.
                        measureLayer.addMapPos(info.getClickPos(), mapView.getMeasureController());
                    }
                } else {
                    // Edit mode: the raw click position becomes the next vertex of the edited
                    // element.
                    editableLayer.addMapPos(info.getClickPos(), mapView.getEditableController());
                }
            } else if (info.getClickType() == ClickType.CLICK_TYPE_LONG) {
                onMapLongPress(info.getClickPos());
            }

            // Every click is reported as handled, whichever branch ran and even when nothing
            // happened.
            return true;
        }
    }

}
