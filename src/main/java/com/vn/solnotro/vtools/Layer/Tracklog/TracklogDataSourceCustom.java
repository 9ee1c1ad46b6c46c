/*
 * Turns stored tracklogs into styled line elements on the map. The constructor sets up a shared
 * round-join line style and a GeoJSON reader and writer bound to the map's base projection.
 * onUpdateFromDatabase then replaces all elements with one line per tracklog, reading stroke width
 * and color from preferences on every call.
 */
package com.vn.solnotro.vtools.Layer.Tracklog;

import android.content.Context;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.graphics.Color;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import java.util.List;

public class TracklogDataSourceCustom extends LocalVectorDataSource {
    private final LineStyleBuilder lineStyleBuilder;
    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;
    private final Context context;

    public TracklogDataSourceCustom(MapViewCustom mapViewCustom) {
        super(mapViewCustom.getProjectionBase());
        this.context = mapViewCustom.getContext();
        // style
        lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2.0f);

        // Reader
        geometryReader = new GeoJSONGeometryReader();
        // The reader's target and the writer's source use the same projection, so the 2D round
        // trip below changes nothing but the Z values.
        geometryReader.setTargetProjection(getProjection());

        // Writer
        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        // Writer output has no Z; this is what strips heights in the 2D round trip.
        geometryWriter.setZ(false);
    }

    public void onUpdateFromDatabase(List<GeoTracklog> lstTracklog) {
        // Everything is cleared first, so an empty list leaves the source empty and repeated
        // updates never duplicate earlier lines.
        clear();
        if (lstTracklog.size() > 0) {
            // The style is rebuilt on each call, so preference changes show on the next update;
            // the defaults are width 2 and the green-sea color.
            lineStyleBuilder.setWidth(PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_STROKE_WIDTH", 2));
            lineStyleBuilder.setColor(new Color(PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_STROKE_COLOR", AppPreferences.GREEN_SEA_COLOR)));

            LineStyle lineStyle = lineStyleBuilder.buildStyle();
            // Without 3D objects the geometry is rewritten without its Z values
            boolean isOnlyShow3D = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false);
            VectorElementVector vectorElementVector = new VectorElementVector();
            for (GeoTracklog tracklog : lstTracklog) {
                Geometry trackGeometry = geometryReader.readGeometry(tracklog.getTrack_data());
                if (!isOnlyShow3D) {
                    // Writing with Z off and reading the text back yields the same track without
                    // heights.
                    String geomWrite2d = geometryWriter.writeGeometry(trackGeometry);
                    trackGeometry = geometryReader.readGeometry(geomWrite2d);
                }
                // Geometry that is not a line, such as a point or polygon, is skipped silently.
                if (trackGeometry instanceof LineGeometry) {
                    Line lineGeom = new Line((LineGeometry) trackGeometry, lineStyle);
                    // Popup data is attached under this key so it can be looked up from the line
                    // later.
                    lineGeom.setMetaDataElement("KEY_POPUP_METADATA", tracklog.toPropertiesData(context));
                    vectorElementVector.add(lineGeom);
                }
            }
            // All lines are added in a single call after the loop.
            addAll(vectorElementVector);
        }
    }
}
