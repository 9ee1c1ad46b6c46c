/*
 * Carries photo URIs together with an optional survey and a quick-viewer flag. The list is fixed
 * at construction, while the survey and the flag can be changed later through setters.
 */
package com.vn.solnotro.vtools.Utility.Message;

import android.net.Uri;

import com.vn.solnotro.vtools.Database.Models.GeoSurvey;

import java.util.ArrayList;

public class PhotoInputBus {

    private final ArrayList<Uri> uriPhotoList;
    private GeoSurvey geoSurvey;
    private boolean isQuickViewer;

    /**
     * The flag starts false and the survey starts null. A receiver that reads getGeoSurvey must
     * allow for null unless the sender called setGeoSurvey.
     */
    public PhotoInputBus(ArrayList<Uri> uriPhotoList) {
        this.uriPhotoList = uriPhotoList;
        this.isQuickViewer = false;
    }

    public GeoSurvey getGeoSurvey() {
        return this.geoSurvey;
    }

    public ArrayList<Uri> getUriPhotoList() {
        return this.uriPhotoList;
    }

    public boolean isQuickViewer() {
        return this.isQuickViewer;
    }

    public void setGeoSurvey(GeoSurvey geoSurvey) {
        this.geoSurvey = geoSurvey;
    }

    public void setQuickViewer(boolean isQuickViewer) {
        this.isQuickViewer = isQuickViewer;
    }

}
