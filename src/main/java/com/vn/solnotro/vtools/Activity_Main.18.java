package com.vn.solnotro.vtools;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import com.carto.core.MapPos;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Manager.ProjectItem;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that hosts the main map, the edit and measure panels and the side menu. It is also the
 * callback target for the load, search, location, shake and compass listeners it implements.
 */
public class Activity_Main extends AppCompatActivity implements
        View.OnClickListener,
        OnSlideChangedListener,
        ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener,
        GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback,
        GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback,
        GeocoderSearchTask.AddressSearchListener {

    private View measureMiniMapPanel;
    private View bottomPanel;
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable checkedIcon;
    private IconicsDrawable eyeOffIcon;
    private IconicsDrawable closeIcon;
    private IconicsDrawable removeAllIcon;
    private EventBus eventBus;
    private AppCompatImageView compassIcon;
    private IconicsDrawable extentAllIcon;
    private GeoUtility utils;
    private IconicsDrawable crosshairsIcon;
    private AppCompatTextView appCodeText;
    private AppCompatTextView appLimitationText;
    private IconicsDrawable gpsIcon;
    /* edition of the application: -1 is Free, 1 is Pro */
    int activeMode;
    private Animation blinkAnimation;
    private ClientSidCrypto stringCipher;
    private SlideMenuLayout slideMenu;
    private AppCompatImageView tracklogRunningIcon;
    private AppCompatImageView polylineRunningIcon;
    private AppCompatImageView polygonRunningIcon;
    private AppCompatImageView compassImage;
    private AppCompatImageView editableRotateResetImage;
    /**
     * Package-private and not assigned in this method. Every zoom, focus and vertex button below
     * reads it at click time, so it must be set before those panels can be used.
     */
    MapViewCustom mapView;
    private BadgerView pointsBadge;
    private MapViewCustom mapViewAlt;
    private FloatingActionButton editableZoomInButton;
    private BadgerView polylinesBadge;
    private MapViewCustom auxMapView;
    private FloatingActionButton editableZoomOutButton;
    private BadgerView polygonsBadge;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton measureZoomInButton;
    private BadgerView waypointsBadge;
    private FloatingActionButton measureZoomOutButton;
    private BadgerView tracklogsBadge;
    private FloatingActionButton measureDeleteFab;
    private ExpansionLayout expansionLayout;
    private FloatingActionButton deleteFab;
    private PolygonVectorLayerCustom polygonLayer;
    private BottomSheetDialog layersBottomSheetDialog;
    private AppCompatTextView expansionHintText;
    private PolylineVectorLayerCustom polylineLayer;
    private BottomSheetDialog exportDialog;
    private AppCompatTextView zoomLevelText;
    private PointVectorLayerCustom pointLayer;
    private BottomSheetDialog pointSheet;
    private BottomSheetDialog measureSheet;
    private EditableVectorLayerCustom editableLayer;
    private BottomSheetDialog detailsSheet;
    private MeasureVectorLayerCustom measureLayer;
    private BottomSheetDialog mbtilesDialog;
    private View mainPanel;
    private View editPanel;
    private AppCompatImageView arrowImageView;
    private View measurePanel;
    private AppCompatTextView statusText;
    private View contentView;

    /* methods used in this class */
    private void initMainViews() {

        // The license check runs before anything else here, and checkLicenseStatus runs at the
        // very end, once all views below exist.
        this.runLicenseCheck();

        this.utils = new GeoUtility();
        this.stringCipher = new ClientSidCrypto();
        // Read before the side-menu switch below, which is the only place in this method that
        // branches on it apart from the measure save limit.
        this.activeMode = ClientSidCrypto.getEdition();
        // Icons are built once and reused. closeIcon is shared by the edit and measure discard
        // buttons, so changing its state changes both.
        this.iconDrawables = new IcDrawableCustom(Activity_Main.this);
        this.checkedIcon = this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_eye);
        this.eyeOffIcon = this.iconDrawables.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        this.closeIcon = this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close);
        this.extentAllIcon = this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_select_all);
        this.removeAllIcon = this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_delete_forever, R.color.yellow_500);
        this.crosshairsIcon = this.iconDrawables.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20);
        this.gpsIcon = this.iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
        this.alertIcon = this.iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_android_studio, 48);

        /* slide menu and its listener */
        this.slideMenu = findViewById(R.id.slideMenuLayout);
        // This activity receives the slide events through its OnSlideChangedListener
        // implementation.
        this.slideMenu.addOnSlideChangedListener(this);

        /* side menu header */
        View slideViewRoot = findViewById(R.id.slideViewRoot);
        this.appCodeText = slideViewRoot.findViewById(R.id.txtAppCode);
        this.appLimitationText = slideViewRoot.findViewById(R.id.txtAppLimitation);


        /* create the image view setting for the application code and limitation date */
        AppCompatImageView appCodeIcon = slideViewRoot.findViewById(R.id.imgAppCode);
        appCodeIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_tablet_cellphone));
        AppCompatImageView appLimitation = slideViewRoot.findViewById(R.id.imgAppLimitation);
        appLimitation.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_calendar_clock));
        AppCompatTextView appVersion = slideViewRoot.findViewById(R.id.txtAppVersion);
        // Plain version text. The edition switch below replaces it for -1 and 1, so it only stays
        // this way when getEdition returns some other value.
        appVersion.setText("4.0.6");
        AppCompatImageView logotypeIcon = slideViewRoot.findViewById(R.id.imgAppVersion);
        logotypeIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_briefcase_check));
        AppCompatImageView headerIndicatorIcon = slideViewRoot.findViewById(R.id.headerIndicatorProject);
        headerIndicatorIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_right));


        /* set the list of items for menu */
        slideViewRoot.findViewById(R.id.menuProjects).setOnClickListener(this);
        AppCompatImageView imgMenuProjects = slideViewRoot.findViewById(R.id.imgMenuProjects);
        imgMenuProjects.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_refresh));


        slideViewRoot.findViewById(R.id.menuSettings).setOnClickListener(this);
        AppCompatImageView imgMenuSettings = slideViewRoot.findViewById(R.id.imgMenuSettings);
        imgMenuSettings.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_cog));


        slideViewRoot.findViewById(R.id.menuForms).setOnClickListener(this);
        AppCompatImageView imgMenuForms  = slideViewRoot.findViewById(R.id.imgMenuForms);
        imgMenuForms.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_format_list_bulleted_type));


        slideViewRoot.findViewById(R.id.menuEarth).setOnClickListener(this);
        AppCompatImageView imgMenuEarth  = slideViewRoot.findViewById(R.id.imgMenuEarth);
        imgMenuEarth.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_cloud_search));


        slideViewRoot.findViewById(R.id.menuFind).setOnClickListener(this);
        AppCompatImageView imgMenuFind = slideViewRoot.findViewById(R.id.imgMenuFind);
        imgMenuFind.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_search));

        
        slideViewRoot.findViewById(R.id.menuTransform).setOnClickListener(this);
        AppCompatImageView imgMenuTransform = slideViewRoot.findViewById(R.id.imgMenuTransform);
        imgMenuTransform.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_repeat));


        slideViewRoot.findViewById(R.id.menuImport).setOnClickListener(this);
        AppCompatImageView imgMenuImport = slideViewRoot.findViewById(R.id.imgMenuImport);
        imgMenuImport.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_multiple));

        
        slideViewRoot.findViewById(R.id.menuExport).setOnClickListener(this);
        AppCompatImageView imgMenuExport = slideViewRoot.findViewById(R.id.imgMenuExport);
        imgMenuExport.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_file_export));


        slideViewRoot.findViewById(R.id.menuOffline).setOnClickListener(this);
        AppCompatImageView imgMenuOffline = slideViewRoot.findViewById(R.id.imgMenuOffline);
        imgMenuOffline.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wifi_off, R.color.secondary_text));

        
        slideViewRoot.findViewById(R.id.menuFirms).setOnClickListener(this);
        AppCompatImageView imgMenuFirms = slideViewRoot.findViewById(R.id.imgMenuFirms);
        imgMenuFirms.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_fire, R.color.material_red_500));

        
        slideViewRoot.findViewById(R.id.menuTutorial).setOnClickListener(this);
        AppCompatImageView imgMenuTutorial = slideViewRoot.findViewById(R.id.imgMenuTutorial);
        imgMenuTutorial.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_youtube, R.color.material_teal_500));


        slideViewRoot.findViewById(R.id.menuLookup).setOnClickListener(this);
        AppCompatImageView imgMenuLookup = slideViewRoot.findViewById(R.id.imgMenuLookup);
        imgMenuLookup.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_library, R.color.material_teal_500));
        slideViewRoot.findViewById(R.id.menuActive).setOnClickListener(this);
        AppCompatImageView imgMenuActive = slideViewRoot.findViewById(R.id.imgMenuActive);
        imgMenuActive.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_lock_open, R.color.material_orange_500));
        slideViewRoot.findViewById(R.id.menuPrice).setOnClickListener(this);
        AppCompatImageView imgMenuPrice = slideViewRoot.findViewById(R.id.imgMenuPrice);
        imgMenuPrice.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_cash_usd, R.color.material_purple_500));
        slideViewRoot.findViewById(R.id.menuUpdate).setOnClickListener(this);
        AppCompatImageView imgMenuUpdate = slideViewRoot.findViewById(R.id.imgMenuUpdate);
        imgMenuUpdate.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_cellphone_arrow_down, R.color.material_aqua_500));
        slideViewRoot.findViewById(R.id.menuAbout).setOnClickListener(this);
        AppCompatImageView imgMenuAbout = slideViewRoot.findViewById(R.id.imgMenuAbout);
        imgMenuAbout.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_account_supervisor_circle, R.color.material_aqua_500));
        slideViewRoot.findViewById(R.id.menuLogs).setOnClickListener(this);
        AppCompatImageView imgMenuLogs = slideViewRoot.findViewById(R.id.imgMenuLogs);
        imgMenuLogs.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_message_bulleted, R.color.material_aqua_500));


        /* adjust the side menu to the edition: -1 is Free, 1 is Pro */
        switch (this.activeMode) {

            case -1:

                /* the free edition hides the activation items */
                slideViewRoot.findViewById(R.id.imgAppVN).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.viewLimitationInfo).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuActive).setVisibility(View.GONE);
                appVersion.setText("4.0.6 (Free)");
                break;


            case 1:

                /* the pro edition also hides the price item */
                slideViewRoot.findViewById(R.id.imgAppVN).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.viewLimitationInfo).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuPrice).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuPrice).setVisibility(View.GONE);
                appVersion.setText("4.0.6 (Pro)");
                break;
        }

        
        /* apply fonts to the side menu texts */
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(slideViewRoot);
        // These lookups go through the activity, not slideViewRoot. That works only while these
        // ids occur once in the whole layout.
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppCode));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppLimitation));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppVersion));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtOpenedProject));
        this.expansionHintText = slideViewRoot.findViewById(R.id.txtOpenedProject);
        AppCompatTextView projectTitle = slideViewRoot.findViewById(R.id.txtProjectPanelName);
        AppCompatTextView projectDescription = slideViewRoot.findViewById(R.id.txtProjectPanelDescription);


        /* show the currently opened project, or the default project when it cannot be read */
        try {

            // A missing key falls back to "{}", which parses without error, so the catch does not
            // run and the names come from ProjectItem. Only a stored value that is not valid JSON
            // reaches the defaults below.
            ProjectItem project = new ProjectItem(new JSONObject(PreferencesManager.getString("KEY_PROJECT_CURRENT", "{}")));
            this.expansionHintText.setText(project.getProjectName());
            projectTitle.setText(project.getProjectName());
            projectDescription.setText(project.getProjectDescription());

        } catch (JSONException ignored) {

            this.expansionHintText.setText(getString(R.string.project_default));
            projectTitle.setText(getString(R.string.project_default));
            projectDescription.setText(getString(R.string.project_default_desc));
        }


        /* get the expansion layout id to apply this for custom event */
        this.expansionLayout = slideViewRoot.findViewById(R.id.expansionLayoutProject);
        // This activity handles expand and collapse events through its ExpansionLayout.Listener
        // implementation.
        this.expansionLayout.addListener(this);
        
        AppCompatImageView imgCountWaypoints = slideViewRoot.findViewById(R.id.imgCountWaypoints);
        imgCountWaypoints.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_flag_variant));
        this.waypointsBadge = slideViewRoot.findViewById(R.id.badgerCountWaypoints);
        // All five badges start at "0". Real counts are filled in later by the load callbacks.
        this.waypointsBadge.setText("0");
        
        AppCompatImageView imgCountPoints = slideViewRoot.findViewById(R.id.imgCountPoints);
        imgCountPoints.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker));
        this.pointsBadge = slideViewRoot.findViewById(R.id.badgerCountPoints);
        this.pointsBadge.setText("0");

        AppCompatImageView imgCountPolyline = slideViewRoot.findViewById(R.id.imgCountPolylines);
        imgCountPolyline.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
        this.polylinesBadge = slideViewRoot.findViewById(R.id.badgerCountPolylines);
        this.polylinesBadge.setText("0");

        AppCompatImageView imgCountPolygon = slideViewRoot.findViewById(R.id.imgCountPolygons);
        imgCountPolygon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));
        this.polygonsBadge = slideViewRoot.findViewById(R.id.badgerCountPolygons);
        this.polygonsBadge.setText("0");

        AppCompatImageView imgCountTracklogs = slideViewRoot.findViewById(R.id.imgCountTracklogs);
        imgCountTracklogs.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_run_fast));
        this.tracklogsBadge = slideViewRoot.findViewById(R.id.badgerCountTracklogs);
        this.tracklogsBadge.setText("0");

        this.slideMenu.setAllowTogging(false);

        /* main layout; the clickable toolbar keeps touches from reaching the views below */
        this.mainPanel = findViewById(R.id.viewMainLayout);
        // A null listener still makes the view clickable in Android, so the toolbar consumes taps
        // instead of passing them to the map beneath. The same applies to the edit and measure
        // toolbars and backgrounds below.
        this.mainPanel.findViewById(R.id.toolbarMain).setOnClickListener(null);

        /* set the default button is to be tooltip text this make the image button is descriptive and useful */
        this.contentView = this.mainPanel.findViewById(R.id.viewUtilsLayout);
        AppCompatImageView imgMenu = this.mainPanel.findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(this);
        imgMenu.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_menu));
        TooltipCompat.setTooltipText(imgMenu, getString(R.string.tooltip_menu_app));
        AppCompatImageView imgManager = this.mainPanel.findViewById(R.id.imgManager);
        imgManager.setOnClickListener(this);
        imgManager.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_buffer));
        TooltipCompat.setTooltipText(imgManager, getString(R.string.tooltip_manager_layers));
        AppCompatImageView imgSearch = this.mainPanel.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(this);
        imgSearch.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_search));
        TooltipCompat.setTooltipText(imgSearch, getString(R.string.tooltip_search_object));
        AppCompatImageView imgCamera = this.mainPanel.findViewById(R.id.imgCamera);
        imgCamera.setOnClickListener(this);
        imgCamera.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_camera_iris));
        TooltipCompat.setTooltipText(imgCamera, getString(R.string.tooltip_camera_survey));
        AppCompatImageView imgAction = this.mainPanel.findViewById(R.id.imgAction);
        imgAction.setOnClickListener(this);
        imgAction.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        TooltipCompat.setTooltipText(imgAction, getString(R.string.tooltip_options_config));


        /* the compass opens the compass screen */
        this.compassIcon = this.mainPanel.findViewById(R.id.imgCompass);
        // The lambda only starts the compass screen. It passes no data to it.
        this.compassIcon.setOnClickListener(p -> {

            Intent cIntent = new Intent(Activity_Main.this, Activity_Compass.class);
            startActivity(cIntent);
        });
        this.zoomLevelText = this.mainPanel.findViewById(R.id.txtZoomLevel);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(this.zoomLevelText);


        // Fades from opaque to transparent over 1000 ms, then reverses, forever. One full blink is
        // 2 s. It is only created here and not started.
        this.blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.blinkAnimation.setDuration(1000);
        this.blinkAnimation.setInterpolator(new LinearInterpolator());
        this.blinkAnimation.setRepeatCount(Animation.INFINITE);
        this.blinkAnimation.setRepeatMode(Animation.REVERSE);

        this.tracklogRunningIcon = this.mainPanel.findViewById(R.id.imgTracklogRunning);
        this.tracklogRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500));
        // Unlike the polyline and polygon icons, this icon's visibility is not changed here, so it
        // keeps the layout's default.
        this.tracklogRunningIcon.setOnClickListener(p -> this.toggleTracklog());

        this.polylineRunningIcon = this.mainPanel.findViewById(R.id.imgPolylineRunning);
        this.polylineRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_chart_line_variant, R.color.material_red_500));
        this.polylineRunningIcon.setOnClickListener(p -> this.startPolylineSurvey());
        // The polyline and polygon icons start hidden and act as shortcuts to restart their
        // surveys once shown.
        this.polylineRunningIcon.setVisibility(View.GONE);

        this.polygonRunningIcon = this.mainPanel.findViewById(R.id.imgPolygonRunning);
        this.polygonRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_pentagon_outline, R.color.material_red_500));
        this.polygonRunningIcon.setOnClickListener(p -> this.startPolygonSurvey());
        this.polygonRunningIcon.setVisibility(View.GONE);

        this.arrowImageView = this.mainPanel.findViewById(R.id.imgNavigationRunning);
        this.arrowImageView.setImageDrawable(this.iconDrawables.IcActionBar(MaterialDesignIconic.Icon.gmi_navigation, R.color.material_red_500));
        // statusText is assigned a few lines below and locationLayer elsewhere. Both are read only
        // when the arrow is tapped, so they must be set by then.
        this.arrowImageView.setOnClickListener(p -> {

            /* reset this in the standard way */
            this.locationLayer.stopNavigationMode();

            /* clear image and set visibility of this */
            this.arrowImageView.clearAnimation();
            this.arrowImageView.setVisibility(View.GONE);
            this.statusText.setVisibility(View.GONE);

            Toasty.info(Activity_Main.this, getString(R.string.navigation_stop), Toast.LENGTH_SHORT).show();
        });
        // Hidden until navigation mode shows it. Tapping it stops navigation and hides both the
        // arrow and the status text.
        this.arrowImageView.setVisibility(View.GONE);

        /* set info about the navigation come close with object */
        this.statusText = this.mainPanel.findViewById(R.id.txtNavigation);
        this.statusText.setVisibility(View.GONE);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(this.statusText);


        /* the main layout starts hidden */
        this.mainPanel.setVisibility(View.GONE);

        /* editing panel, hidden until needed */
        this.editPanel = findViewById(R.id.viewEditableLayout);
        this.editPanel.setVisibility(View.GONE);
        View toolPanel = this.editPanel.findViewById(R.id.toolbarEditable);
        // Clickable with no action, so taps on the editing toolbar do not reach the map.
        toolPanel.setOnClickListener(null);
        View editBackground = this.editPanel.findViewById(R.id.expandEditable);
        editBackground.setOnClickListener(null);

        this.deleteFab = this.editPanel.findViewById(R.id.fabEditableDeleteVertex);
        this.deleteFab.setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_delete_forever, 20));
        this.deleteFab.setVisibility(View.GONE);

        this.editableZoomInButton = this.editPanel.findViewById(R.id.fabEditableZoomIn);
        this.editableZoomInButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        // The edit and measure zoom buttons both drive the main map, not the mini map.
        this.editableZoomInButton.setOnClickListener(p -> this.mapView.getMapManager().zoomIn());

        this.editableZoomOutButton = this.editPanel.findViewById(R.id.fabEditableZoomOut);
        this.editableZoomOutButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        this.editableZoomOutButton.setOnClickListener(p -> this.mapView.getMapManager().zoomOut());

        /* the editable mini map view */
        this.bottomPanel = this.editPanel.findViewById(R.id.viewMiniMapEditableLayout);
        this.auxMapView = this.bottomPanel.findViewById(R.id.miniMapViewEditable);
        // The mini map ignores zoom gestures and draws 256 px tiles in non-spherical mode. The
        // measure mini map below uses the same settings, so keep the two in step.
        this.auxMapView.getOptions().setZoomGestures(false);
        this.auxMapView.getOptions().setTiltGestureReversed(false);
        this.auxMapView.getOptions().setTileDrawSize(256);
        this.auxMapView.setSphericalMode(false);


        AppCompatImageView imgEditableSave = this.editPanel.findViewById(R.id.imgEditableSave);
        imgEditableSave.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Saving needs the point, polyline and polygon layers and the event bus, all read at click
        // time. None of them are assigned in this method.
        imgEditableSave.setOnClickListener(p -> this.editableLayer.saveElement(Activity_Main.this.mapView, this.pointLayer, this.polylineLayer, this.polygonLayer, eventBus));
        TooltipCompat.setTooltipText(imgEditableSave, getString(R.string.tooltip_save));
        AppCompatImageView imgEditableDiscard = this.editPanel.findViewById(R.id.imgEditableDiscard);
        imgEditableDiscard.setImageDrawable(this.closeIcon);
        imgEditableDiscard.setOnClickListener(p -> this.editableLayer.discardElement());
        TooltipCompat.setTooltipText(imgEditableDiscard, getString(R.string.tooltip_discard));
        AppCompatImageView imgEditableUndo = this.editPanel.findViewById(R.id.imgEditableUndo);
        imgEditableUndo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_undo));
        imgEditableUndo.setOnClickListener(p -> this.editableLayer.undoElement(Activity_Main.this.mapView.getEditableController()));
        TooltipCompat.setTooltipText(imgEditableUndo, getString(R.string.tooltip_undo));
        AppCompatImageView imgEditableRedo = this.editPanel.findViewById(R.id.imgEditableRedo);
        imgEditableRedo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_redo));
        imgEditableRedo.setOnClickListener(p -> this.editableLayer.redoElement(Activity_Main.this.mapView.getEditableController()));
        TooltipCompat.setTooltipText(imgEditableRedo, getString(R.string.tooltip_redo));
        this.editableRotateResetImage = this.editPanel.findViewById(R.id.imgEditableRotateReset);
        this.editableRotateResetImage.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        // Resets rotation with the same 0.5f value used for the GPS focus moves. The measure
        // panel's reset button does the same.
        this.editableRotateResetImage.setOnClickListener(p -> this.mapView.getMapManager().resetRotation(0.5f));
        TooltipCompat.setTooltipText(this.editableRotateResetImage, getString(R.string.tooltip_rotate_default));

        FloatingActionButton editFAB = this.editPanel.findViewById(R.id.fabEditableExtentElement);
        editFAB.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500, 20));
        // Zooms the main map to the bounds of the element selected in the editable layer.
        editFAB.setOnClickListener(p -> this.mapView.getMapManager().zoomToBounds(this.editableLayer.getSelectedVectorBounds()));

        FloatingActionButton editCenter = this.editPanel.findViewById(R.id.fabEditableAddVertexCenter);
        editCenter.setImageResource(R.drawable.center_plus);
        // Adds a vertex at the main map's current focus position.
        editCenter.setOnClickListener(p -> this.editableLayer.addMapPos(this.mapView.getFocusPos(), this.mapView.getEditableController()));

        FloatingActionButton editLocation = this.editPanel.findViewById(R.id.fabEditableAddVertexGPS);
        editLocation.setImageResource(R.drawable.gps_plus);
        editLocation.setOnClickListener(p -> {

            // Null when there is no location yet. The tap then does nothing: no vibration, no
            // camera move and no vertex.
            final MapPos locationPos =this.locationLayer.getFocusLocation();

            if (locationPos!= null) {
                this.utils.vibrate(Activity_Main.this, 69);
                // The map is moved to the location first, then the same position is added as a
                // vertex through the editable controller.
                mapView.setFocusPos(locationPos, 0.5f);
                this.editableLayer.addMapPos(locationPos, this.mapView.getEditableController());
            }
        });


        /* create the measure operations view */
        this.measurePanel = findViewById(R.id.viewMeasureLayout);
        // The measure panel mirrors the edit panel but works on measureLayer and the measure
        // controller.
        this.measurePanel.setVisibility(View.GONE);

        View measureToolbar = measurePanel.findViewById(R.id.toolbarMeasure);
        measureToolbar.setOnClickListener(null);
        View measureBackground = measurePanel.findViewById(R.id.expandMeasure);
        measureBackground.setOnClickListener(null);

        this.measureDeleteFab = this.measurePanel.findViewById(R.id.fabMeasureDeleteVertex);
        this.measureDeleteFab.setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_delete_forever, 20));
        this.measureDeleteFab.setVisibility(View.GONE);

        this.measureZoomInButton = this.measurePanel.findViewById(R.id.fabMeasureZoomIn);
        this.measureZoomInButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        this.measureZoomInButton.setOnClickListener(p -> this.mapView.getMapManager().zoomIn());

        this.measureZoomOutButton = this.measurePanel.findViewById(R.id.fabMeasureZoomOut);
        this.measureZoomOutButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        this.measureZoomOutButton.setOnClickListener(p -> this.mapView.getMapManager().zoomOut());

        this.measureMiniMapPanel = this.measurePanel.findViewById(R.id.viewMiniMapMeasureLayout);
        this.mapViewAlt = this.measureMiniMapPanel.findViewById(R.id.miniMapViewMeasure);
        this.mapViewAlt.getOptions().setZoomGestures(false);
        this.mapViewAlt.getOptions().setTiltGestureReversed(false);
        this.mapViewAlt.getOptions().setTileDrawSize(256);
        this.mapViewAlt.setSphericalMode(false);

        AppCompatImageView imgMeasureSave = this.measurePanel.findViewById(R.id.imgMeasureSave);
        imgMeasureSave.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgMeasureSave.setOnClickListener(p -> {

            /* the measured element to save */
            final VectorElement elementSelected = this.measureLayer.getSelectedVectorElement();


            // Nothing is saved when no measured element is selected. The user only gets a warning.
            if (elementSelected == null) Toasty.warning(Activity_Main.this, getString(R.string.measure_saving_is_empty), Toast.LENGTH_LONG).show();

            else {

                /* the Free edition keeps at most one saved polyline and one saved polygon */
                if (this.activeMode == -1) {

                    if (elementSelected instanceof Line) {
                        // Counted again on every tap, so once the stored polyline is gone a new
                        // one can be saved. With one or more stored, the limit dialog shows and
                        // nothing is saved.
                        if (new ControlGeoPolyline().countAllRecords() > 0) {
                            GeoUtility.showFreeLimitDialog(Activity_Main.this);
                            return;
                        }
                   } else if (elementSelected instanceof Polygon) {
                        if (new ControlGeoPolygon().countAllRecords() > 0) {
                            GeoUtility.showFreeLimitDialog(Activity_Main.this);
                            return;
                        }
                    } else {
                        GeoUtility.showFreeLimitDialog(Activity_Main.this);
                        return;
                    }
                }

                /* save the measured element */
                this.measureLayer.saveElement(eventBus);
            }
        });

        TooltipCompat.setTooltipText(imgMeasureSave, getString(R.string.tooltip_save));
        AppCompatImageView imgMeasureDiscard = this.measurePanel.findViewById(R.id.imgMeasureDiscard);
        imgMeasureDiscard.setImageDrawable(this.closeIcon);
        imgMeasureDiscard.setOnClickListener(p -> {

            /* nothing selected: clear the measure and close the measure mode,
             * otherwise discard the selected element */
            VectorElement elementSelected = this.measureLayer.getSelectedVectorElement();

            if (elementSelected == null) {

                // The measure is cleared before the mode closes, so no unsaved measure stays
                // behind.
                this.measureLayer.clearElement();
                this.closeMeasureMode();

            } else { this.measureLayer.discardElement(); }
        });

        TooltipCompat.setTooltipText(imgMeasureDiscard, getString(R.string.tooltip_discard));
        AppCompatImageView imgMeasureUndo = this.measurePanel.findViewById(R.id.imgMeasureUndo);
        imgMeasureUndo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_undo));
        imgMeasureUndo.setOnClickListener(p -> this.measureLayer.undoElement(Activity_Main.this.mapView.getMeasureController()));
        TooltipCompat.setTooltipText(imgMeasureUndo, getString(R.string.tooltip_undo));
        AppCompatImageView imgMeasureRedo = this.measurePanel.findViewById(R.id.imgMeasureRedo);
        imgMeasureRedo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_redo));
        imgMeasureRedo.setOnClickListener(p -> this.measureLayer.redoElement(Activity_Main.this.mapView.getMeasureController()));
        TooltipCompat.setTooltipText(imgMeasureRedo, getString(R.string.tooltip_redo));

        // rotate the map back to its default
        this.compassImage = this.measurePanel.findViewById(R.id.imgMeasureRotateReset);
        this.compassImage.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        this.compassImage.setOnClickListener(p -> this.mapView.getMapManager().resetRotation(0.5f));
        TooltipCompat.setTooltipText(this.compassImage, getString(R.string.tooltip_rotate_default));

        FloatingActionButton measureFAB = this.measurePanel.findViewById(R.id.fabMeasureExtentElement);
        measureFAB.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500, 20));
        // Zooms to the selected measured element, in the same way as the edit panel's extent
        // button.
        measureFAB.setOnClickListener(p -> this.mapView.getMapManager().zoomToBounds(this.measureLayer.getSelectedVectorBounds()));

        FloatingActionButton measureCenter = this.measurePanel.findViewById(R.id.fabMeasureAddVertexCenter);
        measureCenter.setImageResource(R.drawable.center_plus);
        measureCenter.setOnClickListener(p -> this.measureLayer.addMapPos(this.mapView.getFocusPos(), this.mapView.getMeasureController()));

        FloatingActionButton measureLocation = this.measurePanel.findViewById(R.id.fabMeasureAddVertexGPS);
        measureLocation.setImageResource(R.drawable.gps_plus);
        measureLocation.setOnClickListener(p -> {

            final MapPos locationPos =this.locationLayer.getFocusLocation();

            // Same null rule as the edit panel: without a location fix, the tap is ignored.
            if (locationPos!= null) {
                this.utils.vibrate(Activity_Main.this, 69);
                mapView.setFocusPos(locationPos, 0.5f);
                this.measureLayer.addMapPos(locationPos, this.mapView.getMeasureController());
            }
        });

        // Runs after every view and listener above is in place.
        checkLicenseStatus();
    }
}
