/*
 * Local vector data source in the map view's base projection that keeps the view's context for the
 * editing layer's dialogs, toasts and activity launches.
 */
package com.vn.solnotro.vtools.Layer.Editable;

import android.content.Context;

import com.carto.datasources.LocalVectorDataSource;
import com.vn.solnotro.vtools.Layer.MapViewCustom;

public class EditableDataSourceCustom extends LocalVectorDataSource {
    private final Context context;

    public EditableDataSourceCustom(MapViewCustom mapView) {
        super(mapView.getProjectionBase());
        this.context = mapView.getContext();
    }

    public Context getContext() {
        return this.context;
    }
}
