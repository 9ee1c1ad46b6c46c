package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.graphics.Color;
import com.carto.layers.Layer;
import com.carto.layers.VectorTileEventListener;
import com.carto.projections.Projection;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Kml.Model.Boundary;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinate;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinates;
import com.vn.solnotro.vtools.Utility.Kml.Model.Data;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.ExtendedData;
import com.vn.solnotro.vtools.Utility.Kml.Model.Folder;
import com.vn.solnotro.vtools.Utility.Kml.Model.LineString;
import com.vn.solnotro.vtools.Utility.Kml.Model.LinearRing;
import com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.Kml.Model.Polygon;
import com.vn.solnotro.vtools.Utility.Kml.Model.SchemaData;
import com.vn.solnotro.vtools.Utility.Kml.Model.SimpleData;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import java.util.ArrayList;
import java.util.List;
import org.gdal.ogr.Geometry;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// Background task that imports vector layers and converts KML features into map elements.
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
    private final ArrayList<Layer> layers;
    private final Application application;
    private final Projection projection;
    private final boolean useAltitude;
    private final Converter tcvn3Converter;
    private final Converter vniConverter;
    private ArrayList<GeojsonItem> geojsonItems;
    private ArrayList<GpxItem> gpxItems;
    private ArrayList<DxfItem> dxfItems;
    private ArrayList<DgnItem> dgnItems;
    private ArrayList<KmlItem> kmlItems;
    private ArrayList<ShpItem> shpItems;
    private ArrayList<TabItem> tabItems;
    private ArrayList<GtpItem> gtpItems;
    private boolean debugEnabled;
    private final String loadingMessage;
    private final String cancelTitle;
    private VectorTileEventListener tileListener;
    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;
    private GeometryCollectionStyle collectionStyle;
    private boolean pointsLoaded;
    private boolean linesLoaded;
    private boolean started;

    private void initStyles() {
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        // Defaults apply when no preference is set: point size 15, with stroke width 2 for both
        // lines and polygon outlines.
        pointStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_SIZE", 15));
        Color pointColor = new Color(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        pointStyleBuilder.setColor(pointColor);
        pointStyle = pointStyleBuilder.buildStyle();

        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2.0F);

        int polylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        lineStyleBuilder.setWidth(polylineStrokeWidth);

        int polylineStrokeColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR);
        Color lineColor = new Color(polylineStrokeColor);
        lineStyleBuilder.setColor(lineColor);
        // The polyline style must be built here, before the same builder is given the polygon
        // width and colour below. Building it later would give polylines the polygon outline
        // settings.
        lineStyle = lineStyleBuilder.buildStyle();

        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();

        // The line builder is reused for the polygon outline.
        int polygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        lineStyleBuilder.setWidth(polygonStrokeWidth);

        int polygonStrokeColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR);
        Color polygonStrokeColorValue = new Color(polygonStrokeColor);
        lineStyleBuilder.setColor(polygonStrokeColorValue);
        polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());

        int polygonColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR);
        polygonStyleBuilder.setColor(new Color(polygonColor));
        polygonStyle = polygonStyleBuilder.buildStyle();

        // This runs only after the point, line and polygon styles above are built. The collection
        // style takes the style objects themselves, so it uses the same imported preference
        // values.
        GeometryCollectionStyleBuilder collectionStyleBuilder = new GeometryCollectionStyleBuilder();
        collectionStyleBuilder.setPointStyle(pointStyle);
        collectionStyleBuilder.setLineStyle(lineStyle);
        collectionStyleBuilder.setPolygonStyle(polygonStyle);
        collectionStyle = collectionStyleBuilder.buildStyle();
    }

    private void saveShpLayers() {
        // With a null list nothing is written, so the previously saved value is kept. Otherwise
        // the whole stored array is replaced.
        if (shpItems == null) return;
        JSONArray jsonArray = new JSONArray();
        for (ShpItem item : shpItems) {
            // Null items are skipped, so the saved array can be shorter than the list.
            if (null != item) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_SHP_ARRAY_LAYERS", jsonArray.toString());
    }

    // Splits the elements by kind and adds polygons first, then lines, then points.
    private void addVectorElements(VectorElementVector vector, LayerStyleIndex styleIndex) {
        // An empty vector adds no layers and publishes no progress.
        if (vector.size() > 0) {
            VectorElementVector pointVector = new VectorElementVector();
            VectorElementVector lineVector = new VectorElementVector();
            VectorElementVector polygonVector = new VectorElementVector();
            int vectorSize = (int) vector.size();
            int sectionIndex = 0;
            for (int i = 0; i < vectorSize; i++) {
                VectorElement element = vector.get(i);
                if (element instanceof com.carto.vectorelements.Point) {
                    pointVector.add(element);
                } else if (element instanceof Line) {
                    lineVector.add(element);
                } else {
                    polygonVector.add(element);
                }
                sectionIndex++;
                // Publishes the percent done, the element count so far and the total. The percent
                // uses integer division, so 3 of 8 elements gives 37.
                this.publishProgress(sectionIndex * 100 / vectorSize, sectionIndex, vectorSize);
            }
            if (polygonVector.size() > 0) {
                addTabLayer(polygonVector, styleIndex);
            }
            if (lineVector.size() > 0) {
                addTabLayer(lineVector, styleIndex);
            }
            if (pointVector.size() > 0) {
                addTabLayer(pointVector, styleIndex);
            }
        }
    }

    private void saveTabLayers() {
        if (tabItems == null) return;
        JSONArray jsonArray = new JSONArray();
        for (TabItem item : tabItems) {
            // Null items are skipped; the saved JSON replaces the previous tab layer array in
            // full.
            if (null != item) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_TAB_ARRAY_LAYERS", jsonArray.toString());
    }

    private boolean isValidBounds(com.carto.geometry.Geometry mapGeometry) {
        try {
            MapBounds mapBounds = mapGeometry.getBounds();
            if (projection == null || mapBounds == null) {
                return false;
            }
            // Map bounds are in projected units, so both corners are converted back to WGS84
            // before the degree limits are checked. A null projection or null bounds fails the
            // check, and so does any exception.
            MapPos max = projection.toWgs84(mapBounds.getMax());
            MapPos min = projection.toWgs84(mapBounds.getMin());
            double west = min.getX();
            double east = max.getX();
            double south = min.getY();
            double north = max.getY();
            if (south > 90.0 || south < -90.0 || north > 90.0 || north < -90.0) return false;
            else return !(west > 180.0) && !(west < -180.0) && !(east > 180.0) && !(east < -180.0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isEnvelopeValid(Geometry geometry) {
        try {
            double[] envelope = new double[4];
            // OGR fills the envelope as [minX, maxX, minY, maxY]. That is why index 1 is east and
            // index 2 is south, not the order the names are declared in.
            geometry.GetEnvelope(envelope);
            double east = envelope[1];
            double north = envelope[3];
            double west = envelope[0];
            double south = envelope[2];
            // Degree limits are inclusive, so a feature touching ±90 or ±180 still counts as
            // valid. Any exception from GDAL makes the geometry invalid instead of stopping the
            // import.
            if (south > 90.0 || south < -90.0 || north > 90.0 || north < -90.0)
                return false;
            else
                return !(west > 180.0) && !(west < -180.0) && !(east > 180.0) && !(east < -180.0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reads key/value pairs from the rows of the first HTML table in a description.
    private ArrayList<AttributeItem> parseHtmlAttributes(String convert) {
        ArrayList<AttributeItem> kmlPopUpObjectItems = new ArrayList<>();
        try {
            // Only the first table in the description is read. With no table, get(0) throws, the
            // exception is caught, and an empty list is returned.
            Elements select = Jsoup.parse(convert).select("table");
            Elements select1 = select.get(0).select("tr");
            for (int i = 0; i < select1.size(); i++) {
                Element row = select1.get(i);
                Elements td = row.select("td");
                // Rows with fewer than two td cells are skipped, so th-only header rows produce
                // nothing. Cells after the second are ignored.
                if (td.size() >= 2) {
                    AttributeItem objectItem = new AttributeItem(td.get(0).text(), td.get(1).text());
                    kmlPopUpObjectItems.add(objectItem);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return kmlPopUpObjectItems;
    }

    private VectorElement toVectorElement(com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry, LayerStyleIndex layerStyleIndex) {
        if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.Point) {
            return createPoint((com.vn.solnotro.vtools.Utility.Kml.Model.Point) geometry, layerStyleIndex);
        } else if (geometry instanceof LineString) {
            return createLine((LineString) geometry, layerStyleIndex);
        } else if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.Polygon) {
            return createPolygon((com.vn.solnotro.vtools.Utility.Kml.Model.Polygon) geometry, layerStyleIndex);
        }
        // MultiGeometry and any other geometry type return null here. Callers unpack MultiGeometry
        // themselves before calling this method.
        return null;
    }

    private VectorElement createLine(LineString line, LayerStyleIndex layerStyleIndex) {
        ArrayList<Coordinate> list = line.getCoordinates().getList();
        if (list != null) {
            MapPosVector mapVector = new MapPosVector();
            for (Coordinate coordinate : list) {
                // Altitude is stored as 0 unless useAltitude is set. This applies to points and
                // polygons too.
                LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
                mapVector.add(projection.fromWgs84(position.toMapPos()));
            }
            // A line needs at least two positions; with fewer, no element is created. The layer's
            // own line style takes priority over the imported default.
            if (mapVector.size() > 1) {
                if (layerStyleIndex != null && layerStyleIndex.getLineStyle() != null) {
                    return new Line(mapVector, layerStyleIndex.getLineStyle());
                } else {
                    return new Line(mapVector, lineStyle);
                }
            }
        }
        return null;
    }

    private VectorElement createPoint(com.vn.solnotro.vtools.Utility.Kml.Model.Point point, LayerStyleIndex layerStyleIndex) {
        Coordinate coordinate = point.getCoordinates();
        // A point without coordinates yields no element.
        if (coordinate != null) {
            LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
            if (layerStyleIndex != null && layerStyleIndex.getPointStyle() != null) {
                return new com.carto.vectorelements.Point(projection.fromWgs84(position.toMapPos()), layerStyleIndex.getPointStyle());
            } else {
                return new com.carto.vectorelements.Point(projection.fromWgs84(position.toMapPos()), pointStyle);
            }
        }
        return null;
    }

    private VectorElement createPolygon(com.vn.solnotro.vtools.Utility.Kml.Model.Polygon polygon, LayerStyleIndex layerStyleIndex) {
        MapPosVector polygonMap = new MapPosVector();
        // Only the outer boundary is read; inner boundaries (holes) are not added. A null anywhere
        // along boundary, ring, coordinates or list leaves the vector empty.
        Boundary boundary = polygon.getOuterBoundaryIs();
        if (boundary != null) {
            LinearRing linearRing = boundary.getLinearRing();
            if (linearRing != null) {
                Coordinates coordinates = linearRing.getCoordinates();
                if (coordinates != null) {
                    ArrayList<Coordinate> list = coordinates.getList();
                    if (list != null) {
                        for (Coordinate coordinate : list) {
                            LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
                            polygonMap.add(projection.fromWgs84(position.toMapPos()));
                        }
                    }
                }
            }
        }
        // At least three positions are needed for a polygon; otherwise null is returned.
        if (polygonMap.size() > 2) {
            if (layerStyleIndex != null && layerStyleIndex.getPolygonStyle() != null) {
                return new com.carto.vectorelements.Polygon(polygonMap, layerStyleIndex.getPolygonStyle());
            } else {
                return new com.carto.vectorelements.Polygon(polygonMap, polygonStyle);
            }
        }
        return null;
    }

    private ArrayList<VectorElement> toVectorElements(MultiGeometry multiGeometry, Variant variant, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> list = multiGeometry.getGeometryList();
        if (list != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry : list) {
                // Nested MultiGeometry is flattened recursively. Every part gets the same popup
                // variant, so each part shows the placemark's popup.
                if (geometry instanceof MultiGeometry) {
                    elementArray.addAll(toVectorElements((MultiGeometry) geometry, variant, layerStyleIndex));
                } else {
                    VectorElement element = toVectorElement(geometry, layerStyleIndex);
                    if (element != null) {
                        element.setMetaDataElement("KEY_POPUP_METADATA", variant);
                        elementArray.add(element);
                    }
                }
            }
        }
        return elementArray;
    }

    private ArrayList<VectorElement> collectDocumentElements(String layerName, Document document, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Feature> featureList = document.getFeatureList();
        if (featureList != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Feature feature : featureList) {
                // Documents and folders may nest each other to any depth. Feature types other than
                // Placemark, Folder and Document are skipped. Elements keep the order of the
                // source file.
                if (feature instanceof Placemark) {
                    elementArray.addAll(collectPlacemarkElements(layerName, (Placemark) feature, layerStyleIndex));
                } else if (feature instanceof Folder) {
                    elementArray.addAll(collectFolderElements(layerName, (Folder) feature, layerStyleIndex));
                } else if (feature instanceof Document) {
                    elementArray.addAll(collectDocumentElements(layerName, (Document) feature, layerStyleIndex));
                }
            }
        }
        return elementArray;
    }

    private ArrayList<VectorElement> collectFolderElements(String layerName, Folder folder, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Feature> featureList = folder.getFeatureList();
        if (featureList != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Feature feature : featureList) {
                if (feature instanceof Placemark) {
                    elementArray.addAll(collectPlacemarkElements(layerName, (Placemark) feature, layerStyleIndex));
                } else if (feature instanceof Folder) {
                    elementArray.addAll(collectFolderElements(layerName, (Folder) feature, layerStyleIndex));
                } else if (feature instanceof Document) {
                    elementArray.addAll(collectDocumentElements(layerName, (Document) feature, layerStyleIndex));
                }
            }
        }
        return elementArray;
    }

    private ArrayList<VectorElement> collectPlacemarkElements(String layerName, Placemark placemark, LayerStyleIndex layerStyleIndex) {
        // The popup variant is built once per placemark and shared by all of its geometries. It is
        // built even when no geometry yields an element.
        Variant metaDataElement = buildPopupVariant(layerName, placemark, layerStyleIndex);
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> list = placemark.getGeometryList();
        if (list != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry : list) {
                if (geometry instanceof MultiGeometry) {
                    MultiGeometry multiGeometry = (MultiGeometry) geometry;
                    elementArray.addAll(toVectorElements(multiGeometry, metaDataElement, layerStyleIndex));
                } else {
                    VectorElement element = toVectorElement(geometry, layerStyleIndex);
                    if (element != null) {
                        element.setMetaDataElement("KEY_POPUP_METADATA", metaDataElement);
                        elementArray.add(element);
                    }
                }
            }
        }
        return elementArray;
    }

    // Builds the popup metadata of a placemark, converting legacy Vietnamese encodings to Unicode.
    private Variant buildPopupVariant(String layerName, Placemark placemark, LayerStyleIndex layerStyleIndex) {
        String placemarkName = placemark.getName() != null ? placemark.getName() : "";
        String description = placemark.getDescription() != null ? placemark.getDescription() : "";

        // Only the exact, case-sensitive values "TCVN3" and "VNI" trigger conversion. Null,
        // "UNICODE" or any other value leaves the text unchanged.
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
            if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                if (placemarkName != null && placemarkName.length() > 0) {
                    placemarkName = tcvn3Converter.convert(placemarkName);
                }
                if (description != null && description.length() > 0) {
                    // The whole HTML description is converted, markup included, before it is
                    // parsed for table attributes below.
                    description = tcvn3Converter.convert(description);
                }
            } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                if (placemarkName != null && placemarkName.length() > 0) {
                    placemarkName = vniConverter.convert(placemarkName);
                }
                if (description != null && description.length() > 0) {
                    description = vniConverter.convert(description);
                }
            }
        }

        // Attribute order is: the name first, then the table rows or the raw description, then
        // ExtendedData Data entries, then SchemaData SimpleData entries.
        VariantArrayBuilder attributeArray = new VariantArrayBuilder();
        VariantObjectBuilder nameVariant = new VariantObjectBuilder();
        nameVariant.setString(application.getString(R.string.kml_object_name), placemarkName);
        attributeArray.addVariant(nameVariant.buildVariant());
        try {
            ArrayList<AttributeItem> attrs = parseHtmlAttributes(description);
            // Table rows replace the raw description. The description is added as a single entry
            // only when no usable table row exists.
            if (attrs.size() > 0) {
                for (AttributeItem kmlPopItem : attrs) {
                    VariantObjectBuilder keyVariant = new VariantObjectBuilder();
                    keyVariant.setString(kmlPopItem.getKey(), kmlPopItem.getVal());
                    attributeArray.addVariant(keyVariant.buildVariant());
                }
            } else {
                VariantObjectBuilder descVariant = new VariantObjectBuilder();
                descVariant.setString(application.getString(R.string.kml_object_desc), description);
                attributeArray.addVariant(descVariant.buildVariant());
            }
            if (placemark.getExtendedData() != null) {
                ExtendedData extendedData = placemark.getExtendedData();
                if (extendedData.getDataList() != null) {
                    for (Data dataItem : extendedData.getDataList()) {
                        StringBuilder key = new StringBuilder();
                        StringBuilder value = new StringBuilder();
                        boolean displayNameAvailable = false;
                        // Keys are built as "display(name)", for example display name "Area" with
                        // name "area" gives "Area(area)". A name alone gives "area". A display
                        // name without a name gives "Area[#]", and neither gives "[#]".
                        if (dataItem.getDisplayName() != null && dataItem.getDisplayName().trim().length() > 0) {
                            displayNameAvailable = true;
                            key.append(dataItem.getDisplayName().trim());
                        }
                        if (dataItem.getName() != null) {
                            if (displayNameAvailable) {
                                key.append("(");
                                key.append(dataItem.getName().trim());
                                key.append(")");
                            } else {
                                key.append(dataItem.getName().trim());
                            }
                        } else {
                            key.append("[#]");
                        }
                        String valString;
                        if (dataItem.getValue() != null) {
                            value.append(dataItem.getValue().trim());
                            valString = value.toString();
                        } else {
                            value.append("");
                            valString = value.toString();
                        }
                        // Only non-empty values are converted. Keys always keep their original
                        // encoding.
                        if (valString.length() > 0) {
                            if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                                if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                                    valString = tcvn3Converter.convert(valString);
                                } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                                    valString = vniConverter.convert(valString);
                                }
                            }
                        }
                        VariantObjectBuilder dataVariant = new VariantObjectBuilder();
                        dataVariant.setString(key.toString(), valString);
                        attributeArray.addVariant(dataVariant.buildVariant());
                    }
                }
                if (extendedData.getSchemaDataList() != null) {
                    for (SchemaData schemaDataItem : extendedData.getSchemaDataList()) {
                        if (schemaDataItem.getSimpleDataList() != null) {
                            for (SimpleData simpleDataItem : schemaDataItem.getSimpleDataList()) {
                                StringBuilder key = new StringBuilder();
                                StringBuilder value = new StringBuilder();
                                if (simpleDataItem.getName() != null) {
                                    key.append(simpleDataItem.getName().trim());
                                } else {
                                    // A SimpleData without a name gets the placeholder key "[#]".
                                    key.append("[#]");
                                }
                                String valString;
                                if (simpleDataItem.getValue() != null) {
                                    value.append(simpleDataItem.getValue().trim());
                                    valString = value.toString();
                                } else {
                                    value.append("");
                                    valString = value.toString();
                                }
                                if (valString.length() > 0) {
                                    if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                                        if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                                            valString = tcvn3Converter.convert(valString);
                                        } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                                            valString = vniConverter.convert(valString);
                                        }
                                    }
                                }
                                VariantObjectBuilder dataVariant = new VariantObjectBuilder();
                                dataVariant.setString(key.toString(), valString);
                                attributeArray.addVariant(dataVariant.buildVariant());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        VariantObjectBuilder builder = new VariantObjectBuilder();
        builder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_kml));
        // layerName must not be null; toLowerCase here runs outside the try block.
        builder.setString("KEY_PROPERTIES_POPUP_DESC", layerName.toLowerCase());
        builder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", layerName.toLowerCase());
        builder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attributeArray.buildVariant());
        return builder.buildVariant();
    }
}
