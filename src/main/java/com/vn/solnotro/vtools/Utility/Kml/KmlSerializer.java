/*
 * Turns the Kml model into XML and back with the platform XmlPull serializer and parser. Writing
 * starts in write, which emits the kml root and hands the feature tree to writeFeature. That
 * method recurses through child features and calls writeExtendedData, writeGeometry, writeLine and
 * writeText, with format turning each Coordinate into a tuple. Reading starts in read and descends
 * through readFeature, readGeometry and readExtendedData, all driven by nextChild and readText.
 * Every reader is entered with the parser on its element's start tag and returns with it on the
 * matching end tag, so the callers' loops stay in step.
 */
package com.vn.solnotro.vtools.Utility.Kml;

import android.util.Xml;

import com.vn.solnotro.vtools.Utility.Kml.Model.Boundary;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinate;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinates;
import com.vn.solnotro.vtools.Utility.Kml.Model.Data;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.ExtendedData;
import com.vn.solnotro.vtools.Utility.Kml.Model.Feature;
import com.vn.solnotro.vtools.Utility.Kml.Model.Folder;
import com.vn.solnotro.vtools.Utility.Kml.Model.Geometry;
import com.vn.solnotro.vtools.Utility.Kml.Model.Kml;
import com.vn.solnotro.vtools.Utility.Kml.Model.LineString;
import com.vn.solnotro.vtools.Utility.Kml.Model.LinearRing;
import com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.Kml.Model.Point;
import com.vn.solnotro.vtools.Utility.Kml.Model.Polygon;
import com.vn.solnotro.vtools.Utility.Kml.Model.SchemaData;
import com.vn.solnotro.vtools.Utility.Kml.Model.SimpleData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the KML model as a KML 2.2 file and reads KML into it. Reading matches elements by local
 * name, so files of any KML version or without a namespace are read, and it skips the elements
 * the model does not hold (styles, gx extensions, inner boundaries and so on).
 */
public class KmlSerializer {

    /**
     * Every written element is put in this namespace; reading compares local names only, so it
     * never checks it.
     */
    private static final String NS = "http://www.opengis.net/kml/2.2";

    public KmlSerializer() {
    }

    /**
     * Writes the file in UTF-8 and returns it.
     */
    public File write(Kml kml, File file) throws IOException {
        // The stream is closed by try-with-resources even when serialization throws.
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            // XmlPull requires setPrefix just before the startTag it belongs to; binding the empty
            // prefix here declares NS as the default namespace on kml, so no element carries a
            // prefix.
            serializer.setPrefix("", NS);
            serializer.startTag(NS, "kml");
            // A Kml without a feature is written as an empty kml element.
            if (kml.getFeature() != null) {
                writeFeature(serializer, kml.getFeature());
            }
            serializer.endTag(NS, "kml");
            // endDocument closes any open tags and flushes the serializer, so it has to run before
            // the stream is closed.
            serializer.endDocument();
        }
        return file;
    }

    private void writeFeature(XmlSerializer s, Feature feature) throws IOException {
        // Any feature that is neither a Document nor a Folder is written under the Placemark tag.
        String tag = feature instanceof Document ? "Document" : feature instanceof Folder ? "Folder" : "Placemark";
        s.startTag(NS, tag);
        // writeText omits null fields entirely.
        writeText(s, "name", feature.getName());
        writeText(s, "description", feature.getDescription());
        if (feature.getExtendedData() != null) {
            writeExtendedData(s, feature.getExtendedData());
        }
        // Only Document and Folder have children here; a Placemark gets null and writes none.
        List<Feature> children = feature instanceof Document ? ((Document) feature).getFeatureList()
                : feature instanceof Folder ? ((Folder) feature).getFeatureList() : null;
        if (children != null) {
            for (Feature child : children) {
                writeFeature(s, child);
            }
        }
        if (feature instanceof Placemark && ((Placemark) feature).getGeometryList() != null) {
            List<Geometry> geometries = ((Placemark) feature).getGeometryList();
            // One geometry is written directly; several are wrapped in a MultiGeometry that shares
            // the list. Read back, a placemark with three geometries therefore holds one
            // MultiGeometry of three. An empty list writes no geometry.
            if (geometries.size() == 1) {
                writeGeometry(s, geometries.get(0));
            } else if (geometries.size() > 1) {
                MultiGeometry multiGeometry = new MultiGeometry();
                multiGeometry.setGeometryList(geometries);
                writeGeometry(s, multiGeometry);
            }
        }
        s.endTag(NS, tag);
    }

    private void writeExtendedData(XmlSerializer s, ExtendedData extendedData) throws IOException {
        s.startTag(NS, "ExtendedData");
        if (extendedData.getDataList() != null) {
            for (Data data : extendedData.getDataList()) {
                s.startTag(NS, "Data");
                if (data.getName() != null) {
                    // Unqualified attribute, matching the null namespace used by getAttributeValue
                    // when reading.
                    s.attribute(null, "name", data.getName());
                }
                writeText(s, "displayName", data.getDisplayName());
                // The value element is always written, empty when null, while a null displayName
                // is left out. Reading back gives "" rather than null for such a value.
                writeText(s, "value", data.getValue() != null ? data.getValue() : "");
                s.endTag(NS, "Data");
            }
        }
        if (extendedData.getSchemaDataList() != null) {
            for (SchemaData schemaData : extendedData.getSchemaDataList()) {
                s.startTag(NS, "SchemaData");
                if (schemaData.getSimpleDataList() != null) {
                    for (SimpleData simpleData : schemaData.getSimpleDataList()) {
                        s.startTag(NS, "SimpleData");
                        if (simpleData.getName() != null) {
                            s.attribute(null, "name", simpleData.getName());
                        }
                        // As with Data, a null value becomes empty text, which reads back as "".
                        s.text(simpleData.getValue() != null ? simpleData.getValue() : "");
                        s.endTag(NS, "SimpleData");
                    }
                }
                s.endTag(NS, "SchemaData");
            }
        }
        s.endTag(NS, "ExtendedData");
    }

    private void writeGeometry(XmlSerializer s, Geometry geometry) throws IOException {
        // A Geometry of any other type writes nothing.
        if (geometry instanceof Point) {
            s.startTag(NS, "Point");
            Coordinate coordinate = ((Point) geometry).getCoordinates();
            if (coordinate != null) {
                writeText(s, "coordinates", format(coordinate));
            }
            s.endTag(NS, "Point");
        } else if (geometry instanceof LineString) {
            writeLine(s, "LineString", ((LineString) geometry).getCoordinates());
        } else if (geometry instanceof LinearRing) {
            writeLine(s, "LinearRing", ((LinearRing) geometry).getCoordinates());
        } else if (geometry instanceof Polygon) {
            s.startTag(NS, "Polygon");
            Boundary boundary = ((Polygon) geometry).getOuterBoundaryIs();
            // Only the outer boundary is written; without a ring the Polygon element is left
            // empty.
            if (boundary != null && boundary.getLinearRing() != null) {
                s.startTag(NS, "outerBoundaryIs");
                // Recurses into the LinearRing branch, which goes through writeLine.
                writeGeometry(s, boundary.getLinearRing());
                s.endTag(NS, "outerBoundaryIs");
            }
            s.endTag(NS, "Polygon");
        } else if (geometry instanceof MultiGeometry) {
            s.startTag(NS, "MultiGeometry");
            if (((MultiGeometry) geometry).getGeometryList() != null) {
                for (Geometry part : ((MultiGeometry) geometry).getGeometryList()) {
                    writeGeometry(s, part);
                }
            }
            s.endTag(NS, "MultiGeometry");
        }
    }

    private void writeLine(XmlSerializer s, String tag, Coordinates coordinates) throws IOException {
        s.startTag(NS, tag);
        // Null coordinates write no coordinates element; an empty list writes an empty one, since
        // the text is "" rather than null.
        if (coordinates != null && coordinates.getList() != null) {
            StringBuilder text = new StringBuilder();
            for (Coordinate coordinate : coordinates.getList()) {
                if (text.length() > 0) {
                    // Tuples are space-separated, for example "105.8,21.0,0.0 105.9,21.1,0.0".
                    text.append(' ');
                }
                text.append(format(coordinate));
            }
            writeText(s, "coordinates", text.toString());
        }
        s.endTag(NS, tag);
    }

    private void writeText(XmlSerializer s, String tag, String text) throws IOException {
        if (text != null) {
            s.startTag(NS, tag);
            s.text(text);
            s.endTag(NS, tag);
        }
    }

    private String format(Coordinate coordinate) {
        // BigDecimal keeps exponent notation out: a longitude of 1.0E-5 is written as 0.000010,
        // and 0 altitude as 0.0. BigDecimal.valueOf throws NumberFormatException for NaN or
        // infinite values.
        return BigDecimal.valueOf(coordinate.getLongitude()).toPlainString() + ","
                + BigDecimal.valueOf(coordinate.getLatitude()).toPlainString() + ","
                + BigDecimal.valueOf(coordinate.getAltitude()).toPlainString();
    }

    /**
     * Reads a KML document. The first Document, Folder or Placemark under the root becomes the
     * Kml's feature; a file without one gives a Kml with no feature. Malformed XML or coordinates
     * throw.
     */
    public Kml read(InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getName returns the local name whatever prefix or
        // namespace a file uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the document itself.
        parser.setInput(inputStream, null);
        // Skips everything before the first start tag; the root's name is not checked, so any root
        // element is accepted.
        while (parser.next() != XmlPullParser.START_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No root element");
            }
        }
        Kml kml = new Kml();
        // Only the first feature is kept; later features and other children are consumed whole by
        // readText. The loop ends on the root's end tag, and anything after it is not read.
        while (nextChild(parser)) {
            if (kml.getFeature() == null && isFeature(parser.getName())) {
                kml.setFeature(readFeature(parser));
            } else {
                readText(parser);
            }
        }
        return kml;
    }

    private static boolean isFeature(String name) {
        return "Document".equals(name) || "Folder".equals(name) || "Placemark".equals(name);
    }

    private static boolean isGeometry(String name) {
        return "Point".equals(name) || "LineString".equals(name) || "LinearRing".equals(name)
                || "Polygon".equals(name) || "MultiGeometry".equals(name);
    }

    private Feature readFeature(XmlPullParser p) throws IOException, XmlPullParserException {
        Feature feature;
        // Only containers get children and only placemarks get geometries, so a Placemark inside a
        // Placemark or a Point directly inside a Folder is skipped.
        List<Feature> children = null;
        List<Geometry> geometries = null;
        if ("Document".equals(p.getName())) {
            Document document = new Document();
            document.setFeatureList(children = new ArrayList<>());
            feature = document;
        } else if ("Folder".equals(p.getName())) {
            Folder folder = new Folder();
            folder.setFeatureList(children = new ArrayList<>());
            feature = folder;
        } else {
            Placemark placemark = new Placemark();
            // A read placemark always has a list, possibly empty, which write then turns into no
            // geometry.
            placemark.setGeometryList(geometries = new ArrayList<>());
            feature = placemark;
        }
        while (nextChild(p)) {
            String name = p.getName();
            if ("name".equals(name)) {
                // If a name, description or ExtendedData element repeats, the last one read
                // replaces the earlier ones.
                feature.setName(readText(p));
            } else if ("description".equals(name)) {
                feature.setDescription(readText(p));
            } else if ("ExtendedData".equals(name)) {
                feature.setExtendedData(readExtendedData(p));
            } else if (children != null && isFeature(name)) {
                // Recursion depth follows the nesting of Documents and Folders in the file.
                children.add(readFeature(p));
            } else if (geometries != null && isGeometry(name)) {
                geometries.add(readGeometry(p));
            } else {
                readText(p);
            }
        }
        return feature;
    }

    private Geometry readGeometry(XmlPullParser p) throws IOException, XmlPullParserException {
        // Taken before nextChild moves the parser off this start tag.
        String tag = p.getName();
        if ("Polygon".equals(tag)) {
            Polygon polygon = new Polygon();
            while (nextChild(p)) {
                if ("outerBoundaryIs".equals(p.getName())) {
                    Boundary boundary = new Boundary();
                    // This inner loop consumes the children of outerBoundaryIs; innerBoundaryIs
                    // and other elements fall to readText.
                    while (nextChild(p)) {
                        if ("LinearRing".equals(p.getName())) {
                            // readGeometry returns a LinearRing for this name, so the cast holds;
                            // with several rings the last is kept.
                            boundary.setLinearRing((LinearRing) readGeometry(p));
                        } else {
                            readText(p);
                        }
                    }
                    // Set even when no ring was found, leaving a Boundary with a null ring that
                    // write skips.
                    polygon.setOuterBoundaryIs(boundary);
                } else {
                    readText(p);
                }
            }
            return polygon;
        }
        if ("MultiGeometry".equals(tag)) {
            MultiGeometry multiGeometry = new MultiGeometry();
            List<Geometry> parts = new ArrayList<>();
            while (nextChild(p)) {
                if (isGeometry(p.getName())) {
                    parts.add(readGeometry(p));
                } else {
                    readText(p);
                }
            }
            multiGeometry.setGeometryList(parts);
            return multiGeometry;
        }
        // Point, LineString and LinearRing share this loop; if coordinates repeats, the last one
        // wins.
        ArrayList<Coordinate> list = null;
        while (nextChild(p)) {
            if ("coordinates".equals(p.getName())) {
                list = parseCoordinates(readText(p));
            } else {
                readText(p);
            }
        }
        if ("Point".equals(tag)) {
            Point point = new Point();
            // A Point keeps only the first tuple; with none, its coordinates are left unset.
            if (list != null && list.size() > 0) {
                point.setCoordinates(list.get(0));
            }
            return point;
        }
        Coordinates coordinates = new Coordinates();
        // Lines always get a list, empty when the element had no coordinates.
        coordinates.setList(list != null ? list : new ArrayList<>());
        if ("LinearRing".equals(tag)) {
            LinearRing linearRing = new LinearRing();
            linearRing.setCoordinates(coordinates);
            return linearRing;
        }
        // The only other name isGeometry lets through here is LineString.
        LineString lineString = new LineString();
        lineString.setCoordinates(coordinates);
        return lineString;
    }

    /**
     * Tuples "lon,lat[,alt]" are separated by white space; a missing altitude is 0.
     */
    private ArrayList<Coordinate> parseCoordinates(String text) {
        ArrayList<Coordinate> list = new ArrayList<>();
        // Spaces around commas are removed before splitting on white space. For example, " 105.8 ,
        // 21.0  105.9,21.1,12 " becomes the tuples "105.8,21.0" and "105.9,21.1,12", with
        // altitudes 0 and 12. Empty text yields one empty piece, which is skipped, so the result
        // is an empty list.
        for (String tuple : text.trim().replaceAll("\\s*,\\s*", ",").split("\\s+")) {
            if (tuple.length() > 0) {
                String[] parts = tuple.split(",");
                // Parts past the third are ignored. A bad number throws NumberFormatException, and
                // a tuple without a comma throws ArrayIndexOutOfBoundsException.
                double altitude = parts.length > 2 ? Double.parseDouble(parts[2]) : 0;
                list.add(new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), altitude));
            }
        }
        return list;
    }

    private ExtendedData readExtendedData(XmlPullParser p) throws IOException, XmlPullParserException {
        ExtendedData extendedData = new ExtendedData();
        List<Data> dataList = new ArrayList<>();
        List<SchemaData> schemaDataList = new ArrayList<>();
        while (nextChild(p)) {
            if ("Data".equals(p.getName())) {
                Data data = new Data();
                // Attributes are readable only while the parser sits on the start tag, so the name
                // is taken before nextChild moves on.
                data.setName(p.getAttributeValue(null, "name"));
                while (nextChild(p)) {
                    if ("displayName".equals(p.getName())) {
                        data.setDisplayName(readText(p));
                    } else if ("value".equals(p.getName())) {
                        data.setValue(readText(p));
                    } else {
                        readText(p);
                    }
                }
                dataList.add(data);
            } else if ("SchemaData".equals(p.getName())) {
                SchemaData schemaData = new SchemaData();
                List<SimpleData> simpleDataList = new ArrayList<>();
                while (nextChild(p)) {
                    if ("SimpleData".equals(p.getName())) {
                        SimpleData simpleData = new SimpleData();
                        // Likewise read before readText advances past the SimpleData start tag.
                        simpleData.setName(p.getAttributeValue(null, "name"));
                        simpleData.setValue(readText(p));
                        simpleDataList.add(simpleData);
                    } else {
                        readText(p);
                    }
                }
                schemaData.setSimpleDataList(simpleDataList);
                schemaDataList.add(schemaData);
            } else {
                readText(p);
            }
        }
        // Both lists are always set, empty when the file had no such entries.
        extendedData.setDataList(dataList);
        extendedData.setSchemaDataList(schemaDataList);
        return extendedData;
    }

    /**
     * Moves to the next child element of the current one; false once its end tag is reached.
     */
    private boolean nextChild(XmlPullParser p) throws IOException, XmlPullParserException {
        int event;
        // Text, comments and other events between children are passed over. The caller must
        // consume each child it is given, through a reader or readText, before calling again;
        // otherwise the child's own children would be returned as siblings and its end tag would
        // end the loop early.
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        return false;
    }

    /**
     * Reads the text of the current element up to its end tag, skipping any child elements.
     */
    private String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Depth starts at 1 for the current element and returns at its matching end tag. Text
        // inside nested elements is appended too: <a>x<b>y</b>z</a> gives "xyz".
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        return text.toString();
    }
}
