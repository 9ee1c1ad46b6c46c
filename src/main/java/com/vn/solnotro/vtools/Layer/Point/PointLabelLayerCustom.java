/*
 * Vector-tile layer for point labels that preloads nearby tiles and shows only between zoom 6 and
 * 22, matching its source's range.
 */
package com.vn.solnotro.vtools.Layer.Point;

import com.carto.core.MapRange;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class PointLabelLayerCustom extends VectorTileLayer {
  public PointLabelLayerCustom(PointLabelSourceCustom dataSource, VectorTileDecoder decoder) {
    super(dataSource, decoder);
    setPreloading(true);
    setVisibleZoomRange(new MapRange(6f, 22f));
  }
}
