/*
 * Vector layer that keeps its TracklogDataSourceCustom and forwards work to it.
 * onUpdateFromDatabase rebuilds the lines from a tracklog list, and removeAllTracklog removes
 * every line by clearing the source.
 */
package com.vn.solnotro.vtools.Layer.Tracklog;

import com.carto.layers.VectorLayer;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;

import java.util.List;

public class TracklogVectorLayerCustom extends VectorLayer {
    private final TracklogDataSourceCustom tracklogDataSource;
    public TracklogVectorLayerCustom(TracklogDataSourceCustom tracklogDataSource) {
        super(tracklogDataSource);
        this.tracklogDataSource = tracklogDataSource;
    }

    public TracklogDataSourceCustom getTracklogDataSource() {
        return tracklogDataSource;
    }

    public void onUpdateFromDatabase(List<GeoTracklog> lstTrack) {
        tracklogDataSource.onUpdateFromDatabase(lstTrack);
    }

    public void removeAllTracklog() {
        tracklogDataSource.clear();
    }
}
