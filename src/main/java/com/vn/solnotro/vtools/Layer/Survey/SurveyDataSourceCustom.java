/*
 * Keeps the lines of a survey in memory: a track line that grows with each location fix, a survey
 * line and a magical line, each with its own style. Points arrive as latitude and longitude and
 * are converted with the map's base projection. initTrackLine must run before updateLocation,
 * which reads the current track line. The track is split into segments of at most 200 points. Each
 * segment is added as its own line, so earlier segments stay in the source.
 */
package com.vn.solnotro.vtools.Layer.Survey;

import android.location.Location;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.projections.Projection;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.ArrayList;

public class SurveyDataSourceCustom extends LocalVectorDataSource {
    private Line surveyElement;
    private Line trackElement;
    private Line magicalElement;
    private final Projection projection;
    /**
     * The most points a track segment holds before updateLocation starts a new segment.
     */
    private final int LIMIT_SEGMENT_SIZE = 200;
    private MapPosVector mapPosVector;
    // line style
    private final LineStyle lineStyleTrack;
    private final LineStyle lineStyleSurvey;
    private final LineStyle lineStyleMagical;

    public SurveyDataSourceCustom(MapViewCustom mapView) {
        super(mapView.getProjectionBase());
        this.projection = this.getProjection();
        //Update line style
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // One builder serves all three styles, and only the color changes between buildStyle
        // calls. Join type, stretch and width are therefore the same for the track, survey and
        // magical lines.
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2.0f);
        lineStyleBuilder.setWidth(3);
        lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#E67E22")));
        lineStyleTrack = lineStyleBuilder.buildStyle();
        lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#F44336")));
        lineStyleSurvey = lineStyleBuilder.buildStyle();
        lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#0FEB0E")));
        lineStyleMagical = lineStyleBuilder.buildStyle();

        // Starts empty so the field is not null before updateLocation first replaces it.
        mapPosVector = new MapPosVector();
    }

    /**
     * Converts the points in list order; an empty list yields an empty vector.
     */
    private MapPosVector getMapPosVector(ArrayList<LatLng> listPoint) {
        MapPosVector tmpMapPosVector = new MapPosVector();
        for (LatLng latLng : listPoint) {
            tmpMapPosVector.add(projection.fromLatLong(latLng.getLat(), latLng.getLng()));
        }
        return tmpMapPosVector;
    }


    /**
     * Replaces any previous magical line and leaves the survey and track lines in place.
     */
    void initMagicalLine(ArrayList<LatLng> listPoint) {
        if (magicalElement != null) {
            this.remove(magicalElement);
        }
        magicalElement = new Line(getMapPosVector(listPoint), lineStyleMagical);
        this.add(magicalElement);
    }

    /**
     * Removes the current track line as well as any previous survey line before adding the new
     * survey line. trackElement still holds its reference after the removal.
     */
    void initSurveyLine(ArrayList<LatLng> listPoint) {
        if (trackElement != null) {
            this.remove(trackElement);
        }
        if (surveyElement != null) {
            this.remove(surveyElement);
        }
        surveyElement = new Line(getMapPosVector(listPoint), lineStyleSurvey);
        this.add(surveyElement);
    }

    /**
     * clear() empties the whole source, including the survey line, the magical line and earlier
     * track segments. The new track then starts from the given points alone.
     */
    void initTrackLine(ArrayList<LatLng> listPoint) {
        if (trackElement != null) {
            this.remove(trackElement);
        }
        this.clear();
        mapPosVector.clear();
        trackElement = new Line(getMapPosVector(listPoint), lineStyleTrack);
        this.add(trackElement);
    }

    void removeMagicalLine() {
        if (magicalElement != null) {
            this.remove(magicalElement);
            this.magicalElement = null;
        }
    }

    /**
     * Needs trackElement to have been set by initTrackLine. Example: with 150 points the new
     * position is appended, giving 151. With 200 points, a new two-point line from the last point
     * to the new one is added, and the full segment stays as it was.
     */
    void updateLocation(Location location) {
        MapPos mapPos = projection.fromLatLong(location.getLatitude(), location.getLongitude());
        mapPosVector = trackElement.getPoses();
        if (mapPosVector.size() < LIMIT_SEGMENT_SIZE) {
            mapPosVector.add(mapPos);
            trackElement.setPoses(mapPosVector);
        } else {
            // segment full: start a new line from the last point
            MapPos endPos = mapPosVector.get((int) (mapPosVector.size() - 1));
            mapPosVector.clear();
            mapPosVector.add(endPos);
            mapPosVector.add(mapPos);
            trackElement = new Line(mapPosVector, lineStyleTrack);
            this.add(trackElement);
        }
    }
}
