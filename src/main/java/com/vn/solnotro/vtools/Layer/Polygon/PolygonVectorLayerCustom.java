/*
 * Plain vector layer over PolygonDataSourceCustom that forwards database refreshes and clearing to
 * the source, and finds polygons by the GID stored in their popup metadata.
 */
package com.vn.solnotro.vtools.Layer.Polygon;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;

import java.util.List;

public class PolygonVectorLayerCustom extends VectorLayer {

    private final PolygonDataSourceCustom polygonDataSource;

    public PolygonVectorLayerCustom(PolygonDataSourceCustom dataSource) {
        super(dataSource);
        this.polygonDataSource = dataSource;
    }

    /**
     * Scans every element in order; the first whose GID equals id decides the result, and if it is
     * not a Polygon, null is returned without looking further.
     */
    private Polygon findPolygonElementById(long id) {
        VectorElementVector elementVector = polygonDataSource.getAll();
        for (int i = 0; i < elementVector.size(); i++) {
            VectorElement element = elementVector.get(i);
            if (element.getMetaDataElement("KEY_POPUP_METADATA").getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong() == id) {
                if (element instanceof Polygon) {
                    return (Polygon) element;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns a separate Polygon object built from the match's geometry, style and popup metadata.
     * It returns null when no element matches or the match is not a Polygon.
     */
    public Polygon findAndClonePolygonById(long id) {
        Polygon element = findPolygonElementById(id);
        if (element == null) return null;
        Polygon clone = new Polygon(element.getGeometry(), element.getStyle());
        clone.setMetaDataElement("KEY_POPUP_METADATA", element.getMetaDataElement("KEY_POPUP_METADATA"));
        return clone;
    }

    public PolygonDataSourceCustom getPolygonDataSource() {
        return polygonDataSource;
    }

    public void onUpdateFromDatabase(List<GeoPolygon> polygons) {
        polygonDataSource.onUpdateFromDatabase(polygons);
    }

    public void removeAllPolygon() {
        polygonDataSource.clear();
    }
}
