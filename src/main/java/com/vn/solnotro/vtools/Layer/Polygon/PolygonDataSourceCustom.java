/*
 * Holds the polygons drawn on the map and rebuilds them from database rows. Each refresh clears
 * the source, builds one style from the stored stroke and fill preferences, and parses each row's
 * GeoJSON into the map projection. Heights are optionally stripped, and the polygons are added
 * with their popup metadata in one batch. The style builders, reader and writer are created once
 * and reused across refreshes.
 */
package com.vn.solnotro.vtools.Layer.Polygon;

import android.content.Context;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import java.util.List;

public class PolygonDataSourceCustom extends LocalVectorDataSource {
    private final PolygonStyleBuilder polygonStyleBuilder;

    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;
    private final Context context;
    private final LineStyleBuilder lineStyleBuilder;

    public PolygonDataSourceCustom(MapViewCustom mapView) {
        // The reader's target and the writer's source both use this source's projection, so a
        // written geometry reads back into the same coordinates and only the Z setting differs.
        super(mapView.getProjectionBase());
        context = mapView.getContext();

        // Round joins and the stretch factor stay fixed here; width and colour are set on each
        // refresh.
        lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2);

        polygonStyleBuilder = new PolygonStyleBuilder();

        geometryReader = new GeoJSONGeometryReader();
        geometryReader.setTargetProjection(getProjection());

        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        geometryWriter.setZ(false);

    }

    public void onUpdateFromDatabase(List<GeoPolygon> geoPolygons) {
        // Clearing runs before the size check, so an empty list leaves the layer empty rather than
        // keeping the old polygons.
        clear();
        if (geoPolygons.size() > 0) {

            // Preferences are read on every refresh, so a changed stroke width or colour takes
            // effect at the next update; the width defaults to 2 when unset.
            lineStyleBuilder.setWidth(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_WIDTH", 2));
            lineStyleBuilder.setColor(new Color(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_COLOR", AppPreferences.DEFAULT_POLYGON_STROKE_COLOR)));
            LineStyle lineStyle = lineStyleBuilder.buildStyle();

            polygonStyleBuilder.setLineStyle(lineStyle);
            polygonStyleBuilder.setColor(new Color(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_FILL_COLOR", AppPreferences.DEFAULT_POLYGON_FILL_COLOR)));
            // One style instance is shared by every polygon added in this pass.
            PolygonStyle style = polygonStyleBuilder.buildStyle();

            // The flag defaults to false, so heights are dropped unless the preference is set.
            boolean is3D = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false);

            VectorElementVector elementVector = new VectorElementVector();
            for (GeoPolygon polygon : geoPolygons) {
                Geometry polygonGeometry = geometryReader.readGeometry(polygon.getPolygon_data());
                if (!is3D) {
                    // Round-trip through the writer (Z disabled) to drop the height component
                    polygonGeometry = geometryReader.readGeometry(geometryWriter.writeGeometry(polygonGeometry));
                }
                // Geometries that are not a PolygonGeometry are left out; the popup metadata
                // attached here is where the polygon layer's id lookup reads the GID.
                if (polygonGeometry instanceof PolygonGeometry) {
                    Polygon polygon1 = new Polygon((PolygonGeometry) polygonGeometry, style);
                    polygon1.setMetaDataElement("KEY_POPUP_METADATA", polygon.toPropertiesData(context));
                    elementVector.add(polygon1);
                }
            }
            addAll(elementVector);
        }
    }
}
