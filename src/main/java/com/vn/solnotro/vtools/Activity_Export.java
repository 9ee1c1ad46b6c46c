/*
 * Runs the export screen, where the user picks one output format, which layers to include, a
 * visibility scope, photo zipping, sharing and an optional output projection. On confirmation it
 * reads those widget states into a freshly built ExportTask and runs it on the AsyncTask thread
 * pool. The task reports back through onExportStarted and onFinish, which open and close a
 * progress dialog and then either share the file or show an alert. Format radios drive which rows,
 * notes and projection options are visible. Scope radios drive the feature counts shown in the
 * per-layer badges, which are read from five geo-data controllers.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.task.ExportTask;

import es.dmoral.toasty.Toasty;

import java.io.File;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Serves as click listener for the back image and the export button, and as the ExportTask
 * callback, since runExport passes this instance to the task.
 */
public class Activity_Export extends AppCompatActivity implements View.OnClickListener, ExportTask.ExportListener {

    /**
     * Format choices form a single-choice group by hand: each radio's listener unchecks the other
     * seven, so adding a format means editing every listener.
     */
    private AppCompatRadioButton radioGeoJson, radioExcel, radioKml, radioGpx, radioDxf, radioShp, radioTab, radioWeb;
    /**
     * Scope choices are exclusive through their listeners; the checked one picks the badge counts
     * shown and the scope constant passed to the task.
     */
    private AppCompatRadioButton radioExportAll, radioExportVisible, radioExportInvisible;
    /**
     * Layer switches only toggle their badge while on screen; runExport reads their checked state
     * to decide which layers the task includes.
     */
    private SwitchCompat switchLayerWaypoint, switchLayerPoint, switchLayerPolyline, switchLayerPolygon, switchLayerTracklog;
    /**
     * Zip photo feeds setIncludePhotos; share makes onFinish open a chooser instead of the success
     * alert; transform expands the projection panel and gates setProjection.
     */
    private SwitchCompat switchZipPhoto, switchShareData, switchTransformOption;
    /**
     * Its checked state goes to setUseTab on every export, whatever format is selected.
     */
    private AppCompatRadioButton radioTabTypeInternal;

    /**
     * Expanded or collapsed by the transform switch; it starts expanded to match that switch's
     * default of on.
     */
    private ExpandableLayout transformLayout;
    /**
     * Visible only while TAB is selected and the chosen projection has an EPSG value from -1066 to
     * -1001.
     */
    private View tabTypeGroup;

    /**
     * Format notes; updateFormatVisibility shows at most one of them, the one for the checked
     * format.
     */
    private AppCompatTextView noteGeoJson, noteExcel, noteKml, noteGpx, noteDxf, noteShp, noteTab, noteWeb;

    /**
     * Null until the first export starts; each start dismisses the old dialog and replaces it.
     */
    private DialogProgressView progressDialog;
    private GeoUtility util;
    /**
     * Built once in onCreate at 48 dp and reused in every success alert.
     */
    private IconicsDrawable confirmIcon;

    /**
     * Source of the output projection; its listener re-evaluates the TAB type options when the
     * selection changes.
     */
    private ListProjView projectList;

    // Badge related views
    private BadgerView badgerWaypoint, badgerPoint, badgerPolyline, badgerPolygon, badgerTracklog;
    /**
     * The five controllers are used here only for record counts in the badges.
     */
    private ControlGeoWaypoint waypointControl;
    private ControlGeoPoint pointControl;
    private ControlGeoPolyline polylineControl;
    private ControlGeoPolygon polygonControl;
    private ControlGeoTracklog tracklogControl;

    /**
     * Shown only for Excel, DXF, SHP and TAB, the formats for which runExport may set a
     * projection.
     */
    private View layoutTransformOption;

    /// GeoJson file
    public static final int FORMAT_GEOJSON = 0x1;
    /// Excel file
    public static final int FORMAT_EXCEL = 0x2;
    /// KML file
    public static final int FORMAT_KML = 0x3;
    /// GPX file
    public static final int FORMAT_GPX = 0x4;
    /// DXF file
    public static final int FORMAT_DXF = 0x5;
    /// SHP file
    public static final int FORMAT_SHP = 0x6;
    /// TAB file
    public static final int FORMAT_TAB = 0x7;
    /// Web data
    public static final int FORMAT_WEB = 0x8;

    /// All objects
    public static final int SCOPE_ALL = 0x1;
    /// Only visible objects
    public static final int SCOPE_VISIBLE = 0x2;
    /// Only invisible objects
    public static final int SCOPE_INVISIBLE = 0x3;

    // OnClick event
    @Override
    public void onClick(View arg0) {
        // Views other than the back image and the export button do not register this listener, so
        // any other id falls through unhandled.
        switch (arg0.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.btnExport:
                confirmExport();
                break;
        }
    }

    // Start wait-dialog when task started
    @Override
    public void onExportStarted() {
        // Called by the task when it begins; the dialog is created here, not in runExport.
        onShowWaitDialogTaskStarted();
    }

    // Stop wait-dialog when task completed
    @Override
    public void onFinish(String f) {
        // The dialog is dismissed before any branch so it never outlives the task. A null path
        // gives an error toast, a path that no longer exists gives a warning toast, and an
        // existing file is either shared at once or announced with its name and formatted size.
        onDismissWaitDialogTaskFinished();
        if (f != null) {
            File file = new File(f);
            if (file.exists()) {
                // Check whether need to show output-message or not
                if (switchShareData.isChecked()) {
                    // Share file now
                    shareFile(file);
                } else {
                    // Show success-message with share option
                    new AtNotifyCustom(this).AtBuilder(getString(R.string.alert_title), getString(R.string.export_success_msg, file.getName(), util.formatFileSize(file.length())), R.color.alert_success, 12321L)
                            .setIcon(confirmIcon).addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide()).addButton(getString(R.string.btn_share).toUpperCase(), R.style.AlertButton, view -> {
                                // The alert is hidden before the chooser opens so it does not stay
                                // over the returning screen.
                                Alerter.hide();
                                shareFile(file);
                            }).show();
                }
            } else
                Toasty.warning(this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
        } else
            Toasty.error(this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
    }

    // Create the activity
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // Points the XML stream factory lookups, under the property names used by the POI library,
        // to the Aalto StAX classes; they are set here so they are in place before any export task
        // runs.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        // Root view
        View baseView = findViewById(R.id.rootView);
        // Created before anything else uses it: fonts, projection preselection, file-size
        // formatting and the export path all depend on this instance.
        util = new GeoUtility();
        // Applies the regular face to the whole tree first; the bold calls that follow override it
        // on the notes, the button and the TAB type radios.
        util.getFontsUtil().applyTypefaceRobotoCondensedRegular(baseView);
        // Description text views
        noteGeoJson = (AppCompatTextView) findViewById(R.id.txtNoteGeoJSON);
        noteExcel = (AppCompatTextView) findViewById(R.id.txtNoteExcel);
        noteKml = (AppCompatTextView) findViewById(R.id.txtNoteKml);
        noteGpx = (AppCompatTextView) findViewById(R.id.txtNoteGpx);
        noteDxf = (AppCompatTextView) findViewById(R.id.txtNoteDxf);
        noteShp = (AppCompatTextView) findViewById(R.id.txtNoteShp);
        noteTab = (AppCompatTextView) findViewById(R.id.txtNoteTab);
        noteWeb = (AppCompatTextView) findViewById(R.id.txtNoteWeb);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteGeoJson);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteExcel);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteKml);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteGpx);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteDxf);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteShp);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteTab);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(noteWeb);
        // Initialize GeoData controllers
        waypointControl = new ControlGeoWaypoint();
        // Controllers must exist before showAllCounts below, which queries all five.
        pointControl = new ControlGeoPoint();
        polylineControl = new ControlGeoPolyline();
        polygonControl = new ControlGeoPolygon();
        tracklogControl = new ControlGeoTracklog();
        // Badge elements for feature counts
        badgerWaypoint = (BadgerView) findViewById(R.id.badgerLayerWaypoint);
        badgerPoint = (BadgerView) findViewById(R.id.badgerLayerPoint);
        badgerPolyline = (BadgerView) findViewById(R.id.badgerLayerPolyline);
        badgerPolygon = (BadgerView) findViewById(R.id.badgerLayerPolygon);
        badgerTracklog = (BadgerView) findViewById(R.id.badgerLayerTracklog);
        // Initial counts use all records, matching the All scope radio that is checked further
        // down.
        showAllCounts();
        // Setup icons
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);
        // Setup appbar
        AppCompatImageView imgBack = (AppCompatImageView) findViewById(R.id.imgBack);
        // Back finishes the activity through onClick.
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));

        // Setup icons
        ((AppCompatImageView) findViewById(R.id.imgFormatGeoJSON)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_code_json));
        ((AppCompatImageView) findViewById(R.id.imgFormatExcel)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_file_excel));
        ((AppCompatImageView) findViewById(R.id.imgFormatKml)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_xml));
        ((AppCompatImageView) findViewById(R.id.imgFormatGpx)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_xml));
        ((AppCompatImageView) findViewById(R.id.imgFormatDxf)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_script_text_outline));
        ((AppCompatImageView) findViewById(R.id.imgFormatShp)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_text_box_multiple));
        ((AppCompatImageView) findViewById(R.id.imgFormatTab)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_text_box_multiple_outline));
        ((AppCompatImageView) findViewById(R.id.imgFormatWeb)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_webpack));

        ((AppCompatImageView) findViewById(R.id.imgLayerWaypoint)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_flag_variant));
        ((AppCompatImageView) findViewById(R.id.imgLayerPoint)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker));
        ((AppCompatImageView) findViewById(R.id.imgLayerPolyline)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line_variant));
        ((AppCompatImageView) findViewById(R.id.imgLayerPolygon)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pentagon_outline));
        ((AppCompatImageView) findViewById(R.id.imgLayerTracklog)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_run_fast));
        ((AppCompatImageView) findViewById(R.id.imgExportAll)).setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_check_all, R.color.accent));
        ((AppCompatImageView) findViewById(R.id.imgExportVisible)).setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_eye, R.color.material_green_500));
        ((AppCompatImageView) findViewById(R.id.imgExportInvisible)).setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_eye_off, R.color.secondary_text));
        ((AppCompatImageView) findViewById(R.id.imgZipPhoto)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_multiple));
        ((AppCompatImageView) findViewById(R.id.imgShareData)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_share_variant));

        // Transform option icon
        ((AppCompatImageView) findViewById(R.id.imgTransformOption)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_repeat));

        // Icon for alert dialog
        confirmIcon = icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_check_circle_outline, 48);

        // Apply font-family in EXPORT button
        AppCompatButton btnExport = (AppCompatButton) findViewById(R.id.btnExport);
        // The export button only opens the confirmation dialog; nothing runs until the user
        // accepts.
        btnExport.setOnClickListener(this);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(btnExport);

        // Setup format radio
        radioGeoJson = (AppCompatRadioButton) findViewById(R.id.radFormatGeoJSON);
        radioExcel = (AppCompatRadioButton) findViewById(R.id.radFormatExcel);
        radioKml = (AppCompatRadioButton) findViewById(R.id.radFormatKml);
        radioGpx = (AppCompatRadioButton) findViewById(R.id.radFormatGpx);
        radioDxf = (AppCompatRadioButton) findViewById(R.id.radFormatDxf);
        radioShp = (AppCompatRadioButton) findViewById(R.id.radFormatShp);
        radioTab = (AppCompatRadioButton) findViewById(R.id.radFormatTab);
        radioWeb = (AppCompatRadioButton) findViewById(R.id.radFormatWeb);

        // Initial checks are set before any listener is attached, so none fire here; the matching
        // visibility is applied by the updateFormatVisibility call at the end of onCreate.
        radioGeoJson.setChecked(true);
        radioExcel.setChecked(false);
        radioKml.setChecked(false);
        radioGpx.setChecked(false);
        radioDxf.setChecked(false);
        radioShp.setChecked(false);
        radioTab.setChecked(false);
        radioWeb.setChecked(false);
        // Unchecking the other radios fires their listeners with isChecked false, which they
        // ignore, so updateFormatVisibility runs once per new selection.
        radioGeoJson.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioExcel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioGpx.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioDxf.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        // KML follows the same pattern; each listener names the seven other format radios
        // explicitly.
        radioKml.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioWeb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioShp.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioShp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioTab.setChecked(false);
                updateFormatVisibility();
            }
        });
        radioTab.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioGeoJson.setChecked(false);
                radioExcel.setChecked(false);
                radioKml.setChecked(false);
                radioGpx.setChecked(false);
                radioDxf.setChecked(false);
                radioWeb.setChecked(false);
                radioShp.setChecked(false);
                updateFormatVisibility();
            }
        });

        // Setup render object
        radioExportAll = (AppCompatRadioButton) findViewById(R.id.radExportAllObject);
        radioExportVisible = (AppCompatRadioButton) findViewById(R.id.radExportVisibleObject);
        radioExportInvisible = (AppCompatRadioButton) findViewById(R.id.radExportInvisibleObject);
        // Scope defaults to All, set before the listeners so no count reload happens here.
        radioExportAll.setChecked(true);
        radioExportVisible.setChecked(false);
        radioExportInvisible.setChecked(false);
        // Selecting a scope reloads all five badges from the controllers, for example switching to
        // Visible replaces each badge with that layer's visible-record count.
        radioExportAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioExportVisible.setChecked(false);
                radioExportInvisible.setChecked(false);
                showAllCounts();
            }
        });
        radioExportVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioExportAll.setChecked(false);
                radioExportInvisible.setChecked(false);
                showVisibleCounts();
            }
        });
        radioExportInvisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                radioExportAll.setChecked(false);
                radioExportVisible.setChecked(false);
                showInvisibleCounts();
            }
        });

        // ZIP photo switch
        switchZipPhoto = (SwitchCompat) findViewById(R.id.swtZipPhoto);
        // Both option switches start off: no photos are zipped, and a finished export shows the
        // alert rather than the chooser.
        switchZipPhoto.setChecked(false);

        // Share data switch
        switchShareData = (SwitchCompat) findViewById(R.id.swtShareData);
        switchShareData.setChecked(false);

        // Setup layer switch
        switchLayerWaypoint = (SwitchCompat) findViewById(R.id.swtLayerWaypoint);
        // Checked before the listener is attached, so all layers start included without a
        // callback; switching one off hides its badge but keeps it in the layout.
        switchLayerWaypoint.setChecked(true);
        switchLayerWaypoint.setOnCheckedChangeListener((buttonView, isChecked) ->
            badgerWaypoint.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        switchLayerPoint = (SwitchCompat) findViewById(R.id.swtLayerPoint);
        switchLayerPoint.setChecked(true);
        switchLayerPoint.setOnCheckedChangeListener((buttonView, isChecked) ->
            badgerPoint.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        switchLayerPolyline = (SwitchCompat) findViewById(R.id.swtLayerPolyline);
        switchLayerPolyline.setChecked(true);
        switchLayerPolyline.setOnCheckedChangeListener((buttonView, isChecked) ->
            badgerPolyline.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        switchLayerPolygon = (SwitchCompat) findViewById(R.id.swtLayerPolygon);
        switchLayerPolygon.setChecked(true);
        switchLayerPolygon.setOnCheckedChangeListener((buttonView, isChecked) ->
            badgerPolygon.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        switchLayerTracklog = (SwitchCompat) findViewById(R.id.swtLayerTracklog);
        switchLayerTracklog.setChecked(true);
        switchLayerTracklog.setOnCheckedChangeListener((buttonView, isChecked) ->
            badgerTracklog.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // Transform option view
        layoutTransformOption = findViewById(R.id.layoutTransformOption);
        tabTypeGroup = findViewById(R.id.radGroupTabType);
        transformLayout = (ExpandableLayout) findViewById(R.id.expandTransformLayout);
        // Starts expanded to agree with the transform switch, which is set to checked below.
        transformLayout.setExpanded(true);
        radioTabTypeInternal = (AppCompatRadioButton) findViewById(R.id.radTabTypeInternal);
        View radioTabTypeIntegration = findViewById(R.id.radTabTypeIntegration);
        // Bold face is applied to both TAB type radios, overriding the regular face applied to the
        // root.
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(radioTabTypeIntegration);
        util.getFontsUtil().applyTypefaceRobotoCondensedBold(radioTabTypeInternal);

        // Projection list
        projectList = (ListProjView) findViewById(R.id.lpvOutput);
        // The list gets the activity reference before its other setters are called.
        projectList.setActivity(this);
        // Hide alias text
        projectList.setTextAliasVisible(false);
        // Preselects the projection currently reported by util, so the output projection defaults
        // to it.
        projectList.setProjSelected(util.getCurrentProjection());
        // Runs when the user picks a projection. With TAB checked, a projection whose EPSG is
        // -1030 shows the TAB type group, while -1000 or 4326 hides it, as does a null item or any
        // other format.
        projectList.setListProjViewListener(item -> {
            // Show Tab type option for projections with EPSG code between -1066 and -1001
            if (radioTab.isChecked() && (item != null && item.getEpsg() <= -1001 && item.getEpsg() >= -1066))
                tabTypeGroup.setVisibility(View.VISIBLE);
            else
                tabTypeGroup.setVisibility(View.GONE);
        });

        // Transform option switch
        switchTransformOption = (SwitchCompat) findViewById(R.id.swtTransformOption);
        // On by default, so a chosen projection is applied to Excel, DXF, SHP and TAB unless the
        // user turns it off.
        switchTransformOption.setChecked(true);
        // Animates the panel open or closed; runExport reads the switch itself, not the panel
        // state.
        switchTransformOption.setOnCheckedChangeListener((buttonView, isChecked) ->
            transformLayout.setExpanded(isChecked, true));

        // Apply icons into header views
        tintHeaderIndicators(baseView, icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_arrow_right));
        // Update visibility
        updateFormatVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, including the first after onCreate, so the object box setup is
        // repeated each time the screen returns.
        util.initObjectBox((Apps) getApplication());
    }

    /**
     * Validates before asking: no layer switched on gives a warning. Excel also needs waypoints or
     * points, for example only polygons switched on passes the first check but fails this one,
     * since the polygon row is hidden for Excel while its switch stays on.
     */
    private void confirmExport() {
        // Check layer selection
        if (!switchLayerWaypoint.isChecked() && !switchLayerPoint.isChecked() && !switchLayerPolyline.isChecked() && !switchLayerPolygon.isChecked() && !switchLayerTracklog.isChecked()) {
            Toasty.warning(this, getString(R.string.export_not_selected_layer_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // Check layers for Excel exporting
        if (radioExcel.isChecked()) {
            // Need Waypoint or Point layer
            if (!switchLayerWaypoint.isChecked() && !switchLayerPoint.isChecked()) {
                Toasty.warning(this, getString(R.string.export_not_selected_layer_msg), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Create confirmation dialog
        new MsDialogCustom().MsBuilder(this, getString(R.string.alert_title), getString(R.string.export_start_msg, util.maskStoragePath(GeoUtility.exportDir)), R.color.alert_warning)
                .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // The dialog is closed before the export begins, so the progress dialog does
                    // not open under it.
                    dialog.dismiss();
                    runExport();
                    // Returns null to satisfy the callback's return type; the value is not used
                    // here.
                    return null;
                }).show();
    }

    /**
     * Builds and starts one task from the current widget state; each accepted confirmation creates
     * a new task.
     */
    private void runExport() {
        // Check folder existed
        File exportFolder = new File(GeoUtility.exportDir);
        // If the export folder is missing or is not a directory, the app is asked to rebuild its
        // workspace, and the next line checks the file system again before giving up with a
        // warning.
        if (!exportFolder.exists() || !exportFolder.isDirectory()) ((Apps) getApplication()).initWorkspace();
        // Only reached with a real directory; otherwise the else branch shows the generic export
        // error.
        if (exportFolder.exists() && exportFolder.isDirectory()) {
            // Create export task
            ExportTask etask = new ExportTask((Apps) getApplication(), GeoUtility.exportDir, this);
            // Setup layer
            if (switchLayerPoint.isChecked()) etask.setIncludePoints(true);
            // Layers are only turned on, never explicitly off. For Excel, hidden polyline, polygon
            // or tracklog switches that are still on are passed through as well.
            if (switchLayerPolyline.isChecked()) etask.setIncludePolylines(true);
            if (switchLayerPolygon.isChecked()) etask.setIncludePolygons(true);
            if (switchLayerWaypoint.isChecked()) etask.setIncludeWaypoints(true);
            if (switchLayerTracklog.isChecked()) etask.setIncludeTracklogs(true);
            // Setup format
            if (radioGeoJson.isChecked()) {
                // GeoJSON, KML, GPX and Web never receive a projection, even when the transform
                // switch is on.
                etask.setFormat(FORMAT_GEOJSON);
            } else if (radioExcel.isChecked()) {
                // Excel gets the chosen projection only when the transform switch is on and a
                // projection is selected; otherwise setProjection is not called.
                etask.setFormat(FORMAT_EXCEL);
                // Output projection
                if (switchTransformOption.isChecked() && projectList.getProjSelected() != null)
                    etask.setProjection(projectList.getProjSelected());
            } else if (radioKml.isChecked()) {
                etask.setFormat(FORMAT_KML);
            } else if (radioGpx.isChecked()) {
                etask.setFormat(FORMAT_GPX);
            } else if (radioDxf.isChecked()) {
                // DXF, SHP and TAB use the same rule as Excel for the output projection.
                etask.setFormat(FORMAT_DXF);
                // Output projection
                if (switchTransformOption.isChecked() && projectList.getProjSelected() != null)
                    etask.setProjection(projectList.getProjSelected());
            } else if (radioShp.isChecked()) {
                etask.setFormat(FORMAT_SHP);
                // Output projection
                if (switchTransformOption.isChecked() && projectList.getProjSelected() != null)
                    etask.setProjection(projectList.getProjSelected());
            } else if (radioTab.isChecked()) {
                etask.setFormat(FORMAT_TAB);
                // Output projection
                if (switchTransformOption.isChecked() && projectList.getProjSelected() != null)
                    etask.setProjection(projectList.getProjSelected());
            } else if (radioWeb.isChecked()) {
                etask.setFormat(FORMAT_WEB);
            }
            // Setup scope
            if (radioExportAll.isChecked()) {
                // Exactly one scope radio is checked through the listeners, so one of these three
                // calls is made.
                etask.setScope(SCOPE_ALL);
            } else if (radioExportVisible.isChecked()) {
                etask.setScope(SCOPE_VISIBLE);
            } else if (radioExportInvisible.isChecked()) {
                etask.setScope(SCOPE_INVISIBLE);
            }
            // Enable photo exporting
            etask.setIncludePhotos(switchZipPhoto.isChecked());
            // Tab type
            etask.setUseTab(radioTabTypeInternal.isChecked());
            // Execute export task
            etask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else Toasty.warning(this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the file through a system chooser with a wildcard MIME type; the stream URI comes from
     * GeoUtility.getFileUri rather than a raw file path.
     */
    private void shareFile(File file) {
        Intent sendFile = new Intent();
        sendFile.setAction(Intent.ACTION_SEND);
        sendFile.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(this, file));
        sendFile.setType("*/*");
        startActivity(Intent.createChooser(sendFile, getString(R.string.export_share_msg)));
    }

    /**
     * Resets every row, divider, note and option to its default before applying the checked
     * format, so moving from Excel back to any other format restores the hidden layer rows.
     */
    private void updateFormatVisibility() {
        // Reset items
        findViewById(R.id.layoutPolyline).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPolygon).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTracklog).setVisibility(View.VISIBLE);
        findViewById(R.id.dividerPolyline).setVisibility(View.VISIBLE);
        findViewById(R.id.dividerPolygon).setVisibility(View.VISIBLE);
        findViewById(R.id.dividerTracklog).setVisibility(View.VISIBLE);
        noteGeoJson.setVisibility(View.GONE);
        noteExcel.setVisibility(View.GONE);
        noteKml.setVisibility(View.GONE);
        noteGpx.setVisibility(View.GONE);
        noteDxf.setVisibility(View.GONE);
        noteShp.setVisibility(View.GONE);
        noteTab.setVisibility(View.GONE);
        noteWeb.setVisibility(View.GONE);
        layoutTransformOption.setVisibility(View.GONE);
        // The TAB type group is hidden here and only shown again in the TAB branch, so it cannot
        // stay visible after switching away from TAB.
        tabTypeGroup.setVisibility(View.GONE);
        // Update
        if (radioExcel.isChecked()) {
            // Excel format supports only point and waypoint layers
            findViewById(R.id.layoutPolyline).setVisibility(View.GONE);
            // Excel shows only the waypoint and point rows, together with the transform option.
            findViewById(R.id.layoutPolygon).setVisibility(View.GONE);
            findViewById(R.id.layoutTracklog).setVisibility(View.GONE);
            findViewById(R.id.dividerPolyline).setVisibility(View.GONE);
            findViewById(R.id.dividerPolygon).setVisibility(View.GONE);
            findViewById(R.id.dividerTracklog).setVisibility(View.GONE);
            layoutTransformOption.setVisibility(View.VISIBLE);
            noteExcel.setVisibility(View.VISIBLE);
        } else if (radioGeoJson.isChecked()) {
            noteGeoJson.setVisibility(View.VISIBLE);
        } else if (radioKml.isChecked()) {
            noteKml.setVisibility(View.VISIBLE);
        } else if (radioGpx.isChecked()) {
            noteGpx.setVisibility(View.VISIBLE);
        } else if (radioDxf.isChecked()) {
            // DXF, SHP and TAB show the transform option along with their note, matching the
            // formats that runExport may give a projection.
            layoutTransformOption.setVisibility(View.VISIBLE);
            noteDxf.setVisibility(View.VISIBLE);
        } else if (radioShp.isChecked()) {
            layoutTransformOption.setVisibility(View.VISIBLE);
            noteShp.setVisibility(View.VISIBLE);
        } else if (radioTab.isChecked()) {
            layoutTransformOption.setVisibility(View.VISIBLE);
            // For TAB, the type group appears only when the current projection is non-null with an
            // EPSG value from -1066 to -1001, for example -1050 shows it and -1067 does not.
            noteTab.setVisibility(View.VISIBLE);
            // Show Tab type for projections with EPSG code between -1066 and -1001
            if ((projectList.getProjSelected() != null) && (projectList.getProjSelected().getEpsg() <= -1001 && projectList.getProjSelected().getEpsg() >= -1066))
                tabTypeGroup.setVisibility(View.VISIBLE);
        } else if (radioWeb.isChecked()) {
            noteWeb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call before any start, because the null check covers the case where no dialog was
     * ever created.
     */
    private void onDismissWaitDialogTaskFinished() {
        // Hide wait dialog
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * An earlier dialog is dismissed before the new one is created, so a second start does not
     * leave the first one on screen with no reference to it.
     */
    private void onShowWaitDialogTaskStarted() {
        // Hide wait dialog
        if (progressDialog != null) progressDialog.dismiss();
        // Show dialog
        progressDialog = new DialogProgressView(this);
        progressDialog.setTitleText(getString(R.string.dialog_loading));
        progressDialog.show();
    }

    /**
     * Recursively visits every child of the root. Only AppCompatImageView leaves tagged with the
     * text HEADER_INDICATOR receive the drawable, and all of them receive the same drawable
     * instance.
     */
    private void tintHeaderIndicators(View target, IconicsDrawable drawable) {
        // Walk the view tree from the given root
        if (target == null) return;
        // ViewGroups are descended into before the image check, so only leaf views can match.
        if (target instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) target;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                tintHeaderIndicators(viewGroup.getChildAt(i), drawable);
        } else if (target instanceof AppCompatImageView) {
            AppCompatImageView imageView = (AppCompatImageView) target;
            Object tag = imageView.getTag();
            if (tag != null && tag.toString().equals("HEADER_INDICATOR"))
                imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Badge text is the decimal string of each controller's total count; called from onCreate and
     * from the All scope radio.
     */
    private void showAllCounts() {
        badgerWaypoint.setText(String.valueOf(waypointControl.countAllRecords()));
        badgerPoint.setText(String.valueOf(pointControl.countAllRecords()));
        badgerPolyline.setText(String.valueOf(polylineControl.countAllRecords()));
        badgerPolygon.setText(String.valueOf(polygonControl.countAllRecords()));
        badgerTracklog.setText(String.valueOf(tracklogControl.countAllRecords()));
    }

    /**
     * Fills each badge with that layer's invisible-record count when the Invisible scope is
     * selected.
     */
    private void showInvisibleCounts() {
        badgerWaypoint.setText(String.valueOf(waypointControl.countInvisibleRecords()));
        badgerPoint.setText(String.valueOf(pointControl.countInvisibleRecords()));
        badgerPolyline.setText(String.valueOf(polylineControl.countInvisibleRecords()));
        badgerPolygon.setText(String.valueOf(polygonControl.countInvisibleRecords()));
        badgerTracklog.setText(String.valueOf(tracklogControl.countInvisibleRecords()));
    }

    /**
     * Fills each badge with that layer's visible-record count when the Visible scope is selected.
     */
    private void showVisibleCounts() {
        badgerWaypoint.setText(String.valueOf(waypointControl.countVisibleRecords()));
        badgerPoint.setText(String.valueOf(pointControl.countVisibleRecords()));
        badgerPolyline.setText(String.valueOf(polylineControl.countVisibleRecords()));
        badgerPolygon.setText(String.valueOf(polygonControl.countVisibleRecords()));
        badgerTracklog.setText(String.valueOf(tracklogControl.countVisibleRecords()));
    }
}
