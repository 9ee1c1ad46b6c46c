package com.vn.solnotro.vtools;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rm.rmswitch.RMSwitch;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDragItem;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfAdapter;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDragItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Main map screen. The activity itself is the listener for view clicks, location, shake and
 * compass events and every background load or search task, so they all report back through this
 * one object.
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
		GeocoderSearchTask.AddressSearchListener
{
	private AppCompatTextView titleText;
	private AppCompatTextView statusText;
	private GeoLocationManager locationManager;
	private RecyclerView recyclerView;
	/**
	 * At -1, point creation is limited to one stored record.
	 */
	int activeMode;
	private View contentView;
	private BottomSheetDialog polygonDialog2;
	private BottomSheetDialog measureDialog;
	private BottomSheetDialog polylineDialog;
	private BottomSheetDialog waypointDialog;
	private BottomSheetDialog pointSheet;
	private BottomSheetDialog tracklogSheet;
	private BottomSheetDialog scannerSheet;
	private BottomSheetDialog mbtilesSheet;
	private BottomSheetDialog exportSheet;
	private BottomSheetDialog layerSheet;
	private BottomSheetDialog searchSheet;
	private FloatingActionButton fabPrimary;
	private FloatingActionButton fabSecondary;
	private SegmentVectorLayerCustom segmentLayer;
	private IconicsDrawable closeIcon;
	private EventBus eventBus;
	private GeoUtility utils;
	private DgnAdapter dgnAdapter;
	private DxfAdapter dxfAdapter;
	private BottomSheetDialog dgnDialog;
	private IconicsDrawable removeAllIcon;
	private IconicsDrawable eyeOffIcon;
	private IconicsDrawable checkedIcon;
	private BottomSheetDialog dxfDialog;
	private DragListView mapLayerList;
	private DragListView dgnLayerList;
	private DragListView dragListLayers2;
	MapViewCustom mapView;
	private MapViewCustom mapViewAlt;
	private IcDrawableCustom iconDrawables;
	/**
	 * True only between a settings-button dismiss and the next show of the DXF sheet. It
	 * suppresses the layer re-init on dismiss.
	 */
	private boolean dxfSettingsPending = false;
	/**
	 * True only between a settings-button dismiss and the next show of the DGN sheet. It
	 * suppresses the layer re-init on dismiss.
	 */
	private boolean dgnSettingsPending = false;

	private void initPolygonSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_polygon, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_shape_polygon_plus));

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgScreenIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateScreen);
		imgScreenIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView imgPolygonCreateHand = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateHand);
		imgPolygonCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgFormEditor = sheetView.findViewById(R.id.imgPolygonCreateFormEditor);
		imgFormEditor.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_format_list_bulleted_type, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.polygonCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateScreen).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateFormEditor).setOnClickListener(this);
		// imgBsClose has the same id in every creation sheet, so onClick gets one id for all of
		// their close buttons.
		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		polygonDialog2 = new BottomSheetDialog(this);
		polygonDialog2.setContentView(sheetView);

		// getParent() is only non-null after setContentView has put the view into the dialog's
		// container, so this call has to stay after it.
		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointFromLatLng(final LatLng coords) {
		// Without a license nothing is created and no message is shown here.
		if(!checkLicense()) return;

		// A point needs the point form. If it is missing, an error is shown and no point is made.
		GeoForm pointForm = new ControlGeoForm().getFormPoint();
		if(pointForm != null) {
			// When activeMode is -1, creation stops once any point record exists, so only one
			// point can be stored in that mode. A count of 0 lets the first point through.
			if(activeMode == -1
					&& new ControlGeoPoint().countAllRecords() > 0) {
				GeoUtility.showFreeLimitDialog(Activity_Main.this);
			} else {
				GeoPoint geoPoint = new GeoPoint();
				geoPoint.setPoint_data(coords);
				// The form data goes into the point so the input screen opens with the form
				// fields.
				geoPoint.setPoint_form(pointForm.getFormData());
				// Sticky, and posted before startActivity, so Activity_Input can still receive the
				// point when it registers after it starts. EventBus keeps sticky events until they
				// are removed.
				eventBus.postSticky(new GeoInputBus(geoPoint));
				startActivity(new Intent(this, Activity_Input.class));
			}
		} else {
			Toasty.error(this, getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
		}
	}

	private void initPolylineSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_polyline, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageResource(R.drawable.polyline_plus_white);

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgScreenIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateScreen);
		imgScreenIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView imgPolylineCreateHand = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateHand);
		imgPolylineCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgFormEditor = sheetView.findViewById(R.id.imgPolylineCreateFormEditor);
		imgFormEditor.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_format_list_bulleted_type, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.polylineCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateScreen).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateFormEditor).setOnClickListener(this);

		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		polylineDialog = new BottomSheetDialog(this);
		polylineDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void openFormsActivity() {
		Intent intent = new Intent(this, Activity_Forms.class);
		// Opens the forms screen on its first tab.
		intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 0);
		this.startActivity(intent);
	}

	private void initToolsSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_tools, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_android_studio));

		AppCompatImageView imgCreateArea = (AppCompatImageView) sheetView.findViewById(R.id.imgMeasureCreateArea);
		imgCreateArea.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_areaspline));

		AppCompatImageView imgCreateLength = (AppCompatImageView) sheetView.findViewById(R.id.imgMeasureCreateLength);
		imgCreateLength.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.measureCreateArea).setOnClickListener(this);
		sheetView.findViewById(R.id.measureCreateLength).setOnClickListener(this);
		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		measureDialog = new BottomSheetDialog(this);
		measureDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointFromWaypoint(long pointId) {
		ControlGeoWaypoint pointControl = new ControlGeoWaypoint();
		GeoWaypoint geoWaypoint = pointControl.getById(pointId);
		// A missing waypoint and a waypoint without coordinates both end in the same database
		// error.
		if(geoWaypoint != null) {
			LatLng waypointCoords = geoWaypoint.toLatLngData();
			if(waypointCoords != null) {
				createPointFromLatLng(waypointCoords);
			} else {
				Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
			}
		} else {
			Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
		}

	}

	private void initWaypointSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_waypoint, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageResource(R.drawable.waypoint_plus_white);

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgCenterIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateCenter);
		imgCenterIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView pointCreateHand = sheetView.findViewById(R.id.imgWaypointCreateHand);
		pointCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgQRCodeIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateQRCode);
		imgQRCodeIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode));

		AppCompatImageView imgImportIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateImport);
		imgImportIcon.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map_marker_multiple, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.waypointCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateCenter).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateQRCode).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateImport).setOnClickListener(this);

		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		waypointDialog = new BottomSheetDialog(this);
		waypointDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointAtCenter() {
		// The point goes at the map's focus position, read in the map's base projection.
		createPointFromLatLng(new LatLng(mapView.getProjectionBase(), mapView.getFocusPos()));
	}

	private void initDgnSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_file_dgn, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView dgnTitleIcon = sheetView.findViewById(R.id.imgDgnTitle);
		dgnTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box));

		AppCompatImageView dgnCloseIcon = sheetView.findViewById(R.id.imgDgnClose);
		dgnCloseIcon.setImageDrawable(closeIcon);
		dgnCloseIcon.setOnClickListener(this);

		RMSwitch dgnSwt = sheetView.findViewById(R.id.swtDgnShowOrHideAll);
		dgnSwt.setSwitchToggleCheckedDrawable(checkedIcon);
		dgnSwt.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		// The switch is checked before the observer is attached, so this initial state does not
		// reach the adapter.
		dgnSwt.setChecked(true);
		dgnSwt.addSwitchObserver((switchView, isChecked) -> {
			// The observer ignores isChecked and toggles, so each flip inverts the adapter's
			// show/hide-all state once.
			if(dgnAdapter != null)
				dgnAdapter.toggleShowOrHideAllDgn();
		});

		AppCompatImageView dgnSettings = sheetView.findViewById(R.id.imgDgnSettings);
		dgnSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		dgnSettings.setOnClickListener(s -> {
			// Set before dismiss() so the dismiss listener skips the layer re-init while the
			// options screen is being opened. The show listener clears it again.
			dgnSettingsPending = true;
			dgnDialog.dismiss();
			Intent settingsActivity = new Intent(this, Activity_Options.class);
			// Tab 7 is used here and again in the show listener, and both must point at the same
			// options tab.
			settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 7);
			startActivity(settingsActivity);
		});

		AppCompatImageView dgnRemoveAll = sheetView.findViewById(R.id.imgDgnRemoveAll);
		dgnRemoveAll.setImageDrawable(removeAllIcon);
		dgnRemoveAll.setOnClickListener(v -> {
			dgnDialog.dismiss();
			// The sheet is closed first and the removal is then left to the confirmation step.
			confirmRemoveDgn();
		});

		dgnDialog = new BottomSheetDialog(this);
		dgnDialog.setContentView(sheetView);
		dgnDialog.setCanceledOnTouchOutside(true);
		// With no DGN layers loaded, the options screen is opened instead
		dgnDialog.setOnShowListener(s -> dgnLayerList.post(() -> {
			dgnSettingsPending = false;
			// Items are rebuilt from the CAD layer manager on every show, so the list follows the
			// layers loaded at that moment.
			dgnAdapter.initDgnItems(mapView.getMapManager().getCadLayerManager().getDgnLayers());
			if(dgnAdapter.getItemCount() == 0){
				dgnDialog.dismiss();
				Intent settingsActivity = new Intent(this, Activity_Options.class);
				settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 7);
				startActivity(settingsActivity);
			}
		}));
		dgnDialog.setOnDismissListener(s -> {
			// Re-init only when DGN layers changed and the sheet was not closed through the
			// settings button. The empty-list dismiss in the show listener runs with the flag
			// cleared, so it can trigger a re-init here.
			if(AppPreferences.dgnLayersChanged && !dgnSettingsPending) mapView.executeLayerInitTask(this);
		});

		utils.expandBottomSheet(sheetView.getParent());


		// dgnLayerList and dgnAdapter are assigned after the listeners above, which only read them
		// when the dialog shows. The dialog must not be shown before this method returns.
		dgnLayerList = sheetView.findViewById(R.id.lvDgnLayers);
		dgnLayerList.setNestedScrollingEnabled(false);
		dgnLayerList.setCanDragHorizontally(false);
		dgnLayerList.setLayoutManager(new LinearLayoutManager(this));
		dgnLayerList.setCustomDragItem(new DgnDragItem(this, R.layout.item_dgn_layer, false));

		final SnapUtil snapUtil = new SnapUtil();
		snapUtil.attachToRecyclerView(dgnLayerList.getRecyclerView());

		// The adapter starts empty and is filled in the show listener.
		dgnAdapter = new DgnAdapter(new ArrayList<>(), R.layout.item_dgn_layer, R.id.imgMove, false, false);
		dgnAdapter.setActivity(this);
		dgnAdapter.setMapView(mapView);
		dgnAdapter.setBadgerTitle(utils.createBadge(this, dgnTitleIcon));
		dgnAdapter.setDgnAdapterListener(new DgnAdapter.DgnAdapterListener() {
			@Override
			public void onDgnLayerBounds(MapBounds bounds, int minZoom, int maxZoom) {
				// The sheet is closed before zooming so the map is not covered.
				dgnDialog.dismiss();
				utils.zoomToBounds(mapView, bounds, minZoom, maxZoom, Activity_Main.this);
			}

			@Override
			public void onDgnLayerSearch(DgnItem dgnItem) {
				dgnDialog.dismiss();
				// A null item only closes the sheet.
				if(dgnItem != null)
					showLayerSearchDialog(dgnItem);
			}

			@Override
			public void onDgnLayerReprojection(DgnItem dgnItem) {
			}

		});
		dgnLayerList.setAdapter(dgnAdapter, true);
	}

	private void createPointAtGps() {
		// This is null before any fix has arrived, which gives the "not available" warning.
		Location lastLoc = locationManager.getLastLocation();
		if(lastLoc != null) {
			// getAccuracy() is a radius in meters. A fix of 100 m passes and 100.5 m is refused,
			// and the refusal only shows a warning.
			if(lastLoc.getAccuracy() <= 100.0f) {
				float antennaHeight = PreferencesManager.getFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", 0.0f);
				// The antenna height is taken off the fix altitude, so it must be in meters like
				// getAltitude(). For example, 25.4 m with a 1.8 m antenna stores 23.6 m. The 0.0
				// default leaves the altitude unchanged.
				createPointFromLatLng(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAltitude() - antennaHeight));
			} else {
				Toasty.warning(this, getString(R.string.point_create_gps_not_good), Toast.LENGTH_LONG).show();
			}
		} else {
			Toasty.warning(this, getString(R.string.point_create_gps_not_available), Toast.LENGTH_LONG).show();
		}
	}

	private void initDxfSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_file_dxf, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView dxfTitleIcon = sheetView.findViewById(R.id.imgDxfTitle);
		dxfTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box));

		AppCompatImageView dxfCloseIcon = sheetView.findViewById(R.id.imgDxfClose);
		dxfCloseIcon.setImageDrawable(closeIcon);
		dxfCloseIcon.setOnClickListener(this);

		RMSwitch dxfSwt = sheetView.findViewById(R.id.swtDxfShowOrHideAll);
		dxfSwt.setSwitchToggleCheckedDrawable(checkedIcon);
		dxfSwt.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		// The switch is checked before the observer is attached, so this initial state does not
		// reach the adapter.
		dxfSwt.setChecked(true);
		dxfSwt.addSwitchObserver((switchView, isChecked) -> {
			if(dxfAdapter != null)
				dxfAdapter.toggleShowOrHideAllDxf();
		});

		AppCompatImageView dxfSettings = sheetView.findViewById(R.id.imgDxfSettings);
		dxfSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		dxfSettings.setOnClickListener(s -> {
			// Set before dismiss() so the dismiss listener skips the layer re-init while the
			// options screen is being opened. The show listener clears it again.
			dxfSettingsPending = true;
			dxfDialog.dismiss();
			Intent settingsActivity = new Intent(this, Activity_Options.class);
			// Tab 6 is used here and again in the show listener, and both must point at the same
			// options tab.
			settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 6);
			startActivity(settingsActivity);
		});

		AppCompatImageView dxfRemoveAll = sheetView.findViewById(R.id.imgDxfRemoveAll);
		dxfRemoveAll.setImageDrawable(removeAllIcon);
		dxfRemoveAll.setOnClickListener(v -> {
			dxfDialog.dismiss();
			// The sheet is closed first and the removal is then left to the confirmation step.
			confirmRemoveDxf();
		});

		dxfDialog = new BottomSheetDialog(this);
		dxfDialog.setContentView(sheetView);
		dxfDialog.setCanceledOnTouchOutside(true);
		// With no DXF layers loaded, the options screen is opened instead
		dxfDialog.setOnShowListener(s -> dragListLayers2.post(() -> {
			dxfSettingsPending = false;
			// Items are rebuilt from the CAD layer manager on every show, so the list follows the
			// layers loaded at that moment.
			dxfAdapter.initDxfItems(mapView.getMapManager().getCadLayerManager().getDxfLayers());
			if(dxfAdapter.getItemCount() == 0){
				dxfDialog.dismiss();
				Intent settingsActivity = new Intent(this, Activity_Options.class);
				settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 6);
				startActivity(settingsActivity);
			}
		}));
		dxfDialog.setOnDismissListener(s -> {
			// Re-init only when DXF layers changed and the sheet was not closed through the
			// settings button. The empty-list dismiss in the show listener runs with the flag
			// cleared, so it can trigger a re-init here.
			if(AppPreferences.dxfLayersChanged && !dxfSettingsPending) mapView.executeLayerInitTask(this);
		});

		utils.expandBottomSheet(sheetView.getParent());

		// dragListLayers2 and dxfAdapter are assigned after the listeners above, which only read
		// them when the dialog shows. The dialog must not be shown before this method returns.
		dragListLayers2 = sheetView.findViewById(R.id.lvDxfLayers);
		dragListLayers2.setNestedScrollingEnabled(false);
		dragListLayers2.setCanDragHorizontally(false);
		dragListLayers2.setLayoutManager(new LinearLayoutManager(this));
		dragListLayers2.setCustomDragItem(new DxfDragItem(this, R.layout.item_dxf_layer, false));
		final SnapUtil snapUtil2 = new SnapUtil();
		snapUtil2.attachToRecyclerView(dragListLayers2.getRecyclerView());

		dxfAdapter = new DxfAdapter(new ArrayList<>(), R.layout.item_dxf_layer, R.id.imgMove, false, false);
		dxfAdapter.setActivity(this);
		dxfAdapter.setMapView(mapView);
		dxfAdapter.setBadgerTitle(utils.createBadge(this, dxfTitleIcon));
		dxfAdapter.setDxfAdapterListener(new DxfAdapter.DxfAdapterListener() {
			@Override
			public void onDxfLayerBounds(MapBounds bounds, int minZoom, int maxZoom) {
				// The sheet is closed before zooming so the map is not covered.
				dxfDialog.dismiss();
				utils.zoomToBounds(mapView, bounds, minZoom, maxZoom, Activity_Main.this);
			}

			@Override
			public void onDxfLayerSearch(DxfItem dxfItem) {
				dxfDialog.dismiss();
				// A null item only closes the sheet.
				if(dxfItem != null)
					showLayerSearchDialog(dxfItem);
			}

			@Override
			public void onDxfLayerReprojection(DxfItem dxfItem) {
			}

		});
		dragListLayers2.setAdapter(dxfAdapter, true);
	}

}
