/*
 * Helpers for the layer tests. write puts a file in external storage's Download folder, and tab
 * opens Options on one tab. picked and pickProjection hand a file to that tab the way the picker
 * or the projection dialog would. styled writes a style file for the layer, imported runs
 * LayerImportTask on a fresh Main's map, and elements reads back what that map holds. The tests
 * call write, then tab with picked or pickProjection, optionally styled, and finally imported and
 * elements.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionSelector;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.LayerImportTask;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Test support for the file-layer tabs of Options and the map's import of what they saved. */
public final class FileLayers {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private FileLayers() {
    }

    static File write(String name, String text) throws IOException {
        // Parent directories are created so the write works on fresh storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** The style the file's layer is drawn with: which geometry types show, and whether labels do. */
    public static void styled(File file, boolean displayLabel, boolean showPoint, boolean showPolyline) throws Exception {
        // Only the three flags vary. Every DGN level is read, and the point, line and polygon
        // styles are builder defaults, with the polygon's outline taken from a default line style.
        LayerStyleIndex style = new LayerStyleIndex();
        style.setDisplayLabel(displayLabel);
        style.setShowPoint(showPoint);
        style.setShowPolyline(showPolyline);
        style.setDgnReadAllLevel(true);
        style.setPointStyle(new PointStyleBuilder().buildStyle());
        style.setLineStyle(new LineStyleBuilder().buildStyle());
        PolygonStyleBuilder polygon = new PolygonStyleBuilder();
        polygon.setLineStyle(new LineStyleBuilder().buildStyle());
        style.setPolygonStyle(polygon.buildStyle());
        // The style JSON is written to the path GeoUtility.styleFilePath derives from the layer
        // file's path.
        new Storage(RuntimeEnvironment.getApplication()).createFile(new GeoUtility().styleFilePath(file.getPath()), style.toJSON().toString());
    }

    /** The Options tab at the index, as its screen opens on it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(int index) {
        // Options opens on the given tab through its init-index extra. After idling, the page
        // comes from the pager's adapter and is cast unchecked to the type the caller assigns it
        // to.
        Activity_Options options = Screens.open(Activity_Options.class, new Intent(RuntimeEnvironment.getApplication(), Activity_Options.class)
                .putExtra(Activity_Options.KEY_OPTIONS_INIT_TAB_INDEX, index)).get();
        Screens.idle(500);
        ViewPager pager = options.findViewById(R.id.viewPager);
        return (T) ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(index);
    }

    /** What a fragment does with a picked file past the lite gate: the projection dialog, accepted as it opens. */
    static void pickProjection(Fragment tab, ProjectionSelector.ProjectionSelectorListener listener, File file) {
        // Same as the four-argument form with requireSelect false.
        pickProjection(tab, listener, file, false);
    }

    static void pickProjection(Fragment tab, ProjectionSelector.ProjectionSelectorListener listener, File file, boolean requireSelect) {
        ProjectionSelector dialog = new ProjectionSelector();
        dialog.setProjectionSelectorListener(listener);
        dialog.setLayerPath(file.getPath());
        dialog.setRequireSelect(requireSelect);
        // Shown in the tab's parent fragment manager. Accept is clicked only after idling, once
        // the dialog's view exists, and the second idle lets the listener's handling run.
        dialog.show(tab.getParentFragmentManager(), ProjectionSelector.class.getSimpleName());
        Screens.idle(500);
        dialog.requireView().findViewById(R.id.btnAccept).performClick();
        Screens.idle(500);
    }

    /** Main's map after the import task ran the groups Main includes for the changed flags. */
    static MapViewCustom imported(Consumer<LayerImportTask> groups) {
        // Main is opened fresh, and its mapView field is read through Screens.field, so the task
        // draws into the map Main holds.
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom mapView = Screens.field(main, "mapView");
        LayerImportTask task = new LayerImportTask(main.getApplication(), mapView);
        // The caller chooses the groups; these tests use 1 for GeoJSON, 2 for KML, 3 for GPX, 4
        // for DXF and 5 for DGN.
        groups.accept(task);
        boolean[] done = {false};
        // The eight-argument listener only sets the done flag. The task runs on the thread pool,
        // and the assertion fails if the await never sees the flag.
        task.setImportLayersListener((a, b, c, d, e, f, g, h) -> done[0] = true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> done[0]));
        return mapView;
    }

    /** The visible elements of the map's vector layers of the class. */
    static List<VectorElement> elements(MapViewCustom mapView, Class<? extends VectorLayer> type) {
        // Walks every layer on the map. For each visible layer of the class, its data source is
        // taken as a LocalVectorDataSource and all its elements are added.
        List<VectorElement> list = new ArrayList<>();
        for (Layer layer : mapView.getLayers().getAll()) {
            if (type.isInstance(layer) && layer.isVisible()) {
                VectorElementVector all = ((com.carto.datasources.LocalVectorDataSource) ((VectorLayer) layer).getDataSource()).getAll();
                for (int i = 0; i < all.size(); i++) list.add(all.get(i));
            }
        }
        return list;
    }

    /** Taps the shown text in the view tree, as a finger on it would reach its nearest clickable view. */
    static boolean tap(android.view.View view, String text) {
        // Matches the whole text regardless of case, then walks up the parents from the match. A
        // view inside an AdapterView gets an item click at its position; otherwise the first
        // clickable one, starting with the view itself, is clicked.
        if (view instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) view).getText().toString())) {
            for (android.view.View v = view; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) return v.performClick();
            }
        }
        // Otherwise searches the children depth-first in order and stops at the first tap that
        // returns true. The result is false when no matching text led to a click.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) if (tap(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The picker's answer to the tab: the chosen files. */
    static void picked(Fragment tab, File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        // Hands the paths straight to the tab's onActivityResult as a string list extra, then
        // idles so the tab's handling can run before the caller asserts.
        tab.onActivityResult(1010, 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", paths));
        Screens.idle(500);
    }
}
