/*
 * Builds layers on disk, a shapefile through LayerFiles and a vector MBTiles through MbtilesTest,
 * makes Activity_Main list them, opens each layer's search sheet from Main's manager sheet, and
 * types keywords into its search box. A search is started with the IME search action and checked
 * by polling the result RecyclerView, since results arrive asynchronously. Clicking the single hit
 * must close the sheet and centre the map on that feature. Each test calls Screens.started itself;
 * close stops it after every test.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.PointGeometry;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapView;
import com.carto.vectortiles.VectorTileCodec;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Fragment.FileLayers;
import com.vn.solnotro.vtools.Fragment.MbtilesTest;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Attribute values searched inside an imported layer (legacy Vietnamese encodings included) and an MBTiles vector layer. */
@RunWith(RobolectricTestRunner.class)
public class LayerSearchTest {

    @After
    public void close() {
        Screens.stopped();
    }

    @Test
    public void shapefileValuesFoundInTcvn3AndVni() throws Exception {
        Screens.started();
        // Names stored the way old Vietnamese shapefiles hold them: one in TCVN3 bytes, one in VNI bytes.
        Converter tcvn3 = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.UNICODE_TO_TCVN3);
        Converter vni = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.UNICODE_TO_VNI);
        File shp = LayerFiles.convert(LayerFiles.geojson("wells.geojson",
                tcvn3.convert("Giếng Đông"), 105.80, 21.00, vni.convert("Cầu Tây"), 105.90, 21.10), "ESRI Shapefile", "shp");
        // Stored before Main opens so that Main lists the shapefile as a layer.
        PreferencesManager.putString(AppPreferences.SHP_ARRAY_LAYERS_KEY, new JSONArray().put(new ShpItem(shp.getPath()).toJSON()).toString());

        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog search = shpSearch(main, shp);
        RecyclerView results = search.findViewById(R.id.lvSearchResult);
        AppCompatEditText box = search.findViewById(R.id.txtSearchBox);

        // No value holds the keyword: an empty list.
        box.setText("bridge");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The adapter must exist with zero items; waiting for the adapter as well keeps the check
        // from passing before any search has run.
        assertTrue(Screens.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 0));

        // Lower case without marks still finds the VNI-stored name, and the row shows it decoded
        // with its marks.
        box.setText("cau tay");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && results.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Cầu Tây", value(results));

        // Mixed case with marks finds the TCVN3-stored name.
        box.setText("Giếng đông");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && "Giếng Đông".equals(value(results))));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits out the sheet's close and the map's move before the focus is read.
        Screens.idle(2500);
        assertFalse(search.isShowing());
        MapView map = Screens.field(main, "mapView");
        // The focus is in the map's base projection and is turned back to WGS 84, which must match
        // the point written at 105.80, 21.00.
        MapPos centre = map.getOptions().getBaseProjection().toWgs84(map.getFocusPos());
        assertEquals(105.80, centre.getX(), 1e-6);
        assertEquals(21.00, centre.getY(), 1e-6);
    }

    @Test
    public void vectorMbtilesFeatureFoundAndZoomedTo() throws Exception {
        Screens.started();
        List<Feature> parcels = new ArrayList<>();
        // Read in threes (owner, lon, lat); each point is projected to EPSG:3857 before encoding.
        Object[] owners = {"Nguyễn Văn An", 105.850, 21.050, "Trần Thị Bình", 105.853, 21.048};
        for (int i = 0; i < owners.length; i += 3) {
            VariantObjectBuilder properties = new VariantObjectBuilder();
            properties.setString("owner", (String) owners[i]);
            parcels.add(new Feature(new PointGeometry(new EPSG3857().fromWgs84(new MapPos((double) owners[i + 1], (double) owners[i + 2]))),
                    properties.buildVariant()));
        }
        // One "pbf" tile at MbtilesTest.AT holding a single "parcels" layer with both points;
        // added then registers the file.
        File file = MbtilesTest.mbtiles("parcels.mbtiles", "pbf", null,
                VectorTileCodec.encode(Collections.singletonMap("parcels", parcels), MbtilesTest.AT));
        MbtilesTest.added(file);

        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        manager.show();
        manager.findViewById(R.id.managerMbtiles).performClick();
        BottomSheetDialog sheet = Screens.field(main, "mbtilesDialog");
        RecyclerView rows = ((DragListView) sheet.findViewById(R.id.lvMbtilesLayers)).getRecyclerView();
        assertTrue(Screens.await(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgMbSearch).performClick();
        Map<String, BottomSheetDialog> dialogs = Screens.field(main, "dialogMap");
        // Search sheets are kept in dialogMap by layer file path.
        BottomSheetDialog search = dialogs.get(file.getPath());
        RecyclerView results = search.findViewById(R.id.lvSearchResult);
        AppCompatEditText box = search.findViewById(R.id.txtSearchBox);

        box.setText("bridge");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 0));

        // Typed without marks: the search falls back from the pattern to every feature's normalised values.
        box.setText("tran thi");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && "Trần Thị Bình".equals(value(results))));

        // A part of the name typed with its marks must match only the first owner.
        box.setText("Văn An");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && "Nguyễn Văn An".equals(value(results))));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idle(2500);
        assertFalse(search.isShowing());
        MapView map = Screens.field(main, "mapView");
        MapPos centre = map.getOptions().getBaseProjection().toWgs84(map.getFocusPos());
        assertEquals(105.850, centre.getX(), 1e-4);
        // The tolerance here is 1e-4, looser than the 1e-6 used for the shapefile.
        assertEquals(21.050, centre.getY(), 1e-4);
    }

    @Test
    public void pointShapefileStyledToShowPointsIsSearched() throws Exception {
        Screens.started();
        File shp = LayerFiles.convert(LayerFiles.geojson("springs.geojson", "Suoi Mo", 105.80, 21.00), "ESRI Shapefile", "shp");
        // Styled so that its points are shown, which must not stop the search from finding the one
        // name.
        FileLayers.styled(shp, false, true, false);
        PreferencesManager.putString(AppPreferences.SHP_ARRAY_LAYERS_KEY, new JSONArray().put(new ShpItem(shp.getPath()).toJSON()).toString());

        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog search = shpSearch(main, shp);
        RecyclerView results = search.findViewById(R.id.lvSearchResult);
        AppCompatEditText box = search.findViewById(R.id.txtSearchBox);
        box.setText("suoi mo");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Screens.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1 && "Suoi Mo".equals(value(results))));
    }

    /** The shapefile's layers imported on Main, then its search sheet opened from Main's shapefile sheet. */
    private static BottomSheetDialog shpSearch(Activity_Main main, File shp) {
        // The import must finish before the shapefile sheet can list the layer and its search
        // sheet.
        LayerFiles.importAll(main);
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        manager.show();
        manager.findViewById(R.id.managerShp).performClick();
        BottomSheetDialog sheet = Screens.field(main, "shpSheet");
        RecyclerView rows = ((DragListView) sheet.findViewById(R.id.lvShpLayers)).getRecyclerView();
        // Rows are laid out asynchronously, so row 0 is awaited before its search icon is clicked.
        assertTrue(Screens.await(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSearch).performClick();
        Map<String, BottomSheetDialog> dialogs = Screens.field(main, "dialogMap");
        BottomSheetDialog search = dialogs.get(shp.getPath());
        // Shown here so that callers get a visible sheet.
        search.show();
        return search;
    }

    private static String value(RecyclerView results) {
        RecyclerView.ViewHolder row = results.findViewHolderForAdapterPosition(0);
        // Null while row 0 is not laid out, so the await lambdas keep polling instead of throwing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.txtObjectGid)).getText().toString();
    }
}
