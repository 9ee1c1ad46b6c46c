/*
 * Writes parcel files from an inline GeoJSON using GDAL's OGR API and adds them through the SHP
 * tab. The polygon test checks the saved layer list, the projection file written beside the
 * shapefile, the group 6 refresh flag, and two polygons drawn near latitude 21. The line test
 * opens the layer's style sheet from its row menu. It expects the polyline section visible and the
 * point section hidden, and a saved style with polylines on and points off. parcels is static so
 * TabTest can reuse it with the MapInfo driver.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.carto.core.MapPos;
import com.woxthebox.draglistview.DragListView;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ShpTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /** Two parcels written by the GDAL stand-in's writer for the driver, in WGS 84 degrees. */
    static File parcels(String driver, String name) throws Exception {
        // Two triangles, owned by An and Binh, the second about 0.02 degrees north-east of the
        // first.
        File json = FileLayers.write("parcels.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"owner\":\"An\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[105.80,21.00],[105.81,21.00],[105.81,21.01],[105.80,21.00]]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"owner\":\"Binh\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[105.82,21.02],[105.83,21.02],[105.83,21.03],[105.82,21.02]]]}}]}");
        // Drivers must be registered before GetDriverByName can find GeoJSON or the target driver.
        ogr.RegisterAll();
        Layer source = ogr.GetDriverByName("GeoJSON").Open(json.getPath()).GetLayerByIndex(0);
        File out = new File(json.getParentFile(), name);
        DataSource target = ogr.GetDriverByName(driver).CreateDataSource(out.getPath(), new Vector<>());
        // Geometry type 3 is OGR's wkbPolygon; the layer takes no spatial reference.
        Layer layer = target.CreateLayer("parcels", null, 3, new Vector<>());
        FieldDefn owner = new FieldDefn();
        owner.SetName("owner");
        owner.SetType(ogr.OFTString);
        owner.SetWidth(20);
        // The owner field is a string of width 20. It is created before any feature so each copy
        // can set it.
        layer.CreateField(owner, 1);
        for (Feature f = source.GetNextFeature(); f != null; f = source.GetNextFeature()) {
            Feature copy = new Feature(layer.GetLayerDefn());
            // Field 0 of the source layer is owner, its only property.
            copy.SetField("owner", f.GetFieldAsString(0));
            copy.SetGeometry(f.GetGeometryRef());
            layer.CreateFeature(copy);
        }
        // Releasing the data source closes it, so the features are on disk before the path is
        // returned.
        target.delete();
        return out;
    }

    @Test
    public void aShapefileAddedInItsTabIsDrawnOnTheMap() throws Exception {
        File shp = parcels("ESRI Shapefile", "parcels.shp");
        Shp tab = FileLayers.tab(Activity_Options.TAB_INDEX_SHP);
        AppPreferences.refreshImportLayer6 = false;
        // The projection is chosen for the shapefile while it is added.
        FileLayers.pickProjection(tab, tab, shp);

        assertTrue(PreferencesManager.getString("KEY_SHP_ARRAY_LAYERS").contains("parcels.shp"));
        // The add writes a proj4 file at a path derived from the shapefile's path.
        assertTrue(new File(new GeoUtility().proj4FilePath(shp.getPath())).exists());
        assertTrue(AppPreferences.refreshImportLayer6);

        MapViewCustom map = FileLayers.imported(task -> task.includeImportGroup6());
        List<VectorElement> drawn = FileLayers.elements(map, ShpVectorLayerCustom.class);
        assertEquals(2, drawn.size());
        assertTrue(drawn.get(0) instanceof Polygon);
        // The centre is converted back to degrees. The first triangle's centre is near 21.005 and
        // the second's near 21.025, so either drawn order passes the 0.04 tolerance.
        MapPos centre = map.getProjectionBase().toWgs84(drawn.get(0).getGeometry().getCenterPos());
        assertEquals(21.0, centre.getY(), 0.04);
    }

    @Test
    public void aLineShapefileIsStyledAndSavedAsPolylines() throws Exception {
        File json = FileLayers.write("roads.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"QL1\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[105.80,21.00],[105.81,21.01]]}}]}");
        ogr.RegisterAll();
        Layer source = ogr.GetDriverByName("GeoJSON").Open(json.getPath()).GetLayerByIndex(0);
        File shp = new File(json.getParentFile(), "roads.shp");
        DataSource target = ogr.GetDriverByName("ESRI Shapefile").CreateDataSource(shp.getPath(), new Vector<>());
        // Geometry type 2 is OGR's wkbLineString.
        Layer layer = target.CreateLayer("roads", null, 2, new Vector<>());
        // The output gets the source's first field definition, name, so the copied feature keeps
        // its value.
        layer.CreateField(source.GetLayerDefn().GetFieldDefn(0), 1);
        layer.CreateFeature(source.GetNextFeature());
        target.delete();
        Shp tab = FileLayers.tab(Activity_Options.TAB_INDEX_SHP);
        FileLayers.pickProjection(tab, tab, shp);

        RecyclerView rows = ((DragListView) tab.requireView().findViewById(R.id.lvShpLayers)).getRecyclerView();
        // Measuring and laying out the list binds row 0, so its menu icon can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgMenu).performClick();
        Screens.idle(300);
        assertTrue(FileLayers.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tab.getString(R.string.layer_style)));
        Screens.idle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.viewStylePolyline).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.viewStylePoint).getVisibility());
        // Done saves the sheet's choices to the style index that loadLayerStyleIndex reads back
        // below.
        sheet.findViewById(R.id.imgTitleDone).performClick();
        Screens.idle(300);
        LayerStyleIndex style = new GeoUtility().loadLayerStyleIndex(shp.getPath(), new Storage(RuntimeEnvironment.getApplication()));
        assertTrue(style.isShowPolyline());
        assertFalse(style.isShowPoint());
    }
}
