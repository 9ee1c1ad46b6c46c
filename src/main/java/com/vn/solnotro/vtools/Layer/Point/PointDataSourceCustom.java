/*
 * Turns saved GeoPoint records into map markers. onUpdateFromDatabase clears the source and
 * rebuilds the shared marker style from current preferences (size, icon, anchor, orientation). It
 * then parses each point's stored GeoJSON, keeps only point geometries, and adds all markers with
 * popup metadata in one addAll call.
 */
package com.vn.solnotro.vtools.Layer.Point;

import android.content.Context;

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
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import java.util.List;

public class PointDataSourceCustom extends LocalVectorDataSource {

    private final Context context;
    /**
     * One builder is reused across reloads; each update sets its size, bitmap, anchor and
     * orientation again before building the style.
     */
    private final MarkerStyleBuilder markerStyleBuilder;
    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;

    public PointDataSourceCustom(MapViewCustom mapView) {
        super(mapView.getProjectionBase());
        this.context = mapView.getContext();
        AnimationStyleBuilder builderAnimation_old = new AnimationStyleBuilder();
        builderAnimation_old.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        builderAnimation_old.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_POINT_SIZE", 40));
        markerStyleBuilder.setAnimationStyle(builderAnimation_old.buildStyle());
        geometryReader = new GeoJSONGeometryReader();
        // The reader converts parsed GeoJSON into the data source's projection, and the writer
        // converts back, so the round trip below stays consistent.
        geometryReader.setTargetProjection(getProjection());
        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        geometryWriter.setZ(false);
    }

    public Context getContext() {
        return context;
    }

    public void onUpdateFromDatabase(List<GeoPoint> geoPoints) {
        clear();
        // Size is read again on every update, so a changed preference takes effect on the next
        // reload; 40 is used when it was never set.
        markerStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_POINT_SIZE", 40));
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(context, AppPreferences.getPointMarkerResource())));
        // Marker types below 7 are anchored at (0, -1), so the bitmap's bottom centre sits on the
        // point, and they face the camera; other types are centred and lie on the ground plane.
        if (PreferencesManager.getInt("KEY_PREFERENCES_POINT_MARKER_TYPE", 1) < 7) {
            markerStyleBuilder.setAnchorPoint(0f, -1f);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
        } else {
            markerStyleBuilder.setAnchorPoint(0f, 0f);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND);
        }
        // An empty list leaves the source cleared, with no style built.
        if (geoPoints.size() > 0) {
            final MarkerStyle pointStyle = markerStyleBuilder.buildStyle();
            final VectorElementVector vectorElementVector = new VectorElementVector();
            for (GeoPoint geoPoint : geoPoints) {
                final Geometry geometry = geometryReader.readGeometry(geoPoint.getPoint_data());
                // Writing with Z turned off and reading again drops any Z value, so markers are
                // built from 2D positions; geometries that are not points are skipped below.
                final Geometry pointGeometry = geometryReader.readGeometry(geometryWriter.writeGeometry(geometry));
                if (pointGeometry instanceof PointGeometry) {
                    VectorElement vectorElement = new Marker(pointGeometry.getCenterPos(), pointStyle);
                    // Lấy metadata
                    vectorElement.setMetaDataElement("KEY_POPUP_METADATA", geoPoint.toPropertiesData(context));
                    vectorElementVector.add(vectorElement);
                }
            }
            // All markers are added in one call rather than one by one.
            addAll(vectorElementVector);// Add all element
        }
    }
}
