/*
 * Carries a list of photo URIs that is fixed at construction, plus a survey set later.
 */
package com.vn.solnotro.vtools.Utility.Message;

import android.net.Uri;

import com.vn.solnotro.vtools.Database.Models.GeoSurvey;

import java.util.ArrayList;

public class PhotoOutputBus {

    private GeoSurvey geoSurvey;
    private final ArrayList<Uri> uriPhotoList;

    /**
     * The survey stays null until setGeoSurvey is called.
     */
    public PhotoOutputBus(ArrayList<Uri> uriPhotoList) {
        this.uriPhotoList = uriPhotoList;
    }

    public GeoSurvey getGeoSurvey() {
        return this.geoSurvey;
    }

    public ArrayList<Uri> getUriPhotoList() {
        return this.uriPhotoList;
    }

    public void setGeoSurvey(GeoSurvey geoSurvey) {
        this.geoSurvey = geoSurvey;
    }

}
