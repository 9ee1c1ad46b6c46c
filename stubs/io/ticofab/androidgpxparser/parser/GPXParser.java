// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser), not the original library: reads a
// GPX document (DOM) into its waypoints, routes and tracks.
package io.ticofab.androidgpxparser.parser;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a GPX stream with the JDK's namespace-aware DOM parser, not an XmlPullParser as the
 * library does. Top-level wpt elements, each rte's rtept elements and each trkpt of each trk's
 * trkseg all become points through one shared point reader. Routes and tracks keep only their
 * name, desc, cmt, src and type.
 */
public class GPXParser {

    private interface PointFactory<P> {
        P create(Double latitude, Double longitude, Double elevation, OffsetDateTime time, String name, String desc);
    }

    /**
     * Throws SAXException for malformed XML or a root other than gpx, where the library's parse
     * declares XmlPullParserException instead.
     */
    public Gpx parse(InputStream in) throws IOException, SAXException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        if (!"gpx".equals(name(root))) throw new SAXException("not a GPX document");
        List<Route> routes = new ArrayList<>();
        for (Element rte : children(root, "rte")) {
            routes.add(new Route(points(rte, "rtept", RoutePoint::new), text(rte, "name"), text(rte, "desc"),
                    text(rte, "cmt"), text(rte, "src"), text(rte, "type")));
        }
        List<Track> tracks = new ArrayList<>();
        for (Element trk : children(root, "trk")) {
            List<TrackSegment> segments = new ArrayList<>();
            for (Element seg : children(trk, "trkseg")) segments.add(new TrackSegment(points(seg, "trkpt", TrackPoint::new)));
            tracks.add(new Track(segments, text(trk, "name"), text(trk, "desc"), text(trk, "cmt"),
                    text(trk, "src"), text(trk, "type")));
        }
        return new Gpx(points(root, "wpt", WayPoint::new), routes, tracks);
    }

    private static <P> List<P> points(Element parent, String tag, PointFactory<P> factory) {
        List<P> points = new ArrayList<>();
        for (Element e : children(parent, tag)) {
            points.add(factory.create(number(e.getAttribute("lat")), number(e.getAttribute("lon")),
                    number(text(e, "ele")), time(text(e, "time")), text(e, "name"), text(e, "desc")));
        }
        return points;
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(name(n))) list.add((Element) n);
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    private static Double number(String value) {
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }

    private static OffsetDateTime time(String value) {
        if (value == null) return null;
        try {
            return OffsetDateTime.parse(value);
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(value).atOffset(ZoneOffset.UTC);
        }
    }
}
