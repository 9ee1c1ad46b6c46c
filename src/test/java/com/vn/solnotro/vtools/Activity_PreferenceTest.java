/*
 * Sets point sizes through the settings screen's number pickers and follows them to the map. pick
 * opens a setting's dialog by touch, turns its picker and accepts. The tests then check the stored
 * preference and the static refresh flags, open Main, and run by hand the reload task named in
 * each test's comment, waiting on it with Screens.await. The survey-point test reads the size from
 * the point layer's marker style, and the import test reads it from the first element of a GeoJSON
 * layer.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.numberpicker.NumberPicker;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.task.LayerImportTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class Activity_PreferenceTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /** Touches the setting, turns its number picker to the value and accepts. */
    private static void pick(Activity_Preference screen, int setting, int value) {
        View view = screen.findViewById(setting);
        // A single ACTION_DOWN at 0,0 with equal down and event times is what opens the dialog
        // here, so the setting reacts to touch rather than to a click.
        view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        Screens.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the dialog's NumberPicker by searching its view tree; a dialog without one would
        // give null here and throw.
        picker(dialog.getWindow().getDecorView()).setValue(value);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.idle(300);
    }

    /**
     * Depth-first search that returns the first NumberPicker found in child order, or null when
     * there is none.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPointMarkerSizeSetInSettingsIsTheSizeTheSurveyPointsAreRedrawnWith() {
        GeoPoint point = new GeoPoint();
        point.setPoint_data(new LatLng(21.0, 105.8));
        point.setPoint_name("P1");
        point.setPoint_form("[]");
        point.setVisible(true);
        new ControlGeoPoint().save(point);
        // Cleared first so that a true value afterwards shows the picker set it.
        AppPreferences.refreshPoints = false;
        pick(Screens.open(Activity_Preference.class).get(), R.id.nuvPointSize, 52);
        // 40 is only the default when the key is absent; reading 52 shows the picker's value was
        // stored.
        assertEquals(52, PreferencesManager.getInt("KEY_PREFERENCES_POINT_SIZE", 40));
        assertTrue(AppPreferences.refreshPoints);

        // Main reloads the flagged survey layer with this task once the licence passes.
        Activity_Main main = Screens.open(Activity_Main.class).get();
        PointVectorLayerCustom points = Screens.field(main, "pointLayer");
        VisibleLayerLoadTask reload = new VisibleLayerLoadTask();
        // Uses a progress dialog on Main, Main as listener and Main's own point layer, runs on the
        // thread pool, and waits until the layer holds the one saved point.
        reload.createProgressDialog(main);
        reload.setListener(main);
        reload.setPointLayer(points);
        reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> points.getPointDataSource().getAll().size() == 1));
        assertEquals(52f, ((Marker) points.getPointDataSource().getAll().get(0)).getStyle().getSize(), 0f);
    }

    @Test
    public void anImportPointSizeSetInSettingsIsTheSizeTheImportedLayersAreRedrawnWith() throws Exception {
        File wells = new File(android.os.Environment.getExternalStorageDirectory(), "wells.geojson");
        try (FileWriter out = new FileWriter(wells)) {
            // A FeatureCollection with one point feature and no properties, so the reloaded layer
            // has exactly one element to inspect.
            out.write("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[105.8,21.0]}}]}");
        }
        // Registers the file as the only entry of the stored GeoJSON layer list, using the JSON
        // built by GeojsonItem.
        PreferencesManager.putString("KEY_GEOJSON_ARRAY_LAYERS", new JSONArray().put(new com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem(wells.getPath()).toJSON()).toString());
        AppPreferences.refreshImportLayer1 = false;
        pick(Screens.open(Activity_Preference.class).get(), R.id.nuvImportPointSize, 24);
        // One picker change raises the refresh flags of both import group 1 and group 8.
        assertTrue(AppPreferences.refreshImportLayer1 && AppPreferences.refreshImportLayer8);

        // Main reloads each flagged import group with this task once the licence passes.
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom mapView = Screens.field(main, "mapView");
        LayerImportTask reload = new LayerImportTask(main.getApplication(), mapView);
        // Only group 1 is reloaded; the eight-argument listener just marks completion for the
        // await below.
        reload.includeImportGroup1();
        boolean[] done = {false};
        reload.setImportLayersListener((a, b, c, d, e, f, g, h) -> done[0] = true);
        reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> done[0]));
        VectorElement well = null;
        // Takes the first element of the last GeoJSON layer on the map; if there is none, well
        // stays null and the size check throws.
        for (com.carto.layers.Layer layer : mapView.getLayers().getAll()) {
            if (layer instanceof GeojsonVectorLayerCustom) {
                VectorElementVector all = ((com.carto.datasources.LocalVectorDataSource) ((GeojsonVectorLayerCustom) layer).getDataSource()).getAll();
                well = all.get(0);
            }
        }
        assertEquals(24f, ((Point) well).getStyle().getSize(), 0f);
    }
}
