/*
 * Holds the lines drawn on the map and rebuilds them from database rows. Each refresh clears the
 * source, builds one line style from the stored stroke preferences, and parses each row's GeoJSON
 * into the map projection. Heights are optionally stripped, and the lines are added with their
 * popup metadata in one batch. The style builder, reader and writer are created once and reused.
 */
package com.vn.solnotro.vtools.Layer.Polyline;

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
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import java.util.List;

public class PolylineDataSourceCustom extends LocalVectorDataSource {
    private final LineStyleBuilder lineStyleBuilder;

    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;
    private final Context context;

    public PolylineDataSourceCustom(MapViewCustom mapView) {
        // The reader and writer both use this source's projection, so writing and rereading a
        // geometry keeps its coordinates and differs only in Z.
        super(mapView.getProjectionBase());
        context = mapView.getContext();

        lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2);

        geometryReader = new GeoJSONGeometryReader();
        geometryReader.setTargetProjection(getProjection());

        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        geometryWriter.setZ(false);

    }

    public void onUpdateFromDatabase(List<GeoPolyline> geoPolylines) {
        // Cleared before the size check, so an empty list empties the layer.
        clear();
        if (geoPolylines.size() > 0) {

            // Preferences are read on every refresh, so a new width or colour applies at the next
            // update; the width defaults to 2.
            lineStyleBuilder.setWidth(PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_WIDTH", 2));
            lineStyleBuilder.setColor(new Color(PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_COLOR", AppPreferences.DEFAULT_POLYLINE_STROKE_COLOR)));
            LineStyle lineStyle = lineStyleBuilder.buildStyle();

            // The flag defaults to false, so heights are dropped unless the preference is set.
            boolean is3D = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false);

            VectorElementVector elementVector = new VectorElementVector();
            for (GeoPolyline polyline : geoPolylines) {
                Geometry lineGeometry = geometryReader.readGeometry(polyline.getPolyline_data());
                if(!is3D){
                    // Round-trip through the writer (Z disabled) to drop the height component
                    lineGeometry = geometryReader.readGeometry(geometryWriter.writeGeometry(lineGeometry));
                }
                // Results that are not a LineGeometry are skipped; the attached metadata carries
                // the GID that the polyline layer's lookup matches on.
                if (lineGeometry instanceof LineGeometry) {
                    Line line1 = new Line((LineGeometry) lineGeometry, lineStyle);
                    line1.setMetaDataElement("KEY_POPUP_METADATA", polyline.toPropertiesData(context));
                    elementVector.add(line1);
                }
            }
            addAll(elementVector);
        }
    }
}
