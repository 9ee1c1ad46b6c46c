/*
 * Shows crash and exception logs in two tabs and lets the user delete every file in the crash
 * report folder after confirming. onCreate sets the toolbar icons and connects the tabs to a
 * ViewPager backed by MainPagerAdapter. The clear button opens a confirmation alert; accepting
 * deletes the files on a background thread and then clears the adapter's logs on the UI thread.
 */
package com.vn.solnotro.vtools;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.viewpager.widget.ViewPager;

import com.balsikandar.crashreporter.CrashReporter;
import com.balsikandar.crashreporter.utils.CrashUtil;
import com.balsikandar.crashreporter.utils.FileUtils;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Logs.MainPagerAdapter;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Activity_Logs extends AppCompatActivity {

    /**
     * Set only in setupViewPager, which runs only when both the pager and the tabs are found.
     */
    private MainPagerAdapter mainPagerAdapter;

    private void clearCrashLog() {
        new AtNotifyCustom(this)
                .AtBuilder(getString(R.string.confirm_title), getString(R.string.logs_delete_all_confirm_msg), R.color.alert_warning)
                .enableInfiniteDuration(true)
                .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {

                    Alerter.hide();

                    // File deletion runs off the main thread; the adapter update is posted back
                    // because views may only change on the UI thread.
                    new Thread(() -> {

                        // Falls back to the library's default folder when no custom report path is
                        // set, null or empty alike.
                        String strDirectory = TextUtils.isEmpty(CrashReporter.getCrashReportPath()) ? CrashUtil.getDefaultPath() : CrashReporter.getCrashReportPath();
                        File folder = new File(strDirectory);
                        File[] listOfFiles = folder.listFiles();
                        // listFiles returns null when the folder is missing or not a directory;
                        // then nothing is deleted and the shown logs stay.
                        if (listOfFiles != null) {
                            for (File file : listOfFiles) {
                                FileUtils.delete(file);
                            }
                            runOnUiThread(() -> {
                                mainPagerAdapter.clearLogs();
                            });
                        }
                    }).start();


                }).show();
    }

    private void setupViewPager(ViewPager viewPager) {
        // The title order sets the tab order: crashes first, then exceptions.
        String[] tabTitles = new String[]{getString(R.string.logs_tab_crashes), getString(R.string.logs_tab_exceptions)};
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), 1, tabTitles);
        viewPager.setAdapter(mainPagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logs);

        GeoUtility geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(v -> finish());
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgClearLogs = findViewById(R.id.imgClearLogs);
        imgClearLogs.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_delete_sweep));
        imgClearLogs.setOnClickListener(v -> clearCrashLog());
        TooltipCompat.setTooltipText(imgClearLogs, getString(R.string.tooltip_clear));

        TabLayout logsTab = findViewById(R.id.logsTab);
        ViewPager logsViewPager = findViewById(R.id.logsViewPager);

        // If either view is missing from the layout, no pager is set up and mainPagerAdapter stays
        // null.
        if (logsViewPager != null && logsTab != null) {

            setupViewPager(logsViewPager);

            // The tabs take their titles from the adapter, so they follow tabTitles.
            logsTab.setupWithViewPager(logsViewPager);

            logsTab.setSelectedTabIndicatorColor(getColor(R.color.material_purple_500));
            logsTab.setTabTextColors(getColor(R.color.secondary_text), getColor(R.color.material_purple_500));
            geoUtility.getFontsUtil().applyTypefaceRobotoCondensedBold(logsTab);

        }
    }
}
