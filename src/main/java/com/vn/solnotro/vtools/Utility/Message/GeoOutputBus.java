/*
 * Wraps one GeoSurvey fixed at construction. The reference is final and may be null, since nothing
 * checks it.
 */
package com.vn.solnotro.vtools.Utility.Message;

import com.vn.solnotro.vtools.Database.Models.GeoSurvey;

public class GeoOutputBus {

    private final GeoSurvey geoSurvey;

    public GeoOutputBus(GeoSurvey geoSurvey) {
        this.geoSurvey = geoSurvey;
    }

    public GeoSurvey getGeoSurvey() {
        return this.geoSurvey;
    }

}
