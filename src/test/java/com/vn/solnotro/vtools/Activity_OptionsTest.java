/*
 * Checks the options screen's tab pager and two licence gates. The pager must hold thirteen
 * fragments in a fixed order, each with a view once its tab is shown. Main's settings menu must
 * show the licence-check message without starting any activity. Handing the shapefile tab a picked
 * .shp file must show the free-limit message and open no dialog fragment, with the shows helper
 * finding on-screen text by walking a view tree.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.vn.solnotro.vtools.Fragment.Basemap;
import com.vn.solnotro.vtools.Fragment.Dgn;
import com.vn.solnotro.vtools.Fragment.Dxf;
import com.vn.solnotro.vtools.Fragment.Geojson;
import com.vn.solnotro.vtools.Fragment.Gpx;
import com.vn.solnotro.vtools.Fragment.Gtp;
import com.vn.solnotro.vtools.Fragment.Kml;
import com.vn.solnotro.vtools.Fragment.Mbtiles;
import com.vn.solnotro.vtools.Fragment.Projections;
import com.vn.solnotro.vtools.Fragment.Shp;
import com.vn.solnotro.vtools.Fragment.Tab;
import com.vn.solnotro.vtools.Fragment.Tms;
import com.vn.solnotro.vtools.Fragment.Wms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Activity_OptionsTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void eachOfTheThirteenTabsOpensItsFragment() {
        Activity_Options options = Screens.open(Activity_Options.class).get();
        ViewPager pager = options.findViewById(R.id.viewPager);
        FragmentPagerItemAdapter adapter = (FragmentPagerItemAdapter) pager.getAdapter();
        // Expected fragment class for each pager position, in tab order; the count check below
        // fails first if a tab is added or removed.
        Class<?>[] pages = {Projections.class, Basemap.class, Mbtiles.class, Geojson.class, Kml.class, Gpx.class, Dxf.class,
                Dgn.class, Shp.class, Tab.class, Gtp.class, Tms.class, Wms.class};
        assertEquals(pages.length, adapter.getCount());
        for (int i = 0; i < pages.length; i++) {
            // Switching without smooth scroll and then idling gives the pager time to create the
            // page, so getPage has a fragment with a created view to return.
            pager.setCurrentItem(i, false);
            Screens.idle(200);
            Fragment page = adapter.getPage(i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }

    @Test
    public void theSlideMenuAsksForALicenceBeforeOptions() {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        main.findViewById(R.id.menuSettings).performClick();
        Screens.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));
        // No next started activity shows the menu stopped at the licence dialog rather than
        // opening Options.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theLiteEditionMayNotAddAShapefile() {
        Activity_Options options = Screens.open(Activity_Options.class).get();
        ViewPager pager = options.findViewById(R.id.viewPager);
        pager.setCurrentItem(Activity_Options.TAB_INDEX_SHP, false);
        Screens.idle(200);
        Fragment shp = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(Activity_Options.TAB_INDEX_SHP);
        ArrayList<String> picked = new ArrayList<>();
        picked.add("/sdcard/parcels.shp");
        // Feeds the fragment a result as if its file picker returned one .shp path under
        // REQUEST_KEY_FILES_OUTPUT.
        shp.onActivityResult(1010, 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", picked));
        Screens.idle(500);
        assertTrue(shows(options.getWindow().getDecorView(), options.getString(R.string.lic_has_plan_free_limited_geojson_kml_gpx)));
        // No dialog fragment in the parent manager means the import went no further than the
        // message.
        assertTrue(shp.getParentFragmentManager().getFragments().stream().noneMatch(f -> f instanceof androidx.fragment.app.DialogFragment));
    }

    /**
     * Depth-first search that is true when some TextView in the tree has exactly this text and is
     * shown. A matching but hidden view returns false from its own call, so the search goes on
     * through its siblings.
     */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
