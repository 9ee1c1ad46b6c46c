/*
 * Writes small files into a Survey folder on external storage, then opens Activity_Picker with an
 * extension filter and either single or multiple choice. It checks the rows shown, their sizes and
 * the paths handed back. picker waits until the scan has produced rows; row finds a shown row by
 * its file name, tap clicks it and size reads its size text. assertPicked checks that the screen
 * finished with REQUEST_CODE_OUTPUT and returned the expected absolute paths in list order. The
 * last test goes through the FileChooser library screen and passes its result back to the picker.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aditya.filebrowser.FileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/** The shared picker finds the files of the asked kind, sizes a layer with its sidecar files and returns the chosen paths. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private File survey;

    @Before
    public void setUp() {
        Screens.started();
        // Created again for each test; every helper file is written into this folder.
        survey = new File(Environment.getExternalStorageDirectory(), "Survey");
        survey.mkdirs();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /**
     * Writes the given number of zero bytes, so each file's length is known exactly and the size
     * shown in a row can be worked out from it.
     */
    private File file(String name, int bytes) throws IOException {
        File file = new File(survey, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private static Activity_Picker picker(String extension, boolean single) {
        // The extension may name several kinds separated by "|". The picker is returned only after
        // the adapter has at least one row and a short idle has passed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Picker.class)
                .putExtra(Activity_Picker.REQUEST_KEY_FILE_EXTENSION, extension)
                .putExtra(Activity_Picker.REQUEST_KEY_SINGLE_CHOICE, single);
        Activity_Picker picker = Screens.open(Activity_Picker.class, intent).get();
        RecyclerView rows = picker.findViewById(R.id.lvFilesRecyclerview);
        assertTrue("scan finished", Screens.await(() -> rows.getAdapter().getItemCount() > 0));
        Screens.idle(100);
        return picker;
    }

    /** The shown row of the file with this name. */
    private static View row(Activity_Picker picker, String name) {
        // Only attached child views are searched, so the file must currently be on screen; a
        // missing name fails with an AssertionError.
        RecyclerView rows = picker.findViewById(R.id.lvFilesRecyclerview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txtFileName)).getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }

    private static void tap(Activity_Picker picker, String name) {
        row(picker, name).performClick();
        Screens.idle(100);
    }

    private static String size(View row) {
        return ((TextView) row.findViewById(R.id.txtFileSize)).getText().toString();
    }

    /** The files in the list's order: newest first. */
    private static void assertPicked(Activity_Picker picker, File... files) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity_Picker.REQUEST_CODE_OUTPUT, shadowOf(picker).getResultCode());
        // The paths are compared as lists, so the order of the result matters as well as its
        // contents.
        String[] paths = Arrays.stream(files).map(File::getAbsolutePath).toArray(String[]::new);
        assertEquals(Arrays.asList(paths), shadowOf(picker).getResultIntent().getStringArrayListExtra(Activity_Picker.REQUEST_KEY_FILES_OUTPUT));
    }

    @Test
    public void shapefilesAreListedWithTheirSidecarsAndTheTickedOnesReturned() throws IOException {
        // roads.shp has 1024 bytes plus shx 512 and dbf 512, making 2048 bytes, shown as "2.00
        // Kb". rivers.shp has no dbf and is shown as "0.00 Kb". roads.txt does not match the shp
        // filter, so 2 rows appear.
        File roads = file("roads.shp", 1024), rivers = file("rivers.shp", 512);
        file("roads.shx", 512);
        file("roads.dbf", 512);
        file("rivers.shx", 512);
        file("roads.txt", 100);
        // rivers is made one minute older, so roads comes first in the newest-first list, the
        // order assertPicked expects.
        rivers.setLastModified(roads.lastModified() - 60_000);

        Activity_Picker picker = picker("shp", false);
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.lvFilesRecyclerview)).getAdapter().getItemCount());
        assertEquals("(*.shp)", ((TextView) picker.findViewById(R.id.txtSubtitle)).getText().toString());
        assertEquals("shp, shx and dbf together", "2.00 Kb", size(row(picker, "roads.shp")));
        assertEquals("no dbf: no layer", "0.00 Kb", size(row(picker, "rivers.shp")));

        // Done with nothing ticked shows the no-file toast and keeps the screen open.
        picker.findViewById(R.id.imgDone).performClick();
        assertEquals(picker.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // With multiple choice, both taps stay ticked.
        tap(picker, "roads.shp");
        tap(picker, "rivers.shp");
        picker.findViewById(R.id.imgDone).performClick();
        assertPicked(picker, roads, rivers);
    }

    @Test
    public void aMapInfoTableIsSizedWithItsDatIdAndMapFilesAndChosenAlone() throws IOException {
        // parcels.tab counts 512 + dat 1024 + id 256 + map 256 = 2048 bytes, shown as "2.00 Kb".
        // zones.mif counts 512 + mid 512 = 1024 bytes, shown as "1.00 Kb".
        File parcels = file("parcels.tab", 512);
        file("parcels.dat", 1024);
        file("parcels.id", 256);
        file("parcels.map", 256);
        file("zones.mif", 512);
        file("zones.mid", 512);

        // "tab|mif" appears in the subtitle as "(*.tab *.mif)".
        Activity_Picker picker = picker("tab|mif", true);
        assertEquals("(*.tab *.mif)", ((TextView) picker.findViewById(R.id.txtSubtitle)).getText().toString());
        assertEquals("2.00 Kb", size(row(picker, "parcels.tab")));
        assertEquals("1.00 Kb", size(row(picker, "zones.mif")));

        // In single-choice mode the second tap replaces the first, so only parcels comes back.
        tap(picker, "zones.mif");
        tap(picker, "parcels.tab");
        picker.findViewById(R.id.imgDone).performClick();
        assertPicked(picker, parcels);
    }

    @Test
    public void aSingleChoiceMadeWhileSearchingReplacesTheHiddenOne() throws IOException {
        file("roads.shp", 1024);
        File rivers = file("rivers.shp", 512);
        Activity_Picker picker = picker("shp", true);
        // roads is chosen first; the search then hides it, leaving one row.
        tap(picker, "roads.shp");
        picker.findViewById(R.id.imgSearch).performClick();
        Surveys.type(picker.findViewById(R.id.txtSearchBox), "rivers");
        Screens.idle(100);
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.lvFilesRecyclerview)).getAdapter().getItemCount());
        // Choosing rivers while roads is hidden still replaces roads, and after the search is
        // cleared both rows show again.
        tap(picker, "rivers.shp");
        picker.findViewById(R.id.imgSearchClear).performClick();
        Screens.idle(100);
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.lvFilesRecyclerview)).getAdapter().getItemCount());
        // imgSearchDone returns the current choice, which is rivers alone.
        picker.findViewById(R.id.imgSearchDone).performClick();
        assertPicked(picker, rivers);
    }

    @Test
    public void theManualBrowserReturnsTheFileChosenThere() throws IOException {
        File roads = file("roads.shp", 1024);
        Activity_Picker picker = picker("shp", true);
        picker.findViewById(R.id.btnManualBrowser).performClick();
        Intent browse = shadowOf(picker).getNextStartedActivity();
        // FileChooser is given the extension in lower and upper case, joined by ";".
        assertEquals("shp;SHP", browse.getStringExtra("ALLOWED_FILE_EXTENSIONS"));

        FileChooser chooser = Screens.open(FileChooser.class, browse).get();
        // The ListView is looked up again for each step because its contents change: first the
        // Survey/ folder is clicked, then the file. indexOfSubList with a one-item list gives that
        // name's position, or -1 if the name is missing.
        for (String name : new String[]{"Survey/", "roads.shp"}) {
            ListView list = Screens.find(chooser.getWindow().getDecorView(), ListView.class);
            int at = Collections.indexOfSubList(Arrays.asList(itemsOf(list)), Collections.singletonList(name));
            list.performItemClick(null, at, at);
        }
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are passed to the picker as the reply to the browse
        // intent, so the picker returns that file as its own result.
        shadowOf(picker).receiveResult(browse, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertPicked(picker, roads);
    }

    /**
     * Each adapter item is turned into text with String.valueOf, so name matching depends on that
     * text equalling the shown entry.
     */
    private static String[] itemsOf(ListView list) {
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(list.getItemAtPosition(i));
        return items;
    }
}
