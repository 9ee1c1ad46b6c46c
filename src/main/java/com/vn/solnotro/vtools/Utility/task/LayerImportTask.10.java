package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.Variant;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;
import com.codebutchery.androidgpx.xml.GPXListeners;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;

public class LayerImportTask extends AsyncTask<Void, Integer, Void> {

    private final Application application;
    private final Projection projection;
    private final Storage storage;
    private final GeoJSONGeometryReader geoJsonReader;
    private final GeoJSONGeometryWriter geoJsonWriter;
    private final GeoUtility geoUtils;
    private final Vector<String> exportOptions;
    private final String cacheDir;
    private final String description;
    private final Converter vniConverter;
    private ArrayList<GeojsonItem> geojsonItems;
    private boolean debugEnabled;
    private boolean dxfError;
    private boolean dgnFailed;
    private boolean linesLoaded;
    private boolean geometryFlagK;
    private boolean flagX;

    /**
     * Reads every layer of the DXF through GDAL/OGR, reprojects each feature and returns the
     * elements that pass the style filter. Returns an empty vector when cancelled. dxfError is set
     * for a missing or empty file, a missing driver, a file with no layers, or any failure outside
     * the per-feature handling.
     */
    VectorElementVector loadDxfItem(DxfItem dxfItem, LayerStyleIndex styleIndex) {
        VectorElementVector results = new VectorElementVector();
        File file = new File(dxfItem.getPath());
        if (!file.exists() || file.length() <= 0) {
            dxfError = true;
        } else {
            try {
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("DXF");
                if (driver == null) {
                    dxfError = true;
                } else {
                    DataSource ds = driver.Open(dxfItem.getPath());
                    // Only the driver is released on this path, because there is no usable data
                    // source to close.
                    if (ds == null || ds.GetLayerCount() <= 0) {
                        dxfError = true;
                        driver.delete();
                        return results;
                    }
                    for (int il = 0; il < ds.GetLayerCount(); il++) {
                        org.gdal.ogr.Layer layer = ds.GetLayerByIndex(il);
                        if (layer != null) {
                            // The projection is looked up again for every layer of the same file.
                            // When it is missing, the elements collected so far are returned and
                            // dxfError stays unset.
                            ProjItem proj = geoUtils.loadProjItem(dxfItem.getPath(), storage);
                            if (proj == null) {
                                return results;
                            }
                            SpatialReference source;
                            try {
                                source = new SpatialReference();
                                source.ImportFromProj4(proj.getProj4());
                            } catch (Throwable t) {
                                // an unreadable projection stops the import without flagging an error
                                return results;
                            }
                            CoordinateTransformation ct = createTransform(source);
                            // The feature count is the progress denominator. For example, 50
                            // features done out of 200 publishes 25 percent, then 50 and 200.
                            int sm = (int) layer.GetFeatureCount();
                            int progress = 0;
                            Feature feature;
                            while ((feature = layer.GetNextFeature()) != null) {
                                // Cancelling hides the item and discards everything collected,
                                // including elements from earlier layers.
                                if (isCancelled()) {
                                    dxfItem.setVisible(false);
                                    return new VectorElementVector();
                                }
                                try {
                                    Geometry ori = feature.GetGeometryRef();
                                    if (ori != null) {
                                        int gt = ori.GetGeometryType();
                                        // Other geometry types are skipped, but they still advance
                                        // the progress count.
                                        if (geoUtils.isPointType(gt) || geoUtils.isLineType(gt) || geoUtils.isPolygonType(gt)) {
                                            // The transform is applied in place, so the envelope
                                            // check and the JSON export both see reprojected
                                            // coordinates.
                                            ori.Transform(ct);
                                            if (isEnvelopeValid(ori)) {
                                                VectorElementVector elements = toVectorElements(geoJsonReader.readGeometry(ori.ExportToJson(exportOptions)), styleIndex);
                                                // The attributes are built once per feature and
                                                // shared by every element split from it.
                                                Variant attrs = buildAttributes(feature, styleIndex);
                                                for (int i = 0; i < elements.size(); i++) {
                                                    VectorElement e = elements.get(i);
                                                    if (e != null) {
                                                        e.setMetaDataElement(
                                                                "KEY_POPUP_METADATA",
                                                                buildPopupMetadata(application.getString(R.string.manager_dxf), file.getName(), attrs)
                                                        );

                                                        // A null style index keeps every element. Otherwise
                                                        // the filter uses the source feature's type gt, not
                                                        // the type of each produced element.
                                                        if (styleIndex != null) {
                                                            if (geoUtils.isPointType(gt) && styleIndex.isShowPoint()) {
                                                                results.add(e);
                                                            } else if (geoUtils.isLineType(gt) && styleIndex.isShowPolyline()) {
                                                                results.add(e);
                                                            } else if (geoUtils.isPolygonType(gt) && styleIndex.isShowPolygon()) {
                                                                results.add(e);
                                                            }
                                                        } else {
                                                            results.add(e);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                progress++;
                                publishProgress(
                                        progress * 100 / sm,
                                        progress,
                                        sm
                                );
                            }
                        }
                    }
                    ds.delete();
                    driver.delete();
                }
            } catch (Throwable t) {
                // The file is reported as failed, and whatever was gathered before the failure is
                // still returned.
                dxfError = true;
            }
        }
        return results;
    }

    /**
     * Gathers map elements as the GPX parser reports whole routes, tracks and waypoints. Point and
     * segment callbacks add nothing. After cancellation, callbacks return without adding anything
     * more.
     */
    class GpxParseListener implements GPXListeners.GPXParserProgressListener {

        final String popupTitle;
        final LayerStyleIndex styleIndex;
        final VectorElementVector elements;

        GpxParseListener(String popupTitle, LayerStyleIndex styleIndex) {
            this.popupTitle = popupTitle;
            this.styleIndex = styleIndex;
            elements = new VectorElementVector();
        }

        @Override
        public void onGpxNewRoutePointParsed(int index, GPXRoutePoint routePoint) {
        }

        @Override
        public void onGpxNewRouteParsed(int index, GPXRoute route) {
            if (isCancelled() || route == null) {
                return;
            }
            VectorElement e = buildRoute(route, styleIndex);
            // Elements without valid bounds are dropped, so no popup metadata is attached to them.
            if (e != null && isValidBounds(e.getGeometry())) {
                e.setMetaDataElement(
                        "KEY_POPUP_METADATA",
                        buildRouteInfo(popupTitle, route)
                );
                elements.add(e);
            }
        }

        @Override
        public void onGpxNewSegmentParsed(int index, GPXSegment segment) {
        }

        @Override
        public void onGpxNewTrackParsed(int index, GPXTrack track) {
            if (isCancelled() || track == null) {
                return;
            }
            // One track can give several lines. Each kept line gets the same track popup data.
            VectorElementVector line = buildTrackLines(track, styleIndex);
            for (int i = 0; i < line.size(); i++) {
                VectorElement e = line.get(i);
                if (e != null && isValidBounds(e.getGeometry())) {
                    e.setMetaDataElement(
                            "KEY_POPUP_METADATA",
                            buildTrackInfo(popupTitle, track)
                    );
                    elements.add(e);
                }
            }
        }

        @Override
        public void onGpxNewTrackPointParsed(int index, GPXTrackPoint trackPoint) {
        }

        @Override
        public void onGpxNewWayPointParsed(int index, GPXWayPoint wayPoint) {
            if (isCancelled() || wayPoint == null) {
                return;
            }
            VectorElement e = buildWayPoint(wayPoint, styleIndex);
            if (e != null && isValidBounds(e.getGeometry())) {
                e.setMetaDataElement(
                        "KEY_POPUP_METADATA",
                        gpxWaypointProperties(popupTitle, wayPoint)
                );
                elements.add(e);
            }
        }
    }
    /**
     * Receives the import's state flags together in one call.
     */
    public interface FlagsCallback {

        void onFlagsChanged(boolean l, boolean m, boolean dxfError, boolean dgnFailed,
                            boolean mvtError, boolean linesLoaded, boolean geometryFlagK, boolean flagX);
    }
}
