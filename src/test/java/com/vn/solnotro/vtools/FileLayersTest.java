/*
 * Robolectric tests for file and tile layers. Each layer is registered in an AppPreferences list,
 * either through the Options SHP tab or by writing the JSON array directly with list.
 * LayerFiles.importAll then draws the layers on Activity_Main, and each kind is checked in its own
 * bottom sheet, opened from the layer manager sheet. Fixture files are written under external
 * storage in the layers folder by text or LayerFiles. Each test calls Screens.started itself, and
 * close stops the screens and hides any Alerter notice afterwards.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.ui.MapView;
import com.carto.vectorelements.BalloonPopup;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Fragment.Shp;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** A file layer added in Options, drawn on the map and managed from the map's layer sheet. */
@RunWith(RobolectricTestRunner.class)
public class FileLayersTest {

    @After
    public void close() {
        Screens.stopped();
        // One test checks Alerter.isShowing, so a notice left over from any test is hidden here.
        Alerter.hide();
    }

    @Test
    public void shapefileAddedListedZoomedHiddenAndRemoved() throws Exception {
        Screens.started();
        // Two wells, at (105.80, 21.00) and (105.90, 21.10), become a two-feature shapefile. Their
        // midpoint is checked after zooming.
        File shp = LayerFiles.convert(LayerFiles.geojson("wells.geojson", "Well A", 105.80, 21.00, "Well B", 105.90, 21.10), "ESRI Shapefile", "shp");

        // Options, SHP tab: in the lite edition a picked file meets the free-limit notice and is not added.
        Activity_Options options = Screens.open(Activity_Options.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Activity_Options.class)
                .putExtra(Activity_Options.KEY_OPTIONS_INIT_TAB_INDEX, 8)).get();
        // tab stays null if no Shp fragment is attached, and the call below would then fail.
        Shp tab = null;
        for (Fragment f : options.getSupportFragmentManager().getFragments()) if (f instanceof Shp) tab = (Shp) f;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(shp.getPath());
        // Delivers the picked path to the fragment directly, with the request and result codes and
        // the extra key the fragment reads, as a file picker's answer would.
        tab.onActivityResult(1010, 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", picked));
        assertTrue(Alerter.isShowing());
        // The free-limit notice is showing and no SHP layer was stored.
        assertEquals(0, new AppPreferences().loadShpLayers().size());
        Alerter.hide();

        // Behind that gate the projection selector answers (no projection chosen) and the layer is listed.
        Screens.call(tab, "onProjectionSelectorFinished", null, shp.getPath());
        // Gives queued work on the main looper time to store the layer before preferences are
        // read.
        Screens.idle(200);
        assertEquals(shp.getPath(), new AppPreferences().loadShpLayers().get(0).getPath());

        Activity_Main main = Screens.open(Activity_Main.class).get();
        LayerFiles.importAll(main);
        MapView map = Screens.field(main, "mapView");
        // Both wells are drawn. shpElements counts only visible SHP layers.
        assertEquals(2, shpElements(map));

        // Map sheet: the manager's SHP row lists the file with its count.
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        manager.show();
        manager.findViewById(R.id.managerShp).performClick();
        BottomSheetDialog sheet = Screens.field(main, "shpSheet");
        RecyclerView rows = ((DragListView) sheet.findViewById(R.id.lvShpLayers)).getRecyclerView();
        // The wait covers both the adapter holding one item and row 0 being laid out, since a
        // holder exists only after layout.
        assertTrue(Screens.await(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        // The row for the file made from wells.geojson shows the name WELLS.
        assertEquals("WELLS", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

        // Zoom to the layer: the map centres inside its bounds.
        row.findViewById(R.id.imgZoom).performClick();
        assertTrue(Screens.await(() -> !sheet.isShowing()));
        Screens.idle(2000);
        // The focus is converted back to WGS84. The wells' centre is (105.85, 21.05), and the 0.06
        // tolerance allows for the framing around the bounds.
        MapPos centre = map.getOptions().getBaseProjection().toWgs84(map.getFocusPos());
        assertEquals(105.85, centre.getX(), 0.06);
        assertEquals(21.05, centre.getY(), 0.06);

        // Hide it: stored hidden, and the next import leaves it off the map.
        sheet.show();
        // The row is bound again after the sheet is reshown, so it is looked up afresh rather than
        // reusing the earlier view.
        assertTrue(Screens.await(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgVisible).performClick();
        // Hiding is stored in the saved layer list, and the static refresh flag is raised.
        assertFalse(new AppPreferences().loadShpLayers().get(0).isVisible());
        assertTrue(AppPreferences.refreshImportLayer6);
        sheet.dismiss();
        LayerFiles.importAll(main);
        // Zero because shpElements skips layers that are not visible, even if the layer is still
        // on the map.
        assertEquals(0, shpElements(map));

        // Remove all, after the confirmation is ticked.
        sheet.show();
        Screens.idle(300);
        sheet.findViewById(R.id.imgShpRemoveAll).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AppCompatCheckBox) confirm.findViewById(R.id.chbConfirm)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing all empties the stored SHP list.
        assertEquals(0, new AppPreferences().loadShpLayers().size());
    }

    @Test
    public void eachKindListedInItsOwnSheetAndDrawn() throws Exception {
        Screens.started();
        // Each fixture sits at its own position: GeoJSON, TAB, KML, GPX and DXF each hold one
        // feature.
        File geojson = LayerFiles.geojson("roads.geojson", "Km 1", 105.8, 21.0);
        File tab = LayerFiles.convert(LayerFiles.geojson("parcels.geojson", "Lot 7", 105.9, 21.1), "MapInfo File", "tab");
        File kml = text("camps.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Camp</name>"
                + "<Point><coordinates>105.7,20.9,0</coordinates></Point></Placemark></Document></kml>");
        File gpx = text("trip.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"21.2\" lon=\"105.6\"><name>Pass</name></wpt></gpx>");
        // A minimal DXF of group-code pairs: one POINT on layer 0 with x 105.5, y 21.3 and z 0.
        File dxf = text("plan.dxf", "0\nSECTION\n2\nENTITIES\n0\nPOINT\n8\n0\n10\n105.5\n20\n21.3\n30\n0\n0\nENDSEC\n0\nEOF\n");
        // A DXF has no coordinate system of its own: the Options tab stores the one chosen beside it.
        java.nio.file.Files.write(new File(new GeoUtility().proj4FilePath(dxf.getPath())).toPath(),
                new ProjItem(4326, "", "WGS 84", "+proj=longlat +datum=WGS84 +no_defs", "").toString().getBytes());
        // Each key gets a one-item array, replacing any earlier value. That is why every sheet
        // below expects exactly one row.
        list(AppPreferences.GEOJSON_ARRAY_LAYERS_KEY, new GeojsonItem(geojson.getPath()).toJSON());
        list(AppPreferences.KML_ARRAY_LAYERS_KEY, new KmlItem(kml.getPath()).toJSON());
        list(AppPreferences.GPX_ARRAY_LAYERS_KEY, new GpxItem(gpx.getPath()).toJSON());
        list(AppPreferences.DXF_ARRAY_LAYERS_KEY, new DxfItem(dxf.getPath()).toJSON());
        list(AppPreferences.TAB_ARRAY_LAYERS_KEY, new TabItem(tab.getPath()).toJSON());
        File mbtiles = new File(geojson.getParent(), "relief.mbtiles");
        // try-with-resources closes the database before the app opens the file.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(mbtiles, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            // The metadata gives the layer a name, format and bounds, and the tiles table holds a
            // single tile row.
            db.execSQL("INSERT INTO metadata VALUES ('name', 'Relief'), ('format', 'png'), ('bounds', '105.7,20.9,105.9,21.1')");
            db.execSQL("INSERT INTO tiles VALUES (10, 812, 568, x'89504E47')");
        }
        list(AppPreferences.MBTILES_ARRAY_LAYERS_KEY, new MbtilesItem(mbtiles.getPath()).toJSON());
        // DGN and GTP files are only listed here: their sheets show a row for each saved path.
        list(AppPreferences.DGN_ARRAY_LAYERS_KEY, new DgnItem(text("survey.dgn", "").getPath()).toJSON());
        list(AppPreferences.GTP_ARRAY_LAYERS_KEY, new GtpItem(text("parcels.gtp", "").getPath()).toJSON());
        // TMS and WMS entries point at localhost and are only listed. Their sheets are checked
        // below, not their drawing.
        list(AppPreferences.TMS_ARRAY_LAYERS_KEY, new TmsItem("http://localhost:1/{z}/{x}/{y}.png", "Topo", "", 1f, 1, 18).toJSON());
        list(AppPreferences.WMS_ARRAY_LAYERS_KEY, new WmsItem("http://localhost:1/wms", "parcels", "", 1f, 1, 18).toJSON());

        Activity_Main main = Screens.open(Activity_Main.class).get();
        LayerFiles.importAll(main);
        MapView map = Screens.field(main, "mapView");
        StringBuilder drawn = new StringBuilder();
        // Collects the simple class names of every map layer, so a failed check can print them
        // all.
        for (int i = 0; i < map.getLayers().count(); i++) drawn.append(map.getLayers().get(i).getClass().getSimpleName()).append(' ');
        // Only these five kinds are checked as drawn. MBTiles, DGN, GTP, TMS and WMS are checked
        // through their sheets alone.
        for (String kind : new String[]{"Geojson", "Kml", "Gpx", "Dxf", "Tab"}) assertTrue(kind + " in " + drawn, drawn.indexOf(kind) >= 0);

        // Each row holds the manager entry's view id, the private field name of its sheet, and the
        // id of the list inside that sheet.
        Object[][] rows = {
                {R.id.managerGeojson, "geojsonDialog", R.id.lvGeojsonLayers}, {R.id.managerKml, "kmlDialog", R.id.lvKmlLayers},
                {R.id.managerGpx, "gpxDialog", R.id.lvGpxLayers}, {R.id.managerDxf, "dxfDialog", R.id.lvDxfLayers},
                {R.id.managerTab, "tabSheet", R.id.lvTabLayers}, {R.id.managerMbtiles, "mbtilesDialog", R.id.lvMbtilesLayers},
                {R.id.managerDgn, "dgnDialog", R.id.lvDgnLayers}, {R.id.managerGtp, "gtpDialog", R.id.lvGtpLayers}, {R.id.managerTms, "tmsSheet", R.id.lvTmsLayers},
                {R.id.managerWms, "wmsSheet", R.id.lvWmsLayers}};
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        // The manager sheet is shown again for each kind, because opening a kind's sheet goes
        // through it.
        for (Object[] row : rows) {
            manager.show();
            manager.findViewById((int) row[0]).performClick();
            BottomSheetDialog sheet = Screens.field(main, (String) row[1]);
            View list = sheet.findViewById((int) row[2]);
            // Some sheets use a DragListView wrapping a RecyclerView, and others a plain
            // RecyclerView.
            RecyclerView items = list instanceof DragListView ? ((DragListView) list).getRecyclerView() : (RecyclerView) list;
            assertTrue(row[1] + " lists its layer", Screens.await(() -> sheet.isShowing() && items.getAdapter() != null && items.getAdapter().getItemCount() == 1));
            // Dismissed so the next kind's sheet opens on its own.
            sheet.dismiss();
        }
    }

    @Test
    public void popupOfATappedGeojsonPolygonCountsItsVertices() throws Exception {
        Screens.started();
        // A square given as five coordinates, the last repeating the first. The popup below
        // reports four vertices.
        File plot = text("plot.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"NAME\":\"Lot 7\"},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[105.8,21.0],[105.801,21.0],[105.801,21.001],[105.8,21.001],[105.8,21.0]]]}}]}");
        list(AppPreferences.GEOJSON_ARRAY_LAYERS_KEY, new GeojsonItem(plot.getPath()).toJSON());
        Activity_Main main = Screens.open(Activity_Main.class).get();
        LayerFiles.importAll(main);
        // Waits for the imports to finish before the tap, so a late load does not affect the
        // popup.
        Screens.settled();

        MapView map = Screens.field(main, "mapView");
        // The map is centred and zoomed at once on a point inside the square, so the tap hits the
        // polygon.
        MapPos inside = map.getOptions().getBaseProjection().fromWgs84(new MapPos(105.8005, 21.0005));
        map.setFocusPos(inside, 0);
        map.setZoom(17, 0);
        Surveys.touch(map, inside, inside);
        // The popup is read through three private fields in turn: popupLayer, then
        // popupDataSource, then balloonPopup.
        BalloonPopup popup = Screens.field(Screens.field(Screens.field(main, "popupLayer"), "popupDataSource"), "balloonPopup");
        assertNotNull("a tap on the imported polygon opens its popup", popup);
        String rows = popup.getMetaDataElement("KEY_POPUP_METADATA").toString();
        // The metadata JSON must hold the key "[ vertex-count label ]" with the value "4".
        assertTrue(rows, rows.contains("\"[ " + main.getString(R.string.geometry_vertex_count) + " ]\":\"4\""));
    }

    private static File text(String name, String content) throws Exception {
        // Writes under external storage in the layers folder, creating the folder if needed and
        // replacing any file of the same name.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "layers/" + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
    }

    private static void list(String key, org.json.JSONObject item) {
        // Stores a JSON array holding only this item, replacing whatever the key held before.
        com.shawnlin.preferencesmanager.PreferencesManager.putString(key, new org.json.JSONArray().put(item).toString());
    }

    /**
     * Sums the elements in every visible ShpVectorLayerCustom. A hidden layer adds nothing, and
     * the data source is assumed to be a LocalVectorDataSource.
     */
    private static long shpElements(MapView map) {
        long n = 0;
        for (int i = 0; i < map.getLayers().count(); i++) {
            Layer l = map.getLayers().get(i);
            if (l instanceof ShpVectorLayerCustom && l.isVisible()) n += ((com.carto.datasources.LocalVectorDataSource) ((ShpVectorLayerCustom) l).getDataSource()).getAll().size();
        }
        return n;
    }
}
