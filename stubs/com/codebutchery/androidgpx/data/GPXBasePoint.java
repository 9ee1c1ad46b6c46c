// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a GPX point
// with position, elevation, name, description and time.
package com.codebutchery.androidgpx.data;

import java.util.Date;

public class GPXBasePoint {

    private final Float latitude;
    private final Float longitude;
    private Float elevation;
    private String name;
    private String description;
    private Date timeStamp;

    public GPXBasePoint(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }
}
