/*
 * GeoJSON vector-tile source whose tiles cover zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Point;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class PointLabelSourceCustom extends GeoJSONVectorTileDataSource {
  public PointLabelSourceCustom() {
    super(6, 22);
  }
}
