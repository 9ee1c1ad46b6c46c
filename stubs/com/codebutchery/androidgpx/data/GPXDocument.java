// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a GPX document
// of waypoints, tracks and routes, written out as GPX 1.1 XML.
package com.codebutchery.androidgpx.data;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class GPXDocument {

    private final List<GPXWayPoint> wayPoints;
    private final List<GPXTrack> tracks;
    private final List<GPXRoute> routes;

    public GPXDocument(List<GPXWayPoint> wayPoints, List<GPXTrack> tracks, List<GPXRoute> routes) {
        this.wayPoints = wayPoints;
        this.tracks = tracks;
        this.routes = routes;
    }

    public void toGPX(PrintStream ps) {
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"AndroidGPX\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (GPXWayPoint point : wayPoints) writePoint(ps, "wpt", point);
        for (GPXRoute route : routes) {
            ps.print("<rte>");
            writeInfo(ps, route.getName(), route.getGpsComment(), route.getUserDescription(), route.getType());
            for (GPXRoutePoint point : route.getRoutePoints()) writePoint(ps, "rtept", point);
            ps.print("</rte>\n");
        }
        for (GPXTrack track : tracks) {
            ps.print("<trk>");
            writeInfo(ps, track.getName(), track.getGpsComment(), track.getUserDescription(), track.getType());
            for (GPXSegment segment : track.getSegments()) {
                ps.print("<trkseg>\n");
                for (GPXTrackPoint point : segment.getTrackPoints()) writePoint(ps, "trkpt", point);
                ps.print("</trkseg>");
            }
            ps.print("</trk>\n");
        }
        ps.print("</gpx>\n");
        ps.flush();
    }

    private static void writePoint(PrintStream ps, String tag, GPXBasePoint point) {
        ps.print("<" + tag + " lat=\"" + decimal(point.getLatitude()) + "\" lon=\"" + decimal(point.getLongitude()) + "\">");
        if (point.getElevation() != null) ps.print("<ele>" + decimal(point.getElevation()) + "</ele>");
        if (point.getTimeStamp() != null) {
            ps.print("<time>" + DateTimeFormatter.ISO_INSTANT.format(point.getTimeStamp().toInstant()) + "</time>");
        }
        writeElement(ps, "name", point.getName());
        writeElement(ps, "desc", point.getDescription());
        ps.print("</" + tag + ">\n");
    }

    private static void writeInfo(PrintStream ps, String name, String comment, String description, String type) {
        writeElement(ps, "name", name);
        writeElement(ps, "cmt", comment);
        writeElement(ps, "desc", description);
        writeElement(ps, "type", type);
        ps.print("\n");
    }

    private static void writeElement(PrintStream ps, String tag, String text) {
        if (text == null) return;
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        ps.print("<" + tag + ">" + escaped + "</" + tag + ">");
    }

    private static String decimal(Float value) {
        return new BigDecimal(value.toString()).toPlainString();
    }
}
