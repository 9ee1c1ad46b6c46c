/*
 * Turns WMS feature-info results into styled map elements. The constructor builds one style per
 * geometry kind once. setInfoData clears the source, wraps each feature's geometry in the matching
 * element, attaches a metadata object built by getProperties, and adds the batch. The polygon
 * style reuses the line style for its outline, and the collection style reuses all three, so every
 * kind shares the same colour scheme.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.Layer.MapViewCustom;

public class WmsInfoSourceCustom extends LocalVectorDataSource {

    private final GeometryCollectionStyle collectionStyle;
    private final LineStyle lineStyle;
    private final PointStyle pointStyle;
    private final PolygonStyle polygonStyle;

    public WmsInfoSourceCustom(MapViewCustom map) {
        super(map.getProjectionBase());

        // The fill colour carries an alpha byte in its #AARRGGBB form, so polygon interiors are
        // drawn translucent, while points and lines use the opaque six-digit main colour.
        Color fillColor = new Color(android.graphics.Color.parseColor("#4A0984E3"));
        Color mainColor = new Color(android.graphics.Color.parseColor("#E84393"));

        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setSize(23);
        pointStyleBuilder.setColor(mainColor);
        this.pointStyle = pointStyleBuilder.buildStyle();

        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setWidth((float) 2.3);
        lineStyleBuilder.setColor(mainColor);
        this.lineStyle = lineStyleBuilder.buildStyle();

        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setColor(fillColor);
        polygonStyleBuilder.setLineStyle(lineStyle);
        this.polygonStyle = polygonStyleBuilder.buildStyle();

        GeometryCollectionStyleBuilder styleBuilder = new GeometryCollectionStyleBuilder();
        styleBuilder.setPointStyle(pointStyle);
        styleBuilder.setLineStyle(lineStyle);
        styleBuilder.setPolygonStyle(polygonStyle);
        this.collectionStyle = styleBuilder.buildStyle();
    }

    /**
     * Builds the popup metadata: each property becomes its own one-key object in an array, and the
     * title and description are added beside that array. For example, properties {name: "A", code:
     * "7"} give [{name: "A"}, {code: "7"}] under KEY_PROPERTIES_ATTRIBUTE_ARRAY. A null properties
     * value yields an empty array.
     */
    private Variant getProperties(Variant properties, String wmsTitle, String wmsDesc) {

        VariantArrayBuilder variantArrayBuilder = new VariantArrayBuilder();
        if(properties != null) {
            for (int i = 0; i < properties.getObjectKeys().size(); i++) {
                String key = properties.getObjectKeys().get(i);

                VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
                // Values are read back with getString and stored as strings in the popup data.
                variantObjectBuilder.setString(key, properties.getObjectElement(key).getString());
                variantArrayBuilder.addVariant(variantObjectBuilder.buildVariant());
            }
        }

        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        variantObjectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", wmsTitle);
        variantObjectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", wmsDesc);
        // The description is stored twice, under the popup key and the attribute key, so both keys
        // hold it.
        variantObjectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", wmsDesc);
        variantObjectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", variantArrayBuilder.buildVariant());

        return variantObjectBuilder.buildVariant();

    }

    void setInfoData(String wmsTitle, String wmsDesc, FeatureCollection features) {
        // Clearing first makes each call replace the previous results rather than add to them.
        clear();

        VectorElementVector vectorElementVector = new VectorElementVector();

        for(int i = 0; i < features.getFeatureCount(); i++) {
            Feature feature = features.getFeature(i);
            Geometry geometry = feature.getGeometry();

            VectorElement element = null;
            if(geometry instanceof PointGeometry) { //Point
                element = new Point((PointGeometry) geometry, pointStyle);
            } else if(geometry instanceof LineGeometry) { //Line
                element = new Line((LineGeometry) geometry, lineStyle);
            } else if(geometry instanceof PolygonGeometry) { //Polygon
                element = new Polygon((PolygonGeometry) geometry, polygonStyle);
            } else if(geometry instanceof MultiGeometry) {
                element = new GeometryCollection((MultiGeometry) geometry, collectionStyle);
            }

            // A geometry of any other kind leaves element null, and that feature is skipped.
            if(element != null) {
                element.setMetaDataElement("KEY_POPUP_METADATA", getProperties(feature.getProperties(), wmsTitle, wmsDesc));
                vectorElementVector.add(element);
            }

        }

        // Elements are gathered in one vector and added together after the loop.
        this.addAll(vectorElementVector);
    }

}
