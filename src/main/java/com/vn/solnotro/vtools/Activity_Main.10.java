package com.vn.solnotro.vtools;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapBounds;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rm.rmswitch.RMSwitch;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateTransform;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpAdapter;
import com.vn.solnotro.vtools.Layer.Shp.ShpDragItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Layer.Tab.TabDragItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.SquareImageView;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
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

public class Activity_Main extends AppCompatActivity
		implements View.OnClickListener,
		OnSlideChangedListener,
		ExpansionLayout.Listener,
		FloatingActionMenu.OnMenuToggleListener,
		GeoLocationManager.LocationEventListener,
		ShakeDetector.ShakeListener,
		CompassAssistant.CompassAssistantListener,
		MbtilesLoadTask.MbtilesLoadListener,
		GeoTracklogLoadTask.GeoTracklogLoadListener,
		WaypointsLoadTask.WaypointsLoadListener,
		GeoPointLoadTask.GeoPointLoadListener,
		GeoPolylineLoadTask.GeoPolylineLoadListener,
		GeoPolygonLoadTask.GeoPolygonLoadListener,
		MapLayersLoadTask.MapLayersListener,
		VisibleLayerLoadTask.VisibleLayerLoadListener,
		SurveySearchTask.SearchCallback,
		GeocoderSearchTask.AddressSearchListener {

	/**
	 * The value -1 makes coordinate picks show the free-limit dialog instead of moving the map.
	 */
	int activeMode;

	MapViewCustom mapView;

	private MapViewCustom mapViewAlt;
	private BottomSheetDialog tabSheet;
	private BottomSheetDialog scannerSheet;
	private BottomSheetDialog shpSheet;
	private DragListView shpDragList;
	private BottomSheetDialog pointSheet;
	private AppCompatImageView arrowImageView;
	private BottomSheetDialog qrCodeSheet;
	private BottomSheetDialog layerSheet;

	private SquareImageView qrCodeImage;
    private AppCompatTextView sharePointInfoText;
	private IconicsDrawable closeIcon;
	private IconicsDrawable removeAllIcon;
	private IconicsDrawable alertIcon;
	private IconicsDrawable eyeOffIcon;
	private IconicsDrawable checkedIcon;
	private GeoUtility utils;
	private IcDrawableCustom iconDrawables;
	private boolean shpSettingsOpened = false;
	private FloatingActionButton fabLocate;
    private AppCompatTextView statusText;

    private CoordinateTransform coordinateTransform;

    private PointVectorLayerCustom pointLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private MeasureVectorLayerCustom measureLayer;
    private SegmentVectorLayerCustom segmentLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private EditableVectorLayerCustom editableLayer;
    private PopupVectorLayerCustom popupLayer;
    private AppCompatTextView titleText;
    private View contentView;
    private FloatingActionButton fabLayers;
    private DragListView dragListView;
    private RecyclerView recyclerView;
    private ShpAdapter shpAdapter;
    private TabAdapter tabAdapter;
    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog exportDialog;
    private DragListView tabDragList;
    private boolean tabSettingsOpened = false;
    private BottomSheetDialog mbtilesDialog;


	/**
	 * Infinite duration keeps the alert up until a button is pressed. Restart hides it first, then
	 * asks to exit.
	 */
	private void showLicenseSuccessAlert() {
		new AtNotifyCustom(this)
				.AtBuilder(R.string.alert_title, R.string.lic_check_success_msg, R.color.alert_success)
				.enableInfiniteDuration(true)
				.addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton,
						view -> Alerter.hide())
				.addButton(getString(R.string.btn_restart).toUpperCase(), R.style.AlertButton,
						view -> {
							Alerter.hide();
							confirmExit();
						})
				.show();
	}

	private void showQrCodeShareSheet() {
		View sView = View.inflate(this, R.layout.bs_qr_code_share_coordinate, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtTitle));

		final AppCompatImageView imgTitle = sView.findViewById(R.id.imgTitle);
		imgTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));

		final AppCompatImageView imgClose = sView.findViewById(R.id.imgClose);
		imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
		imgClose.setOnClickListener(v -> qrCodeSheet.dismiss());

		qrCodeImage = sView.findViewById(R.id.imgQRCode);
		sharePointInfoText = sView.findViewById(R.id.txtSharePointInfo);

		qrCodeSheet = new BottomSheetDialog(this);
		qrCodeSheet.setContentView(sView);
		// Drops the bitmap when the sheet closes so the image is not held between shares.
		qrCodeSheet.setOnDismissListener(dialog -> qrCodeImage.setImageBitmap(null));

		// The parent exists only after setContentView, so this call has to follow it.
		utils.expandBottomSheet(sView.getParent());
	}

	/**
	 * Maps checkId to a table: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon. Any other
	 * value does nothing. A row missing for itemId shows a database error toast instead of the
	 * dialog.
	 */
	private void openDatabaseItem(long checkId, long itemId) {
		// POINT
		if (checkId == 3L) {
			GeoPoint point = new ControlGeoPoint().getById(itemId);
			if (point != null) {
				showBufferDialog(point.getPoint_data());
			} else {
				Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
			}
		} else // POLYLINE
			if (checkId == 4L) {
				GeoPolyline polyline = new ControlGeoPolyline().getById(itemId);
				if (polyline != null) {
					showBufferDialog(polyline.getPolyline_data());
				} else {
					Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
				}
			} else // POLYGON
				if (checkId == 5L) {
					GeoPolygon polygon = new ControlGeoPolygon().getById(itemId);
					if (polygon != null) {
						showBufferDialog(polygon.getPolygon_data());
					} else {
						Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
					}
				} else // TRACKLOG
					if (checkId == 1L) {
						GeoTracklog tracklog = new ControlGeoTracklog().getById(itemId);
						if (tracklog != null) {
							showBufferDialog(tracklog.getTrack_data());
						} else {
							Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
						}
					} else // WAYPOINT
						if (checkId == 2L) {
							GeoWaypoint waypoint = new ControlGeoWaypoint().getById(itemId);
							if (waypoint != null) {
								showBufferDialog(waypoint.getWaypoint_data());
							} else {
								Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
							}
						}
	}


	/**
	 * A new task is built on every call because an AsyncTask can run only once. The thread pool
	 * executor lets it run alongside other tasks instead of queuing on the serial default.
	 */
	private void runPointTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPointLayer(pointLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showShpFilesSheet() {
		View sView = View.inflate(this, R.layout.bs_file_shp, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView imgShpTitle = sView.findViewById(R.id.imgShpTitle);
		imgShpTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple));

		final AppCompatImageView imgShpClose = sView.findViewById(R.id.imgShpClose);
		imgShpClose.setImageDrawable(closeIcon);
		imgShpClose.setOnClickListener(this);

		final RMSwitch swtShpShowOrHideAll = sView.findViewById(R.id.swtShpShowOrHideAll);
		swtShpShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
		swtShpShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		swtShpShowOrHideAll.setChecked(true);
		// isChecked is not used; every switch change calls the adapter's toggle. The observer is
		// added after setChecked(true), so that initial state does not trigger it.
		swtShpShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
			if (shpAdapter != null)
				shpAdapter.toggleShowOrHideAllShp();
		});

		final AppCompatImageView imgShpSettings = sView.findViewById(R.id.imgShpSettings);
		imgShpSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		imgShpSettings.setOnClickListener(view -> {
			// The flag must be set before dismiss(), because the dismiss listener reads it to skip
			// the layer reload while the options screen is opening.
			shpSettingsOpened = true;
			shpSheet.dismiss();
			final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
			intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 8);
			startActivity(intent);
		});

		final AppCompatImageView imgShpRemoveAll = sView.findViewById(R.id.imgShpRemoveAll);
		imgShpRemoveAll.setImageDrawable(removeAllIcon);
		imgShpRemoveAll.setOnClickListener(view -> {
			shpSheet.dismiss();
			confirmRemoveShp();
		});

		shpSheet = new BottomSheetDialog(this);
		shpSheet.setContentView(sView);
		shpSheet.setCanceledOnTouchOutside(true);
		shpSheet.setOnShowListener(dialogInterface -> {
			// Posted to the list so it runs after this method has set the adapter. The flag is
			// cleared on every show so that an earlier trip to the options screen does not keep
			// suppressing the reload on dismiss.
			shpDragList.post(() -> {
				shpSettingsOpened = false;
				shpAdapter.initShpItems(mapView.getMapManager().getLayerConfig().getShpItems());
				// With no SHP items the sheet closes itself and opens the options screen at tab
				// index 8 instead. That dismiss runs with the flag cleared, so a pending
				// shpLayersChanged still reloads layers.
				if (shpAdapter.getItemCount() == 0) {
					shpSheet.dismiss();
					final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
					intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 8);
					startActivity(intent);
				}
			});
		});
		shpSheet.setOnDismissListener(dialogInterface -> {
			// Layers are not reloaded here when the options screen was opened from this sheet
			if (AppPreferences.shpLayersChanged && !shpSettingsOpened)
				mapView.executeLayerInitTask(this);
		});

		// The parent exists only after setContentView, so this call has to follow it. The list
		// field below is read later by the show listener, not now.
		utils.expandBottomSheet(sView.getParent());

		shpDragList = sView.findViewById(R.id.lvShpLayers);
		shpDragList.setNestedScrollingEnabled(false);
		shpDragList.setCanDragHorizontally(false);
		shpDragList.setLayoutManager(new LinearLayoutManager(this));
		shpDragList.setCustomDragItem(new ShpDragItem(this, R.layout.item_shp_layer, false));
		new SnapUtil().attachToRecyclerView(shpDragList.getRecyclerView());

		// Starts with an empty list; the show listener fills it from the map's layer config each
		// time the sheet opens.
		shpAdapter = new ShpAdapter(new ArrayList<>(), R.layout.item_shp_layer, R.id.imgMove, false, false);
		shpAdapter.setActivity(this);
		shpAdapter.setMapView(mapView);
		shpAdapter.setBadgerTitle(utils.createBadge(this, imgShpTitle));
		shpAdapter.setShpAdapterListener(new ShpAdapter.ShpAdapterListener() {
			@Override
			public void onShpLayerBounds(MapBounds shpBounds, int padding, int decimalPlaces) {
				// The sheet is dismissed before zooming, so the map is uncovered when it moves.
				shpSheet.dismiss();
				utils.zoomToBounds(mapView, shpBounds, padding, decimalPlaces, Activity_Main.this);
			}

			@Override
			public void onShpLayerSearch(ShpItem shpItem) {
				// The sheet closes even when no item is given; the search dialog opens only for a
				// non-null item.
				shpSheet.dismiss();
				if (shpItem != null)
					showLayerSearchDialog(shpItem);
			}

			@Override
			public void onShpLayerReprojection(ShpItem shpItem) {
			}
		});
		shpDragList.setAdapter(shpAdapter, true);
	}

	/**
	 * Does nothing unless checkLicense() passes. Rotation is reset to 0 before moving to the
	 * element's bounds. Existing popups and segments are cleared before the element is handed to
	 * the measure layer.
	 */
	private void startBufferCreate(VectorElement vectorElement) {
		if (checkLicense()) {
			mapView.getMapManager().setMapRotation(0f);
			popupLayer.clearElementPopup();
			segmentLayer.clearElementSegments();
			measureLayer.setElement(vectorElement);
			mapView.getMapManager().moveToBounds(vectorElement.getBounds());
			// 15000 ms keeps the hint on screen for 15 seconds unless accepted.
			new AtNotifyCustom(this)
					.AtBuilder(R.string.buffer_create_alert_title,
							R.string.buffer_create_alert_desc, R.color.alert_primary)
					.setDuration(15000L)
					.setIcon(alertIcon)
					.addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton,
							view -> Alerter.hide())
					.show();
		}
	}

	/**
	 * Same pattern as the point task, with only the polygon layer set.
	 */
	private void runPolygonTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPolygonLayer(polygonLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showTabFilesSheet() {
		View sView = View.inflate(this, R.layout.bs_file_tab, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView imgTabTitle = sView.findViewById(R.id.imgTabTitle);
		imgTabTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple_outline));

		final AppCompatImageView imgTabClose = sView.findViewById(R.id.imgTabClose);
		imgTabClose.setImageDrawable(closeIcon);
		imgTabClose.setOnClickListener(this);

		final RMSwitch swtTabShowOrHideAll = sView.findViewById(R.id.swtTabShowOrHideAll);
		swtTabShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
		swtTabShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		swtTabShowOrHideAll.setChecked(true);
		// isChecked is not used; every switch change calls the adapter's toggle. The observer is
		// added after setChecked(true), so that initial state does not trigger it.
		swtTabShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
			if (tabAdapter != null)
				tabAdapter.toggleShowOrHideAllTab();
		});

		final AppCompatImageView imgTabSettings = sView.findViewById(R.id.imgTabSettings);
		imgTabSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		imgTabSettings.setOnClickListener(view -> {
			// The flag must be set before dismiss(), because the dismiss listener reads it to skip
			// the layer reload while the options screen is opening.
			tabSettingsOpened = true;
			tabSheet.dismiss();
			final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
			intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 9);
			startActivity(intent);
		});

		final AppCompatImageView imgTabRemoveAll = sView.findViewById(R.id.imgTabRemoveAll);
		imgTabRemoveAll.setImageDrawable(removeAllIcon);
		imgTabRemoveAll.setOnClickListener(view -> {
			tabSheet.dismiss();
			confirmRemoveTabs();
		});

		tabSheet = new BottomSheetDialog(this);
		tabSheet.setContentView(sView);
		tabSheet.setCanceledOnTouchOutside(true);
		tabSheet.setOnShowListener(dialogInterface -> {
			// Posted to the list so it runs after this method has set the adapter. The flag is
			// cleared on every show so that an earlier trip to the options screen does not keep
			// suppressing the reload on dismiss.
			tabDragList.post(() -> {
				tabSettingsOpened = false;
				tabAdapter.initTabItems(mapView.getMapManager().getLayerConfig().getTabItems());
				// With no TAB items the sheet closes itself and opens the options screen at tab
				// index 9 instead. That dismiss runs with the flag cleared, so a pending
				// tabLayersChanged still reloads layers.
				if (tabAdapter.getItemCount() == 0) {
					tabSheet.dismiss();
					final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
					intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 9);
					startActivity(intent);
				}
			});
		});
		tabSheet.setOnDismissListener(dialogInterface -> {
			// Layers are not reloaded here when the options screen was opened from this sheet
			if (AppPreferences.tabLayersChanged && !tabSettingsOpened)
				mapView.executeLayerInitTask(this);
		});

		// The parent exists only after setContentView, so this call has to follow it. The list
		// field below is read later by the show listener, not now.
		utils.expandBottomSheet(sView.getParent());

		tabDragList = sView.findViewById(R.id.lvTabLayers);
		tabDragList.setNestedScrollingEnabled(false);
		tabDragList.setCanDragHorizontally(false);
		tabDragList.setLayoutManager(new LinearLayoutManager(this));
		tabDragList.setCustomDragItem(new TabDragItem(this, R.layout.item_tab_layer, false));
		new SnapUtil().attachToRecyclerView(tabDragList.getRecyclerView());

		// Starts with an empty list; the show listener fills it from the map's layer config each
		// time the sheet opens.
		tabAdapter = new TabAdapter(new ArrayList<>(), R.layout.item_tab_layer, R.id.imgMove, false, false);
		tabAdapter.setActivity(this);
		tabAdapter.setMapView(mapView);
		tabAdapter.setBadgerTitle(utils.createBadge(this, imgTabTitle));
		tabAdapter.setTabAdapterListener(new TabAdapter.TabAdapterListener() {
			@Override
			public void onTabLayerBounds(MapBounds tabBounds, int padding, int decimalPlaces) {
				// The sheet is dismissed before zooming, so the map is uncovered when it moves.
				tabSheet.dismiss();
				utils.zoomToBounds(mapView, tabBounds, padding, decimalPlaces, Activity_Main.this);
			}

			@Override
			public void onTabLayerSearch(TabItem tabItem) {
				// The sheet closes even when no item is given; the search dialog opens only for a
				// non-null item.
				tabSheet.dismiss();
				if (tabItem != null)
					showLayerSearchDialog(tabItem);
			}

			@Override
			public void onTabLayerReprojection(TabItem tabItem) {
			}
		});
		tabDragList.setAdapter(tabAdapter, true);
	}

	private void showCoordinateDialog() {
		if (checkLicense()) {
			// The dialog and its listener are created once and reused on later calls.
			if (coordinateTransform == null) {
				coordinateTransform = new CoordinateTransform();
				coordinateTransform.setCoordinateTransformListener(coordinate -> {
					// activeMode -1 shows the free-limit dialog instead of moving the map.
					if (activeMode == -1) {
						GeoUtility.showFreeLimitDialog(this);
					} else {
						// Below zoom 18 the map zooms in to 18. At 18 or more it only pans,
						// keeping the user's closer zoom.
						if (mapView.getZoom() < 18f)
							mapView.getMapManager().zoomToLocation(coordinate, 18f);
						else
							mapView.getMapManager().panToLocation(coordinate);
						// The popup is posted 2000 ms after the camera move starts, at the picked
						// coordinate converted to the map projection.
						mapView.postDelayed(() -> geocoderLayer.showPopup(
								mapView.getProjectionBase().fromLatLong(coordinate.getLat(), coordinate.getLng()),
								getString(R.string.geocoder_picker).toUpperCase(), coordinate.toFormatPopup()), 2000L);
					}
				});
			}
			coordinateTransform.show(getSupportFragmentManager(), CoordinateTransform.class.getSimpleName());
		}
	}

	/**
	 * Same pattern as the point task, with only the polyline layer set.
	 */
	private void runPolylineTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPolylineLayer(polylineLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
