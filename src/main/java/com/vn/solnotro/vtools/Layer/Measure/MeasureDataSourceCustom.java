/*
 * Local vector store for the measure layer: it is built in the map view's base projection and
 * keeps that view's Context for the layer's dialogs and toasts.
 */
package com.vn.solnotro.vtools.Layer.Measure;

import android.content.Context;

import com.carto.datasources.LocalVectorDataSource;
import com.vn.solnotro.vtools.Layer.MapViewCustom;

public class MeasureDataSourceCustom extends LocalVectorDataSource {

  private final Context context;

  public MeasureDataSourceCustom(MapViewCustom mapView) {
    super(mapView.getProjectionBase());
    this.context = mapView.getContext();
  }

  public Context getContext() {
    return context;
  }
}
