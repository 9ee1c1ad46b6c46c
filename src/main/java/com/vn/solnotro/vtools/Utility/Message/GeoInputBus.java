/*
 * Wraps one GeoSurvey fixed at construction. The constructor accepts null without checking.
 */
package com.vn.solnotro.vtools.Utility.Message;

import com.vn.solnotro.vtools.Database.Models.GeoSurvey;

public class GeoInputBus {

    private final GeoSurvey geoSurvey;

    public GeoInputBus(GeoSurvey geoSurvey) {
        this.geoSurvey = geoSurvey;
    }

    public GeoSurvey getGeoSurvey() {
        return this.geoSurvey;
    }

}
