/*
 * Holds waypoint markers in a local KD-tree-indexed source that uses the map view's base
 * projection. Each update replaces the whole content. It clears the source, then reapplies size,
 * bitmap, anchor and orientation from preferences to a builder kept across updates. Finally it
 * builds one style and adds a marker for each waypoint whose GeoJSON reads as a point.
 */
package com.vn.solnotro.vtools.Layer.Waypoint;

import android.content.Context;
import android.graphics.Bitmap;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;

import java.util.List;

public class WaypointDataSourceCustom extends LocalVectorDataSource {
    private final Context context;
    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;
    /**
     * The builder is kept across updates so its animation style is set only once. Size, bitmap,
     * anchor and orientation are overwritten on every update.
     */
    private final MarkerStyleBuilder markerStyleBuilder;

    public WaypointDataSourceCustom(MapViewCustom mapView) {
        super(mapView.getProjectionBase(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        context = mapView.getContext();
        AnimationStyleBuilder animBuilder = new AnimationStyleBuilder();
        animBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        markerStyleBuilder = new MarkerStyleBuilder();
        // Falls back to 60 when the preference is absent, and is read again on each update.
        markerStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_SIZE", 60));
        markerStyleBuilder.setAnimationStyle(animBuilder.buildStyle());

        geometryReader = new GeoJSONGeometryReader();
        // The reader converts into this source's projection and the writer converts out of it, so
        // both work in the same space.
        geometryReader.setTargetProjection(getProjection());
        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        geometryWriter.setZ(false);
    }

    public Context getContext() {
        return context;
    }

    public void onUpdateFromDatabase(List<GeoWaypoint> waypoints) {
        // Clearing comes first, so an empty list leaves the source empty, not holding stale
        // markers.
        this.clear();
        markerStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_SIZE", 60));
        Bitmap bitmap = new DrawablesUtil().getBitmap(getContext(), AppPreferences.getWaypointMarkerResource());
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        int rotationType = PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_MARKER_TYPE", 1);
        // Types below 7 anchor at the bottom center and face the camera; 7 and above are centered
        // and lie flat on the ground. The default, 1, gives the upright pin.
        if (rotationType < 7) {
            markerStyleBuilder.setAnchorPoint(0, -1);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
        } else {
            markerStyleBuilder.setAnchorPoint(0, 0);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND);
        }

        if (waypoints.size() > 0) {
            VectorElementVector elementVector = new VectorElementVector();
            // The style is built once per update, so every marker added in this pass shares it.
            MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
            for (GeoWaypoint waypoint : waypoints) {
                Geometry geometry = geometryReader.readGeometry(waypoint.getWaypoint_data());
                // The parsed geometry is written back to GeoJSON and read again. Only a result
                // that is a PointGeometry becomes a marker, so line or polygon waypoints are
                // skipped.
                Geometry toQueryGeometry = geometryReader.readGeometry(geometryWriter.writeGeometry(geometry));
                if (toQueryGeometry instanceof PointGeometry) {
                    Marker marker = new Marker(toQueryGeometry.getCenterPos(), markerStyle);
                    // Stored under the key the cluster builder copies onto single-element
                    // clusters.
                    marker.setMetaDataElement("KEY_POPUP_METADATA", waypoint.toPropertiesData(getContext()));
                    elementVector.add(marker);
                }
            }
            // All markers are added in one batch after the loop.
            this.addAll(elementVector);
        }
    }
}
