/*
 * Shows the survey lines and forwards each public call straight to its SurveyDataSourceCustom.
 * Those data source methods are package-private, so code elsewhere changes the lines only through
 * this layer. The same order applies here: initTrackLine must be called before updateLocation.
 */
package com.vn.solnotro.vtools.Layer.Survey;

import android.location.Location;

import com.carto.core.MapBounds;
import com.carto.layers.VectorLayer;
import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.ArrayList;

public class SurveyVectorLayerCustom extends VectorLayer {
    private final SurveyDataSourceCustom surveyDataSource;

    public SurveyVectorLayerCustom(SurveyDataSourceCustom dataSource) {
        super(dataSource);
        surveyDataSource = dataSource;
    }

    /**
     * Returns the bounds of all elements currently in the source, which covers every kept track
     * segment.
     */
    public MapBounds getDataExtent() {
        return surveyDataSource.getDataExtent();
    }

    public void initMagicalLine(ArrayList<LatLng> listPoint) {
        surveyDataSource.initMagicalLine(listPoint);
    }

    public void initSurveyLine(ArrayList<LatLng> listPoint) {
        surveyDataSource.initSurveyLine(listPoint);
    }

    public void initTrackLine(ArrayList<LatLng> listPoint) {
        surveyDataSource.initTrackLine(listPoint);
    }

    public void removeMagicalLine() {
        surveyDataSource.removeMagicalLine();
    }

    public void updateLocation(Location location) {
        surveyDataSource.updateLocation(location);
    }
}
