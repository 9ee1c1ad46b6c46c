/*
 * In-memory vector source for GeoJSON elements with a k-d tree spatial index. addListElement
 * appends without clearing, so repeated calls accumulate elements.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public class GeojsonDataSourceCustom extends LocalVectorDataSource {
    public GeojsonDataSourceCustom(Projection proj) {
        super(proj, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }

     void addListElement(VectorElementVector listElement){
         addAll(listElement);
    }

}
