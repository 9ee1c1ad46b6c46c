/*
 * Opens the lookup library from the main menu and picks out its two code-table tabs by type from
 * the library's child fragments. Each tab is checked against the entry count of an asset read as
 * one UTF-8 JSON array. A search types into a tab's search box and then reads the RecyclerView
 * adapter's item count, so the tests check what the filter leaves, not what is laid out on screen.
 * row() scrolls to a position to read the code and name a row shows.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Fragment.Lookup.LdlrCode;
import com.vn.solnotro.vtools.Fragment.Lookup.MsddCode;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The lookup library opened from the map's menu lists both code tables and searches them. */
@RunWith(RobolectricTestRunner.class)
public class LookupLibraryTest {
    /**
     * Set in setUp from the child fragments; it stays null if no child of that type appears.
     */
    private LdlrCode forest;
    private MsddCode land;
    private Activity_Main main;

    @Before
    public void setUp() {
        Screens.started();
        main = Screens.open(Activity_Main.class).get();
        main.findViewById(R.id.menuLookup).performClick();
        // The library is added after the click, so setUp waits first for its tag and then for both
        // child tabs before it picks them out.
        Screens.await(() -> main.getSupportFragmentManager().findFragmentByTag("LookupLibrary") != null);
        LookupLibrary library = (LookupLibrary) main.getSupportFragmentManager().findFragmentByTag("LookupLibrary");
        Screens.await(() -> library.getChildFragmentManager().getFragments().size() == 2);
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (f instanceof LdlrCode) forest = (LdlrCode) f;
            if (f instanceof MsddCode) land = (MsddCode) f;
        }
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void bothTablesAreListedAndSearchedWithoutDiacritics() throws Exception {
        // The tables fill after the tabs appear, so the counts are awaited until they equal the
        // asset's entry count, which is 48 for the forest table.
        assertTrue(Screens.await(() -> shown(forest) == entries("ft.zip")));
        assertTrue(Screens.await(() -> shown(land) == entries("lt.zip")));
        assertEquals(48, shown(forest));

        // "Rừng trồng" typed as plain letters finds the planted forests only.
        search(forest, "Rung trong");
        // row() joins code and name, so checking the first row for the accented name confirms the
        // plain-letter search matched it.
        assertEquals(2, shown(forest));
        assertTrue(row(forest, 0).contains("Rừng trồng"));
        // A code, in any case.
        search(land, "luc");
        assertEquals(1, shown(land));
        // row() puts a space after the code, so this prefix pins the code cell of the one match.
        assertTrue(row(land, 0).startsWith("1 - LUC "));
        // "Đất" starts most land-use names.
        search(land, "dat");
        assertEquals(32, shown(land));

        // Clearing the box brings the whole table back.
        land.getView().findViewById(R.id.imgSearchClear).performClick();
        Screens.idle(100);
        // The count after clearing is compared with the asset again, not with a remembered value.
        assertEquals(entries("lt.zip"), shown(land));
    }

    @Test
    public void aSearchForNothingKeepsTheList() throws Exception {
        assertTrue(Screens.await(() -> shown(forest) == entries("ft.zip")));
        // Whitespace-only text leaves every entry shown. "xyz" matches nothing, which proves the
        // filter does narrow the list.
        search(forest, "   ");
        assertEquals(entries("ft.zip"), shown(forest));
        search(forest, "xyz");
        assertEquals(0, shown(forest));
    }

    private static void search(Fragment tab, String text) {
        ((EditText) tab.getView().findViewById(R.id.txtSearchBox)).setText(text);
        // The idle lets the filter run before a caller reads the count.
        Screens.idle(100);
    }

    private static int shown(Fragment tab) {
        // The adapter's count includes rows that are not laid out on screen.
        return ((RecyclerView) tab.getView().findViewById(R.id.lvLookup)).getAdapter().getItemCount();
    }

    /** Code and Vietnamese name of the row at the position. */
    private static String row(Fragment tab, int position) {
        RecyclerView list = tab.getView().findViewById(R.id.lvLookup);
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that is
        // not laid out; the idle lets the layout happen.
        list.scrollToPosition(position);
        Screens.idle(100);
        android.view.View v = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) v.findViewById(R.id.txtLookupCode)).getText() + " " + ((TextView) v.findViewById(R.id.txtLookupVn)).getText();
    }

    private int entries(String asset) {
        try (InputStream in = main.getAssets().open(asset)) {
            // The whole asset is parsed as one JSON array and its length is returned. Any read or
            // parse error becomes an IllegalStateException, so the await lambdas need no checked
            // exception.
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
