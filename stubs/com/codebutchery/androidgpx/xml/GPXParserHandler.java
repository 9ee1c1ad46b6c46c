// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a SAX handler
// that builds GPX waypoints, routes and tracks and reports each to the listener as it closes.
package com.codebutchery.androidgpx.xml;

import com.codebutchery.androidgpx.data.GPXBasePoint;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class GPXParserHandler extends DefaultHandler {

    private GPXListeners.GPXParserProgressListener listener;
    private final StringBuilder text = new StringBuilder();
    private GPXBasePoint point;
    private GPXRoute route;
    private GPXTrack track;
    private GPXSegment segment;
    private int wayPoints, routePoints, routes, trackPoints, segments, tracks;

    public void setListener(GPXListeners.GPXParserProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        text.setLength(0);
        switch (name(localName, qName)) {
            case "wpt":
                point = new GPXWayPoint(coordinate(attributes, "lat"), coordinate(attributes, "lon"));
                break;
            case "rtept":
                point = new GPXRoutePoint(coordinate(attributes, "lat"), coordinate(attributes, "lon"));
                break;
            case "trkpt":
                point = new GPXTrackPoint(coordinate(attributes, "lat"), coordinate(attributes, "lon"));
                break;
            case "rte":
                route = new GPXRoute();
                break;
            case "trk":
                track = new GPXTrack();
                break;
            case "trkseg":
                segment = new GPXSegment();
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        text.setLength(0);
        switch (name(localName, qName)) {
            case "wpt":
                if (listener != null) listener.onGpxNewWayPointParsed(wayPoints++, (GPXWayPoint) point);
                point = null;
                break;
            case "rtept":
                route.addPoint((GPXRoutePoint) point);
                if (listener != null) listener.onGpxNewRoutePointParsed(routePoints++, (GPXRoutePoint) point);
                point = null;
                break;
            case "trkpt":
                segment.addPoint((GPXTrackPoint) point);
                if (listener != null) listener.onGpxNewTrackPointParsed(trackPoints++, (GPXTrackPoint) point);
                point = null;
                break;
            case "rte":
                if (listener != null) listener.onGpxNewRouteParsed(routes++, route);
                route = null;
                break;
            case "trkseg":
                track.addSegment(segment);
                if (listener != null) listener.onGpxNewSegmentParsed(segments++, segment);
                segment = null;
                break;
            case "trk":
                if (listener != null) listener.onGpxNewTrackParsed(tracks++, track);
                track = null;
                break;
            case "ele":
                if (point != null) point.setElevation(Float.parseFloat(value));
                break;
            case "time":
                if (point != null) point.setTimeStamp(date(value));
                break;
            case "name":
                if (point != null) point.setName(value);
                else if (route != null) route.setName(value);
                else if (track != null) track.setName(value);
                break;
            case "desc":
                if (point != null) point.setDescription(value);
                else if (route != null) route.setUserDescription(value);
                else if (track != null) track.setUserDescription(value);
                break;
            case "cmt":
                if (point == null && route != null) route.setGpsComment(value);
                else if (point == null && track != null) track.setGpsComment(value);
                break;
            case "type":
                if (point == null && route != null) route.setType(value);
                else if (point == null && track != null) track.setType(value);
                break;
        }
    }

    private static String name(String localName, String qName) {
        return localName != null && !localName.isEmpty() ? localName : qName.substring(qName.indexOf(':') + 1);
    }

    private static float coordinate(Attributes attributes, String name) throws SAXException {
        String value = attributes.getValue(name);
        if (value == null) throw new SAXException("missing " + name);
        return Float.parseFloat(value);
    }

    private static Date date(String value) {
        try {
            return Date.from(OffsetDateTime.parse(value).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDateTime.parse(value).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }
}
