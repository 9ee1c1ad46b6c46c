/*
 * Looks up one stored geographic feature by the id and type passed in the launching intent, then
 * shows derived rows for it in a ListView: gid, coordinates, length or perimeter and area, vertex
 * count, average altitude and reprojected coordinates. onCreate reads the extras, picks a database
 * controller by type, loads the model with getById and passes it to the matching
 * getAttributeItemList overload, which parses the stored GeoJSON with the Carto reader. The same
 * branch fills the listLatLngs field from the model, and the rows are then bound through
 * AttributeAdapter. The overflow menu works only after that binding, and it uses both the adapter
 * and listLatLngs. Each overload reads the global field, so all of them depend on onCreate having
 * created it first.
 */
package com.vn.solnotro.vtools;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint_;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon_;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline_;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog_;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint_;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateList;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

import org.locationtech.proj4j.ProjCoordinate;

public class Activity_Geometry extends AppCompatActivity {

    /**
     * Intent extra keys. onCreate reads the layer name with getStringExtra and the gid and type
     * with getLongExtra, so callers must put the gid and type as long values.
     */
    public static final String KEY_LAYER_NAME = "KEY_LAYER_NAME";
    public static final String KEY_OBJECT_GID = "KEY_OBJECT_GID";
    public static final String KEY_OBJECT_TYPE = "KEY_OBJECT_TYPE";

    /**
     * Created in onCreate and used by every getAttributeItemList overload for number rounding,
     * distance and area formatting, and the current projection, so none of them may run before
     * onCreate assigns it.
     */
    private GeoUtility global;
    /**
     * Vertices offered by the coordinate-list menu entry. Stays null unless both gid and type
     * extras are present, then starts empty and may be replaced by the model's own list.
     */
    private ArrayList<LatLng> listLatLngs;
    /**
     * Stays null when the gid or type extra is missing. In that case the overflow menu click does
     * nothing.
     */
    private AttributeAdapter attributeAdapter;

    /**
     * Parses the tracklog's track data and returns rows only when it is a LineGeometry with at
     * least two vertices, otherwise an empty list. The average altitude is the sum of all z values
     * divided by the vertex count: for z values 10, 20 and 30 the row shows the formatted value of
     * 60 / 3 = 20. The local listLatLngs shadows the field and is used only for the length
     * calculation.
     */
    private ArrayList<AttributeItem> getAttributeItemList(GeoTracklog geoTracklog) {
        ArrayList<AttributeItem> attributeItems = new ArrayList<>();
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geoTracklogGeometry = geoJSONGeometryReader.readGeometry(geoTracklog.getTrack_data());
        if (geoTracklogGeometry instanceof LineGeometry) {
            LineGeometry lineGeometry = (LineGeometry) geoTracklogGeometry;
            MapPosVector mapPosVector = lineGeometry.getPoses();
            if (mapPosVector.size() > 1) {
                // Kept as a long, so dAltMSL / nCount promotes to double and keeps the fraction.
                long nCount = mapPosVector.size();
                double dAltMSL = 0.0d;
                ArrayList<LatLng> listLatLngs = new ArrayList<>();
                // MapPos stores longitude in x and latitude in y, so each LatLng is built as (y,
                // x).
                for (int i = 0; i < mapPosVector.size(); i++) {
                    MapPos pos = mapPosVector.get(i);
                    dAltMSL += pos.getZ();
                    double latCoor = pos.getY();
                    double lngCoor = pos.getX();
                    listLatLngs.add(new LatLng(latCoor, lngCoor));
                }
                if (listLatLngs.size() > 1) {
                    // Length comes from ComputerPolyline over the ordered vertices and is then
                    // passed through formatDistanceUnit, so the displayed unit follows
                    // GeoUtility's settings.
                    ComputerPolyline computerPolyline = new ComputerPolyline(listLatLngs);
                    double dLength = computerPolyline.getLength();

                    // The label pairs the localized gid text with the name of the generated gid
                    // property. For example, the row could read "<gs_gid text> (gid)".
                    String attributeItem1 = getString(R.string.gs_gid) + " (" + GeoTracklog_.gid.name + ")";
                    String attributeValue1 = String.valueOf(geoTracklog.getGid());
                    attributeItems.add(new AttributeItem(attributeItem1, attributeValue1));

                    String attributeItem2 = getString(R.string.geometry_length);
                    String attributeValue2 = global.formatDistanceUnit(dLength);
                    attributeItems.add(new AttributeItem(attributeItem2, attributeValue2));

                    String attributeItem3 = getString(R.string.geometry_vertex_count);
                    String attributeValue3 = String.valueOf(nCount);
                    attributeItems.add(new AttributeItem(attributeItem3, attributeValue3));

                    String attributeItem4 = getString(R.string.geometry_avg_altitude);
                    String attributeValue4 = global.formatDistanceUnit(dAltMSL / nCount);
                    attributeItems.add(new AttributeItem(attributeItem4, attributeValue4));
                }
            }
        }
        return attributeItems;
    }

    /**
     * Returns an empty list unless the waypoint data parses to a PointGeometry. It always emits
     * gid, latitude, longitude (rounded to 7 decimals with a degree sign) and altitude. Up to
     * three more rows follow only when a current projection is set and the transform returns a
     * coordinate.
     */
    private ArrayList<AttributeItem> getAttributeItemList(GeoWaypoint geoWaypoint) {
        ArrayList<AttributeItem> attributeItems = new ArrayList<>();
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geoWaypointGeometry = geoJSONGeometryReader.readGeometry(geoWaypoint.getWaypoint_data());
        if (geoWaypointGeometry instanceof PointGeometry) {
            PointGeometry pointGeometry = (PointGeometry) geoWaypointGeometry;
            MapPos mapPos = pointGeometry.getPos();

            String attributeItem1 = getString(R.string.gs_gid) + " (" + GeoWaypoint_.gid.name + ")";
            String attributeValue1 = String.valueOf(geoWaypoint.getGid());
            attributeItems.add(new AttributeItem(attributeItem1, attributeValue1));

            String attributeItem2 = getString(R.string.geometry_latitude);
            String attributeValue2 = global.getNumberUtil().rounding(mapPos.getY(), 7) + "\u00b0";
            attributeItems.add(new AttributeItem(attributeItem2, attributeValue2));

            String attributeItem3 = getString(R.string.geometry_longitude);
            String attributeValue3 = global.getNumberUtil().rounding(mapPos.getX(), 7) + "\u00b0";
            attributeItems.add(new AttributeItem(attributeItem3, attributeValue3));

            String attributeItem4 = getString(R.string.geometry_altitude);
            String attributeValue4 = global.formatDistanceUnit(mapPos.getZ());
            attributeItems.add(new AttributeItem(attributeItem4, attributeValue4));

            ProjItem currentProjection = global.getCurrentProjection();
            if (currentProjection != null) {
                ProjTransformer projTransformer = new ProjTransformer(currentProjection);
                // The transform is called with latitude first (y), then longitude (x), which
                // matches the MapPos axis layout noted above.
                ProjCoordinate epsgCrsCoordinate = projTransformer.transformWgs84ToEpsg(mapPos.getY(), mapPos.getX());
                if (epsgCrsCoordinate != null) {
                    String attributeItem5 = getString(R.string.geometry_reprojection);
                    String attributeValue5 = currentProjection.getName();
                    attributeItems.add(new AttributeItem(attributeItem5, attributeValue5));

                    // Degree-based target systems list latitude before longitude with 7 decimals.
                    // Any other system lists X before Y with 2 decimals. Both branches append the
                    // unit character reported by the transformer.
                    if (projTransformer.isUnitDegree()) {
                        String attributeItem6 = getString(R.string.geometry_latitude);
                        String attributeValue6 = global.getNumberUtil().rounding(epsgCrsCoordinate.y, 7) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem6, attributeValue6));

                        String attributeItem7 = getString(R.string.geometry_longitude);
                        String attributeValue7 = global.getNumberUtil().rounding(epsgCrsCoordinate.x, 7) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem7, attributeValue7));
                    } else {
                        String attributeItem6 = getString(R.string.geometry_x_coordinate);
                        String attributeValue6 = global.getNumberUtil().rounding(epsgCrsCoordinate.x, 2) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem6, attributeValue6));

                        String attributeItem7 = getString(R.string.geometry_y_coordinate);
                        String attributeValue7 = global.getNumberUtil().rounding(epsgCrsCoordinate.y, 2) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem7, attributeValue7));
                    }
                }
            }
        }
        return attributeItems;
    }

    /**
     * Same row layout and projection handling as the waypoint overload, but it reads the point
     * data of a GeoPoint. The result is empty unless that data parses to a PointGeometry.
     */
    private ArrayList<AttributeItem> getAttributeItemList(GeoPoint geoPoint) {
        ArrayList<AttributeItem> attributeItems = new ArrayList<>();
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geoPointGeometry = geoJSONGeometryReader.readGeometry(geoPoint.getPoint_data());
        if (geoPointGeometry instanceof PointGeometry) {
            PointGeometry pointGeometry = (PointGeometry) geoPointGeometry;
            MapPos mapPos = pointGeometry.getPos();

            String attributeItem1 = getString(R.string.gs_gid) + " (" + GeoPoint_.gid.name + ")";
            String attributeValue1 = String.valueOf(geoPoint.getGid());
            attributeItems.add(new AttributeItem(attributeItem1, attributeValue1));

            String attributeItem2 = getString(R.string.geometry_latitude);
            String attributeValue2 = global.getNumberUtil().rounding(mapPos.getY(), 7) + "\u00b0";
            attributeItems.add(new AttributeItem(attributeItem2, attributeValue2));

            String attributeItem3 = getString(R.string.geometry_longitude);
            String attributeValue3 = global.getNumberUtil().rounding(mapPos.getX(), 7) + "\u00b0";
            attributeItems.add(new AttributeItem(attributeItem3, attributeValue3));

            String attributeItem4 = getString(R.string.geometry_altitude);
            String attributeValue4 = global.formatDistanceUnit(mapPos.getZ());
            attributeItems.add(new AttributeItem(attributeItem4, attributeValue4));

            ProjItem currentProjection = global.getCurrentProjection();
            if (currentProjection != null) {
                ProjTransformer projTransformer = new ProjTransformer(currentProjection);
                // A null result from the transform drops the reprojection name and both coordinate
                // rows, so the list ends after the altitude row.
                ProjCoordinate epsgCrsCoordinate = projTransformer.transformWgs84ToEpsg(mapPos.getY(), mapPos.getX());
                if (epsgCrsCoordinate != null) {
                    String attributeItem5 = getString(R.string.geometry_reprojection);
                    String attributeValue5 = currentProjection.getName();
                    attributeItems.add(new AttributeItem(attributeItem5, attributeValue5));

                    if (projTransformer.isUnitDegree()) {
                        String attributeItem6 = getString(R.string.geometry_latitude);
                        String attributeValue6 = global.getNumberUtil().rounding(epsgCrsCoordinate.y, 7) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem6, attributeValue6));

                        String attributeItem7 = getString(R.string.geometry_longitude);
                        String attributeValue7 = global.getNumberUtil().rounding(epsgCrsCoordinate.x, 7) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem7, attributeValue7));
                    } else {
                        String attributeItem6 = getString(R.string.geometry_x_coordinate);
                        String attributeValue6 = global.getNumberUtil().rounding(epsgCrsCoordinate.x, 2) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem6, attributeValue6));

                        String attributeItem7 = getString(R.string.geometry_y_coordinate);
                        String attributeValue7 = global.getNumberUtil().rounding(epsgCrsCoordinate.y, 2) + projTransformer.getCrsEpsgUnitChar();
                        attributeItems.add(new AttributeItem(attributeItem7, attributeValue7));
                    }
                }
            }
        }
        return attributeItems;
    }

    /**
     * Same logic as the tracklog overload, applied to the polyline data. It needs a LineGeometry
     * with at least two vertices, and otherwise returns an empty list.
     */
    private ArrayList<AttributeItem> getAttributeItemList(GeoPolyline geoPolyline) {
        ArrayList<AttributeItem> attributeItems = new ArrayList<>();
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geoPolylineGeometry = geoJSONGeometryReader.readGeometry(geoPolyline.getPolyline_data());
        if (geoPolylineGeometry instanceof LineGeometry) {
            LineGeometry lineGeometry = (LineGeometry) geoPolylineGeometry;
            MapPosVector mapPosVector = lineGeometry.getPoses();
            if (mapPosVector.size() > 1) {
                long nCount = mapPosVector.size();
                double dAltMSL = 0.0d;
                ArrayList<LatLng> listLatLngs = new ArrayList<>();
                for (int i = 0; i < mapPosVector.size(); i++) {
                    MapPos pos = mapPosVector.get(i);
                    dAltMSL += pos.getZ();
                    double latCoor = pos.getY();
                    double lngCoor = pos.getX();
                    listLatLngs.add(new LatLng(latCoor, lngCoor));
                }
                if (listLatLngs.size() > 1) {
                    ComputerPolyline computerPolyline = new ComputerPolyline(listLatLngs);
                    // The polyline length is computed from the LatLng list built just above, so
                    // vertex order determines the result.
                    double dLength = computerPolyline.getLength();

                    String attributeItem1 = getString(R.string.gs_gid) + " (" + GeoPolyline_.gid.name + ")";
                    String attributeValue1 = String.valueOf(geoPolyline.getGid());
                    attributeItems.add(new AttributeItem(attributeItem1, attributeValue1));

                    String attributeItem2 = getString(R.string.geometry_length);
                    String attributeValue2 = global.formatDistanceUnit(dLength);
                    attributeItems.add(new AttributeItem(attributeItem2, attributeValue2));

                    String attributeItem3 = getString(R.string.geometry_vertex_count);
                    String attributeValue3 = String.valueOf(nCount);
                    attributeItems.add(new AttributeItem(attributeItem3, attributeValue3));

                    String attributeItem4 = getString(R.string.geometry_avg_altitude);
                    String attributeValue4 = global.formatDistanceUnit(dAltMSL / nCount);
                    attributeItems.add(new AttributeItem(attributeItem4, attributeValue4));
                }
            }
        }
        return attributeItems;
    }

    /**
     * Returns rows only when the polygon data parses to a PolygonGeometry with at least three
     * vertices. Perimeter and area come from ComputerPolygon over the closed ring, and area goes
     * through formatArea rather than the distance formatter.
     */
    private ArrayList<AttributeItem> getAttributeItemList(GeoPolygon geoPolygon) {
        ArrayList<AttributeItem> attributeItems = new ArrayList<>();
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geoPolygonGeometry = geoJSONGeometryReader.readGeometry(geoPolygon.getPolygon_data());
        if (geoPolygonGeometry instanceof PolygonGeometry) {
            PolygonGeometry polygonGeometry = (PolygonGeometry) geoPolygonGeometry;
            MapPosVector mapPosVector = polygonGeometry.getPoses();
            if (mapPosVector.size() > 2) {
                // The count is taken before the closing vertex is appended. A triangle therefore
                // reports 3 vertices, while the LatLng list built below holds 4 entries, with the
                // last one equal to the first.
                long nCount = mapPosVector.size();
                double dAltMSL = 0.0d;

                // Add the first point to the end of the vector to close the polygon.
                double lngCoor1 = mapPosVector.get(0).getX();
                double latCoor1 = mapPosVector.get(0).getY();
                // getPoses returns its own vector here. Appending to it only affects this method's
                // local copy used for the ring, not the parsed geometry that is displayed
                // elsewhere.
                mapPosVector.add(new MapPos(lngCoor1, latCoor1));

                ArrayList<LatLng> listLatLngs = new ArrayList<>();
                for (int i = 0; i < mapPosVector.size(); i++) {
                    MapPos pos = mapPosVector.get(i);
                    dAltMSL += pos.getZ();
                    double latCoor = pos.getY();
                    double lngCoor = pos.getX();
                    listLatLngs.add(new LatLng(latCoor, lngCoor));
                }
                if (listLatLngs.size() > 3) {
                    ComputerPolygon computerPolygon = new ComputerPolygon(listLatLngs);
                    double dPerimeter = computerPolygon.getPerimeter();
                    double dArea = computerPolygon.getArea();
                    // The sum covers every entry in the vector, including the appended closing
                    // vertex. The divisor is nCount, the count taken before that vertex was added.
                    double dAvgAlt = dAltMSL / nCount;

                    String attributeItem1 = getString(R.string.gs_gid) + " (" + GeoPolygon_.gid.name + ")";
                    String attributeValue1 = String.valueOf(geoPolygon.getGid());
                    attributeItems.add(new AttributeItem(attributeItem1, attributeValue1));

                    String attributeItem2 = getString(R.string.geometry_perimeter);
                    String attributeValue2 = global.formatDistanceUnit(dPerimeter);
                    attributeItems.add(new AttributeItem(attributeItem2, attributeValue2));

                    String attributeItem3 = getString(R.string.geometry_area);
                    // Area uses formatArea, so its unit comes from GeoUtility's area formatting
                    // rather than the distance unit used for perimeter.
                    String attributeValue3 = global.formatArea(dArea);
                    attributeItems.add(new AttributeItem(attributeItem3, attributeValue3));

                    String attributeItem4 = getString(R.string.geometry_vertex_count);
                    String attributeValue4 = String.valueOf(nCount);
                    attributeItems.add(new AttributeItem(attributeItem4, attributeValue4));

                    String attributeItem5 = getString(R.string.geometry_avg_altitude);
                    String attributeValue5 = global.formatDistanceUnit(dAvgAlt);
                    attributeItems.add(new AttributeItem(attributeItem5, attributeValue5));
                }
            }
        }
        return attributeItems;
    }

    /**
     * Builds the toolbar and the overflow menu, fills the subtitle from the layer-name extra, then
     * loads the requested feature and binds its rows. The menu listener is registered before the
     * data loads, but it checks attributeAdapter only when clicked, so it sees whatever the
     * loading step left behind.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geometry);

        // Must be assigned before any getAttributeItemList call below, because each of them
        // dereferences global.
        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);
        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        // Back simply finishes the activity. Nothing is saved here.
        imgBack.setOnClickListener(v -> finish());
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgMenuGeometryInfo = findViewById(R.id.imgMenuGeometryInfo);
        imgMenuGeometryInfo.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        imgMenuGeometryInfo.setOnClickListener(v -> {
            // Without an adapter no feature rows exist, so no sheet is shown.
            if (attributeAdapter != null) {
                AsDialogCustom asDialogCustom = new AsDialogCustom(this);
                asDialogCustom
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true);

                // The coordinate entry appears only when at least one vertex is known. Its string
                // id "1" must match the case label below, like "2" and "3".
                if (listLatLngs != null && listLatLngs.size() > 0) {
                    asDialogCustom.addSheetItem("1", R.string.fnd_input_list_hind_label, R.color.accent);
                }

                asDialogCustom
                        .addSheetItem("2", R.string.copy_all_attributes_as_text, R.color.primary_text)
                        .addSheetItem("3", R.string.copy_all_attributes_as_json, R.color.primary_text)
                        .setListener((sheetItem, position) -> {
                            switch (sheetItem.getId()) {
                                case "1":
                                    // Show coordinate
                                    CoordinateList coordinateList = new CoordinateList();
                                    // The dialog receives the field's current list, so it shows
                                    // the vertices gathered by the type branch in this method.
                                    coordinateList.setLatLngsInit(listLatLngs);
                                    coordinateList.show(getSupportFragmentManager(), CoordinateList.class.getSimpleName());
                                    break;
                                case "2":
                                    // Copy all attributes as text
                                    attributeAdapter.copyAllAsText();
                                    break;
                                case "3":
                                    // Copy all attributes as json
                                    attributeAdapter.copyAllAsJson();
                                    break;
                            }
                        })
                        .show();
            }
        });
        TooltipCompat.setTooltipText(imgMenuGeometryInfo, getString(R.string.tooltip_more_options));

        if (getIntent() != null) {
            AppCompatTextView txtSubtitle = findViewById(R.id.txtSubtitle);

            // With no layer-name extra, the subtitle view is hidden. With the extra present but
            // null, it shows "...". Otherwise the name is shown in upper case.
            if (getIntent().hasExtra(KEY_LAYER_NAME)) {
                String layerName = getIntent().getStringExtra(KEY_LAYER_NAME);
                if (layerName != null) {
                    txtSubtitle.setText(layerName.toUpperCase());
                } else {
                    txtSubtitle.setText("...");
                }
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }

            // Both extras are required. getLongExtra returns the default 0 if a value is stored
            // under another type. Type 0 matches no branch, and it leaves an empty row list bound
            // to the adapter.
            if (getIntent().hasExtra(KEY_OBJECT_GID) && getIntent().hasExtra(KEY_OBJECT_TYPE)) {
                long nGID = getIntent().getLongExtra(KEY_OBJECT_GID, 0L);
                long nGeometryType = getIntent().getLongExtra(KEY_OBJECT_TYPE, 0L);
                ArrayList<AttributeItem> attributeItems = new ArrayList<>();
                // Reset to an empty list, so the menu hides the coordinate entry whenever a lookup
                // fails or the type is unknown.
                listLatLngs = new ArrayList<>();

                // Geometry types: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
                if (nGeometryType == 2L) {
                    ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
                    GeoWaypoint geoWaypoint = controlGeoWaypoint.getById(nGID);
                    if (geoWaypoint != null) {
                        attributeItems = getAttributeItemList(geoWaypoint);
                        LatLng latLng = geoWaypoint.toLatLngData();
                        if (latLng != null) {
                            listLatLngs.add(latLng);
                        }
                    }
                } else if (nGeometryType == 3L) {
                    ControlGeoPoint controlGeoPoint = new ControlGeoPoint();
                    GeoPoint geoPoint = controlGeoPoint.getById(nGID);
                    if (geoPoint != null) {
                        attributeItems = getAttributeItemList(geoPoint);
                        LatLng latLng = geoPoint.toLatLngData();
                        if (latLng != null) {
                            listLatLngs.add(latLng);
                        }
                    }
                } else if (nGeometryType == 4L) {
                    ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
                    GeoPolyline geoPolyline = controlGeoPolyline.getById(nGID);
                    if (geoPolyline != null) {
                        // If getAttributeItemList throws, rows stay empty and listLatLngs stays
                        // the empty list. If only toListLatLngs throws, the rows are kept and the
                        // vertex list stays empty. Either way the stack trace is printed and the
                        // screen still opens.
                        try {
                            attributeItems = getAttributeItemList(geoPolyline);
                            // Replaces the empty list with the model's conversion, so the
                            // coordinate dialog shows the model's vertices and not the list built
                            // inside the overload.
                            listLatLngs = geoPolyline.toListLatLngs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (nGeometryType == 5L) {
                    ControlGeoPolygon controlGeoPolygon = new ControlGeoPolygon();
                    GeoPolygon geoPolygon = controlGeoPolygon.getById(nGID);
                    if (geoPolygon != null) {
                        try {
                            attributeItems = getAttributeItemList(geoPolygon);
                            // For polygons, the coordinate list comes from the model and does not
                            // include the closing vertex that getAttributeItemList appends
                            // locally.
                            listLatLngs = geoPolygon.toListLatLngs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (nGeometryType == 1L) {
                    // Type 1 is checked last, but the branches are mutually exclusive, so the
                    // order does not change the result.
                    ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
                    GeoTracklog geoTracklog = controlGeoTracklog.getById(nGID);
                    if (geoTracklog != null) {
                        try {
                            attributeItems = getAttributeItemList(geoTracklog);
                            listLatLngs = geoTracklog.toListLatLngs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The adapter is bound for every type value once both extras exist, even when no
                // rows were produced. The copy entries stay available in that case, with an empty
                // list behind them.
                attributeAdapter = new AttributeAdapter(this, attributeItems);
                ListView lvAttributes = findViewById(R.id.lvAttributes);
                lvAttributes.setAdapter(attributeAdapter);
            }
        }
    }

    /**
     * Runs on every resume, including right after onCreate, and passes the application object to
     * initObjectBox. The cast throws ClassCastException if the application is not an Apps
     * instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        global.initObjectBox((Apps) getApplication());
    }
}
