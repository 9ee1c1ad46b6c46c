/*
 * Shows a tabbed settings screen with one fragment page per topic: projection, basemap, MBTiles,
 * and several file and map-service formats. The pager adapter receives its pages in a fixed order.
 * The TAB_INDEX constants, the tab-icon switch and the KEY_OPTIONS_INIT_TAB_INDEX extra all depend
 * on that order. onCreate builds the pager, attaches a custom tab strip with an icon per position,
 * hides the keyboard while swiping, and finally moves to the tab the caller asked for.
 */
package com.vn.solnotro.vtools;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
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
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

public class Activity_Options extends AppCompatActivity {
    /**
     * Intent extra giving the tab to open first, as one of the TAB_INDEX values. When it is
     * absent, tab 0 is used.
     */
    public static final String KEY_OPTIONS_INIT_TAB_INDEX = "KEY_OPTIONS_INIT_TAB_INDEX";
    /**
     * Page positions. Each value must equal the position of the matching add() call in the adapter
     * below; otherwise tabs get the wrong icon and callers open the wrong page.
     */
    public static final int TAB_INDEX_PROJECTION = 0;
    public static final int TAB_INDEX_BASEMAP = 1;
    public static final int TAB_INDEX_MBTILES = 2;
    public static final int TAB_INDEX_GEOJSON = 3;
    public static final int TAB_INDEX_KML = 4;
    public static final int TAB_INDEX_GPX = 5;
    public static final int TAB_INDEX_DXF = 6;
    public static final int TAB_INDEX_DGN = 7;
    public static final int TAB_INDEX_SHP = 8;
    public static final int TAB_INDEX_TAB = 9;
    public static final int TAB_INDEX_GTP = 10;
    public static final int TAB_INDEX_TMS = 11;
    public static final int TAB_INDEX_WMS = 12;

    private GeoUtility global;
    /**
     * Used both for the back button and by the tab factory lambda.
     */
    private IcDrawableCustom icDrawableCustom;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        global = new GeoUtility();
        // Applied before the pager and tabs are filled. Each tab view gets the bold face
        // separately when it is created.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        icDrawableCustom = new IcDrawableCustom(this);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(v -> finish());
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        ViewPager viewPager = findViewById(R.id.viewPager);
        // A limit of 16 is above the 13 pages, so once created every page fragment stays alive and
        // keeps its state when the user switches tabs.
        viewPager.setOffscreenPageLimit(16);
        // noinspection ConstantConditions
        viewPager.setAdapter(new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(getString(R.string.opt_fm_projection), Projections.class)
                .add(getString(R.string.opt_fm_basemap), Basemap.class)
                .add(getString(R.string.opt_fm_mbtiles), Mbtiles.class)
                .add(getString(R.string.opt_fm_geojson), Geojson.class)
                .add(getString(R.string.opt_fm_kml), Kml.class)
                .add(getString(R.string.opt_fm_gpx), Gpx.class)
                .add(getString(R.string.opt_fm_dxf), Dxf.class)
                .add(getString(R.string.opt_fm_dgn), Dgn.class)
                .add(getString(R.string.opt_fm_shp), Shp.class)
                .add(getString(R.string.opt_fm_tab), Tab.class)
                .add(getString(R.string.opt_fm_gtp), Gtp.class)
                .add(getString(R.string.opt_fm_tms), Tms.class)
                .add(getString(R.string.opt_fm_wms), Wms.class)
                .create()));

        // onPageScrolled fires repeatedly during a swipe. Hiding the keyboard there stops it from
        // staying open over the page being left.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                global.getKeyboardUtil().hide(Activity_Options.this);
            }

            @Override
            public void onPageSelected(int position) {
                // Ignored
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Ignored
            }
        });

        SmartTabLayout viewPagerTab = findViewById(R.id.viewPagerTab);
        // Builds each tab from item_tab_view, using the adapter's page title as the label and
        // choosing an icon by position.
        viewPagerTab.setCustomTabView((container, position, adapter) -> {
            View view = View.inflate(this, R.layout.item_tab_view, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view);

            AppCompatTextView txtTabTitle = view.findViewById(R.id.txtTabTitle);
            txtTabTitle.setText(adapter.getPageTitle(position));
            txtTabTitle.setTextColor(getColor(R.color.white));

            AppCompatImageView imgTabIcon = view.findViewById(R.id.imgTabIcon);
            switch (position) {
                case TAB_INDEX_PROJECTION: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_google_earth));
                    break;
                }
                case TAB_INDEX_BASEMAP: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_google_maps));
                    break;
                }
                case TAB_INDEX_MBTILES: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map));
                    break;
                }
                case TAB_INDEX_GEOJSON: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_code_json));
                    break;
                }
                // KML and GPX share one icon, as do TMS and WMS further down.
                case TAB_INDEX_KML:
                case TAB_INDEX_GPX: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_xml));
                    break;
                }
                case TAB_INDEX_DXF: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box));
                    break;
                }
                case TAB_INDEX_DGN: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_outline));
                    break;
                }
                case TAB_INDEX_SHP: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple));
                    break;
                }
                case TAB_INDEX_TAB: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple_outline));
                    break;
                }
                case TAB_INDEX_GTP: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_hexagon_multiple));
                    break;
                }
                case TAB_INDEX_TMS:
                case TAB_INDEX_WMS: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
                    break;
                }
                // Any position outside 0 to 12 falls back to a generic tab icon.
                default: {
                    imgTabIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_tab));
                    break;
                }
            }
            return view;
        });
        // Must come after setCustomTabView, because the strip builds its tabs here using the
        // custom factory.
        viewPagerTab.setViewPager(viewPager);

        if (getIntent() != null) {
            // Smooth-scrolls to the requested tab. With no extra it stays on the projection page,
            // and ViewPager clamps an out-of-range index to the first or last page.
            viewPager.setCurrentItem(getIntent().getIntExtra(KEY_OPTIONS_INIT_TAB_INDEX, 0), true);
        }
    }
}
