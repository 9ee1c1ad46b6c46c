/*
 * Runs as an Android AsyncTask that reads the app's stored waypoints, points, polylines, polygons
 * and tracklogs and writes them into one directory as GeoJSON, Excel, KML, GPX, DXF, Shapefile,
 * MapInfo or a zipped web map. The caller picks format, scope, layers, photos, projection and the
 * MapInfo TAB switch through the setters before execute. doInBackground then visits the five
 * layers in a fixed order, hands each non-empty list to a per-format writer and collects the paths
 * that were written. Shapefile and MapInfo output first writes a temporary GeoJSON that GDAL/OGR
 * converts and that is then deleted, while the web map gathers each layer as a JavaScript variable
 * and packs it with photos into a copy of a bundled archive. Several outputs are zipped into one
 * package, and the single final path, or null, reaches the listener in onPostExecute; the shared
 * GeoJSON reader and writer and the paired projection and transformer serve every writer.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.StringVector;
import com.carto.core.Variant;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Apps;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint_;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint_;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Dxf.DXFDocument;
import com.vn.solnotro.vtools.Utility.Dxf.DXFLWPolyline;
import com.vn.solnotro.vtools.Utility.Dxf.DXFPoint;
import com.vn.solnotro.vtools.Utility.Dxf.RealPoint;
import com.vn.solnotro.vtools.Utility.Kml.KmlSerializer;
import com.vn.solnotro.vtools.Utility.Kml.Model.Boundary;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinate;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinates;
import com.vn.solnotro.vtools.Utility.Kml.Model.Data;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.ExtendedData;
import com.vn.solnotro.vtools.Utility.Kml.Model.Feature;
import com.vn.solnotro.vtools.Utility.Kml.Model.Kml;
import com.vn.solnotro.vtools.Utility.Kml.Model.LineString;
import com.vn.solnotro.vtools.Utility.Kml.Model.LinearRing;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.Kml.Model.Point;
import com.vn.solnotro.vtools.Utility.Kml.Model.Polygon;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Task settings are plain fields read on the background thread, so every setter belongs before
 * execute(); an AsyncTask instance can be executed only once, so each new export needs a new
 * ExportTask.
 */
public class ExportTask extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the application context for string resources, for toAttributeData on every record,
     * for copying the bundled web map asset and for helper.scanMediaFile.
     */
    private final Apps apps;
    /**
     * Target folder; every output name is built as directory plus separator plus file name, and
     * doInBackground stops at once when this folder does not exist.
     */
    private final String directory;
    /**
     * May be null, in which case both callbacks are skipped and the result is only left on disk.
     */
    private final ExportListener listener;
    /**
     * Stays null unless an export finishes with a file; doInBackground sets it and onPostExecute
     * hands it to the listener, so null means nothing was produced or packaging failed.
     */
    private String resultPath;

    // 1: GeoJSON; 2: Excel; 3: KML; 4: GPX; 5: DXF; 6: Shapefile; 7: MapInfo; 8: Webmap
    private int format;

    // 1: All data; 2: Visible on map data; 3: Invisible on map data
    private int scope;

    /**
     * Adds photo zips for points, polylines and polygons, a photo column in the points sheet and
     * photo files in the web map archive; waypoints and tracklogs have no photo handling at all.
     */
    private boolean includePhotos;
    /**
     * Each layer flag starts false in the constructor, so a task with no setIncludeX(true) call
     * writes no file and reports null.
     */
    private boolean includePoints;
    private boolean includePolylines;
    private boolean includePolygons;
    private boolean includeWaypoints;
    private boolean includeTracklogs;

    // Export TAB instead of MIF for projections with EPSG codes from -1066 to -1001
    private boolean useTab;

    /**
     * File helper used to test the directory and to create and delete output and temporary files;
     * its createFile result decides whether a path is kept as a result.
     */
    private final Storage storage;
    /**
     * Supplies the timestamp format, zip, rounding and uniqueness utilities, GDAL setup, asset
     * copying and media scanning used across the writers.
     */
    private final GeoUtility helper;
    /**
     * Applied only to string attributes written by exportMif and exportTab; no other writer uses
     * it.
     */
    private final Converter converter;

    /**
     * Parses the GeoJSON geometry text stored on each record; the writers branch on the returned
     * geometry class and skip records that are not the expected type.
     */
    private final GeoJSONGeometryReader geoJsonReader;
    /**
     * Turns features and collections back into GeoJSON text for data files, spreadsheet cells and
     * web map variables.
     */
    private final GeoJSONGeometryWriter geoJsonWriter;
    /**
     * Created together with projection in setProjection and null until then; the DXF and
     * spreadsheet writers check both before reprojecting.
     */
    private ProjTransformer transformer;
    /**
     * Target coordinate system: its EPSG value selects DXF reprojection and the MapInfo flavour,
     * and its proj4 string drives the GDAL reprojection for shapefiles and MapInfo.
     */
    private ProjItem projection;

    /**
     * Sets defaults of format 1, scope 1 and no layers, and builds the shared helpers once;
     * projection, transformer and useTab stay at their null or false defaults until their setters
     * run.
     */
    public ExportTask(Apps apps, String directory, ExportListener listener) {
        this.apps = apps;
        this.directory = directory;
        this.listener = listener;

        this.format = 1;
        this.scope = 1;
        this.includePhotos = false;
        this.includePoints = false;
        this.includePolylines = false;
        this.includePolygons = false;
        this.includeWaypoints = false;
        this.includeTracklogs = false;

        this.geoJsonReader = new GeoJSONGeometryReader();
        this.geoJsonWriter = new GeoJSONGeometryWriter();
        // With Z enabled the writer keeps altitude, so exported GeoJSON positions carry a third
        // value wherever the stored geometry has one.
        this.geoJsonWriter.setZ(true);

        this.helper = new GeoUtility();
        this.storage = new Storage(apps);
        // Built once for the UNICODE_TO_TCVN3 direction and reused for every string field of every
        // MapInfo export in this task.
        this.converter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.UNICODE_TO_TCVN3);
    }

    /**
     * Runs on the UI thread before doInBackground, so the listener can react before any file work
     * starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onExportStarted();
        }
    }

    /**
     * Builds all outputs in one pass: for each layer, in the order waypoints, points, polylines,
     * polygons, tracklogs, it loads the list for the scope and dispatches on format, then packages
     * the collected paths. Each writer call for formats 1 to 7 sits in its own try block, so a
     * failure in one layer is printed and the remaining layers still export. Format 8 ends in the
     * web map branch; every other format ends in the zip-or-single-file branch.
     */
    @Override
    protected Void doInBackground(Void... unused) {
        // A missing directory returns before any file is named, leaving resultPath null for
        // onPostExecute.
        if (!storage.isDirectoryExists(directory)) return null;

        String ext;
        // Formats 1, 6, 7 and 8, and any unknown value, get .geojson; for 6 and 7 that file is
        // only the temporary input to GDAL and is deleted after conversion.
        if (format == 2) ext = ".xlsx";
        else if (format == 3) ext = ".kml";
        else if (format == 4) ext = ".gpx";
        else if (format == 5) ext = ".dxf";
        else ext = ".geojson";
        // One timestamp for the whole run gives every file of one export the same suffix and keeps
        // it apart from earlier exports in the same folder.
        String timeStamp = helper.getFileStampFormat().format(new Date());

        // Per-layer data file names; for formats 6 and 7 the shapefile and MapInfo writers reuse
        // the base name, e.g. vTools_Points_Data_<stamp>.geojson leads to
        // vTools_Points_Data_<stamp>.shp.
        String pointsDataFile = directory + File.separator + "vTools_Points_Data_" + timeStamp + ext;
        String polylinesDataFile = directory + File.separator + "vTools_Polylines_Data_" + timeStamp + ext;
        String polygonsDataFile = directory + File.separator + "vTools_Polygons_Data_" + timeStamp + ext;
        String waypointsDataFile = directory + File.separator + "vTools_Waypoints_Data_" + timeStamp + ext;
        String tracklogsDataFile = directory + File.separator + "vTools_Tracklogs_Data_" + timeStamp + ext;
        // Photo archives exist only for the three layers whose records carry photos.
        String pointsPhotoFile = directory + File.separator + "vTools_Points_Photo_" + timeStamp + ".zip";
        String polylinesPhotoFile = directory + File.separator + "vTools_Polylines_Photo_" + timeStamp + ".zip";
        String polygonsPhotoFile = directory + File.separator + "vTools_Polygons_Photo_" + timeStamp + ".zip";
        // Package used only when more than one result path is collected for formats 1 to 7.
        String zipFile = directory + File.separator + "vTools_Export_" + timeStamp + ".zip";
        // Web map archive, created by copying the bundled wmp.zip asset and then adding geodata.js
        // and photos to that copy.
        String webMapFile = directory + File.separator + "vTools_Webmap_" + timeStamp + ".zip";
        // Fixed name without timestamp; it is written, added into the web map archive and deleted
        // again.
        String jsFile = directory + File.separator + "geodata.js";

        // Files destined for the web map archive: photos of points, polylines and polygons, with
        // geodata.js appended last.
        ArrayList<File> filePhotos = new ArrayList<>();
        // Receives one JavaScript statement per layer for geodata.js, each declaring a variable
        // that holds a FeatureCollection or null.
        StringBuilder jsData = new StringBuilder();
        // Result paths for formats 1 to 7; a path is added only after its writer reports success.
        ArrayList<String> outputFiles = new ArrayList<>();

        // Trích xuất dữ liệu lớp đối tượng điểm ghi danh
        if (includeWaypoints) {

            // Starts empty, so a scope other than 1, 2 or 3 keeps it empty and the layer is
            // handled exactly like one with no records.
            List<GeoWaypoint> listWaypoint = new ArrayList<>();
            if (scope == 1) listWaypoint = new ControlGeoWaypoint().geoWaypointAllList();
            else if (scope == 2) listWaypoint = new ControlGeoWaypoint().geoWaypointVisibleList();
            else if (scope == 3) listWaypoint = new ControlGeoWaypoint().geoWaypointInvisibleList();

            // An empty list writes no file for formats 1 to 7; for format 8 the else branch still
            // declares the variable as null.
            if (listWaypoint.size() > 0) {
                if (format == 1) {
                    try {
                        String content = buildWaypointsGeoJson(listWaypoint);
                        // The path is kept only when storage.createFile reports success.
                        if (storage.createFile(waypointsDataFile, content)) {
                            outputFiles.add(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (format == 2) {

                    try {
                        // The spreadsheet writer throws on I/O errors; the catch below prints it
                        // and lets the other layers continue.
                        if (exportWaypointsXlsx(listWaypoint, waypointsDataFile)) {
                            outputFiles.add(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 3) {

                    try {
                        if (exportWaypointsKml(listWaypoint, waypointsDataFile)) {
                            outputFiles.add(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 4) {

                    try {
                        if (exportWaypointsGpx(listWaypoint, waypointsDataFile)) {
                            outputFiles.add(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 5) {

                    try {
                        if (exportWaypointsDxf(listWaypoint, waypointsDataFile)) {
                            outputFiles.add(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 6) {

                    try {
                        String content = buildWaypointsGeoJson(listWaypoint);
                        if (storage.createFile(waypointsDataFile, content)) {
                            // Geometry type 1 is OGR's point code; the returned list holds the
                            // .shp, .shx and .dbf plus any .cpg, .prj and .qpj paths, or is empty
                            // when conversion failed.
                            ArrayList<String> outputShapes = exportShapefile(waypointsDataFile, 1, projection);
                            outputFiles.addAll(outputShapes);
                            // The temporary GeoJSON is removed after conversion whether or not any
                            // shapefile parts came back.
                            storage.deleteFile(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 7) {

                    try {
                        String content = buildWaypointsGeoJson(listWaypoint);
                        if (storage.createFile(waypointsDataFile, content)) {
                            // exportMapInfo picks MIF or TAB from the projection's EPSG value and
                            // useTab and returns the parts to keep.
                            ArrayList<String> outputMapInfo = exportMapInfo(waypointsDataFile, 1, projection);
                            outputFiles.addAll(outputMapInfo);
                            storage.deleteFile(waypointsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 8) {

                    // Produces a statement such as var vTools_Waypoints =
                    // {"type":"FeatureCollection",...}; inside geodata.js.
                    jsData.append("var vTools_Waypoints = ");
                    jsData.append(buildWaypointsGeoJson(listWaypoint));
                    jsData.append(";");

                }
            } else {
                // The web map always receives all five variables, declared here as null when the
                // list is empty.
                if (format == 8) {
                    jsData.append("var vTools_Waypoints = null;");
                }
            }

        } else {
            // An excluded layer still declares its variable as null, so geodata.js always defines
            // all five names.
            if (format == 8) {
                jsData.append("var vTools_Waypoints = null;");
            }
        }

        // Trích xuất dữ liệu lớp đối tượng điểm ghi nhận
        if (includePoints) {

            // Same scope rules as for waypoints: an unknown scope leaves this list empty.
            List<GeoPoint> listPoint = new ArrayList<>();
            if (scope == 1) listPoint = new ControlGeoPoint().geoPointAllList();
            else if (scope == 2) listPoint = new ControlGeoPoint().geoPointVisibleList();
            else if (scope == 3) listPoint = new ControlGeoPoint().geoPointInvisibleList();

            if (listPoint.size() > 0) {
                if (format == 1) {

                    try {
                        String content = buildPointsGeoJson(listPoint);
                        if (storage.createFile(pointsDataFile, content)) {
                            outputFiles.add(pointsDataFile);
                            // Photos are zipped only after the data file succeeds and are added as
                            // a separate result, so GeoJSON plus photos yields two paths and
                            // triggers the final package.
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 2) {

                    try {
                        if (exportPointsXlsx(listPoint, pointsDataFile)) {
                            outputFiles.add(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 3) {

                    try {
                        if (exportPointsKml(listPoint, pointsDataFile)) {
                            outputFiles.add(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 4) {

                    try {
                        if (exportPointsGpx(listPoint, pointsDataFile)) {
                            outputFiles.add(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 5) {

                    try {
                        if (exportPointsDxf(listPoint, pointsDataFile)) {
                            outputFiles.add(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 6) {

                    try {
                        String content = buildPointsGeoJson(listPoint);
                        if (storage.createFile(pointsDataFile, content)) {
                            // Points are also written with OGR geometry type 1.
                            ArrayList<String> outputShapes = exportShapefile(pointsDataFile, 1, projection);
                            outputFiles.addAll(outputShapes);
                            storage.deleteFile(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 7) {

                    try {
                        String content = buildPointsGeoJson(listPoint);
                        if (storage.createFile(pointsDataFile, content)) {
                            ArrayList<String> outputMapInfo = exportMapInfo(pointsDataFile, 1, projection);
                            outputFiles.addAll(outputMapInfo);
                            storage.deleteFile(pointsDataFile);
                            if (includePhotos) {
                                if (exportPhotosZip(listPoint, pointsPhotoFile)) {
                                    outputFiles.add(pointsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 8) {
                    jsData.append("var vTools_Points = ");
                    jsData.append(buildPointsGeoJson(listPoint));
                    jsData.append(";");
                    if (includePhotos) {
                        // Photo files are gathered here and deduplicated within this layer only;
                        // the final web map loop removes duplicates across layers.
                        ArrayList<File> imagePoints = collectPointPhotos(listPoint);
                        filePhotos.addAll(imagePoints);
                    }
                }
            } else {
                if (format == 8) {
                    jsData.append("var vTools_Points = null;");
                }
            }

        } else {
            if (format == 8) {
                jsData.append("var vTools_Points = null;");
            }
        }

        // Trích xuất dữ liệu lớp đối tượng đường ghi nhận
        if (includePolylines) {

            // Polylines have no format 2 branch, so with the Excel format this layer adds no file.
            List<GeoPolyline> listPolyline = new ArrayList<>();
            if (scope == 1) listPolyline = new ControlGeoPolyline().geoPolylineAllList();
            else if (scope == 2) listPolyline = new ControlGeoPolyline().geoPolylineVisibleList();
            else if (scope == 3) listPolyline = new ControlGeoPolyline().geoPolylineInvisibleList();

            if (listPolyline.size() > 0) {
                if (format == 1) {

                    try {
                        // Polyline geometries are written as parsed, with no filtering by type.
                        String content = buildPolylinesGeoJson(listPolyline);
                        if (storage.createFile(polylinesDataFile, content)) {
                            outputFiles.add(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 3) {

                    try {
                        if (exportPolylinesKml(listPolyline, polylinesDataFile)) {
                            outputFiles.add(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 4) {

                    try {
                        if (exportPolylinesGpx(listPolyline, polylinesDataFile)) {
                            outputFiles.add(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 5) {

                    try {
                        if (exportPolylinesDxf(listPolyline, polylinesDataFile)) {
                            outputFiles.add(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 6) {

                    try {
                        String content = buildPolylinesGeoJson(listPolyline);
                        if (storage.createFile(polylinesDataFile, content)) {
                            // Geometry type 2 is OGR's line string code.
                            ArrayList<String> outputShapes = exportShapefile(polylinesDataFile, 2, projection);
                            outputFiles.addAll(outputShapes);
                            storage.deleteFile(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 7) {

                    try {
                        String content = buildPolylinesGeoJson(listPolyline);
                        if (storage.createFile(polylinesDataFile, content)) {
                            ArrayList<String> outputMapInfo = exportMapInfo(polylinesDataFile, 2, projection);
                            outputFiles.addAll(outputMapInfo);
                            storage.deleteFile(polylinesDataFile);
                            if (includePhotos) {
                                if (exportPolylinePhotosZip(listPolyline, polylinesPhotoFile)) {
                                    outputFiles.add(polylinesPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 8) {
                    jsData.append("var vTools_Polylines = ");
                    jsData.append(buildPolylinesGeoJson(listPolyline));
                    jsData.append(";");
                    if (includePhotos) {
                        // Polyline photos join the same list as point photos for the web map
                        // archive.
                        ArrayList<File> imagePolylines = collectPolylinePhotos(listPolyline);
                        filePhotos.addAll(imagePolylines);
                    }
                }
            } else {
                if (format == 8) {
                    jsData.append("var vTools_Polylines = null;");
                }
            }

        } else {
            if (format == 8) {
                jsData.append("var vTools_Polylines = null;");
            }
        }

        // Trích xuất dữ liệu lớp đối tượng vùng ghi nhận
        if (includePolygons) {

            // Polygons, like polylines, have no format 2 branch.
            List<GeoPolygon> listPolygon = new ArrayList<>();
            if (scope == 1) listPolygon = new ControlGeoPolygon().geoPolygonAllList();
            else if (scope == 2) listPolygon = new ControlGeoPolygon().geoPolygonVisibleList();
            else if (scope == 3) listPolygon = new ControlGeoPolygon().geoPolygonInvisibleList();

            if (listPolygon.size() > 0) {
                if (format == 1) {

                    try {
                        // buildPolygonsGeoJson keeps only polygon records and appends the first
                        // vertex to each ring before writing.
                        String content = buildPolygonsGeoJson(listPolygon);
                        if (storage.createFile(polygonsDataFile, content)) {
                            outputFiles.add(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 3) {

                    try {
                        if (exportPolygonsKml(listPolygon, polygonsDataFile)) {
                            outputFiles.add(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 4) {

                    try {
                        if (exportPolygonsGpx(listPolygon, polygonsDataFile)) {
                            outputFiles.add(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 5) {

                    try {
                        if (exportPolygonsDxf(listPolygon, polygonsDataFile)) {
                            outputFiles.add(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 6) {

                    try {
                        String content = buildPolygonsGeoJson(listPolygon);
                        if (storage.createFile(polygonsDataFile, content)) {
                            // Geometry type 3 is OGR's polygon code.
                            ArrayList<String> outputShapes = exportShapefile(polygonsDataFile, 3, projection);
                            outputFiles.addAll(outputShapes);
                            storage.deleteFile(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 7) {

                    try {
                        String content = buildPolygonsGeoJson(listPolygon);
                        if (storage.createFile(polygonsDataFile, content)) {
                            ArrayList<String> outputMapInfo = exportMapInfo(polygonsDataFile, 3, projection);
                            outputFiles.addAll(outputMapInfo);
                            storage.deleteFile(polygonsDataFile);
                            if (includePhotos) {
                                if (exportPolygonPhotosZip(listPolygon, polygonsPhotoFile)) {
                                    outputFiles.add(polygonsPhotoFile);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 8) {
                    jsData.append("var vTools_Polygons = ");
                    jsData.append(buildPolygonsGeoJson(listPolygon));
                    jsData.append(";");
                    if (includePhotos) {
                        // Polygon photos join the shared list; a photo also used by a point is
                        // dropped later by the uniqueness check.
                        ArrayList<File> imagePolygons = collectPolygonPhotos(listPolygon);
                        filePhotos.addAll(imagePolygons);
                    }
                }
            } else {
                if (format == 8) {
                    jsData.append("var vTools_Polygons = null;");
                }
            }

        } else {
            if (format == 8) {
                jsData.append("var vTools_Polygons = null;");
            }
        }

        // Trích xuất dữ liệu lớp đối tượng vết ghi nhận
        if (includeTracklogs) {

            // Tracklogs have no format 2 branch and no photo handling.
            List<GeoTracklog> listTracklog = new ArrayList<>();
            if (scope == 1) listTracklog = new ControlGeoTracklog().geoTracklogAllList();
            else if (scope == 2) listTracklog = new ControlGeoTracklog().geoTracklogVisibleList();
            else if (scope == 3) listTracklog = new ControlGeoTracklog().geoTracklogInvisibleList();

            if (listTracklog.size() > 0) {
                if (format == 1) {

                    try {
                        String content = buildTracklogsGeoJson(listTracklog);
                        if (storage.createFile(tracklogsDataFile, content)) {
                            outputFiles.add(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 3) {

                    try {
                        if (exportTracklogsKml(listTracklog, tracklogsDataFile)) {
                            outputFiles.add(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 4) {

                    try {
                        if (exportTracklogsGpx(listTracklog, tracklogsDataFile)) {
                            outputFiles.add(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 5) {

                    try {
                        if (exportTracklogsDxf(listTracklog, tracklogsDataFile)) {
                            outputFiles.add(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 6) {

                    try {
                        String content = buildTracklogsGeoJson(listTracklog);
                        if (storage.createFile(tracklogsDataFile, content)) {
                            // Tracklogs are written as lines, geometry type 2, the same as
                            // polylines.
                            ArrayList<String> outputShapes = exportShapefile(tracklogsDataFile, 2, projection);
                            outputFiles.addAll(outputShapes);
                            storage.deleteFile(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 7) {

                    try {
                        String content = buildTracklogsGeoJson(listTracklog);
                        if (storage.createFile(tracklogsDataFile, content)) {
                            ArrayList<String> outputMapInfo = exportMapInfo(tracklogsDataFile, 2, projection);
                            outputFiles.addAll(outputMapInfo);
                            storage.deleteFile(tracklogsDataFile);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else if (format == 8) {
                    jsData.append("var vTools_Tracklogs = ");
                    jsData.append(buildTracklogsGeoJson(listTracklog));
                    jsData.append(";");
                }
            } else {
                if (format == 8) {
                    jsData.append("var vTools_Tracklogs = null;");
                }
            }

        } else {
            if (format == 8) {
                jsData.append("var vTools_Tracklogs = null;");
            }
        }

        // Web map packaging: every failure on this path sets resultPath to null, and only a
        // non-empty archive becomes the result.
        if (format == 8) {
            // geodata.js is first written into the export directory so it can be added to the
            // archive as an ordinary file.
            if (storage.createFile(jsFile, jsData.toString())) {
                // Appended after all photos, so it is the last file handed to the archive.
                filePhotos.add(new File(jsFile));

                // The bundled archive is copied to webMapFile; data and photos are then added to
                // that copy, never to the asset.
                boolean isFilesCopied = helper.copyAsset(apps.getApplicationContext(), "wmp.zip", webMapFile);
                if (isFilesCopied) {
                    try {
                        // Loại bỏ tệp trùng nhau và thêm tệp dữ liệu vào gói HTML
                        ArrayList<File> addedImages = new ArrayList<>();
                        // Skips missing or zero-length files and files that helper.isUniqueFile
                        // reports as already present in addedImages, so a photo shared by a point
                        // and a polygon is added once.
                        for (File f : filePhotos) {
                            if (f.exists() && f.length() > 0 && helper.isUniqueFile(f, addedImages)) {
                                addedImages.add(f);
                            }
                        }
                        // Adds photos and geodata.js to the copied archive in one call; an
                        // exception here lands in the catch and sets resultPath to null.
                        helper.getZipUtil().addGeodataToExistingZip(new File(webMapFile), addedImages);

                        // Xoá tệp tạm thời
                        storage.deleteFile(jsFile);

                        // Only an existing, non-empty archive counts as a result and is passed to
                        // scanMediaFile.
                        File fWebMap = new File(webMapFile);
                        if (fWebMap.exists() && fWebMap.length() > 0) {
                            helper.scanMediaFile(apps, fWebMap);
                            resultPath = webMapFile;
                        } else {
                            resultPath = null;
                        }
                    } catch (Throwable t) {
                        resultPath = null;
                    }
                } else {
                    resultPath = null;
                }
            } else {
                resultPath = null;
            }
        } else {
            // Tạo gói xuất liệu nếu có nhiều hơn một tệp
            if (outputFiles.size() > 1) {
                // Zips the paths in collection order, then deletes each original so only the
                // package remains; an exception before the deletions leaves the separate files on
                // disk and sets resultPath to null.
                try {
                    // Tạo gói
                    helper.getZipUtil().zipListFile(outputFiles, zipFile);

                    // Xoá tệp tạm thời sau khi nén
                    for (String f : outputFiles) {
                        storage.deleteFile(f);
                    }

                    // Only the archive is passed to scanMediaFile, since its parts have been
                    // deleted.
                    helper.scanMediaFile(apps, new File(zipFile));
                    resultPath = zipFile;
                } catch (Throwable t) {
                    resultPath = null;
                }
            } else if (outputFiles.size() == 1) {
                // A single result is kept as it is, without zipping; with no results at all
                // resultPath stays null.
                helper.scanMediaFile(apps, new File(outputFiles.get(0)));
                resultPath = outputFiles.get(0);
            }
        }

        // The AsyncTask result type is Void; the outcome travels in the resultPath field instead.
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground and reports the path set there, or null.
     */
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (listener != null) {
            listener.onFinish(resultPath);
        }
    }

    /**
     * Writes one red DXF point entity per record, using projected coordinates when a projection
     * other than EPSG 4326 is set and the stored longitude, latitude and altitude otherwise.
     * Records whose geometry is not a point, or whose transform returns null, are left out. The
     * document is rendered with toDXFString and written through storage, whose result is returned.
     */
    private boolean exportPointsDxf(List<GeoPoint> points, String filePath) {
        DXFDocument dxfDocument = new DXFDocument("vTools_Points");
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        for (GeoPoint p : points) {
            Geometry g = geoJsonReader.readGeometry(p.getPoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();
                RealPoint point = null;
                // EPSG 4326 is WGS 84 itself, the system the data is stored in, so it skips the
                // transformer and keeps the stored values.
                if (transformer != null && projection != null && projection.getEpsg() != 4326) {
                    // transformWgs84ToEpsg takes latitude first, hence Y before X; the returned x,
                    // y and z become the DXF coordinates.
                    ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                    if (crs != null) point = new RealPoint((float) crs.x, (float) crs.y, (float) crs.z);
                } else {
                    // Stored geometry has longitude as X and latitude as Y, so the DXF X axis is
                    // longitude here.
                    point = new RealPoint((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
                }
                if (point != null) {
                    DXFPoint dxfPoint = new DXFPoint(point, paint);
                    dxfDocument.addEntity(dxfPoint);
                }
            }
        }
        // Returns false when the file cannot be written; an empty list still writes a document
        // with no entities added.
        return storage.createFile(filePath, dxfDocument.toDXFString());
    }

    /**
     * Builds one sheet named Points: a bold header row, then one row per record with id, dates,
     * name, the record's feature as GeoJSON, rounded WGS 84 latitude, longitude and altitude,
     * projected coordinates when a projection is set, and the photo list when photos are included.
     * Header and rows test the same two conditions to place columns, so both parts must change
     * together. Throws on write errors and returns whether the file exists afterwards.
     */
    private boolean exportPointsXlsx(List<GeoPoint> listData, String filePath) throws Throwable {

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Points");

        XSSFFont headerFont = workbook.createFont();
        headerFont.setBold(true);

        // Header style: bold, centered horizontally, bottom-aligned.
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);

        // Wrapping style, applied only to the photo cells so long photo lists show on several
        // lines.
        CellStyle defaultStyle = workbook.createCellStyle();
        defaultStyle.setWrapText(true);
        defaultStyle.setAlignment(HorizontalAlignment.LEFT);
        defaultStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);

        // rowNo and cellNo are post-incremented, so the header is row 0 and data rows start at row
        // 1, each beginning at cell 0.
        int rowNo = 0;
        XSSFRow row = sheet.createRow(rowNo++);
        int cellNo = 0;

        XSSFCell cell0 = row.createCell(cellNo++);
        // Each header joins a localized label with the upper-cased database property name in
        // brackets.
        cell0.setCellValue(apps.getApplicationContext().getString(R.string.gs_gid) + " (" + GeoPoint_.gid.name.toUpperCase() + ")");
        cell0.setCellStyle(headerStyle);

        XSSFCell cell1 = row.createCell(cellNo++);
        cell1.setCellValue(apps.getApplicationContext().getString(R.string.gs_created_date) + " (" + GeoPoint_.created_date.name.toUpperCase() + ")");
        cell1.setCellStyle(headerStyle);

        XSSFCell cell2 = row.createCell(cellNo++);
        cell2.setCellValue(apps.getApplicationContext().getString(R.string.gs_updated_date) + " (" + GeoPoint_.updated_date.name.toUpperCase() + ")");
        cell2.setCellStyle(headerStyle);

        XSSFCell cell3 = row.createCell(cellNo++);
        cell3.setCellValue(apps.getApplicationContext().getString(R.string.gs_point_name) + " (" + GeoPoint_.point_name.name.toUpperCase() + ")");
        cell3.setCellStyle(headerStyle);

        XSSFCell cell4 = row.createCell(cellNo++);
        cell4.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_geojson));
        cell4.setCellStyle(headerStyle);

        XSSFCell cell5 = row.createCell(cellNo++);
        // The WGS 84 columns put latitude first, while the projected columns below put longitude
        // or X first.
        cell5.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lat) + " (WGS 84)");
        cell5.setCellStyle(headerStyle);

        XSSFCell cell6 = row.createCell(cellNo++);
        cell6.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lng) + " (WGS 84)");
        cell6.setCellStyle(headerStyle);

        XSSFCell cell7 = row.createCell(cellNo++);
        cell7.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_alt) + " (m)");
        cell7.setCellStyle(headerStyle);

        // Two extra header cells appear only when both projection and transformer are set; e.g. a
        // metric projection named N gives X (N) and Y (N) at indexes 8 and 9.
        if (projection != null && transformer != null) {
            // Degree units get longitude and latitude labels, other units X and Y labels.
            if (transformer.isUnitDegree()) {
                XSSFCell cell8 = row.createCell(cellNo++);
                cell8.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lng) + " (" + projection.getName() + ")");
                cell8.setCellStyle(headerStyle);

                XSSFCell cell9 = row.createCell(cellNo++);
                cell9.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lat) + " (" + projection.getName() + ")");
                cell9.setCellStyle(headerStyle);
            } else {
                XSSFCell cell8 = row.createCell(cellNo++);
                cell8.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_x) + " (" + projection.getName() + ")");
                cell8.setCellStyle(headerStyle);

                XSSFCell cell9 = row.createCell(cellNo++);
                cell9.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_y) + " (" + projection.getName() + ")");
                cell9.setCellStyle(headerStyle);
            }

            // The photo column lands at index 10 with a projection and at index 8 without,
            // matching the row logic below.
            if (includePhotos) {
                XSSFCell cell10 = row.createCell(cellNo++);
                cell10.setCellValue(apps.getApplicationContext().getString(R.string.gd_cell_photo));
                cell10.setCellStyle(headerStyle);
            }
        } else {
            if (includePhotos) {
                XSSFCell cell8 = row.createCell(cellNo++);
                cell8.setCellValue(apps.getApplicationContext().getString(R.string.gd_cell_photo));
                cell8.setCellStyle(headerStyle);
            }
        }

        // A record whose geometry is not a point gets only its first four cells and no coordinate
        // or photo cells.
        for (GeoPoint p : listData) {
            row = sheet.createRow(rowNo++);
            cellNo = 0;

            row.createCell(cellNo++).setCellValue(p.getGid());
            row.createCell(cellNo++).setCellValue(p.getCreatedDateFormat());
            row.createCell(cellNo++).setCellValue(p.getUpdatedDateFormat());
            row.createCell(cellNo++).setCellValue(p.getPoint_name());

            Geometry g = geoJsonReader.readGeometry(p.getPoint_data());
            if (g instanceof PointGeometry) {
                // The GeoJSON cell holds a complete Feature with the record's attributes, not just
                // the geometry.
                com.carto.geometry.Feature f = new com.carto.geometry.Feature(g, p.toAttributeData(apps.getApplicationContext(), helper));
                row.createCell(cellNo++).setCellValue(geoJsonWriter.writeFeature(f));

                MapPos pos = ((PointGeometry) g).getPos();

                // Latitude and longitude are rounded to 7 decimal places and altitude to 1.
                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getY(), 7));
                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getX(), 7));
                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getZ(), 1));

                if (projection != null && transformer != null) {
                    // Latitude goes first into the transformer, as in the DXF writers.
                    ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                    if (crs != null) {
                        // Degree units keep 7 decimal places; other units are rounded to 2.
                        if (transformer.isUnitDegree()) {
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.x, 7));
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.y, 7));
                        } else {
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.x, 2));
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.y, 2));
                        }
                    } else {
                        // A failed transform still fills both cells with N/A so the photo cell
                        // stays in its header column.
                        row.createCell(cellNo++).setCellValue("N/A");
                        row.createCell(cellNo++).setCellValue("N/A");
                    }

                    if (includePhotos) {
                        XSSFCell cell10 = row.createCell(cellNo++);
                        cell10.setCellValue(p.toAttributePhotos());
                        cell10.setCellStyle(defaultStyle);
                        // Widens the photo column on every row that has one; the same width is set
                        // again each time.
                        sheet.setColumnWidth(cellNo - 1, 60000);
                    }
                } else {
                    if (includePhotos) {
                        XSSFCell cell8 = row.createCell(cellNo++);
                        cell8.setCellValue(p.toAttributePhotos());
                        cell8.setCellStyle(defaultStyle);
                        sheet.setColumnWidth(cellNo - 1, 60000);
                    }
                }
            }
        }

        // The workbook is written only after all rows are built; the method throws if the file
        // cannot be opened.
        FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
        workbook.write(fileOutputStream);
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * Writes each point record as a GPX waypoint with latitude, longitude, elevation, name and
     * creation time, putting the updated date text into the description; no reprojection is
     * applied.
     */
    private boolean exportPointsGpx(List<GeoPoint> listData, String filePath) throws Throwable {
        List<GPXWayPoint> wayPoints = new ArrayList<>();
        for (GeoPoint p : listData) {
            Geometry g = geoJsonReader.readGeometry(p.getPoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();
                // GPX waypoints take latitude then longitude, hence Y before X; values are cast to
                // float.
                GPXWayPoint wp = new GPXWayPoint((float) pos.getY(), (float) pos.getX());
                wp.setElevation((float) pos.getZ());
                wp.setName(p.getPoint_name());
                wp.setTimeStamp(p.getCreated_date());
                wp.setDescription(p.getUpdatedDateFormat());
                wayPoints.add(wp);
            }
        }

        // Waypoints only: the track and route lists are empty.
        GPXDocument gpxDocument = new GPXDocument(wayPoints, new ArrayList<>(), new ArrayList<>());
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        // The GPX library prints to a PrintStream; both streams are closed after writing.
        PrintStream printStream = new PrintStream(fileOutputStream);
        gpxDocument.toGPX(printStream);
        printStream.close();
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * Builds a KML Document with one Placemark per point record holding a Point geometry. When
     * toAttributeData returns keys, every key becomes an ExtendedData entry and name and
     * description stay unset; with no keys the placemark gets the point name and a created ->
     * updated description. KmlSerializer writes the file, and the return value is whether it
     * exists.
     */
    private boolean exportPointsKml(List<GeoPoint> listData, String filePath) throws Throwable {

        List<Feature> listFeature = new ArrayList<>();
        for (GeoPoint p : listData) {
            Geometry g = geoJsonReader.readGeometry(p.getPoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();

                Point kmlPoint = new Point();
                // KML coordinates are longitude, latitude, altitude, which matches the stored X,
                // Y, Z order, so no swap is needed.
                kmlPoint.setCoordinates(new Coordinate(pos.getX(), pos.getY(), pos.getZ()));
                List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> listGeometry = new ArrayList<>();
                listGeometry.add(kmlPoint);

                Placemark pMark = new Placemark();
                pMark.setGeometryList(listGeometry);

                Variant tagData = p.toAttributeData(apps.getApplicationContext(), helper);
                StringVector arrayKeys = tagData.getObjectKeys();
                if (arrayKeys.size() > 0) {

                    List<Data> listData0 = new ArrayList<>();
                    for (int i = 0; i < arrayKeys.size(); i++) {
                        String key = arrayKeys.get(i);
                        Data data = new Data();
                        data.setName(key);
                        // Every attribute value is written in its string form.
                        data.setValue(tagData.getObjectElement(key).getString());
                        listData0.add(data);
                    }
                    ExtendedData extendedData = new ExtendedData();
                    extendedData.setDataList(listData0);

                    pMark.setExtendedData(extendedData);
                } else {
                    pMark.setName(p.getPoint_name());
                    pMark.setDescription(p.getCreatedDateFormat() + " -> " + p.getUpdatedDateFormat());
                }

                listFeature.add(pMark);
            }
        }

        Document document = new Document();
        document.setFeatureList(listFeature);

        Kml kml = new Kml();
        kml.setFeature(document);

        // The serializer returns the File it wrote, whose existence is the result.
        File dataFile0 = new KmlSerializer().write(kml, new File(filePath));

        return dataFile0.exists();
    }

    /**
     * Public entry for one record outside the task flow: wraps it in a one-element list and turns
     * any exception into false. It needs only the state set in the constructor, not execute().
     */
    public boolean exportSinglePointKml(GeoPoint point, String filePath) {
        List<GeoPoint> listData = new ArrayList<>();
        listData.add(point);
        try {
            return exportPointsKml(listData, filePath);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Writes each polygon's vertex list as a green lightweight polyline, reprojected under the
     * same rule as exportPointsDxf. Vertices whose transform fails are dropped before the size
     * check.
     */
    private boolean exportPolygonsDxf(List<GeoPolygon> polygons, String filePath) {
        DXFDocument dxfDocument = new DXFDocument("vTools_Polygons");
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        for (GeoPolygon polygon : polygons) {
            Geometry g = geoJsonReader.readGeometry(polygon.getPolygon_data());
            if (g instanceof PolygonGeometry) {
                MapPosVector poses = ((PolygonGeometry) g).getPoses();
                Vector<RealPoint> pPoints = new Vector<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    RealPoint point = null;
                    if (transformer != null && projection != null && projection.getEpsg() != 4326) {
                        ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                        if (crs != null) point = new RealPoint((float) crs.x, (float) crs.y, (float) crs.z);
                    } else {
                        point = new RealPoint((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
                    }
                    if (point != null) {
                        pPoints.add(point);
                    }
                }
                // A ring needs more than two usable points: a triangle's three points become four
                // with the first repeated, while a ring reduced to two points is skipped.
                if (pPoints.size() > 2) {
                    // Đóng vòng kín
                    pPoints.add(pPoints.get(0));

                    // The boolean is true here and false in the polyline and tracklog DXF writers.
                    DXFLWPolyline pLWPolyline = new DXFLWPolyline(pPoints.size(), pPoints, true, paint);
                    dxfDocument.addEntity(pLWPolyline);
                }
            }
        }
        return storage.createFile(filePath, dxfDocument.toDXFString());
    }

    /**
     * Writes each polygon twice: as a track with one segment holding its vertices plus the first
     * vertex again, and as one waypoint per vertex named after the polygon. Coordinates are not
     * reprojected, and every point gets the polygon's creation time.
     */
    private boolean exportPolygonsGpx(List<GeoPolygon> polygons, String filePath) throws Throwable {
        List<GPXWayPoint> wayPoints = new ArrayList<>();
        List<GPXTrack> tracks = new ArrayList<>();
        for (GeoPolygon polygon : polygons) {
            Geometry g = geoJsonReader.readGeometry(polygon.getPolygon_data());
            if (g instanceof PolygonGeometry) {
                MapPosVector poses = ((PolygonGeometry) g).getPoses();
                GPXSegment segment = new GPXSegment();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);

                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) pos.getY(), (float) pos.getX());
                    trackPoint.setElevation((float) pos.getZ());
                    trackPoint.setTimeStamp(polygon.getCreated_date());
                    segment.addPoint(trackPoint);

                    // A square of four vertices therefore adds four waypoints and a five-point
                    // segment.
                    GPXWayPoint wp = new GPXWayPoint((float) pos.getY(), (float) pos.getX());
                    wp.setElevation((float) pos.getZ());
                    wp.setName(polygon.getPolygon_name());
                    wp.setTimeStamp(polygon.getCreated_date());
                    wayPoints.add(wp);
                }
                // Only a non-empty ring gets its closing point.
                if (poses.size() > 0) {
                    // Đóng vòng kín
                    MapPos pos = poses.get(0);

                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) pos.getY(), (float) pos.getX());
                    trackPoint.setElevation((float) pos.getZ());
                    trackPoint.setTimeStamp(polygon.getCreated_date());
                    segment.addPoint(trackPoint);
                }
                // The track's description carries the creation date text and its comment the
                // update date text.
                GPXTrack track = new GPXTrack();
                track.addSegment(segment);
                track.setName(polygon.getPolygon_name());
                track.setUserDescription(polygon.getCreatedDateFormat());
                track.setGpsComment(polygon.getUpdatedDateFormat());

                tracks.add(track);
            }
        }

        // Waypoints and tracks are written together; the route list is empty.
        GPXDocument gpxDocument = new GPXDocument(wayPoints, tracks, new ArrayList<>());
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        PrintStream printStream = new PrintStream(fileOutputStream);
        gpxDocument.toGPX(printStream);
        printStream.close();
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * One-record wrapper like exportSinglePointKml; any exception becomes false.
     */
    public boolean exportSinglePolygonKml(GeoPolygon polygon, String filePath) {
        List<GeoPolygon> listData = new ArrayList<>();
        listData.add(polygon);
        try {
            return exportPolygonsKml(listData, filePath);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds one Placemark per polygon with an outer LinearRing made from the vertex list of
     * getPoses. Attribute handling and the fallback name and description follow exportPointsKml.
     */
    private boolean exportPolygonsKml(List<GeoPolygon> listData, String filePath) throws Throwable {

        List<Feature> listFeature = new ArrayList<>();
        for (GeoPolygon polygon : listData) {
            Geometry g = geoJsonReader.readGeometry(polygon.getPolygon_data());
            if (g instanceof PolygonGeometry) {
                MapPosVector poses = ((PolygonGeometry) g).getPoses();

                ArrayList<Coordinate> mCoordinateArrayList = new ArrayList<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    mCoordinateArrayList.add(new Coordinate(pos.getX(), pos.getY(), pos.getZ()));
                }

                // Đóng vòng kín
                if (mCoordinateArrayList.size() > 0) {
                    // A ring of vertices A, B, C is written as A, B, C, A; an empty list stays
                    // empty.
                    mCoordinateArrayList.add(mCoordinateArrayList.get(0));
                }

                Coordinates coordinates = new Coordinates();
                coordinates.setList(mCoordinateArrayList);

                LinearRing linearRing = new LinearRing();
                linearRing.setCoordinates(coordinates);

                Boundary boundary = new Boundary();
                boundary.setLinearRing(linearRing);

                // Only the outer boundary is set on the KML polygon.
                Polygon polygon0 = new Polygon();
                polygon0.setOuterBoundaryIs(boundary);

                List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> listGeometry = new ArrayList<>();
                listGeometry.add(polygon0);

                Placemark pMark = new Placemark();
                pMark.setGeometryList(listGeometry);

                Variant tagData = polygon.toAttributeData(apps.getApplicationContext(), helper);
                StringVector arrayKeys = tagData.getObjectKeys();
                if (arrayKeys.size() > 0) {

                    List<Data> listData0 = new ArrayList<>();
                    for (int i = 0; i < arrayKeys.size(); i++) {
                        String key = arrayKeys.get(i);
                        Data data = new Data();
                        data.setName(key);
                        data.setValue(tagData.getObjectElement(key).getString());
                        listData0.add(data);
                    }

                    ExtendedData extendedData = new ExtendedData();
                    extendedData.setDataList(listData0);

                    pMark.setExtendedData(extendedData);
                } else {
                    pMark.setName(polygon.getPolygon_name());
                    pMark.setDescription(polygon.getCreatedDateFormat() + " -> " + polygon.getUpdatedDateFormat());
                }

                listFeature.add(pMark);
            }
        }

        Document document = new Document();
        document.setFeatureList(listFeature);

        Kml kml = new Kml();
        kml.setFeature(document);

        File dataFile0 = new KmlSerializer().write(kml, new File(filePath));

        return dataFile0.exists();
    }

    /**
     * Writes each line as a yellow open lightweight polyline, reprojected under the same rule as
     * exportPointsDxf.
     */
    private boolean exportPolylinesDxf(List<GeoPolyline> listData, String filePath) {
        DXFDocument dxfDocument = new DXFDocument("vTools_Polylines");
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        for (GeoPolyline polyline : listData) {
            Geometry g = geoJsonReader.readGeometry(polyline.getPolyline_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();
                Vector<RealPoint> pPoints = new Vector<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    RealPoint point = null;
                    if (transformer != null && projection != null && projection.getEpsg() != 4326) {
                        ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                        if (crs != null) point = new RealPoint((float) crs.x, (float) crs.y, (float) crs.z);
                    } else {
                        point = new RealPoint((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
                    }
                    if (point != null) {
                        pPoints.add(point);
                    }
                }

                // At least two usable points are needed to draw a segment; shorter lines are
                // skipped.
                if (pPoints.size() > 1) {
                    DXFLWPolyline pLWPolyline = new DXFLWPolyline(pPoints.size(), pPoints, false, paint);
                    dxfDocument.addEntity(pLWPolyline);
                }
            }
        }
        return storage.createFile(filePath, dxfDocument.toDXFString());
    }

    /**
     * Same scheme as exportPolygonsGpx without closing: one track per line plus one waypoint per
     * vertex named after the line.
     */
    private boolean exportPolylinesGpx(List<GeoPolyline> listData, String filePath) throws Throwable {
        List<GPXWayPoint> wayPoints = new ArrayList<>();
        List<GPXTrack> tracks = new ArrayList<>();
        for (GeoPolyline polyline : listData) {
            Geometry g = geoJsonReader.readGeometry(polyline.getPolyline_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();
                GPXSegment segment = new GPXSegment();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);

                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) pos.getY(), (float) pos.getX());
                    trackPoint.setElevation((float) pos.getZ());
                    trackPoint.setTimeStamp(polyline.getCreated_date());
                    segment.addPoint(trackPoint);

                    GPXWayPoint wp = new GPXWayPoint((float) pos.getY(), (float) pos.getX());
                    wp.setElevation((float) pos.getZ());
                    wp.setName(polyline.getPolyline_name());
                    wp.setTimeStamp(polyline.getCreated_date());
                    wayPoints.add(wp);
                }

                // Description holds the creation date text and comment the update date text.
                GPXTrack track = new GPXTrack();
                track.addSegment(segment);
                track.setName(polyline.getPolyline_name());
                track.setUserDescription(polyline.getCreatedDateFormat());
                track.setGpsComment(polyline.getUpdatedDateFormat());

                tracks.add(track);
            }
        }

        GPXDocument gpxDocument = new GPXDocument(wayPoints, tracks, new ArrayList<>());
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        PrintStream printStream = new PrintStream(fileOutputStream);
        gpxDocument.toGPX(printStream);
        printStream.close();
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * One-record wrapper around exportPolylinesKml; any exception becomes false.
     */
    public boolean exportSinglePolylineKml(GeoPolyline polyline, String filePath) {
        List<GeoPolyline> listData = new ArrayList<>();
        listData.add(polyline);
        try {
            return exportPolylinesKml(listData, filePath);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds one Placemark per line with an open LineString; attribute handling and the fallback
     * name and description follow exportPointsKml.
     */
    private boolean exportPolylinesKml(List<GeoPolyline> listData, String filePath) throws Throwable {

        List<Feature> listFeature = new ArrayList<>();
        for (GeoPolyline polyline : listData) {
            Geometry g = geoJsonReader.readGeometry(polyline.getPolyline_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();

                ArrayList<Coordinate> mCoordinateArrayList = new ArrayList<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    mCoordinateArrayList.add(new Coordinate(pos.getX(), pos.getY(), pos.getZ()));
                }

                Coordinates coordinates = new Coordinates();
                coordinates.setList(mCoordinateArrayList);

                // Unlike the polygon writer, no closing coordinate is appended.
                LineString lineString = new LineString();
                lineString.setCoordinates(coordinates);

                List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> listGeometry = new ArrayList<>();
                listGeometry.add(lineString);

                Placemark pMark = new Placemark();
                pMark.setGeometryList(listGeometry);

                Variant tagData = polyline.toAttributeData(apps.getApplicationContext(), helper);
                StringVector arrayKeys = tagData.getObjectKeys();
                if (arrayKeys.size() > 0) {

                    List<Data> listData0 = new ArrayList<>();
                    for (int i = 0; i < arrayKeys.size(); i++) {
                        String key = arrayKeys.get(i);
                        Data data = new Data();
                        data.setName(key);
                        data.setValue(tagData.getObjectElement(key).getString());
                        listData0.add(data);
                    }

                    ExtendedData extendedData = new ExtendedData();
                    extendedData.setDataList(listData0);

                    pMark.setExtendedData(extendedData);
                } else {
                    pMark.setName(polyline.getPolyline_name());
                    pMark.setDescription(polyline.getCreatedDateFormat() + " -> " + polyline.getUpdatedDateFormat());
                }

                listFeature.add(pMark);
            }
        }

        Document document = new Document();
        document.setFeatureList(listFeature);

        Kml kml = new Kml();
        kml.setFeature(document);

        File dataFile0 = new KmlSerializer().write(kml, new File(filePath));

        return dataFile0.exists();
    }

    /**
     * Writes each tracklog as a magenta open lightweight polyline with the same reprojection rule
     * and the same two-point minimum as exportPolylinesDxf.
     */
    private boolean exportTracklogsDxf(List<GeoTracklog> listData, String filePath) {
        DXFDocument dxfDocument = new DXFDocument("vTools_Tracklogs");
        Paint paint = new Paint();
        paint.setColor(Color.MAGENTA);
        for (GeoTracklog log : listData) {
            Geometry g = geoJsonReader.readGeometry(log.getTrack_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();
                Vector<RealPoint> pPoints = new Vector<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    RealPoint point = null;
                    if (transformer != null && projection != null && projection.getEpsg() != 4326) {
                        ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                        if (crs != null) point = new RealPoint((float) crs.x, (float) crs.y, (float) crs.z);
                    } else {
                        point = new RealPoint((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
                    }
                    if (point != null) {
                        pPoints.add(point);
                    }
                }

                if (pPoints.size() > 1) {
                    DXFLWPolyline pLWPolyline = new DXFLWPolyline(pPoints.size(), pPoints, false, paint);
                    dxfDocument.addEntity(pLWPolyline);
                }
            }
        }
        return storage.createFile(filePath, dxfDocument.toDXFString());
    }

    /**
     * One-record wrapper around exportTracklogsKml; any exception becomes false.
     */
    public boolean exportSingleTracklogKml(GeoTracklog log, String filePath) {
        List<GeoTracklog> listData = new ArrayList<>();
        listData.add(log);
        try {
            return exportTracklogsKml(listData, filePath);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Writes each tracklog as a track plus one waypoint per vertex, like exportPolylinesGpx, but
     * uses start and end times instead of created and updated dates.
     */
    private boolean exportTracklogsGpx(List<GeoTracklog> listData, String filePath) throws Throwable {
        List<GPXWayPoint> wayPoints = new ArrayList<>();
        List<GPXTrack> tracks = new ArrayList<>();
        for (GeoTracklog tracklog : listData) {
            Geometry g = geoJsonReader.readGeometry(tracklog.getTrack_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();
                GPXSegment segment = new GPXSegment();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);

                    GPXTrackPoint trackPoint = new GPXTrackPoint((float) pos.getY(), (float) pos.getX());
                    trackPoint.setElevation((float) pos.getZ());
                    // Every track point and waypoint of a tracklog gets the same start time rather
                    // than a time of its own.
                    trackPoint.setTimeStamp(tracklog.getStart_time());
                    segment.addPoint(trackPoint);

                    GPXWayPoint wp = new GPXWayPoint((float) pos.getY(), (float) pos.getX());
                    wp.setElevation((float) pos.getZ());
                    wp.setName(tracklog.getTrack_name());
                    wp.setTimeStamp(tracklog.getStart_time());
                    wayPoints.add(wp);
                }

                GPXTrack track = new GPXTrack();
                track.addSegment(segment);
                track.setName(tracklog.getTrack_name());
                // Description holds the start time text and comment the end time text.
                track.setUserDescription(tracklog.getStartTimeFormat());
                track.setGpsComment(tracklog.getEndTimeFormat());

                tracks.add(track);
            }
        }

        GPXDocument gpxDocument = new GPXDocument(wayPoints, tracks, new ArrayList<>());
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        PrintStream printStream = new PrintStream(fileOutputStream);
        gpxDocument.toGPX(printStream);
        printStream.close();
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * Builds one Placemark per tracklog with a LineString; unlike the other KML writers it never
     * reads attributes or writes ExtendedData.
     */
    private boolean exportTracklogsKml(List<GeoTracklog> listData, String filePath) throws Throwable {

        List<Feature> listFeature = new ArrayList<>();
        for (GeoTracklog log : listData) {
            Geometry g = geoJsonReader.readGeometry(log.getTrack_data());
            if (g instanceof LineGeometry) {
                MapPosVector poses = ((LineGeometry) g).getPoses();

                ArrayList<Coordinate> mCoordinateArrayList = new ArrayList<>();
                for (int i = 0; i < poses.size(); i++) {
                    MapPos pos = poses.get(i);
                    mCoordinateArrayList.add(new Coordinate(pos.getX(), pos.getY(), pos.getZ()));
                }

                Coordinates coordinates = new Coordinates();
                coordinates.setList(mCoordinateArrayList);

                LineString lineString = new LineString();
                lineString.setCoordinates(coordinates);

                List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> listGeometry = new ArrayList<>();
                listGeometry.add(lineString);

                Placemark pMark = new Placemark();
                pMark.setGeometryList(listGeometry);

                // Name and a start -> end description are always set.
                pMark.setName(log.getTrack_name());
                pMark.setDescription(log.getStartTimeFormat() + " -> " + log.getEndTimeFormat());

                listFeature.add(pMark);
            }
        }

        Document document = new Document();
        document.setFeatureList(listFeature);

        Kml kml = new Kml();
        kml.setFeature(document);

        File dataFile0 = new KmlSerializer().write(kml, new File(filePath));

        return dataFile0.exists();
    }

    /**
     * Writes one blue DXF point per waypoint under the same reprojection and skip rules as
     * exportPointsDxf.
     */
    private boolean exportWaypointsDxf(List<GeoWaypoint> listData, String filePath) {
        DXFDocument dxfDocument = new DXFDocument("vTools_Waypoints");
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        for (GeoWaypoint waypoint : listData) {
            Geometry g = geoJsonReader.readGeometry(waypoint.getWaypoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();
                RealPoint point = null;
                if (transformer != null && projection != null && projection.getEpsg() != 4326) {
                    ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                    if (crs != null) point = new RealPoint((float) crs.x, (float) crs.y, (float) crs.z);
                } else {
                    point = new RealPoint((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
                }
                if (point != null) {
                    DXFPoint dxfPoint = new DXFPoint(point, paint);
                    dxfDocument.addEntity(dxfPoint);
                }
            }
        }
        return storage.createFile(filePath, dxfDocument.toDXFString());
    }

    /**
     * Same layout as exportPointsXlsx without the updated date and photo columns: seven fixed
     * columns, plus two projected columns at indexes 7 and 8 when both projection and transformer
     * are set.
     */
    private boolean exportWaypointsXlsx(List<GeoWaypoint> listData, String filePath) throws Throwable {

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Waypoints");

        XSSFFont headerFont = workbook.createFont();
        headerFont.setBold(true);

        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);

        // Header is row 0, data rows start at row 1.
        int rowNo = 0;
        XSSFRow row = sheet.createRow(rowNo++);
        int cellNo = 0;

        XSSFCell cell0 = row.createCell(cellNo++);
        cell0.setCellValue(apps.getApplicationContext().getString(R.string.gs_gid) + " (" + GeoWaypoint_.gid.name.toUpperCase() + ")");
        cell0.setCellStyle(headerStyle);

        XSSFCell cell1 = row.createCell(cellNo++);
        cell1.setCellValue(apps.getApplicationContext().getString(R.string.gs_created_date) + " (" + GeoWaypoint_.created_time.name.toUpperCase() + ")");
        cell1.setCellStyle(headerStyle);

        XSSFCell cell2 = row.createCell(cellNo++);
        cell2.setCellValue(apps.getApplicationContext().getString(R.string.gs_waypoint_name) + " (" + GeoWaypoint_.waypoint_name.name.toUpperCase() + ")");
        cell2.setCellStyle(headerStyle);

        XSSFCell cell3 = row.createCell(cellNo++);
        cell3.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_geojson));
        cell3.setCellStyle(headerStyle);

        XSSFCell cell4 = row.createCell(cellNo++);
        cell4.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lat) + " (WGS 84)");
        cell4.setCellStyle(headerStyle);

        XSSFCell cell5 = row.createCell(cellNo++);
        cell5.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lng) + " (WGS 84)");
        cell5.setCellStyle(headerStyle);

        XSSFCell cell6 = row.createCell(cellNo++);
        cell6.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_alt) + " (m)");
        cell6.setCellStyle(headerStyle);

        // Degree units label the extra columns longitude and latitude, other units X and Y.
        if (projection != null && transformer != null) {
            if (transformer.isUnitDegree()) {
                XSSFCell cell7 = row.createCell(cellNo++);
                cell7.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lng) + " (" + projection.getName() + ")");
                cell7.setCellStyle(headerStyle);

                XSSFCell cell8 = row.createCell(cellNo++);
                cell8.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_lat) + " (" + projection.getName() + ")");
                cell8.setCellStyle(headerStyle);
            } else {
                XSSFCell cell7 = row.createCell(cellNo++);
                cell7.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_x) + " (" + projection.getName() + ")");
                cell7.setCellStyle(headerStyle);

                XSSFCell cell8 = row.createCell(cellNo++);
                cell8.setCellValue(apps.getApplicationContext().getString(R.string.gs_cell_y) + " (" + projection.getName() + ")");
                cell8.setCellStyle(headerStyle);
            }
        }

        // A waypoint whose geometry is not a point gets only its first three cells.
        for (GeoWaypoint w : listData) {
            row = sheet.createRow(rowNo++);
            cellNo = 0;

            row.createCell(cellNo++).setCellValue(w.getGid());
            // Waypoints carry one creation time, used for the created column.
            row.createCell(cellNo++).setCellValue(w.getCreatedTimeFormat());
            row.createCell(cellNo++).setCellValue(w.getWaypoint_name());

            Geometry g = geoJsonReader.readGeometry(w.getWaypoint_data());
            if (g instanceof PointGeometry) {
                com.carto.geometry.Feature f = new com.carto.geometry.Feature(g, w.toAttributeData(apps.getApplicationContext(), helper));
                row.createCell(cellNo++).setCellValue(geoJsonWriter.writeFeature(f));

                MapPos pos = ((PointGeometry) g).getPos();

                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getY(), 7));
                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getX(), 7));
                row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(pos.getZ(), 1));

                // Projected values follow the same rounding and N/A rules as in the points sheet.
                if (projection != null && transformer != null) {
                    ProjCoordinate crs = transformer.transformWgs84ToEpsg(pos.getY(), pos.getX());
                    if (crs != null) {
                        if (transformer.isUnitDegree()) {
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.x, 7));
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.y, 7));
                        } else {
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.x, 2));
                            row.createCell(cellNo++).setCellValue(helper.getNumberUtil().rounding(crs.y, 2));
                        }
                    } else {
                        row.createCell(cellNo++).setCellValue("N/A");
                        row.createCell(cellNo++).setCellValue("N/A");
                    }
                }
            }
        }

        FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
        workbook.write(fileOutputStream);
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * Writes each waypoint as a GPX waypoint with latitude, longitude, elevation, name and
     * creation time; no tracks or routes are written.
     */
    private boolean exportWaypointsGpx(List<GeoWaypoint> listData, String filePath) throws Throwable {
        List<GPXWayPoint> wayPoints = new ArrayList<>();
        for (GeoWaypoint waypoint : listData) {
            Geometry g = geoJsonReader.readGeometry(waypoint.getWaypoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();
                GPXWayPoint wp = new GPXWayPoint((float) pos.getY(), (float) pos.getX());
                wp.setElevation((float) pos.getZ());
                wp.setName(waypoint.getWaypoint_name());
                wp.setTimeStamp(waypoint.getCreated_time());
                // The description repeats the creation time as formatted text.
                wp.setDescription(waypoint.getCreatedTimeFormat());
                wayPoints.add(wp);
            }
        }

        GPXDocument gpxDocument = new GPXDocument(wayPoints, new ArrayList<>(), new ArrayList<>());
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        PrintStream printStream = new PrintStream(fileOutputStream);
        gpxDocument.toGPX(printStream);
        printStream.close();
        fileOutputStream.close();

        return new File(filePath).exists();
    }

    /**
     * One-record wrapper around exportWaypointsKml; any exception becomes false.
     */
    public boolean exportSingleWaypointKml(GeoWaypoint waypoint, String filePath) {
        List<GeoWaypoint> listData = new ArrayList<>();
        listData.add(waypoint);
        try {
            return exportWaypointsKml(listData, filePath);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds one Placemark per waypoint like exportPointsKml, but the fallback description is only
     * the creation time text.
     */
    private boolean exportWaypointsKml(List<GeoWaypoint> listData, String filePath) throws Throwable {

        List<Feature> listFeature = new ArrayList<>();
        for (GeoWaypoint waypoint : listData) {
            Geometry g = geoJsonReader.readGeometry(waypoint.getWaypoint_data());
            if (g instanceof PointGeometry) {
                MapPos pos = ((PointGeometry) g).getPos();

                Point kmlPoint = new Point();
                kmlPoint.setCoordinates(new Coordinate(pos.getX(), pos.getY(), pos.getZ()));
                List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> listGeometry = new ArrayList<>();
                listGeometry.add(kmlPoint);

                Placemark pMark = new Placemark();
                pMark.setGeometryList(listGeometry);

                Variant tagData = waypoint.toAttributeData(apps.getApplicationContext(), helper);
                StringVector arrayKeys = tagData.getObjectKeys();
                if (arrayKeys.size() > 0) {

                    List<Data> listData0 = new ArrayList<>();
                    for (int i = 0; i < arrayKeys.size(); i++) {
                        String key = arrayKeys.get(i);
                        Data data = new Data();
                        data.setName(key);
                        data.setValue(tagData.getObjectElement(key).getString());
                        listData0.add(data);
                    }
                    ExtendedData extendedData = new ExtendedData();
                    extendedData.setDataList(listData0);

                    pMark.setExtendedData(extendedData);
                } else {
                    pMark.setName(waypoint.getWaypoint_name());
                    pMark.setDescription(waypoint.getCreatedTimeFormat());
                }

                listFeature.add(pMark);
            }
        }

        Document document = new Document();
        document.setFeatureList(listFeature);

        Kml kml = new Kml();
        kml.setFeature(document);

        File dataFile0 = new KmlSerializer().write(kml, new File(filePath));

        return dataFile0.exists();
    }

    /**
     * Collects the existing, non-empty photo paths of all point records and zips them. Returns
     * false when no photo qualifies, so no empty archive path is reported, and false when zipping
     * throws.
     */
    private boolean exportPhotosZip(List<GeoPoint> listPoint, String zipFile) {
        ArrayList<String> listImages = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        for (GeoPoint p : listPoint) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    // A path is kept only when helper.isUniqueFile finds its file absent from
                    // those already taken, so a photo attached to two points is zipped once.
                    if (helper.isUniqueFile(fPhoto, files)) {
                        listImages.add(s);
                        files.add(fPhoto);
                    }
                }
            }
        }
        try {
            // The zip step runs only with at least one photo.
            if (listImages.size() > 0) {
                helper.getZipUtil().zipListFile(listImages, zipFile);
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same collection, uniqueness and return rules as exportPhotosZip, for polygon records.
     */
    private boolean exportPolygonPhotosZip(List<GeoPolygon> listPolygon, String zipFile) {
        ArrayList<String> listImages = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        for (GeoPolygon p : listPolygon) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    if (helper.isUniqueFile(fPhoto, files)) {
                        listImages.add(s);
                        files.add(fPhoto);
                    }
                }
            }
        }
        try {
            if (listImages.size() > 0) {
                helper.getZipUtil().zipListFile(listImages, zipFile);
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same collection, uniqueness and return rules as exportPhotosZip, for polyline records.
     */
    private boolean exportPolylinePhotosZip(List<GeoPolyline> listLine, String zipFile) {
        ArrayList<String> listImages = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        for (GeoPolyline p : listLine) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    if (helper.isUniqueFile(fPhoto, files)) {
                        listImages.add(s);
                        files.add(fPhoto);
                    }
                }
            }
        }
        try {
            if (listImages.size() > 0) {
                helper.getZipUtil().zipListFile(listImages, zipFile);
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Wraps every record's parsed geometry and attributes in one FeatureCollection and returns its
     * GeoJSON text; records are not filtered by geometry type here.
     */
    private String buildPointsGeoJson(List<GeoPoint> listPoint) {
        FeatureVector featureVector = new FeatureVector();
        for (GeoPoint point : listPoint) {
            featureVector.add(new com.carto.geometry.Feature(geoJsonReader.readGeometry(point.getPoint_data()), point.toAttributeData(apps.getApplicationContext(), helper)));
        }
        FeatureCollection collection = new FeatureCollection(featureVector);
        return geoJsonWriter.writeFeatureCollection(collection);
    }

    /**
     * Returns existing, non-empty photo files of all points, each file once as judged by
     * helper.isUniqueFile; used only by the web map path.
     */
    private ArrayList<File> collectPointPhotos(List<GeoPoint> listPoint) {
        ArrayList<File> imageFiles = new ArrayList<>();
        for (GeoPoint p : listPoint) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    if (helper.isUniqueFile(fPhoto, imageFiles)) {
                        imageFiles.add(fPhoto);
                    }
                }
            }
        }
        return imageFiles;
    }

    /**
     * Unlike the other builders, keeps only records that parse to a polygon and rebuilds each
     * polygon from its vertex list before writing.
     */
    private String buildPolygonsGeoJson(List<GeoPolygon> listPolygon) {
        FeatureVector fDataPolygon = new FeatureVector();
        for (GeoPolygon p : listPolygon) {
            Geometry g = geoJsonReader.readGeometry(p.getPolygon_data());
            if (g instanceof PolygonGeometry) {
                MapPosVector poses = ((PolygonGeometry) g).getPoses();
                // Khép kín đa giác trước khi xuất
                if (poses.size() > 0) {
                    // Appends the first vertex, e.g. A, B, C becomes A, B, C, A; an empty vertex
                    // list gets nothing added.
                    poses.add(poses.get(0));
                }
                PolygonGeometry poly = new PolygonGeometry(poses);
                fDataPolygon.add(new com.carto.geometry.Feature(poly, p.toAttributeData(apps.getApplicationContext(), helper)));
            }
        }
        FeatureCollection collection = new FeatureCollection(fDataPolygon);
        return geoJsonWriter.writeFeatureCollection(collection);
    }

    /**
     * Same as collectPointPhotos, for polygon records.
     */
    private ArrayList<File> collectPolygonPhotos(List<GeoPolygon> listPolygon) {
        ArrayList<File> imageFiles = new ArrayList<>();
        for (GeoPolygon p : listPolygon) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    if (helper.isUniqueFile(fPhoto, imageFiles)) {
                        imageFiles.add(fPhoto);
                    }
                }
            }
        }
        return imageFiles;
    }

    /**
     * Same as buildPointsGeoJson, for polyline records.
     */
    private String buildPolylinesGeoJson(List<GeoPolyline> listPolyline) {
        FeatureVector fDataPolyline = new FeatureVector();
        for (GeoPolyline p : listPolyline) {
            fDataPolyline.add(new com.carto.geometry.Feature(geoJsonReader.readGeometry(p.getPolyline_data()), p.toAttributeData(apps.getApplicationContext(), helper)));
        }
        FeatureCollection collection = new FeatureCollection(fDataPolyline);
        return geoJsonWriter.writeFeatureCollection(collection);
    }

    /**
     * Same as collectPointPhotos, for polyline records.
     */
    private ArrayList<File> collectPolylinePhotos(List<GeoPolyline> listPolyline) {
        ArrayList<File> imageFiles = new ArrayList<>();
        for (GeoPolyline p : listPolyline) {
            for (String s : p.toPhotoList()) {
                File fPhoto = new File(s);
                if (fPhoto.exists() && fPhoto.length() > 0) {
                    if (helper.isUniqueFile(fPhoto, imageFiles)) {
                        imageFiles.add(fPhoto);
                    }
                }
            }
        }
        return imageFiles;
    }

    /**
     * Same as buildPointsGeoJson, for tracklog records.
     */
    private String buildTracklogsGeoJson(List<GeoTracklog> listTracklog) {
        FeatureVector fDataTracklog = new FeatureVector();
        for (GeoTracklog t : listTracklog) {
            fDataTracklog.add(new com.carto.geometry.Feature(geoJsonReader.readGeometry(t.getTrack_data()), t.toAttributeData(apps.getApplicationContext(), helper)));
        }
        FeatureCollection collection = new FeatureCollection(fDataTracklog);
        return geoJsonWriter.writeFeatureCollection(collection);
    }

    /**
     * Same as buildPointsGeoJson, for waypoint records.
     */
    private String buildWaypointsGeoJson(List<GeoWaypoint> listWaypoint) {
        FeatureVector wDataWaypoint = new FeatureVector();
        for (GeoWaypoint w : listWaypoint) {
            wDataWaypoint.add(new com.carto.geometry.Feature(geoJsonReader.readGeometry(w.getWaypoint_data()), w.toAttributeData(apps.getApplicationContext(), helper)));
        }
        FeatureCollection collection = new FeatureCollection(wDataWaypoint);
        return geoJsonWriter.writeFeatureCollection(collection);
    }

    /**
     * Values outside 1 to 3 match no branch in doInBackground and leave every layer list empty.
     */
    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Values 1 to 8 select a branch; any other value matches none, writes no data file and leaves
     * resultPath null.
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Sets the projection and builds its ProjTransformer in one call so the two stay paired; the
     * MapInfo path reads the projection's EPSG and proj4 values, so format 7 expects this to have
     * been called.
     */
    public void setProjection(ProjItem projection) {
        this.projection = projection;
        this.transformer = new ProjTransformer(projection);
    }

    public void setIncludePoints(boolean value) {
        this.includePoints = value;
    }

    public void setIncludePolygons(boolean value) {
        this.includePolygons = value;
    }

    public void setIncludePolylines(boolean value) {
        this.includePolylines = value;
    }

    public void setIncludeWaypoints(boolean value) {
        this.includeWaypoints = value;
    }

    public void setIncludeTracklogs(boolean value) {
        this.includeTracklogs = value;
    }

    /**
     * Also controls the photo column of the points spreadsheet.
     */
    public void setIncludePhotos(boolean value) {
        this.includePhotos = value;
    }

    /**
     * Only exportMapInfo reads this flag.
     */
    public void setUseTab(boolean useTab) {
        this.useTab = useTab;
    }

    /**
     * Strips all whitespace and underscores, then cuts to limit characters; e.g. created_date
     * becomes createddate, 11 characters, and with limit 10 becomes createddat. Names shorter than
     * limit are returned uncut, and two names sharing their first limit characters after stripping
     * come out identical.
     */
    private String truncateFieldName(String name, int limit) {
        String str = name.replaceAll("\\s", "");
        str = str.replaceAll("_", "");
        if (str.length() < limit) return str;
        return str.substring(0, limit);
    }

    /**
     * Converts a GeoJSON file into an ESRI shapefile beside it with GDAL/OGR: it clears old parts,
     * copies every layer's fields with fixed widths, copies each feature with its geometry
     * reprojected when a projection is given, then writes .prj and .qpj from the projection.
     * Returns the part paths to keep, or an empty list when a driver or data source is missing or
     * the three core parts were not written.
     */
    private ArrayList<String> exportShapefile(String dataFile, int geometryType, ProjItem projection) {
        File file = new File(dataFile);
        // The shapefile shares the GeoJSON base name, e.g. vTools_Points_Data_<stamp>.geojson
        // gives vTools_Points_Data_<stamp>.shp.
        String name = helper.removeExtension(file.getName());

        File fShp = new File(file.getParent() + File.separator + name + ".shp");
        File fShx = new File(file.getParent() + File.separator + name + ".shx");
        File fDbf = new File(file.getParent() + File.separator + name + ".dbf");
        File fPrj = new File(file.getParent() + File.separator + name + ".prj");
        File fQpj = new File(file.getParent() + File.separator + name + ".qpj");
        File fCpg = new File(file.getParent() + File.separator + name + ".cpg");

        // Old parts with the same name are removed first so the existence checks at the end see
        // only files from this run.
        if (fShp.exists()) fShp.delete();
        if (fShx.exists()) fShx.delete();
        if (fDbf.exists()) fDbf.delete();
        if (fPrj.exists()) fPrj.delete();
        if (fQpj.exists()) fQpj.delete();
        if (fCpg.exists()) fCpg.delete();

        // GDAL setup from GeoUtility runs before any driver lookup.
        GeoUtility.initGdal();

        // Global GDAL settings applied before the drivers open files; SHAPE_ENCODING tells the
        // shapefile driver which encoding to use for attribute text.
        gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "NO");
        gdal.SetConfigOption("SHAPE_ENCODING", "UTF-8");

        // Passed both as data source and as layer creation options.
        Vector<String> options = new Vector<>();
        options.add("ENCODING=UTF-8");

        // A null driver or data source ends the export with an empty list before any output is
        // created.
        Driver driver = ogr.GetDriverByName("GeoJSON");
        if (driver == null) return new ArrayList<>();
        // Opened with update flag 0, that is read-only.
        DataSource source = driver.Open(dataFile, 0);
        if (source == null) return new ArrayList<>();

        Driver shpDriver = ogr.GetDriverByName("ESRI Shapefile");
        if (shpDriver == null) {
            return new ArrayList<>();
        }

        // Creating the data source on the .shp path makes the driver write the companion files
        // beside it.
        DataSource shpSource = shpDriver.CreateDataSource(fShp.getAbsolutePath(), options);
        if (shpSource == null) {
            return new ArrayList<>();
        }

        CoordinateTransformation transformation = null;
        SpatialReference srsTarget = null;
        // Reprojection source is WGS 84 longitude and latitude, the axis order the GeoJSON stores;
        // the target comes from the projection's proj4 string.
        if (projection != null) {
            // Transformation to target CRS
            SpatialReference srsGeographic = new SpatialReference();
            srsGeographic.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
            srsTarget = new SpatialReference();
            srsTarget.ImportFromProj4(projection.getProj4());
            transformation = new CoordinateTransformation(srsGeographic, srsTarget);
        }

        // The GeoJSON driver presents one layer per file, so this loop normally runs once.
        for (int i = 0; i < source.GetLayerCount(); i++) {
            Layer srcLayer = source.GetLayerByIndex(i);
            if (srcLayer == null) continue;

            // The new layer is labelled with the target SRS when reprojecting, otherwise with the
            // source layer's own SRS.
            SpatialReference srs = srcLayer.GetSpatialRef();
            if (srsTarget != null) {
                srs = srsTarget;
            }

            // geometryType is the OGR code passed by the caller: 1 for points, 2 for lines, 3 for
            // polygons.
            Layer dataLayer = shpSource.CreateLayer(srcLayer.GetName(), srs, geometryType, options);
            // Feature writes are grouped in one transaction committed after the layer's last
            // feature.
            dataLayer.StartTransaction();

            // Initiation: copy fields to new layer
            FeatureDefn defn = srcLayer.GetLayerDefn();
            for (int j = 0; j < defn.GetFieldCount(); j++) {
                FieldDefn srcField = defn.GetFieldDefn(j);
                FieldDefn fieldDefn = new FieldDefn();

                // dBASE attribute tables allow at most 10 characters in a field name.
                String truncatedName = truncateFieldName(srcField.GetName(), 10);
                fieldDefn.SetName(truncatedName);

                // Integers get width 10, reals width 20 with 10 decimals, and every other type,
                // dates included, becomes a 254-character string.
                int fieldType = srcField.GetFieldType();
                if (fieldType == ogr.OFTInteger) {
                    fieldDefn.SetType(ogr.OFTInteger);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTInteger64) {
                    fieldDefn.SetType(ogr.OFTInteger64);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTReal) {
                    fieldDefn.SetType(ogr.OFTReal);
                    fieldDefn.SetWidth(20);
                    fieldDefn.SetPrecision(10);
                } else {
                    fieldDefn.SetType(ogr.OFTString);
                    fieldDefn.SetWidth(254);
                }

                // The second argument, approx_ok, lets the driver adjust a definition it cannot
                // store exactly. Fields are created in source order, which the copy loop below
                // relies on.
                dataLayer.CreateField(fieldDefn, 1);
            }

            // Conversion: copy current feature to new feature
            org.gdal.ogr.Feature feature = srcLayer.GetNextFeature();
            while (feature != null) {
                // Each output feature is built from the destination layer's definition and freed
                // with delete() after use.
                org.gdal.ogr.Feature newFeature = new org.gdal.ogr.Feature(dataLayer.GetLayerDefn());

                // Copy only when both features have the same number of fields
                if (newFeature.GetFieldCount() == feature.GetFieldCount()) {

                    // Add feature fields to new feature
                    for (int k = 0; k < newFeature.GetFieldCount(); k++) {
                        // Values are copied by index k, pairing destination field k with source
                        // field k, because shortened names no longer match the source names.
                        FieldDefn fd = newFeature.GetFieldDefnRef(k);
                        String fName = fd.GetName();

                        int fType = newFeature.GetFieldType(fName);
                        if (fType == ogr.OFTInteger) {
                            newFeature.SetField(fName, feature.GetFieldAsInteger(k));
                        } else if (fType == ogr.OFTInteger64) {
                            newFeature.SetField(fName, feature.GetFieldAsInteger64(k));
                        } else if (fType == ogr.OFTReal) {
                            newFeature.SetField(fName, feature.GetFieldAsDouble(k));
                        } else {
                            newFeature.SetField(fName, feature.GetFieldAsString(k));
                        }
                    }

                    // Add geometry to new feature
                    if (srsTarget != null) {
                        // The source feature's geometry is transformed in place and then set on
                        // the new feature, which keeps its own copy.
                        org.gdal.ogr.Geometry geom = feature.GetGeometryRef();
                        geom.Transform(transformation);
                        newFeature.SetGeometry(geom);
                    } else {
                        newFeature.SetGeometry(feature.GetGeometryRef());
                    }
                    // Features whose field count differs from the destination's are never written.
                    dataLayer.CreateFeature(newFeature);
                }

                // Freed whether or not it was written, including features skipped by the field
                // count check.
                newFeature.delete();

                // Next feature
                feature = srcLayer.GetNextFeature();
            }

            // Commits and releases the layer handles before moving to the next layer.
            dataLayer.CommitTransaction();
            dataLayer.delete();
            srcLayer.delete();
        }

        // Closing the data sources lets the driver finish writing, so the existence checks come
        // only after this.
        shpSource.delete();
        shpDriver.delete();
        source.delete();
        driver.delete();

        // All three core parts must exist; otherwise an empty list is returned even if some parts
        // were written.
        if (fShp.exists() && fShx.exists() && fDbf.exists()) {
            ArrayList<String> outputFiles = new ArrayList<>();
            outputFiles.add(fShp.getAbsolutePath());
            outputFiles.add(fShx.getAbsolutePath());
            outputFiles.add(fDbf.getAbsolutePath());

            // Optional files
            if (fCpg.exists()) outputFiles.add(fCpg.getAbsolutePath());

            // Initiate spatial reference
            if (srsTarget != null) {
                // +wktext is inserted before +no_defs, e.g. "+proj=utm +zone=48 +datum=WGS84
                // +units=m +no_defs" becomes "... +units=m +wktext +no_defs"; a string without
                // +no_defs stays unchanged.
                String projProj4 = projection.getProj4();
                projProj4 = projProj4.replace("+no_defs", "+wktext +no_defs");

                SpatialReference srsWKT = new SpatialReference();
                // The same WKT text is then written to both the .prj and the .qpj file.
                srsWKT.ImportFromProj4(projProj4);

                // .prj file
                storage.createFile(fPrj.getAbsolutePath(), srsWKT.ExportToWkt());

                // .qpj file
                storage.createFile(fQpj.getAbsolutePath(), srsWKT.ExportToWkt());
            }

            // Optional files
            if (fPrj.exists()) outputFiles.add(fPrj.getAbsolutePath());
            // Without a projection, a .prj is listed only if the driver wrote one, and no .qpj is
            // listed.
            if (fQpj.exists()) outputFiles.add(fQpj.getAbsolutePath());

            return outputFiles;
        }
        return new ArrayList<>();
    }

    /**
     * Chooses the MapInfo flavour: an EPSG value from -1066 to -1001 yields MIF unless useTab is
     * set, and any other value yields TAB. E.g. EPSG -1030 with useTab false calls exportMif,
     * while EPSG 32648 always calls exportTab.
     */
    private ArrayList<String> exportMapInfo(String dataFile, int geometryType, ProjItem projection) {
        if (projection.getEpsg() <= -1001 && projection.getEpsg() >= -1066) {
            if (useTab) {
                return exportTab(dataFile, geometryType, projection);
            } else {
                return exportMif(dataFile, geometryType, projection);
            }
        } else {
            return exportTab(dataFile, geometryType, projection);
        }
    }

    /**
     * Converts the GeoJSON file to a MIF/MID pair with the MapInfo File driver, using the same
     * field and feature copy as exportShapefile but with 30-character field names and string
     * values passed through converter. For EPSG values from -1066 to -1001 it then rewrites the
     * CoordSys header line of the .mif. Returns the .mid and .mif paths, or an empty list.
     */
    private ArrayList<String> exportMif(String dataFile, int geometryType, ProjItem projection) {
        File file = new File(dataFile);
        String name = helper.removeExtension(file.getName());

        File fMif = new File(file.getParent() + File.separator + name + ".mif");
        File fMid = new File(file.getParent() + File.separator + name + ".mid");

        if (fMif.exists()) fMif.delete();
        if (fMid.exists()) fMid.delete();

        GeoUtility.initGdal();

        Vector<String> options = new Vector<>();
        // Data source creation option that makes the MapInfo driver write MIF/MID rather than TAB.
        options.add("FORMAT=MIF");

        // Tạo tệp MIF/MID
        Vector<String> options0 = new Vector<>();
        // Layer creation option declaring the character set of the written text.
        options0.add("ENCODING=ISO-8859-1");

        Driver driver = ogr.GetDriverByName("GeoJSON");
        if (driver == null) return new ArrayList<>();
        DataSource source = driver.Open(dataFile, 0);
        if (source == null) return new ArrayList<>();

        Driver mifDriver = ogr.GetDriverByName("MapInfo File");
        if (mifDriver == null) {
            return new ArrayList<>();
        }

        // Created on the .mif path; the driver writes the .mid beside it.
        DataSource mifSource = mifDriver.CreateDataSource(fMif.getAbsolutePath(), options);
        if (mifSource == null) {
            return new ArrayList<>();
        }

        CoordinateTransformation transformation = null;
        SpatialReference srsTarget = null;
        if (projection != null) {
            SpatialReference srsGeographic = new SpatialReference();
            srsGeographic.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
            srsTarget = new SpatialReference();
            srsTarget.ImportFromProj4(projection.getProj4());
            transformation = new CoordinateTransformation(srsGeographic, srsTarget);
        }

        for (int i = 0; i < source.GetLayerCount(); i++) {
            Layer srcLayer = source.GetLayerByIndex(i);
            if (srcLayer == null) continue;

            SpatialReference srs = srcLayer.GetSpatialRef();
            if (srsTarget != null) {
                srs = srsTarget;
            }

            // The layer takes the target SRS when reprojecting, as in exportShapefile.
            Layer dataLayer = mifSource.CreateLayer(srcLayer.GetName(), srs, geometryType, options0);
            dataLayer.StartTransaction();

            // Khởi tạo: sao chép các trường từ lớp gốc sang đích
            FeatureDefn defn = srcLayer.GetLayerDefn();
            for (int j = 0; j < defn.GetFieldCount(); j++) {
                FieldDefn srcField = defn.GetFieldDefn(j);
                FieldDefn fieldDefn = new FieldDefn();

                // Field names are cut to 30 characters after spaces and underscores are removed.
                String truncatedName = truncateFieldName(srcField.GetName(), 30);
                fieldDefn.SetName(truncatedName);

                int fieldType = srcField.GetFieldType();
                if (fieldType == ogr.OFTInteger) {
                    fieldDefn.SetType(ogr.OFTInteger);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTInteger64) {
                    fieldDefn.SetType(ogr.OFTInteger64);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTReal) {
                    fieldDefn.SetType(ogr.OFTReal);
                    fieldDefn.SetWidth(20);
                    fieldDefn.SetPrecision(10);
                } else {
                    fieldDefn.SetType(ogr.OFTString);
                    fieldDefn.SetWidth(254);
                }

                dataLayer.CreateField(fieldDefn, 1);
            }

            // Chuyển đổi: sao chép đối tượng hiện tại sang đối tượng đích
            org.gdal.ogr.Feature srcFeature = srcLayer.GetNextFeature();
            while (srcFeature != null) {
                // Same copy rules as exportShapefile: fields paired by index, equal field counts
                // required, geometry transformed in place before being set.
                org.gdal.ogr.Feature dstFeature = new org.gdal.ogr.Feature(dataLayer.GetLayerDefn());

                // Copy only when both features have the same number of fields
                if (dstFeature.GetFieldCount() == srcFeature.GetFieldCount()) {

                    // Add feature fields to new feature
                    for (int k = 0; k < dstFeature.GetFieldCount(); k++) {
                        FieldDefn fd = dstFeature.GetFieldDefnRef(k);
                        String fName = fd.GetName();

                        int fType = dstFeature.GetFieldType(fName);
                        if (fType == ogr.OFTInteger) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsInteger(k));
                        } else if (fType == ogr.OFTInteger64) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsInteger64(k));
                        } else if (fType == ogr.OFTReal) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsDouble(k));
                        } else {
                            // Chuyển chuỗi đối tượng đích từ Unicode sang Bảng mã TCVN3 - ABCS
                            String fText = converter.convert(srcFeature.GetFieldAsString(k));
                            // Only string fields go through the converter; integer and real fields
                            // are copied unchanged.
                            dstFeature.SetField(fName, fText);
                        }
                    }

                    // Add geometry to new feature
                    if (srsTarget != null) {
                        org.gdal.ogr.Geometry geom = srcFeature.GetGeometryRef();
                        geom.Transform(transformation);
                        dstFeature.SetGeometry(geom);
                    } else {
                        dstFeature.SetGeometry(srcFeature.GetGeometryRef());
                    }
                    dataLayer.CreateFeature(dstFeature);
                }

                // Freed whether or not it was written.
                dstFeature.delete();

                // Next feature
                srcFeature = srcLayer.GetNextFeature();
            }

            dataLayer.CommitTransaction();
            dataLayer.delete();
            srcLayer.delete();
        }

        // Closing the data source lets the driver finish both files before the existence check and
        // the header rewrite.
        mifSource.delete();
        mifDriver.delete();
        source.delete();
        driver.delete();

        // Both parts must exist; the .mid is listed first and the .mif only after its header has
        // been rewritten.
        if (fMif.exists() && fMid.exists()) {
            ArrayList<String> outputFiles = new ArrayList<>();
            outputFiles.add(fMid.getAbsolutePath());

            // Thay dòng CoordSys trong tệp MIF bằng tham số của hệ quy chiếu
            if (srsTarget != null && projection.getEpsg() <= -1001 && projection.getEpsg() >= -1066) {
                // Uses the datum shift values GDAL reads from the proj4 string; when there are
                // none, the driver's own CoordSys line is kept.
                double[] shift = srsTarget.GetTOWGS84();
                if (shift != null) {

                    StringBuilder headCoordinates = new StringBuilder();
                    // The replacement line is fixed text, then every shift value followed by a
                    // comma, then the unit, central meridian, scale factor and the fixed offsets
                    // and bounds.
                    headCoordinates.append("CoordSys Earth Projection 8, 9999, 28, ");

                    for (double v : shift) {
                        headCoordinates.append(v).append(", ");
                    }

                    headCoordinates.append("0, \"m\", ");
                    // GetProjParm returns the given default, 105.0 or 0.9999, when the projection
                    // lacks that parameter.
                    headCoordinates.append(srsTarget.GetProjParm("central_meridian", 105.0)).append(", ");
                    headCoordinates.append("0, ");
                    headCoordinates.append(srsTarget.GetProjParm("scale_factor", 0.9999)).append(", ");
                    headCoordinates.append("500000, 0 Bounds (-7748319.03916, -10000965.533) (8748319.03916, 10000965.533)");

                    try {
                        String lineSeparator = System.lineSeparator();
                        // The whole .mif is read into memory line by line and then written back
                        // through storage; a read or write error is printed and the file is still
                        // listed as it stands.
                        Scanner scanner = new Scanner(fMif);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while (scanner.hasNextLine()) {
                            line = scanner.nextLine();
                            // Every line starting with CoordSys Earth Projection is replaced, and
                            // all lines are rejoined with the platform line separator.
                            if (line.startsWith("CoordSys Earth Projection")) {
                                sb.append(headCoordinates.toString());
                                sb.append(lineSeparator);
                            } else {
                                sb.append(line);
                                sb.append(lineSeparator);
                            }
                        }
                        scanner.close();

                        String mifTxt = sb.toString();
                        storage.createFile(fMif.getAbsolutePath(), mifTxt);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            // The .mif is listed after the rewrite attempt, whether or not a rewrite happened.
            outputFiles.add(fMif.getAbsolutePath());

            return outputFiles;
        }
        return new ArrayList<>();
    }

    /**
     * Same conversion as exportMif with FORMAT=TAB and without the CoordSys rewrite; returns the
     * .tab, .dat, .map and .id paths only when all four exist, otherwise an empty list.
     */
    private ArrayList<String> exportTab(String dataFile, int geometryType, ProjItem projection) {
        File file = new File(dataFile);
        String name = helper.removeExtension(file.getName());

        File fTab = new File(file.getParent() + File.separator + name + ".tab");
        File fDat = new File(file.getParent() + File.separator + name + ".dat");
        File fMap = new File(file.getParent() + File.separator + name + ".map");
        File fId = new File(file.getParent() + File.separator + name + ".id");

        if (fTab.exists()) fTab.delete();
        if (fDat.exists()) fDat.delete();
        if (fMap.exists()) fMap.delete();
        if (fId.exists()) fId.delete();

        GeoUtility.initGdal();

        Vector<String> options = new Vector<>();
        // Data source creation option that makes the MapInfo driver write the TAB file set.
        options.add("FORMAT=TAB");

        // Tạo tệp TAB
        Vector<String> options0 = new Vector<>();
        options0.add("ENCODING=ISO-8859-1");

        Driver driver = ogr.GetDriverByName("GeoJSON");
        if (driver == null) return new ArrayList<>();
        DataSource source = driver.Open(dataFile, 0);
        if (source == null) return new ArrayList<>();

        Driver mifDriver = ogr.GetDriverByName("MapInfo File");
        if (mifDriver == null) {
            return new ArrayList<>();
        }

        // Created on the .tab path; the driver writes the .dat, .map and .id files beside it.
        DataSource mifSource = mifDriver.CreateDataSource(fTab.getAbsolutePath(), options);
        if (mifSource == null) {
            return new ArrayList<>();
        }

        CoordinateTransformation transformation = null;
        SpatialReference srsTarget = null;
        if (projection != null) {
            SpatialReference srsGeographic = new SpatialReference();
            srsGeographic.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
            srsTarget = new SpatialReference();
            srsTarget.ImportFromProj4(projection.getProj4());
            transformation = new CoordinateTransformation(srsGeographic, srsTarget);
        }

        for (int i = 0; i < source.GetLayerCount(); i++) {
            Layer srcLayer = source.GetLayerByIndex(i);
            if (srcLayer == null) continue;

            SpatialReference srs = srcLayer.GetSpatialRef();
            if (srsTarget != null) {
                srs = srsTarget;
            }

            Layer dataLayer = mifSource.CreateLayer(srcLayer.GetName(), srs, geometryType, options0);
            dataLayer.StartTransaction();

            // Khởi tạo: sao chép các trường từ lớp gốc sang đích
            FeatureDefn defn = srcLayer.GetLayerDefn();
            for (int j = 0; j < defn.GetFieldCount(); j++) {
                FieldDefn srcField = defn.GetFieldDefn(j);
                FieldDefn fieldDefn = new FieldDefn();

                // Field names are cut to 30 characters, as in exportMif.
                String truncatedName = truncateFieldName(srcField.GetName(), 30);
                fieldDefn.SetName(truncatedName);

                int fieldType = srcField.GetFieldType();
                if (fieldType == ogr.OFTInteger) {
                    fieldDefn.SetType(ogr.OFTInteger);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTInteger64) {
                    fieldDefn.SetType(ogr.OFTInteger64);
                    fieldDefn.SetWidth(10);
                } else if (fieldType == ogr.OFTReal) {
                    fieldDefn.SetType(ogr.OFTReal);
                    fieldDefn.SetWidth(20);
                    fieldDefn.SetPrecision(10);
                } else {
                    fieldDefn.SetType(ogr.OFTString);
                    fieldDefn.SetWidth(254);
                }

                dataLayer.CreateField(fieldDefn, 1);
            }

            // Chuyển đổi: sao chép đối tượng hiện tại sang đối tượng đích
            org.gdal.ogr.Feature srcFeature = srcLayer.GetNextFeature();
            while (srcFeature != null) {
                org.gdal.ogr.Feature dstFeature = new org.gdal.ogr.Feature(dataLayer.GetLayerDefn());

                // Copy only when both features have the same number of fields
                if (dstFeature.GetFieldCount() == srcFeature.GetFieldCount()) {

                    // Add feature fields to new feature
                    for (int k = 0; k < dstFeature.GetFieldCount(); k++) {
                        FieldDefn fd = dstFeature.GetFieldDefnRef(k);
                        String fName = fd.GetName();

                        int fType = dstFeature.GetFieldType(fName);
                        if (fType == ogr.OFTInteger) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsInteger(k));
                        } else if (fType == ogr.OFTInteger64) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsInteger64(k));
                        } else if (fType == ogr.OFTReal) {
                            dstFeature.SetField(fName, srcFeature.GetFieldAsDouble(k));
                        } else {
                            // Chuyển chuỗi đối tượng đích từ Unicode sang Bảng mã TCVN3 - ABCS
                            String fText = converter.convert(srcFeature.GetFieldAsString(k));
                            // String values are converted exactly as in exportMif, so both MapInfo
                            // flavours store the same text.
                            dstFeature.SetField(fName, fText);
                        }
                    }

                    // Add geometry to new feature
                    if (srsTarget != null) {
                        org.gdal.ogr.Geometry geom = srcFeature.GetGeometryRef();
                        geom.Transform(transformation);
                        dstFeature.SetGeometry(geom);
                    } else {
                        dstFeature.SetGeometry(srcFeature.GetGeometryRef());
                    }
                    dataLayer.CreateFeature(dstFeature);
                }

                dstFeature.delete();

                // Next feature
                srcFeature = srcLayer.GetNextFeature();
            }

            dataLayer.CommitTransaction();
            dataLayer.delete();
            srcLayer.delete();
        }

        mifSource.delete();
        mifDriver.delete();
        source.delete();
        driver.delete();

        // All four parts must exist; the list order is tab, dat, map, id.
        if (fTab.exists() && fDat.exists() && fMap.exists() && fId.exists()) {
            ArrayList<String> outputFiles = new ArrayList<>();
            outputFiles.add(fTab.getAbsolutePath());
            outputFiles.add(fDat.getAbsolutePath());
            outputFiles.add(fMap.getAbsolutePath());
            outputFiles.add(fId.getAbsolutePath());

            return outputFiles;
        }
        return new ArrayList<>();
    }

    /**
     * Callback pair called on the UI thread: onExportStarted from onPreExecute and onFinish from
     * onPostExecute.
     */
    public interface ExportListener {
        void onExportStarted();

        /**
         * resultPath is the web map archive, the zip package or the single output file, or null
         * when nothing was produced.
         */
        void onFinish(String resultPath);
    }
}
