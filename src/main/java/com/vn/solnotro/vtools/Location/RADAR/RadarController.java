/*
 * Drives a satellite sky-plot panel. A GNSS or legacy GPS status callback copies each satellite's
 * id, signal strength, elevation, azimuth, fix use and constellation into parallel arrays indexed
 * by position in the latest report. onRadarDataChanged then resets the counters, and
 * onInitSatelliteChart rebuilds the bubble chart, the per-constellation count labels and the
 * used/total badge from those arrays. Only one of the two status callbacks acts, chosen by whether
 * the GnssStatus listener is supported. The panel starts hidden, is shown by the floating button
 * and is hidden by a tap on the panel. The badge view must be set before the first status update,
 * since every rebuild writes to it.
 */
package com.vn.solnotro.vtools.Location.RADAR;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.vn.solnotro.vtools.Location.GNSS.GnssType;
import com.vn.solnotro.vtools.Location.GNSS.GnssUtils;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/** RadarController.java khoi tao, quan ly satellite chart */
public class RadarController {

    private final Context context;
    /**
     * Text views found lazily in the root layout on first use; each stays null until then.
     */
    private AppCompatTextView _txtFixTime, _txtSatelliteUse, _txtSatelliteNotUse, _GPS, _GLONASS, _QZSS, _BEIDOU, _GALILEO, _UNKNOWN;
    private BubbleChart radarChart;
    private FloatingActionButton fabSatellite;
    private BadgerView badgerSatellite;
    private final View radarRootLayout;
    /**
     * Loaded once on the first data change; each constellation has one icon for satellites used in
     * the fix and one for those not used.
     */
    private Drawable _iconSatNavstar, _iconSatNavstarNotUse, _iconSatGlonass, _iconSatGlonassNotUse,
            _iconSatQzss, _iconSatQzssNotUse, _iconSatBeidou, _iconSatBeidouNotUse, _iconSatGalileo,
            _iconSatGalileoNotUse, _iconSatUnknown, _iconSatUnknownNotUse;

    /**
     * Parallel arrays where index i in each describes the same satellite of the latest report;
     * only the first _satViewCount slots are current, and later slots keep values from earlier,
     * longer reports.
     */
    private float _satAzimuths[];
    private float _satElevations[];
    private float _SNRs[];
    private int _PRNs[];
    private boolean _satUsedInFix[];
    private ArrayList<BubbleEntry> _satChartDataVals;
    /**
     * Filled only by the GnssStatus path; the legacy path leaves these at zero and derives the
     * type from the PRN instead.
     */
    private int _satConstellationType[];
    /**
     * _satViewCount is how many satellites the last report copied, _satCount how many of them were
     * plotted, and _satUse how many plotted ones were used in the fix.
     */
    private int _satViewCount, _satUse, _satCount;
    /**
     * Per-constellation counts of plotted satellites, zeroed before each rebuild.
     */
    private int _gpsCount, _glonassCount, _qzssCount, _bdsCount, _galileoCount, _unknownCount;
    private final GeoUtility global;

    /**
     * Configures the chart and hides the panel at once, so the root layout must already contain
     * the chart view.
     */
    public RadarController(Context context, View rootLayout) {
        this.context = context;
        this.radarRootLayout = rootLayout;
        this.global = new GeoUtility();
        onRadarCreate();
    }

    public FloatingActionButton getFabSatellite() {
        return fabSatellite;
    }

    public void hideRadar() {
        radarRootLayout.setVisibility(View.GONE);
    }

    public boolean isVisibleRadar() {
        return radarRootLayout.getVisibility() == View.VISIBLE;
    }

    public void onGnssStatusChanged(GnssStatus status) {
        if (!GnssUtils.isGnssStatusListenerSupported())
            return;

        int sat = status.getSatelliteCount();

        // Allocated once with 255 slots and reused by every later report rather than reallocated.
        if (_PRNs == null) {
            _PRNs = new int[255];
            _SNRs = new float[255];
            _satElevations = new float[255];
            _satAzimuths = new float[255];
            _satUsedInFix = new boolean[255];
            _satConstellationType = new int[255];
        }

        _satViewCount = 0;

        // _satViewCount equals i throughout this loop, so the svid and the other fields come from
        // the same satellite.
        for (int i = 0; i < sat; i++) {
            _PRNs[_satViewCount] = status.getSvid(i);
            _SNRs[_satViewCount] = status.getCn0DbHz(_satViewCount);
            _satElevations[_satViewCount] = status.getElevationDegrees(_satViewCount);
            _satAzimuths[_satViewCount] = status.getAzimuthDegrees(_satViewCount);
            _satUsedInFix[_satViewCount] = status.usedInFix(_satViewCount);
            _satConstellationType[_satViewCount] = status.getConstellationType(_satViewCount);
            _satViewCount++;
        }

        this.onRadarDataChanged();
    }

    public void onGpsStatusChanged(GpsStatus status) {
        // Chi dung GpsStatus khi khong ho tro GnssStatus API
        if (GnssUtils.isGnssStatusListenerSupported())
            return;

        Iterator<GpsSatellite> gpsSatellite = status.getSatellites().iterator();
        // On the first call the arrays are sized from this maximum and are not resized afterwards.
        int maxSatellites = status.getMaxSatellites();

        if (_PRNs == null) {
            _PRNs = new int[maxSatellites];
            _SNRs = new float[maxSatellites];
            _satElevations = new float[maxSatellites];
            _satAzimuths = new float[maxSatellites];
            _satUsedInFix = new boolean[maxSatellites];
            _satConstellationType = new int[maxSatellites];
        }

        _satViewCount = 0;
        while (gpsSatellite.hasNext()) {
            GpsSatellite satellite = gpsSatellite.next();
            // No constellation code is stored here; onInitSatelliteChart maps the PRN to a type
            // for this path.
            _SNRs[_satViewCount] = satellite.getSnr();
            _satElevations[_satViewCount] = satellite.getElevation();
            _satAzimuths[_satViewCount] = satellite.getAzimuth();
            _PRNs[_satViewCount] = satellite.getPrn();
            _satUsedInFix[_satViewCount] = satellite.usedInFix();
            _satViewCount++;
        }

        this.onRadarDataChanged();
    }

    public void onLocationChanged(Location loc) {
        // Updates arriving while the panel is hidden are dropped, so the fix time can lag until
        // the next location after showing.
        if (!this.isVisibleRadar())
            return;

        long lastFixTime = loc.getTime(); // gets time in java millis

        // Update Fix Time
        if (_txtFixTime == null) {
            _txtFixTime = radarRootLayout.findViewById(R.id.txtFixTime);
            _txtFixTime.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedLight(this.context));
        }

        // A time of zero is treated as no fix: the placeholder text is set but the view is made
        // invisible, keeping its layout space.
        if (lastFixTime == 0) {
            // No fix time, show waiting
            _txtFixTime.setText(this.context.getString(R.string.satellite_fix_time));
            if (_txtFixTime.getVisibility() == View.VISIBLE)
                _txtFixTime.setVisibility(View.INVISIBLE);
        } else {
            // A real fix time is rendered with the shared time format and the view made visible.
            _txtFixTime.setText(global.getTimeFormat().format(new Date(lastFixTime)));
            if (_txtFixTime.getVisibility() != View.VISIBLE)
                _txtFixTime.setVisibility(View.VISIBLE);
        }
    }

    public void setBadgerSatellite(BadgerView badgerSatellite) {
        this.badgerSatellite = badgerSatellite;
    }

    /**
     *
     * Initialize FABSatellite stuff
     *
     * */

    public void setFabSatellite(FloatingActionButton fabSatellite) {
        this.fabSatellite = fabSatellite;
        // Tapping the button only shows the panel; hiding is handled by the click listener on the
        // root layout.
        this.fabSatellite.setOnClickListener(v -> showRadar());
    }

    /**
     * Expects setFabSatellite and setBadgerSatellite to have been called first, since both views
     * are used without a null check.
     */
    public void setFabVisible(boolean enable) {
        if (enable) {
            this.fabSatellite.setVisibility(View.VISIBLE);
            this.badgerSatellite.show(true);
        } else {
            this.fabSatellite.setVisibility(View.GONE);
            this.badgerSatellite.hide(true);
        }
    }

    /**
     * Walks the current slots, converts each satellite to a chart point with RadarChartData,
     * tallies it, and then redraws. It relies on onRadarDataChanged having zeroed the counters and
     * created an empty list, because it only ever adds to them.
     */
    private void onInitSatelliteChart() {
        for (int i = 0; i < _satViewCount; i++) {
            // A satellite reporting both azimuth and elevation as 0 is skipped entirely: it is
            // neither plotted nor counted in any total.
            if (_satElevations[i] == 0 && _satAzimuths[i] == 0)
                continue;

            RadarChartData radarChartData = new RadarChartData(_satAzimuths[i], _satElevations[i]);

            GnssType gnssType;
            // The same support check as the status callbacks picks how the type is found, matching
            // which array was filled.
            if (GnssUtils.isGnssStatusListenerSupported()) {
                gnssType = GnssUtils.getGnssConstellationType(this._satConstellationType[i]);
            } else {
                gnssType = GnssUtils.getGnssType(this._PRNs[i]);
            }

            // The bubble size is the signal value, carrier-to-noise density in the GnssStatus path
            // and SNR in the legacy path, so stronger satellites draw larger.
            BubbleEntry entry = new BubbleEntry(
                    radarChartData.getX(),
                    radarChartData.getY(),
                    _SNRs[i]
            );

            // Each branch counts the satellite for its constellation and picks the filled or
            // not-used icon from its fix flag.
            switch (gnssType) {
                case NAVSTAR:
                    _gpsCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatNavstar);
                    } else {
                        entry.setIcon(this._iconSatNavstarNotUse);
                    }
                    break;
                case GALILEO:
                    _galileoCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatGalileo);
                    } else {
                        entry.setIcon(this._iconSatGalileoNotUse);
                    }
                    break;
                case GLONASS:
                    _glonassCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatGlonass);
                    } else {
                        entry.setIcon(this._iconSatGlonassNotUse);
                    }
                    break;
                case QZSS:
                    _qzssCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatQzss);
                    } else {
                        entry.setIcon(this._iconSatQzssNotUse);
                    }
                    break;
                case BEIDOU:
                    _bdsCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatBeidou);
                    } else {
                        entry.setIcon(this._iconSatBeidouNotUse);
                    }
                    break;
                case UNKNOWN:
                    _unknownCount++;
                    if (this._satUsedInFix[i]) {
                        entry.setIcon(this._iconSatUnknown);
                    } else {
                        entry.setIcon(this._iconSatUnknownNotUse);
                    }
                    break;
            }

            this._satChartDataVals.add(entry);
            // Counted only after the skip check above, so _satCount can be lower than
            // _satViewCount.
            _satCount++;

            if (this._satUsedInFix[i])
                _satUse++;
        }

        // The chart and text labels change only while the panel is visible, but the badge below is
        // updated on every report.
        if (this.isVisibleRadar()) {
            if (_satChartDataVals.size() > 0) {
                //****SATELLITE CHART****
                // Sort by entry
                Collections.sort(_satChartDataVals, new EntryXComparator());

                BubbleDataSet dataSet = new BubbleDataSet(_satChartDataVals, "DataSatellite");
                dataSet.setDrawIcons(true);
                dataSet.setDrawValues(false);
                // An alpha of 0 makes the bubbles transparent, so only the satellite icons appear
                // on the plot.
                dataSet.setColor(ColorTemplate.COLORFUL_COLORS[0], 0);

                ArrayList<IBubbleDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                BubbleData data = new BubbleData(dataSets);

                data.setDrawValues(false);
                radarChart.setData(data);
                radarChart.invalidate();
            } else {
                // With nothing plotted the chart is cleared, and because the no-data text is empty
                // it appears blank.
                radarChart.clear();
            }

            _txtSatelliteUse.setText(context.getString(R.string.satellite_use_formatted, "(" + _satUse + ")"));
            // Satellites not used are plotted minus used: for example, 9 plotted with 6 used shows
            // (3).
            _txtSatelliteNotUse.setText(context.getString(R.string.satellite_not_use_formatted, "(" + (_satCount - _satUse) + ")"));
            _GPS.setText(context.getString(R.string.GPS_formatted, "(" + _gpsCount + ")"));
            _GLONASS.setText(context.getString(R.string.GLONASS_formatted, "(" + _glonassCount + ")"));
            _QZSS.setText(context.getString(R.string.QZSS_formatted, "(" + _qzssCount + ")"));
            _BEIDOU.setText(context.getString(R.string.BDS_formatted, "(" + _bdsCount + ")"));
            _GALILEO.setText(context.getString(R.string.GALILEO_formatted, "(" + _galileoCount + ")"));
            _UNKNOWN.setText(context.getString(R.string.UNKNOWN_formatted, "(" + _unknownCount + ")"));
        }

        // Reads used over plotted, for example "6/9".
        String satBadge = _satUse + "/" + _satCount;
        badgerSatellite.setText(satBadge);
    }

    /**
     * Each icon is loaded only when still null, so repeated rebuilds reuse the same drawables.
     */
    private void onInitSatelliteIcon() {
        //****SATELLITE ICON****
        if (_iconSatNavstar == null) {
            _iconSatNavstar = ContextCompat.getDrawable(this.context, R.drawable.satellite_navstar);
        }

        if (_iconSatGlonass == null) {
            _iconSatGlonass = ContextCompat.getDrawable(this.context, R.drawable.satellite_glonass);
        }

        if (_iconSatQzss == null) {
            _iconSatQzss = ContextCompat.getDrawable(this.context, R.drawable.satellite_qzss);
        }

        if (_iconSatBeidou == null) {
            _iconSatBeidou = ContextCompat.getDrawable(this.context, R.drawable.satellite_beidou);
        }

        if (_iconSatGalileo == null) {
            _iconSatGalileo = ContextCompat.getDrawable(this.context, R.drawable.satellite_galileo);
        }

        if (_iconSatUnknown == null) {
            _iconSatUnknown = ContextCompat.getDrawable(this.context, R.drawable.satellite_unknown);
        }

        if (_iconSatNavstarNotUse == null) {
            _iconSatNavstarNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_navstar_not_use);
        }

        if (_iconSatGlonassNotUse == null) {
            _iconSatGlonassNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_glonass_not_use);
        }

        if (_iconSatQzssNotUse == null) {
            _iconSatQzssNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_qzss_not_use);
        }

        if (_iconSatBeidouNotUse == null) {
            _iconSatBeidouNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_beidou_not_use);
        }

        if (_iconSatGalileoNotUse == null) {
            _iconSatGalileoNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_galileo_not_use);
        }

        if (_iconSatUnknownNotUse == null) {
            _iconSatUnknownNotUse = ContextCompat.getDrawable(this.context, R.drawable.satellite_unknown_not_use);
        }
    }

    /**
     * Each label is looked up only once and cached, as onLocationChanged does for the fix-time
     * view.
     */
    private void onInitSatelliteView() {
        if (_txtSatelliteUse == null) {
            _txtSatelliteUse = radarRootLayout.findViewById(R.id.txtSatelliteUse);
        }

        if (_txtSatelliteNotUse == null) {
            _txtSatelliteNotUse = radarRootLayout.findViewById(R.id.txtSatelliteNotUse);
        }

        if (_GPS == null) {
            _GPS = radarRootLayout.findViewById(R.id.GPS);
        }

        if (_GLONASS == null) {
            _GLONASS = radarRootLayout.findViewById(R.id.GLONASS);
        }

        if (_QZSS == null) {
            _QZSS = radarRootLayout.findViewById(R.id.QZSS);
        }

        if (_BEIDOU == null) {
            _BEIDOU = radarRootLayout.findViewById(R.id.BDS);
        }

        if (_GALILEO == null) {
            _GALILEO = radarRootLayout.findViewById(R.id.GALILEO);
        }

        if (_UNKNOWN == null) {
            _UNKNOWN = radarRootLayout.findViewById(R.id.UNKNOWN);
        }
    }

    /**
     * Sets up a static chart: touch, drag and pinch are off, and the axes, grid, legend and
     * description are hidden.
     */
    private void onRadarCreate() {
        //****SATELLITE CHART****
        radarChart = radarRootLayout.findViewById(R.id.chartSatellite);
        // Disables dragging
        radarChart.setDragEnabled(false);
        radarChart.setScaleEnabled(true);
        radarChart.setDrawBorders(false);
        radarChart.setDrawGridBackground(false);
        radarChart.setBackgroundColor(Color.TRANSPARENT);
        radarChart.setTouchEnabled(false);
        radarChart.setAutoScaleMinMaxEnabled(true);
        radarChart.setPinchZoom(false);
        radarChart.getLegend().setEnabled(false);
        radarChart.getDescription().setEnabled(false);
        radarChart.getAxisRight().setEnabled(false);
        radarChart.setNoDataText("");

        YAxis yAxis = radarChart.getAxisLeft();
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawLabels(false);
        yAxis.setDrawLimitLinesBehindData(false);

        XAxis xAxis = radarChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawLimitLinesBehindData(false);

        // default click dismiss
        radarRootLayout.setVisibility(View.GONE);
        radarRootLayout.setOnClickListener(v -> hideRadar());

        // Apply font
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(radarRootLayout);
    }

    /**
     * Entry point shared by both status callbacks: it ensures the icons and labels exist, resets
     * all counters and the entry list, then rebuilds.
     */
    private void onRadarDataChanged() {
        // Nothing has arrived before the first status report, so there is nothing to draw.
        if (_satElevations == null || _satAzimuths == null)
            return;

        this.onInitSatelliteIcon();
        this.onInitSatelliteView();

        _satCount = 0;
        _satUse = 0;

        _gpsCount = 0;
        _glonassCount = 0;
        _qzssCount = 0;
        _bdsCount = 0;
        _galileoCount = 0;
        _unknownCount = 0;

        // A new list each time keeps entries from a previous report from staying on the chart.
        _satChartDataVals = new ArrayList<>();

        this.onInitSatelliteChart();
    }

    private void showRadar() {
        this.radarRootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Converts a satellite's azimuth, in degrees clockwise from north, and its elevation into
     * chart x and y, with north up, east right, and the elevation used as the distance from the
     * centre.
     */
    static class RadarChartData {
        private float x = 0f, y = 0f;

        /**
         * Every quadrant gives the same result as x = sin(azimuth) * elevation and y =
         * cos(azimuth) * elevation. For example, azimuth 120 and elevation 40 become 30 after
         * subtracting 90, giving x = cos 30 * 40 ≈ 34.6 and y = -sin 30 * 40 = -20. Azimuths
         * outside 0 to 360 match no branch and leave the point at the centre.
         */
        RadarChartData(float azimuth, float elevation) {
            // Goc phan tu I
            if (azimuth > 0 && azimuth < 90) {
                x = (float) Math.sin(Math.toRadians(azimuth)) * elevation;
                y = (float) Math.cos(Math.toRadians(azimuth)) * elevation;
            }
            // Goc phan tu II
            else if (azimuth > 90 && azimuth < 180) {
                azimuth = azimuth - 90;
                x = (float) Math.cos(Math.toRadians(azimuth)) * elevation;
                y = (float) Math.sin(Math.toRadians(azimuth)) * elevation * -1;
            }
            // Goc phan tu III
            else if (azimuth > 180 && azimuth < 270) {
                azimuth = azimuth - 180;
                x = (float) Math.sin(Math.toRadians(azimuth)) * elevation * -1;
                y = (float) Math.cos(Math.toRadians(azimuth)) * elevation * -1;
            }
            // Goc phan tu IV
            else if (azimuth > 270 && azimuth < 360) {
                azimuth = azimuth - 270;
                x = (float) Math.cos(Math.toRadians(azimuth)) * elevation * -1;
                y = (float) Math.sin(Math.toRadians(azimuth)) * elevation;
            }
            // The quadrant ranges are open, so azimuths of exactly 0, 90, 180, 270 or 360 reach
            // these cases unchanged, for example 90 with elevation 30 giving (30, 0). A reduced
            // quadrant azimuth always lies strictly between 0 and 90, so it never triggers them.
            if ((azimuth == 0) || (azimuth == 360)) {
                x = 0;
                y = elevation;
            } else if (azimuth == 90) {
                x = elevation;
                y = 0;
            } else if (azimuth == 180) {
                x = 0;
                y = elevation * -1;
            } else if (azimuth == 270) {
                x = elevation * -1;
                y = 0;
            }
        }

        float getX() {
            return this.x;
        }

        float getY() {
            return this.y;
        }
    }
}
