/*
 * Hosts the point, polyline and polygon form fragments in a ViewPager with a SmartTabLayout strip
 * that draws an icon and title tab for each page. Callers pick the starting page by passing
 * KEY_FORMS_INIT_TAB_INDEX with one of the TAB_INDEX_ constants. Each index is both the adapter
 * position and the key used to choose the tab icon, so the constants must match the order in which
 * the pages are added. The keyboard is hidden when the user starts dragging or taps a tab, and
 * each resume calls initObjectBox with the Apps application.
 */
package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.vn.solnotro.vtools.Fragment.Form.FormPoint;
import com.vn.solnotro.vtools.Fragment.Form.FormPolygon;
import com.vn.solnotro.vtools.Fragment.Form.FormPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class Activity_Forms extends AppCompatActivity {
    /**
     * Kept as a field because the tab factory and the listeners use it long after onCreate
     * returns.
     */
    private GeoUtility global;
    private IcDrawableCustom icDrawableCustom;

    public static final String KEY_FORMS_INIT_TAB_INDEX = "KEY_FORMS_INIT_TAB_INDEX";
    /**
     * These values must match the order of the add calls in the adapter below: point first, then
     * polyline, then polygon.
     */
    public static final int TAB_INDEX_POINT = 0;
    public static final int TAB_INDEX_POLYLINE = 1;
    public static final int TAB_INDEX_POLYGON = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        // Setup Drawable Resources
        icDrawableCustom = new IcDrawableCustom(this);
        final AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(v -> finish());
        // The order of add calls fixes the page positions 0, 1 and 2 that the tab icons and the
        // initial-tab extra rely on.
        final FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(getString(R.string.opt_fm_points), FormPoint.class)
                .add(getString(R.string.opt_fm_polylines), FormPolyline.class)
                .add(getString(R.string.opt_fm_polygons), FormPolygon.class)
                .create());
        final ViewPager viewPager = findViewById(R.id.viewPager);
        // The limit of 5 is above the three pages, so every fragment stays attached while swiping
        // and its views are not destroyed when its page leaves the screen.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        if (getIntent() != null) {
            // Falls back to the point tab when the extra is missing; smooth scrolling animates
            // across from the first page.
            final int indexTab = getIntent().getIntExtra(KEY_FORMS_INIT_TAB_INDEX, TAB_INDEX_POINT);
            viewPager.setCurrentItem(indexTab, true);
        }
        final SmartTabLayout viewPagerTab = findViewById(R.id.viewPagerTab);
        // Called once for each page; position selects the icon, and the default case covers any
        // position beyond the three known pages.
        viewPagerTab.setCustomTabView((container, position, adapter1) -> {
            // Inflated with no parent, so the tab layout sets the layout params; the annotation
            // silences the lint warning about the null root.
            @SuppressLint("InflateParams") final View view = View.inflate(this, R.layout.item_tab_view, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view);
            // Setup text view
            final AppCompatTextView txtTabTitle = view.findViewById(R.id.txtTabTitle);
            txtTabTitle.setText(adapter1.getPageTitle(position));
            txtTabTitle.setTextColor(getColor(R.color.white));
            // Setup icons
            final AppCompatImageView imgTabIcon = view.findViewById(R.id.imgTabIcon);
            switch (position) {
                case TAB_INDEX_POINT:
                    imgTabIcon.setImageDrawable(icDrawableCustom
                            .IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker));
                    break;
                case TAB_INDEX_POLYLINE:
                    imgTabIcon.setImageDrawable(icDrawableCustom
                            .IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
                    break;
                case TAB_INDEX_POLYGON:
                    imgTabIcon.setImageDrawable(icDrawableCustom
                            .IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));
                    break;
                default:
                    imgTabIcon.setImageDrawable(icDrawableCustom
                            .IcActionBarWhite(CommunityMaterial.Icon3.cmd_tab));
                    break;
            }
            return view;
        });
        // Called after setCustomTabView so the tab strip is built with the custom factory above.
        viewPagerTab.setViewPager(viewPager);
        // SmartTabLayout passes the pager's page-change events on to this listener.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Hide keyboards
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    global.getKeyboardUtil().hide(Activity_Forms.this);
                }
            }
        });
        // Tapping a tab changes the page without a drag, so it needs its own keyboard hide.
        viewPagerTab.setOnTabClickListener(position -> global.getKeyboardUtil().hide(Activity_Forms.this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other activities. The cast requires the
        // application class to be Apps.
        global.initObjectBox(((Apps) Activity_Forms.this.getApplication()));
    }
}
