/*
 * Lets the user pick a basemap from a spinner, frame an area on the map and save that area's tiles
 * for zoom levels 1 to 19 into the basemap's persistent cache. The spinner picks both the layer
 * that is shown and the cache data source through getSourceByIndex, and the storage texts are
 * refreshed from that source whenever it is selected, emptied or a download stops. startDownload,
 * stopDownload and the DownloadListener share downloadSource, currentListener and failedTileCount;
 * a non-null downloadSource is how the activity knows a download is running. Place search,
 * coordinate entry, long-press reverse geocoding and GPS location help the user move the map to
 * the area before downloading.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.TileDownloadListener;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Fragment.Basemap;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Basemap.BaseTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Basemap.Bing;
import com.vn.solnotro.vtools.Layer.Basemap.Esri;
import com.vn.solnotro.vtools.Layer.Basemap.Google;
import com.vn.solnotro.vtools.Layer.Basemap.Osm;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressAdapter;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.GeocodeTask;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Downloads tiles of the selected basemap for the visible map area into an offline cache.
 */
public class Activity_Offline extends AppCompatActivity 
	implements View.OnClickListener
	, GeoLocationManager.LocationEventListener
	, PermissionListener
	, GeocoderSearchTask.AddressSearchListener 
	, GeocodeTask.AddressCallback {
	/**
	 * Custom map view that holds the base, location and geocoder layers; it is assigned in
	 * onMapViewInit, so anything that touches it must run after onCreate reaches that call.
	 */
	private MapViewCustom mapView;
	private LocationVectorLayerCustom locationLayer;
	private GeocoderVectorLayerCustom geocoderLayer;
	private GeoLocationManager locationManager;
	/**
	 * Cache source of the download in progress, or null when nothing is downloading; onExit and
	 * stopDownload use this null check to tell whether a download is running.
	 */
	private PersistentCacheTileDataSource downloadSource;
	private IcDrawableCustom iconFactory;
	private FabProgressView locationFab;
	private GeoUtility utility;
	/**
	 * Value returned by ClientSidCrypto.getEdition() in onCreate; -1 makes the download button
	 * open the free-limit dialog instead of downloading.
	 */
	private int storageState;
	/**
	 * These constants serve both as BasemapItem ids for getSourceByIndex and as spinner positions
	 * in onItemSelected, so the list built in onCreate must keep items in this order, 0 to 8.
	 */
	private final int hybridIndex = 0;
	private final int satelliteIndex = 1;
	private final int terrainIndex = 2;
	private final int roadsIndex = 3;
	private final int bingIndex = 4;
	private final int esriIndex = 5;
	private final int osmStandardIndex = 6;
	private final int osmHumanitarianIndex = 7;
	private final int contoursIndex = 8;
	private final int defaultIndex = 11;
	private IconicsDrawable locationIconIdle;
	private IconicsDrawable locationIconActive;
	private ExpandableLayout selectBoundLayout;
	private ExpandableLayout downloadLayout;
	private BottomSheetDialog searchSheet;
	private AppCompatEditText searchBox;
	private RecyclerView resultList;
	private AppCompatSpinner basemapSpinner;
	private AppCompatTextView pathText;
	private AppCompatTextView usageText;
	private AppCompatTextView capacityText;
	private AppCompatTextView zoomText;
	private ProgressBar downloadProgress;
	private AppCompatTextView progressText;
	private AppCompatTextView totalText;
	private AppCompatTextView failedText;
	/**
	 * Counted from the download listener's failure callback and reset to 0 in startDownload;
	 * onDownloadCompleted reads it to choose the warning toast or the success path.
	 */
	private int failedTileCount;
	/**
	 * The listener of the newest download; callbacks from a listener that no longer matches this
	 * one come from an earlier, stopped download and are ignored.
	 */
	private DownloadListener currentListener;
	private AppCompatTextView areaText;
	private Google googleSource;
	private Bing bingSource;
	private Esri esriSource;
	private Osm osmSource;
	/**
	 * Created on first use in onCoordinateFind and then reused, so its listener is attached only
	 * once.
	 */
	private CoordinateConvert coordinateDialog;
	
	/**
	 * Deletes the offline cache file of the basemap selected in the spinner.
	 */
	private void deleteCache() {
		// Works only on the spinner's current item; a selection that is not a BasemapItem does
		// nothing.
		if (basemapSpinner.getSelectedItem() instanceof Basemap.BasemapItem) {
			Basemap.BasemapItem item = (Basemap.BasemapItem) basemapSpinner.getSelectedItem();
			// For the contour entry this returns a fresh ContourTileSourceCustom, which is only
			// used here to find its database path and sizes.
			PersistentCacheTileDataSource source = getSourceByIndex(item.id);
			if (source != null) {
				// Both branches do the same work on two unrelated source types, because the path,
				// capacity and size getters are reached through the concrete class.
				if (source instanceof BaseTileSourceCustom) {
					BaseTileSourceCustom offline = (BaseTileSourceCustom) source;
					File cachedFile = new File(offline.getFullDatabasePath());
					// Nothing happens if no cache file exists yet or if File.delete() returns
					// false; the storage texts change only after a successful delete.
					if (cachedFile.exists()) {
						boolean deleted = cachedFile.delete();
						if (deleted) {
							// Set only for the basemap sources, not for contours, so other screens
							// know the base cache file changed.
							AppPreferences.mapBaseChanged = true;
							capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(offline.getCapacity())));
							pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(offline.getFullDatabasePath())));
							usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(offline.getFileDataByteSize())));
						}
					}
				}
				else if (source instanceof ContourTileSourceCustom) {
					// Same steps as the branch above for the contour cache, without setting
					// mapBaseChanged.
					ContourTileSourceCustom localContour = (ContourTileSourceCustom) source;
					File cachedFile = new File(localContour.getFullDatabasePath());
					if (cachedFile.exists()) {
						boolean deleted = cachedFile.delete();
						if (deleted) {
							capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(localContour.getCapacity())));
							pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(localContour.getFullDatabasePath())));
							usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(localContour.getFileDataByteSize())));
						}
					}
				}
			}
		}
	}
	
	/**
	 * @param type index in the basemap list
	 * @return the cache data source of the basemap, or null for an unknown index
	 */
	private PersistentCacheTileDataSource getSourceByIndex(int type) {
		// The hybrid, satellite, roads, terrain, satellite-imagery and OSM entries return the
		// caches held by the source objects built in onCreate; an index outside 0 to 8 gives null,
		// which callers check.
		switch (type) {
			case hybridIndex:
				return googleSource.getGoogleHybirdSourceCache();
			case satelliteIndex:
				return googleSource.getGoogleSatelliteSourceCache();
			case roadsIndex:
				return googleSource.getGoogleRoadsSourceCache();
			case terrainIndex:
				return googleSource.getGoogleTerrainSourceCache();
			case bingIndex:
				return bingSource.getBingSatelliteSourceCache();
			case esriIndex:
				return esriSource.getEsriSatelliteSourceCache();
			case osmStandardIndex:
				return osmSource.getOsmStandardSourceCache();
			case osmHumanitarianIndex:
				return osmSource.getOsmHumanitarianSourceCache();
			// Unlike the others, a new contour source is constructed on each call.
			case contoursIndex:
				return new ContourTileSourceCustom();
			default: return null;
		}
	}
	
	/**
	 * Asks for confirmation before deleting the offline cache.
	 */
	private void showDeleteCacheDialog() {
		// The dialog carries a checkbox the user must tick before the accept button does anything.
		final View viewConfirm = View.inflate(this, R.layout.item_dialog_confirm, null);
		final AppCompatCheckBox txtConfirm = viewConfirm.findViewById(R.id.chbConfirm);
		txtConfirm.setText(R.string.bmo_confirm_btn_delete_cache);
		utility.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewConfirm);
		// The dialog callbacks are Kotlin functions, so each lambda ends with return null to
		// satisfy the Unit return type.
		new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.bmo_confirm_dialog_desc, R.color.alert_warning
			, true, false, viewConfirm)
			.setNegativeText(R.string.btn_cancel).onNegative((dialog) -> {dialog.dismiss(); return null;})
			.setPositiveText(R.string.btn_accept).onPositive((dialog) -> {
				// With the box unticked, accept leaves the dialog open and deletes nothing.
				if (txtConfirm.isChecked()) {
					dialog.dismiss();
					deleteCache();
				} return null;
			}).show();
	}
	
	/**
	 * Starts downloading the tiles of the selected area for zoom levels 1 to 19.
	 */
	private void startDownload() {
		// Zoom 11.0 or less is refused as too large an area, matching onMapMoved, which shows the
		// area warning at the same zoom; for example zoom 11.0 is refused and 11.5 goes ahead.
		if (mapView.getZoom() <= 11.0F) {
			Toasty.warning(this, getString(R.string.bmo_area_too_large), Toast.LENGTH_LONG).show();
			return;
		}
		// From Android 6 the write permission is checked at run time; without it the download is
		// refused with a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int checkWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (checkWrite != PackageManager.PERMISSION_GRANTED) {
				Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (basemapSpinner.getSelectedItem() instanceof Basemap.BasemapItem) {
			Basemap.BasemapItem option = (Basemap.BasemapItem) basemapSpinner.getSelectedItem();
			// GeoUtility.dataDir is the cache folder; if it is missing the application's
			// initWorkspace is called once, then existence is tested again below.
			File cacheFolder = new File(GeoUtility.dataDir);
			if (!cacheFolder.exists()) {
				Apps app = (Apps) getApplication();
				app.initWorkspace();
			}
			if (cacheFolder.exists()) {
				// A download that is already running is stopped before downloadSource is replaced,
				// so only one source is downloading at a time.
				if (downloadSource != null) {
					downloadSource.stopAllDownloads();
				}
				downloadSource = getSourceByIndex(option.id);
				// Downloading starts only for a known basemap and when the map can report its
				// visible bounds; the panels below still switch even if it does not start.
				if (downloadSource != null && mapView.getMapManager().getVisibleBounds() != null) {
					// The failure count and its text are reset for the new download.
					failedTileCount = 0;
					failedText.setText(getString(R.string.bmo_tile_failed_count, failedTileCount));
					// A new listener per download makes callbacks from the previous download fail
					// the currentListener check.
					currentListener = new DownloadListener();
					// Tiles covering the visible bounds are requested for zoom levels 1 through 19
					// inclusive.
					downloadSource.startDownloadArea(mapView.getMapManager().getVisibleBounds()
						, 1, 19, currentListener);
				}
				// Shows the progress panel and closes the area selection panel.
				downloadLayout.setExpanded(true);
				selectBoundLayout.setExpanded(false);
			}
			else {
				// The folder still does not exist after initWorkspace, so any download is stopped
				// and an error toast is shown.
				stopDownload(true);
				Toasty.error(this, getString(R.string.bmo_toast_cache_dir_not_exist), Toast.LENGTH_LONG).show();
			}	
		}
	}
	
	/**
	 * Stops the running download and refreshes the storage info.
	 * @param showWarning shows a toast when a running download was stopped
	 */
	private void stopDownload(boolean showWarning) {
		// Both panels are collapsed even when no download is running, so this also serves to close
		// the UI.
		downloadLayout.setExpanded(false);
		selectBoundLayout.setExpanded(false);
		// The storage texts are read from the source before its downloads are stopped and the
		// field is cleared.
		if (downloadSource != null) {
			if (downloadSource instanceof BaseTileSourceCustom) {
				BaseTileSourceCustom offline = (BaseTileSourceCustom) downloadSource;
				capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(offline.getCapacity())));
				pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(offline.getFullDatabasePath())));
				usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(offline.getFileDataByteSize())));
			}
			else if (downloadSource instanceof ContourTileSourceCustom) {
				ContourTileSourceCustom localContour = (ContourTileSourceCustom) downloadSource;
				capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(localContour.getCapacity())));
				pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(localContour.getFullDatabasePath())));
				usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(localContour.getFileDataByteSize())));
			}
			// Clearing downloadSource marks that nothing is downloading, which onExit relies on.
			downloadSource.stopAllDownloads();
			downloadSource = null;
			// The stop toast appears only when a download was actually running, because this block
			// is skipped for a null source.
			if (showWarning) {
				Toasty.warning(this, getString(R.string.bmo_toast_stop_download), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Receives tile download callbacks; each UI change is posted to mapView so that it runs on the
	 * main thread.
	 */
	private class DownloadListener extends TileDownloadListener {

		@Override
		public void onDownloadCompleted() {
			super.onDownloadCompleted();
			// The currentListener check runs on the main thread, after any newer download has
			// replaced it.
			mapView.post(() -> {
				// A listener from a stopped or replaced download ends here without touching the
				// UI.
				if (this != currentListener) {
					return;
				}
				// With failed tiles the progress panel stays open and downloadSource is kept; only
				// a fully successful run calls stopDownload(false), which closes the panel
				// silently.
				if (failedTileCount > 0) {
					Toasty.warning(Activity_Offline.this, getString(R.string.bmo_toast_warning_download), Toast.LENGTH_SHORT).show();
				}
				else {
					Toasty.success(Activity_Offline.this, getString(R.string.bmo_toast_complete_download), Toast.LENGTH_SHORT).show();
					stopDownload(false);
				}
			});
		}

		@Override
		public void onDownloadFailed(MapTile tile) {
			super.onDownloadFailed(tile);
			// Failures from an older download do not add to the current count.
			if (this != currentListener) {
				return;
			}
			// The count is raised in the callback itself and only the text update is posted.
			failedTileCount = failedTileCount + 1;
			mapView.post(() -> failedText.setText(getString(R.string.bmo_tile_failed_count, failedTileCount)));
		}

		@Override
		@SuppressLint("SetTextI18n")
		public void onDownloadProgress(float progress) {
			super.onDownloadProgress(progress);
			// The progress value is cut to a whole number for both the bar and the label, so 42.7
			// shows as 42%.
			mapView.post(() -> {
				downloadProgress.setProgress((int)progress);
				progressText.setText(((int)progress) + "%");
			});
		}

		@Override
		public void onDownloadStarting(int total) {
			super.onDownloadStarting(total);
			// total is the number of tiles planned for the area and zoom range.
			mapView.post(() -> {
				totalText.setText(getString(R.string.bmo_tile_total_loading, total));
				Toasty.success(Activity_Offline.this, getString(R.string.bmo_toast_start_download), Toast.LENGTH_SHORT).show();
			});
		}

	}
	
	/**
	 * Requests the location permission when it is missing; otherwise reports a location
	 * service error unless called with true.
	 */
	private void onCheckPermission(boolean showDialog) {
		// When the fine location permission is missing, TedPermission asks for it and reports back
		// through onPermissionGranted or onPermissionDenied on this activity.
		boolean location = ContextCompat.checkSelfPermission(Activity_Offline.this
				, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!location) {
			TedPermission.with(this)
				.setPermissionListener(this)
				.setDeniedMessage(getString(R.string.DeniedMessage))
				.setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
				.setRationaleMessage(getString(R.string.RationaleMessage))
				.setRationaleConfirmText(getString(R.string.RationaleConfirmText))
				.setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
				.setGotoSettingButton(true)
				.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
				.check();
		}
		else {
			// The permission is already granted, so the failure lies with the location service;
			// onMapViewInit passes true to stay silent, while onLocationError passes false to show
			// the error toast.
			if (!showDialog) {
				Toasty.error(this, getString(R.string.LocationServiceError), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens the coordinate converter and shows the entered coordinate on the map.
	 */
	private void onCoordinateFind() {
		// The dialog and its listener are set up only once and shown again on later calls.
		if (coordinateDialog == null) {
			coordinateDialog = new CoordinateConvert();
			coordinateDialog.setCoordinateConvertListener((coordinate, model) -> {
				//move to the coordinate with animation.
				if (mapView.getZoom() < 12.0F) {
					mapView.getMapManager().moveToLatLngWithZoom(coordinate, 12.0F);
				}
				else {
				  mapView.getMapManager().moveToLatLng(coordinate);
				}
				//show popup at the position on map.
				mapView.postDelayed(() -> geocoderLayer.showPopup(mapView.getProjectionBase().fromLatLong(coordinate.getLat(), coordinate.getLng())
					, getString(R.string.geocoder_picker).toUpperCase(), coordinate.toFormatPopup()), 2000L);
			});
		}
		// The class's simple name is used as the fragment tag.
		coordinateDialog.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
	}
	
	/**
	 * Finishes the activity, asking first while a download is running.
	 */
	private void onExit() {
		// With no download running the activity closes at once; otherwise a confirmation dialog
		// comes first.
		if (downloadSource == null) {
			finish();
		}
		else {
			new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.bmo_exit_msg, R.color.alert_warning)
				.setNegativeText(R.string.btn_cancel)
				.setPositiveText(R.string.btn_accept).onPositive((dialog) -> {
					dialog.dismiss();
					finish(); return null;
				}).show();
		}
	}
	
	private void onMapViewInit() {
		// Sphere mode is read from preferences, defaulting to true.
		mapView = findViewById(R.id.mapViewSelectBound);
		mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
		mapView.setMapEventListener(new MapEventHandler()); 
		// The saved map position is restored before any layer is added.
		mapView.getMapManager().restoreMapState();
		// The hybrid layer is the starting basemap; googleSource must already be built, which
		// onCreate does before calling this method.
		mapView.initBaseLayer(googleSource.getGoogleRasterHybirdTileLayer());
		locationLayer = new LocationVectorLayerCustom(new LocationDataSourceCustom(mapView));
		// Marker and accuracy circle are hidden on this screen.
		locationLayer.setMarkerLocationViewVisible(false);
		locationLayer.setCircleLocationDistanceVisible(false);
		mapView.addLocationLayer(locationLayer);
		geocoderLayer = new GeocoderVectorLayerCustom(new GeocoderDataSourceCustom(mapView));
		// Clicks on the geocoder popups go to ElementClickListener, which moves the map to them.
		geocoderLayer.setVectorElementEventListener(new ElementClickListener());
		mapView.addGeocoderLayer(geocoderLayer);
		// Passing true means that, when the permission is already granted, no error toast is shown
		// at startup.
		onCheckPermission(true);
	}

	/**
	 * Builds the bottom sheet for searching places.
	 */
	private void onSheetSearchLocate() {
		@SuppressLint("InflateParams") 
		final View contentView = View.inflate(this, R.layout.bs_search_locate, null);
		utility.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);
		searchBox = contentView.findViewById(R.id.txtSearchBox);
		searchBox.setOnEditorActionListener(
				(view, actionId, event) -> {
					// Only the keyboard's search action starts a search; the trimmed text is sent
					// to GeocoderSearchTask, which reports to onAddressSearchFinished.
					if (actionId == EditorInfo.IME_ACTION_SEARCH && searchBox.getText() != null) {
			    		// The task runs on the shared thread pool, so several searches can run at
			    		// once.
			    		GeocoderSearchTask loadTask = new GeocoderSearchTask(Activity_Offline.this, searchBox.getText().toString().trim(), Activity_Offline.this);
			    		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        return true;
				    }
					return false;
				}
		);
        AppCompatImageView backIcon = contentView.findViewById(R.id.imgSearchClose);
        backIcon.setImageDrawable(iconFactory.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        backIcon.setOnClickListener(v -> searchSheet.dismiss());
        AppCompatImageView clearIcon = contentView.findViewById(R.id.imgSearchClear);
        clearIcon.setImageDrawable(iconFactory.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        clearIcon.setOnClickListener(v -> {
    			// The clear icon closes the sheet when the box is already empty, and otherwise
    			// only empties the box.
    			if (searchBox == null || searchBox.getText() == null || searchBox.getText().length() == 0) {
    	        		searchSheet.dismiss();
    			}
    			else {
    				searchBox.setText("");
    			}
        });
        resultList = contentView.findViewById(R.id.lvSearchResult);
        resultList.setNestedScrollingEnabled(true);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        RecyclerFastScroller fastScroller = contentView.findViewById(R.id.fastScroller);
        utility.setupRecyclerScroll(resultList, true, fastScroller);
        // The sheet is built once in onCreate and later shown from the locate action sheet.
        searchSheet = new BottomSheetDialog(this);
        searchSheet.setContentView(contentView);
        // Each time the sheet opens, an empty box gets focus and the keyboard after a 600 ms
        // delay; the cursor is moved to the end of any text already there.
        searchSheet.setOnShowListener((dialog) -> {
        		if (searchBox != null && searchBox.getText() != null) {
        			if (searchBox.getText().length() == 0) {
        	        		//focus the empty search box and show the keyboard.
        					searchBox.postDelayed(() -> {
        						searchBox.requestFocus();
                    			utility.getKeyboardUtil().show(Activity_Offline.this, searchBox);
        					}, 600);
        	        		
        			}
        			searchBox.setSelection(searchBox.getText().length());
        		}
        });
        // Asks the sheet's parent view to expand the sheet fully.
        utility.expandBottomSheet(contentView.getParent());
	}

	@Override
	public void onAddressFindFinished(String address, LatLng coordinate) {
		// A result with no address or no coordinate is ignored.
		if (address != null && coordinate != null) {
			// Always zooms to 12, unlike the coordinate dialog, which keeps a deeper zoom.
			mapView.getMapManager().moveToLatLngWithZoom(coordinate, 12.0F);
			// The popup appears 2 seconds after the move starts, with the address wrapped at 30
			// characters per line.
			mapView.postDelayed(() -> geocoderLayer.showPopup(mapView.getProjectionBase().fromLatLong(coordinate.getLat(), coordinate.getLng()), 
					getString(R.string.geocoder_place).toUpperCase(), utility.getWordUtil().wrap(address, 30)), 2000L);
		}
	}

	@Override
	public void onAddressSearchFinished(ArrayList<GeocoderAddressItem> geocoderItems) {
		// Each result list gets a new adapter that replaces the previous one.
		GeocoderAddressAdapter adapter = new GeocoderAddressAdapter(this, geocoderItems);
		// Picking a result closes the sheet and looks up that place's location id with
		// GeocodeTask, whose answer arrives in onAddressFindFinished.
		adapter.setGeocoderAddressListener((item) -> {
			searchSheet.dismiss();
    			GeocodeTask loadTask = new GeocodeTask(Activity_Offline.this, item.getLocationId(), Activity_Offline.this);
    			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});
		resultList.setAdapter(adapter);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open area selection panel; only a second back goes on to onExit.
		if (selectBoundLayout.isExpanded()) {
			selectBoundLayout.setExpanded(false); 
		}
		else {
			onExit();
		}
	}
	
	@Override
	public void onClick(View v) {
		// One handler serves all views that registered this activity as their click listener, told
		// apart by view id.
		switch (v.getId()) {
			case R.id.imgBack:
				onExit();
			break;
			
			case R.id.fabBmoLocation:
				// Only acts once a location has been received and the layer made visible.
				if (mapView != null && locationLayer.isVisible()) {
					MapPos location = locationLayer.getFocusLocation();
					if (location != null) {
						mapView.setFocusPos(location, 1.2F);
                    		// Centres on the location over 1.2 seconds and zooms to 16 over 2.2
                    		// seconds.
                    		mapView.setZoom(16.0F, 2.2F);
					}
				}
			break;
			
			case R.id.imgBmoLocate:
				// Action sheet with two choices: id "1" opens the place search sheet and "2" the
				// coordinate dialog.
				new AsDialogCustom(this)
					.setCancelText(R.string.btn_cancel, R.color.secondary_text)
					.setCancelable(true).setCanceledOnTouchOutside(true)
					.addSheetItem("1", R.string.search_geocoder_option, R.color.accent)
					.addSheetItem("2", R.string.search_coordinate_option, R.color.material_aqua_500)
					.setListener((item, position) -> {
						switch (item.getId()) {
							case "1": searchSheet.show(); break;
							case "2": onCoordinateFind(); break;
						}
					}).show();
			break;
			
			case R.id.imgBmoCancel:
				selectBoundLayout.setExpanded(false);
			break;
			
			case R.id.imgBmoDownload:
				// Builds for which getEdition returned -1 see the free-limit dialog instead of a
				// download.
				if (storageState == -1) {
					GeoUtility.showFreeLimitDialog(this);
					break;
				}
				startDownload();
			break;
			
			case R.id.imgStopDownload:
				stopDownload(true);
			break;
			
			// Opening the selection panel before a GPS fix has enabled the location button puts
			// that button into its waiting progress state.
			case R.id.itemSelectBound:
				selectBoundLayout.setExpanded(true);
				if (!locationFab.isEnabledFab()) {
					locationFab.setIndeterminateFab(true);
				}
			break;
			
			case R.id.itemDeleteCache:
				showDeleteCacheDialog();
			break;
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_offline);
		iconFactory = new IcDrawableCustom(this);
		locationIconIdle = iconFactory.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20);
		locationIconActive = iconFactory.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
		utility = new GeoUtility();
		utility.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
		// Read once per activity creation and kept for the download button.
		storageState = ClientSidCrypto.getEdition();
		// The activity is both the context and the listener of the location manager.
		locationManager = new GeoLocationManager(this, this);
		AppCompatImageView btnBack = findViewById(R.id.imgBack);
		btnBack.setOnClickListener(this);
		btnBack.setImageDrawable(iconFactory.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
		TooltipCompat.setTooltipText(btnBack, getString(R.string.tooltip_back));
		AppCompatImageView btnSelectBound = findViewById(R.id.imgSelectBound);
		IconicsDrawable iconSelectBound = iconFactory.IcActionBar(CommunityMaterial.Icon3.cmd_select_drag, R.color.material_aqua_500);
		btnSelectBound.setImageDrawable(iconSelectBound);
		AppCompatImageView btnDeleteCache = findViewById(R.id.imgDeleteCache);
		IconicsDrawable iconDeleteCache = iconFactory.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.material_red_500);
		btnDeleteCache.setImageDrawable(iconDeleteCache);
		locationFab = findViewById(R.id.fabBmoLocation);
		locationFab.setOnClickListenerFab(this);
		// The location button starts disabled and idle; onLocationChanged enables it on the first
		// GPS fix.
		locationFab.setEnabledFab(false);
		locationFab.setIndeterminateFab(false);
		locationFab.setImageDrawableFab(locationIconIdle);
		// The location manager receives the button as well.
		locationManager.setFabLocation(locationFab);
		FloatingActionButton fabZoomIn = findViewById(R.id.fabBmoZoomIn);
		fabZoomIn.setImageDrawable(iconFactory.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
		fabZoomIn.setOnClickListener((v) -> mapView.getMapManager().zoomIn());
		FloatingActionButton fabZoomOut = findViewById(R.id.fabBmoZoomOut);
		fabZoomOut.setImageDrawable(iconFactory.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
		fabZoomOut.setOnClickListener((v) -> mapView.getMapManager().zoomOut());
		// The zoom buttons are shown unless the preference is turned off; the default is shown.
		if (PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true)) {
			fabZoomIn.setVisibility(View.VISIBLE);
			fabZoomOut.setVisibility(View.VISIBLE);
		}
		else {
			fabZoomIn.setVisibility(View.GONE);
			fabZoomOut.setVisibility(View.GONE);
		}
		AppCompatImageView btnCancel = findViewById(R.id.imgBmoCancel);
		btnCancel.setOnClickListener(this);
		IconicsDrawable iconCancel = iconFactory.IcActionBarWhite(CommunityMaterial.Icon.cmd_close);
		btnCancel.setImageDrawable(iconCancel);
		AppCompatImageView btnDownload = findViewById(R.id.imgBmoDownload);
		btnDownload.setOnClickListener(this);
		IconicsDrawable iconDownload = iconFactory.IcActionBarWhite(CommunityMaterial.Icon.cmd_download);
		btnDownload.setImageDrawable(iconDownload);
		AppCompatImageView btnSearch = findViewById(R.id.imgBmoLocate);
		btnSearch.setOnClickListener(this);
		IconicsDrawable iconSearch = iconFactory.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_search_outline);
		btnSearch.setImageDrawable(iconSearch);
		View itemSelectBound = findViewById(R.id.itemSelectBound);
		itemSelectBound.setOnClickListener(this);
		utility.getFontsUtil().applyTypefaceRobotoCondensedBold(itemSelectBound);
		View itemDeleteCache = findViewById(R.id.itemDeleteCache);
		itemDeleteCache.setOnClickListener(this);
		utility.getFontsUtil().applyTypefaceRobotoCondensedBold(itemDeleteCache);
		utility.getFontsUtil().applyTypefaceRobotoCondensedItalic(findViewById(R.id.txtCacheWarning));
		AppCompatImageView btnStopDownload = findViewById(R.id.imgStopDownload);
		btnStopDownload.setOnClickListener(this);
		IconicsDrawable iconStopDownload = iconFactory.IcActionBar(CommunityMaterial.Icon.cmd_close, R.color.material_orange_500);
		btnStopDownload.setImageDrawable(iconStopDownload);
		capacityText = findViewById(R.id.txtCacheStorageCapacity);
		usageText = findViewById(R.id.txtCacheStorageUse);
		pathText = findViewById(R.id.txtCacheStoragePath);
		areaText = findViewById(R.id.txtAreaCalculate);
		totalText = findViewById(R.id.txtTileTotalLoading);
		totalText.setText(getString(R.string.bmo_tile_total_loading, 0));
		failedText = findViewById(R.id.txtTileFailedCount);
		failedText.setText(getString(R.string.bmo_tile_failed_count, 0));
		progressText = findViewById(R.id.txtTileProcessing);
		progressText.setText("0%");
		zoomText = findViewById(R.id.txtZoomLevel);
		downloadProgress = findViewById(R.id.progressDownloading);
		utility.getFontsUtil().applyTypefaceRobotoCondensedThin(progressText);
		utility.getFontsUtil().applyTypefaceRobotoCondensedBold(zoomText);
		// Click listeners are cleared on both panels, and they start collapsed without animation.
		selectBoundLayout = findViewById(R.id.expandSelectBound);
		selectBoundLayout.setOnClickListener(null); //no action
		selectBoundLayout.setExpanded(false, false);
		downloadLayout = findViewById(R.id.expandDownloadTask);
		downloadLayout.setOnClickListener(null); //no action
		downloadLayout.setExpanded(false, false);
		// The four source objects must exist before onMapViewInit and before any spinner
		// selection, since both read them.
		googleSource = new Google();
		bingSource = new Bing();
		esriSource = new Esri();
		osmSource = new Osm();
		// Items are added in index order so that each item's id equals its spinner position.
		ArrayList<Basemap.BasemapItem> listItems = new ArrayList<>();
		listItems.add(new Basemap.BasemapItem(hybridIndex, R.drawable.bm_google_hybrid, 
				getString(R.string.bm_google_hybird), getString(R.string.bm_google_hybird_desc)));
		listItems.add(new Basemap.BasemapItem(satelliteIndex, R.drawable.bm_google_satellite, 
				getString(R.string.bm_google_satellite), getString(R.string.bm_google_satellite_desc)));
		listItems.add(new Basemap.BasemapItem(terrainIndex, R.drawable.bm_google_terrain, 
				getString(R.string.bm_google_terrain), getString(R.string.bm_google_terrain_desc)));
		listItems.add(new Basemap.BasemapItem(roadsIndex, R.drawable.bm_google_roads, 
				getString(R.string.bm_google_roads), getString(R.string.bm_google_roads_desc)));
		listItems.add(new Basemap.BasemapItem(bingIndex, R.drawable.bm_bing_satellite, 
				getString(R.string.bm_bing_satellite), getString(R.string.bm_bing_satellite_desc)));
		listItems.add(new Basemap.BasemapItem(esriIndex, R.drawable.bm_esri_satellite, 
				getString(R.string.bm_esri_satellite), getString(R.string.bm_esri_satellite_desc)));
		listItems.add(new Basemap.BasemapItem(osmStandardIndex, R.drawable.bm_osm_standard, 
				getString(R.string.bm_osm_standard), getString(R.string.bm_osm_standard_desc)));
		listItems.add(new Basemap.BasemapItem(osmHumanitarianIndex, R.drawable.bm_osm_humanitarian, 
				getString(R.string.bm_osm_humanitarian), getString(R.string.bm_osm_humanitarian_desc)));
		listItems.add(new Basemap.BasemapItem(contoursIndex, R.drawable.vt_contours, 
				getString(R.string.bm_contours), getString(R.string.bm_contours_desc)));
		// The adapter shows each basemap's icon, name and description.
		BasemapAdapter spinnerAdapter = new BasemapAdapter(this, listItems);
		basemapSpinner = findViewById(R.id.spnSelectBasemap);
		basemapSpinner.setAdapter(spinnerAdapter);
		basemapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The storage texts come from the cache of the chosen entry, or N/A when no cache
				// source matches.
				if (parent.getItemAtPosition(position) instanceof Basemap.BasemapItem) {
					Basemap.BasemapItem option = (Basemap.BasemapItem) parent.getItemAtPosition(position);
					PersistentCacheTileDataSource source = getSourceByIndex(option.id);
					if (source == null) {
						capacityText.setText(getString(R.string.bmo_max_storage_capacity, "N/A"));
						usageText.setText(getString(R.string.bmo_use_storage, "N/A"));
						pathText.setText(getString(R.string.bmo_path_storage, "N/A"));
					}
					else { 
						if (source instanceof BaseTileSourceCustom) {
							BaseTileSourceCustom offline = (BaseTileSourceCustom) source;
							capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(offline.getCapacity())));
							pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(offline.getFullDatabasePath())));
							usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(offline.getFileDataByteSize())));
						}
						else if (source instanceof ContourTileSourceCustom) {
							ContourTileSourceCustom localContour = (ContourTileSourceCustom) source;
							capacityText.setText(getString(R.string.bmo_max_storage_capacity, utility.formatFileSize(localContour.getCapacity())));
							pathText.setText(getString(R.string.bmo_path_storage, utility.maskStoragePath(localContour.getFullDatabasePath())));
							usageText.setText(getString(R.string.bmo_use_storage, utility.formatFileSize(localContour.getFileDataByteSize())));
						}
					}
					// The shown layer is only swapped once the map exists.
					if (mapView != null) {
						TileLayer basemapLayer;
						// Selection is matched by spinner position, which equals the item id
						// because of the order the list was built in.
						if (position == hybridIndex) {
							basemapLayer = googleSource.getGoogleRasterHybirdTileLayer();
						}
						else if (position == satelliteIndex) {
							basemapLayer = googleSource.getGoogleRasterSatelliteTileLayer();
						}
						else if (position == terrainIndex) {
							basemapLayer = googleSource.getGoogleRasterTerrainTileLayer();
						}
						else if (position == roadsIndex) {
							basemapLayer = googleSource.getGoogleRasterRoadsTileLayer();
						}
						else if (position == bingIndex) {
							basemapLayer = bingSource.getBingRasterSatelliteTileLayer();
						}
						else if (position == esriIndex) {
							basemapLayer = esriSource.getEsriRasterSatelliteTileLayer();
						}
						else if (position == osmStandardIndex) {
							basemapLayer = osmSource.getOsmRasterStandardTileLayer();
						}
						else if (position == osmHumanitarianIndex) {
							basemapLayer = osmSource.getOsmRasterHumanitarianTileLayer();
						}
						else if (position == contoursIndex) {
							// The contour entry has no raster layer here, so the terrain layer is
							// shown behind the selection.
							basemapLayer = googleSource.getGoogleRasterTerrainTileLayer();
						}
						else {
							basemapLayer = googleSource.getGoogleRasterHybirdTileLayer();
						}
						// Only raster layers get a zoom-level bias, computed from the map view.
						if (basemapLayer instanceof RasterTileLayer) {
							basemapLayer.setZoomLevelBias(utility.getZoomLevel(mapView));
						}
						// Preloading is switched on for every layer chosen here before it becomes
						// the base layer.
						basemapLayer.setPreloading(true);
				        mapView.initBaseLayer(basemapLayer);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// The map and its layers are set up after the spinner, then the search sheet is built
		// once.
		onMapViewInit();
		onSheetSearchLocate();
	}
	
	/**
	 * Single tap hides the popup, long press shows the address of the pressed position.
	 */
	private class MapEventHandler extends MapEventListener {
		@Override
		public void onMapClicked(MapClickInfo mapClickInfo) {
			// A single tap only clears an open popup; a long press starts a reverse lookup; other
			// click types do nothing.
			if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE
					&& geocoderLayer.isShowing()) {
				geocoderLayer.clearElementPopup();
			}
			else if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_LONG) {
				// Lookup at the pressed position with the current zoom cut to a whole number, for
				// example 14.8 becomes 14.
				MapPos clickPos = mapClickInfo.getClickPos();
				mapView.post(() -> {
					ReverseGeocodeTask reverseTask = new ReverseGeocodeTask(Activity_Offline.this, 
					(int)mapView.getZoom(), new LatLng(mapView.getProjectionBase(), clickPos), (address, coordinate) -> {
						// Without a coordinate no popup appears; without an address the popup
						// shows the formatted coordinate instead.
						if (coordinate != null) { 
							MapPos location = mapView.getProjectionBase().fromLatLong(coordinate.getLat(), coordinate.getLng());
							if (address != null) {
								geocoderLayer.showPopup(location, getString(R.string.geocoder_place).toUpperCase(), utility.getWordUtil().wrap(address, 30));
							}
							else {
								geocoderLayer.showPopup(location, getString(R.string.geocoder_picker).toUpperCase(), coordinate.toFormatPopup());
							}
			    			}
					});
					reverseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				});
			}
		}
		
		@Override
		public void onMapMoved() {
			// Updates the zoom label and shows the area warning when zoom is 11 or less, the same
			// limit at which startDownload refuses.
			mapView.post(() -> {
				zoomText.setText(utility.formatAltitude(mapView.getZoom()));
				if (mapView.getZoom() > 11.0F) {
					areaText.setVisibility(View.GONE);
				}
				else {
					areaText.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Moves the map to a clicked popup.
	 */
	private class ElementClickListener extends VectorElementEventListener {
		@Override
		public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
			// Only single taps on balloon popups move the map; zoom 11 or less goes to 12, higher
			// zoom keeps its level.
			if (clickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
				VectorElement vectorElement = clickInfo.getVectorElement();
				if (vectorElement instanceof BalloonPopup) {
					if (mapView.getZoom() <= 11.0F) {
						mapView.getMapManager().moveToPosWithZoom(vectorElement.getBounds().getCenter(), 12.0F);
					}
					else {
						mapView.getMapManager().moveToPos(vectorElement.getBounds().getCenter());
					}
				}
			}
			// Returns true for every click, so no element click is passed on.
			return true;
		}
	}
	
	/**
	 * Adapter of the basemap spinner.
	 */
	private class BasemapAdapter extends BaseAdapter {
		final Context context;
		final ArrayList<Basemap.BasemapItem> items;
	
		@Override
		public int getCount() { return items.size(); }
		@Override
		public Object getItem(int i) { return items.get(i); }
		@Override
	    public long getItemId(int i) { return i; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the spinner passes one back; a new row is inflated only when
			// convertView is null.
			if (convertView == null) {
	        		convertView = View.inflate(context, R.layout.item_basemap_type, null);
			}
			Basemap.BasemapItem current = items.get(position);
			AppCompatImageView icon = convertView.findViewById(R.id.imgBmIcon);
			// Glide loads the item's drawable resource with a cross-fade.
			Glide.with(context).load(current.icon).transition(DrawableTransitionOptions.withCrossFade()).into(icon);
			AppCompatTextView name = convertView.findViewById(R.id.txtBmName);
			name.setText(current.name);
			AppCompatTextView description = convertView.findViewById(R.id.txtBmDescription);
			description.setText(current.description);
			// Fonts are applied again on every bind, including reused rows.
			utility.getFontsUtil().applyTypefaceRobotoCondensedRegular(convertView);
			return convertView;
		}

		private BasemapAdapter(Context context, ArrayList<Basemap.BasemapItem> items) {
			this.items = items;
			this.context = context;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a download still running when the activity is destroyed; the stop toast appears
		// only if one was running.
		stopDownload(true);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only a GPS fix enables the location button and ends its waiting progress; fixes from
		// other providers still update the layer below.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			if (!locationFab.isEnabledFab())  {
				locationFab.setImageDrawableFab(locationIconActive);
				locationFab.setEnabledFab(true);
			}
			if (locationFab.isProgressShownFab()) {
				locationFab.setIndeterminateFab(false);
			}
		}
		// Each location update is passed to the layer, which is made visible on the first one.
		locationLayer.onUpdateNewLocation(location);
		if (!locationLayer.isVisible()) {
			locationLayer.setVisible(true);
		}
	}
	
	/**
	 * Hides the location layer and resets the location button.
	 */
	@Override
	public void onLocationError() {
		if (locationLayer.isVisible()) {
			locationLayer.setVisible(false);
		}
		// The waiting progress is ended even when the button is already disabled.
		locationFab.setIndeterminateFab(false);
		if (locationFab.isEnabledFab()) {
			locationFab.setImageDrawableFab(locationIconIdle);
			locationFab.setEnabledFab(false);
		}
		// Passing false shows the location service error when the permission is granted, or asks
		// for the permission when it is not.
		onCheckPermission(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The map is paused and location updates stop while the activity is not in the foreground.
		mapView.onPause();
		locationManager.stop();
	}
	
	@Override
	public void onLocationEnabled() { }
	@Override
	public void onLocationDisabled() { }
	@Override
	public void onGnssStatusChanged(GnssStatus status) { }
	@Override
	public void onGpsStatusChanged(int event, GpsStatus status) { }

	@Override
	public void onPermissionGranted() {
		// After the permission is granted location updates start right away, without waiting for
		// onResume.
		locationManager.start();
	}
	@Override
	public void onPermissionDenied(List<String> list) { }
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the data folder path is unset the activity is asked to close; finish() only
		// schedules that, so the map and location are still resumed below.
		if (GeoUtility.dataDir == null) {
			finish();
		}
		mapView.onResume();
		locationManager.start();
	}

}
