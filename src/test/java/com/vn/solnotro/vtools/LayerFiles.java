/*
 * Writes small point layers to external storage for the file-layer tests and runs their import.
 * geojson writes the text of a FeatureCollection; convert copies that file through GDAL/OGR into a
 * shapefile or MapInfo file beside it; importAll drives LayerImportTask on Activity_Main's map
 * with Main's own listeners and blocks until the import reports back.
 */
package com.vn.solnotro.vtools;

import android.os.AsyncTask;
import android.os.Environment;

import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.task.LayerImportTask;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** Small input layers for the file-layer tests, and the import Main runs once its licence gate passes. */
final class LayerFiles {
    /**
     * Static helpers only.
     */
    private LayerFiles() {
    }

    /** A GeoJSON file of named points, each given as "name", lon, lat. */
    static File geojson(String fileName, Object... points) throws Exception {
        StringBuilder features = new StringBuilder();
        // Arguments are read in threes (name, lon, lat); ("a", 1, 2, "b", 3, 4) gives two features
        // with a comma only before the second. A count that is not a multiple of three ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < points.length; i += 3) {
            features.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"properties\":{\"NAME\":\"").append(points[i])
                    .append("\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(points[i + 1]).append(',').append(points[i + 2]).append("]}}");
        }
        // Kept under a layers folder, created on first use.
        File file = new File(Environment.getExternalStorageDirectory(), "layers/" + fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The GeoJSON's features written through the GDAL writer for "ESRI Shapefile" or "MapInfo File", in WGS 84. */
    static File convert(File geojson, String driver, String extension) {
        // Drivers must be registered before GetDriverByName can find GeoJSON or the target driver.
        ogr.RegisterAll();
        DataSource source = ogr.GetDriverByName("GeoJSON").Open(geojson.getPath());
        Layer in = source.GetLayerByIndex(0);
        // Swaps only the last extension, so wells.geojson becomes wells.shp next to it.
        File out = new File(geojson.getParent(), geojson.getName().replaceAll("\\.[^.]+$", "." + extension));
        SpatialReference wgs84 = new SpatialReference();
        wgs84.ImportFromEPSG(4326);
        DataSource target = ogr.GetDriverByName(driver).CreateDataSource(out.getPath(), new java.util.Vector<>());
        Layer layer = target.CreateLayer("points", wgs84, 1, new java.util.Vector<>());
        // Copies each field definition, but only NAME is filled, from field 0, which is the only
        // property geojson writes.
        for (int i = 0; i < in.GetLayerDefn().GetFieldCount(); i++) layer.CreateField(in.GetLayerDefn().GetFieldDefn(i), 1);
        for (Feature f = in.GetNextFeature(); f != null; f = in.GetNextFeature()) {
            Feature copy = new Feature(layer.GetLayerDefn());
            copy.SetField("NAME", f.GetFieldAsString(0));
            copy.SetGeometry(f.GetGeometryRef());
            layer.CreateFeature(copy);
        }
        // Deleting the data source closes it and flushes the written file before the path is
        // returned.
        target.delete();
        return out;
    }

    /** Runs the file-layer import of every group as Main's layer reload does, and waits for it. */
    static void importAll(Activity_Main main) {
        // Main's map and listeners are private fields, read through Screens.field.
        MapViewCustom map = Screens.field(main, "mapView");
        LayerImportTask task = new LayerImportTask(main.getApplication(), map);
        task.showProgress(main);
        task.includeImportGroup1();
        task.includeImportGroup2();
        task.includeImportGroup3();
        task.includeImportGroup4();
        task.includeImportGroup5();
        task.includeImportGroup6();
        task.includeImportGroup7();
        task.includeImportGroup8();
        task.setElementListener(Screens.field(main, "elementListener"));
        task.setTileListener(Screens.field(main, "editListener"));
        AtomicBoolean done = new AtomicBoolean();
        // The eight-argument listener only signals that the import ended; its results are ignored.
        task.setImportLayersListener((a, b, c, d, e, f, g, h) -> done.set(true));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Fails the calling test if the import does not finish within Screens.await's polling.
        if (!Screens.await(done::get)) throw new AssertionError("import did not finish");
    }
}
