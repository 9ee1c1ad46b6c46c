/*
 * Plain vector layer over PolylineDataSourceCustom that forwards database refreshes and clearing
 * to the source, and finds lines by the GID stored in their popup metadata.
 */
package com.vn.solnotro.vtools.Layer.Polyline;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;

import java.util.List;

public class PolylineVectorLayerCustom extends VectorLayer {

    private final PolylineDataSourceCustom polylineDataSource;

    public PolylineVectorLayerCustom(PolylineDataSourceCustom dataSource) {
        super(dataSource);
        this.polylineDataSource = dataSource;
    }

    /**
     * Scans every element in order; the first whose GID equals id decides the result, and if it is
     * not a Line, null is returned without looking further.
     */
    private Line findPolylineElementById(long id) {
        VectorElementVector elementVector = polylineDataSource.getAll();
        for (int i = 0; i < elementVector.size(); i++) {
            VectorElement element = elementVector.get(i);
            if (element.getMetaDataElement("KEY_POPUP_METADATA").getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong() == id) {
                if (element instanceof Line) {
                    return (Line) element;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns a separate Line object built from the match's geometry, style and popup metadata. It
     * returns null when no element matches or the match is not a Line.
     */
    public Line findAndClonePolylineById(long id) {
        Line element = findPolylineElementById(id);
        if (element == null) return null;
        Line clone = new Line(element.getGeometry(), element.getStyle());
        clone.setMetaDataElement("KEY_POPUP_METADATA", element.getMetaDataElement("KEY_POPUP_METADATA"));
        return clone;
    }

    public PolylineDataSourceCustom getPolylineDataSource() {
        return polylineDataSource;
    }

    public void onUpdateFromDatabase(List<GeoPolyline> polylines) {
        polylineDataSource.onUpdateFromDatabase(polylines);
    }

    public void removeAllPolyline() {
        polylineDataSource.clear();
    }
}
