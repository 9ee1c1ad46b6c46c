package com.vn.solnotro.vtools;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.Sensey;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonAdapter;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Search.SearchLayerAdapter;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Broadcast.LocationChangeReceiver;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.SearchTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeometryBufferTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;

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

    private IcDrawableCustom iconDrawables;
    private LocationChangeReceiver locationChangeReceiver;
    private CompassAssistant compassAssistant;
    private AppCompatImageView imgCompass;
    private Sensey sensey;
    private GeoUtility utils;
    /**
     * Shared by the tracklog, polyline and polygon mode icons.
     */
    private Animation blinkAnimation;
    private AppCompatImageView imgTracklogMode;
    private FloatingActionMenu fabMenu;
    private AppCompatImageView imgPolylineMode;
    private AppCompatImageView imgPolygonMode;
    private FloatingActionButton zoomInFab;
    MapViewCustom mapView;
    private FloatingActionButton zoomOutFab;
    private GeojsonAdapter geojsonAdapter;
    private FloatingActionButton editableZoomInButton;
    private FloatingActionButton editableZoomOutButton;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton fabLocate;
    private PopupVectorLayerCustom popupLayer;
    private FloatingActionButton zoomControlFab;
    private DgnAdapter dgnAdapter;
    private FloatingActionButton actionFab;
    private BottomSheetDialog shapeFileProcessDialog;
    private BottomSheetDialog pointSheet;
    private RecyclerView exportListView;
    private AppCompatTextView titleText;
    private PointVectorLayerCustom pointLayer;
    private BottomSheetDialog mbtilesDialog;
    private WaypointVectorLayerCustom waypointLayer;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog layerSheet;
    /**
     * Created lazily in showLayerSearchDialog and keyed by layer file path.
     */
    private HashMap<String, BottomSheetDialog> dialogMap;
    private BottomSheetDialog measureSheet;
    private View expandedMenuView;
    private AppCompatTextView statusText;

    /**
     * Each call rereads all preferences and reapplies them to the map, layers and controls, so it
     * can be run again after they change. Only mapView is null-checked; fabMenu, locationLayer,
     * the zoom buttons, imgCompass, titleText, compassAssistant, sensey, pointLayer,
     * waypointLayer, the mode icons and locationChangeReceiver must already exist. If the receiver
     * holds no last location service state, the current status is checked and passed to
     * onLocationServiceBus.
     */
    private void applyPreferences() {
        // update value from application preferences
        GeoUtility.distanceUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_LENGTH", 1);
        GeoUtility.areaUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_AREA", 1);

        if(mapView != null) {
            if(AppPreferences.isBackgroundColorChanged) {
                // init color background
                mapView.initBackgroundColor();

                // The flag is cleared only after the re-init, so the background is rebuilt once
                // per change, not on every call.
                AppPreferences.isBackgroundColorChanged = false;
            }

            if(AppPreferences.isTileDrawSizeChanged) {
                // init tile draw size
                mapView.initTileDrawSize();

                // Cleared after use for the same reason as the background flag.
                AppPreferences.isTileDrawSizeChanged = false;
            }

            // on/off feature mapView
            mapView.setProjTransformer(new ProjTransformer(utils.getCurrentProjection()));
            // A new ProjTransformer is built from the current projection on every call, so a
            // projection change takes effect here.
            mapView.setLockRotationMode(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", false));
            mapView.setSphericalMode(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
            mapView.setScaleViewVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SCALE_BAR", true));
            mapView.setCenterViewVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", true));
            mapView.getRadarController().setFabVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SATELLITE", true));
            mapView.getCoordinateController().setCenterCoordinateVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_COORDINATE", true));
            mapView.getCoordinateController().setDistanceCenterToGpsVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_DISTANCE_CENTER_TO_GPS", false));

            // load Map Layer
            mapView.executeLayerInitTask(this);
        }

        if(fabMenu.isOpened()) {
            // close fab layers menu
            fabMenu.close(true);
        }

        // enable show location circle and place name
        locationLayer.setPreferenceShowLocation(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE", false));

        // enable compass
        boolean isShowCompass = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_COMPASS", true);
        if(isShowCompass) {
            imgCompass.setVisibility(View.VISIBLE);
        } else {
            imgCompass.setVisibility(View.GONE);
        }
        // enable zoom control
        boolean isShowZoomControl = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true);
        if(isShowZoomControl) {
            zoomInFab.setVisibility(View.VISIBLE);
            zoomOutFab.setVisibility(View.VISIBLE);

            editableZoomInButton.setVisibility(View.VISIBLE);
            editableZoomOutButton.setVisibility(View.VISIBLE);

            fabLocate.setVisibility(View.VISIBLE);

            zoomControlFab.setVisibility(View.VISIBLE);
        } else {
            zoomInFab.setVisibility(View.GONE);
            zoomOutFab.setVisibility(View.GONE);

            editableZoomInButton.setVisibility(View.GONE);
            editableZoomOutButton.setVisibility(View.GONE);

            fabLocate.setVisibility(View.GONE);

            zoomControlFab.setVisibility(View.GONE);
        }
        // enable value zoom level
        boolean isShowZoomLevel = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_LEVEL", true);
        if(isShowZoomLevel) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // enable location view
        boolean isShowLocationView = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", true);
        // This flag also keeps the compass assistant running below even when the compass image is
        // hidden. The assistant stops only when both are off.
        if(isShowLocationView) {
            // The focus location can be null; the marker is then made visible without being moved.
            MapPos mapPos = locationLayer.getFocusLocation();
            if(mapPos != null) {
                locationLayer.setMarkerLocationViewPosition(mapPos);
            }
            locationLayer.setMarkerLocationViewVisible(true);
        } else {
            locationLayer.setMarkerLocationViewVisible(false);
        }

        // compass assistant listener
        if(isShowCompass || isShowLocationView) {
            // on compass assistant
            compassAssistant.start();
        } else {
            // off compass assistant
            compassAssistant.stop();
        }
        // shake to pan
        boolean isShakePan = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHAKE_TO_PAN", false);
        if(isShakePan) {
            // Shake events are reported to this activity. The stop call below passes the same
            // listener and also runs when detection was never started.
            sensey.startShakeDetection(5.0f, 300L, this);
        } else {
            sensey.stopShakeDetection(this);
        }
        // Point
        boolean isPointCluster = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_POINT_CLUSTER", false);
        // A minimum cluster distance of 50 turns clustering on and -1 turns it off. refresh() is
        // then called so points already shown follow the new setting.
        if(isPointCluster) {
            // enable cluster of point
            pointLayer.setMinimumClusterDistance(50.0f);
        } else {
            // disable cluster of point
            pointLayer.setMinimumClusterDistance(-1.0f);
        }
        // refresh point layer
        pointLayer.refresh();
        // Waypoint
        boolean isWaypointCluster = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_WAYPOINT_CLUSTER", false);
        if(isWaypointCluster) {
            // enable cluster of waypoint
            waypointLayer.setMinimumClusterDistance(50.0f);
        } else {
            // disable cluster of waypoint
            waypointLayer.setMinimumClusterDistance(-1.0f);
        }
        // refresh waypoint layer
        waypointLayer.refresh();

        // location service status
        if(utils.isServiceRunning(this, Service_Tracklog.class)) {
            // The same blinkAnimation object drives all three mode icons. Each hidden icon has its
            // animation cleared before it is set to GONE.
            imgTracklogMode.setVisibility(View.VISIBLE);
            imgTracklogMode.startAnimation(blinkAnimation);
        } else {
            imgTracklogMode.clearAnimation();
            imgTracklogMode.setVisibility(View.GONE);
        }
        if(utils.isServiceRunning(this, Service_Polyline.class)) {
            imgPolylineMode.setVisibility(View.VISIBLE);
            imgPolylineMode.startAnimation(blinkAnimation);
        } else {
            imgPolylineMode.clearAnimation();
            imgPolylineMode.setVisibility(View.GONE);
        }
        if(utils.isServiceRunning(this, Service_Polygon.class)) {
            imgPolygonMode.setVisibility(View.VISIBLE);
            imgPolygonMode.startAnimation(blinkAnimation);
        } else {
            imgPolygonMode.clearAnimation();
            imgPolygonMode.setVisibility(View.GONE);
        }

        // broadcast config
        if(locationChangeReceiver.getLocationServiceBusLast() == null) {
            // [re-build location] listener
            onLocationServiceBus(locationChangeReceiver.checkLocationService(this));
        }
    }

    /**
     * Opens a keyword search over one imported layer file. An item of any type other than the nine
     * listed returns without a dialog. MbtilesItem supplies its path through getFilePath, the
     * others through getPath.
     */
    private void showLayerSearchDialog(Object o) {
        if(dialogMap == null) {
            dialogMap = new HashMap<>();
        }
        String path = "";
        if(o instanceof GeojsonItem) {
            path = ((GeojsonItem) o).getPath();
        } else if(o instanceof KmlItem) {
            path = ((KmlItem) o).getPath();
        } else if(o instanceof GpxItem) {
            path = ((GpxItem) o).getPath();
        } else if(o instanceof DxfItem) {
            path = ((DxfItem) o).getPath();
        } else if(o instanceof ShpItem) {
            path = ((ShpItem) o).getPath();
        } else if(o instanceof TabItem) {
            path = ((TabItem) o).getPath();
        } else if(o instanceof DgnItem) {
            path = ((DgnItem) o).getPath();
        } else if(o instanceof GtpItem) {
            path = ((GtpItem) o).getPath();
        } else if(o instanceof MbtilesItem) {
            path = ((MbtilesItem) o).getFilePath();
        } else {
            return;
        }
        // One dialog is built per file path and cached in dialogMap. A later call for the same
        // path reshows that dialog as it was left, with the earlier keyword, results, badge and
        // switch state, instead of rebuilding it.
        if(dialogMap.containsKey(path)) {
            BottomSheetDialog dialog = dialogMap.get(path);
            if(dialog != null) {
                dialog.show();
            }
        } else {
            BottomSheetDialog dialog = new BottomSheetDialog(this);
            View bottomSheet = View.inflate(this, R.layout.bs_search_import_layer, null);
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheet);

            AppCompatImageView imgTitle = bottomSheet.findViewById(R.id.imgTitle);
            imgTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_magnify));

            BadgerView badge = utils.createBadge(this, imgTitle);
            badge.hide(false);

            RecyclerView listView = bottomSheet.findViewById(R.id.lvSearchResult);
            listView.setNestedScrollingEnabled(true);
            listView.setLayoutManager(new LinearLayoutManager(this));
            // add scroller to the recycler component
            utils.setupRecyclerScroll(listView, true, bottomSheet.findViewById(R.id.fastScroller));

            AppCompatTextView txtSubtitle = bottomSheet.findViewById(R.id.txtSubtitle);
            // Lowercased only for the subtitle; the cache key keeps the path as given.
            final String fileName = new File(path).getName().toLowerCase();
            txtSubtitle.setText(fileName);

            View dividerFamis = bottomSheet.findViewById(R.id.dividerFamis);
            dividerFamis.setVisibility(View.GONE);
            final SwitchCompat swtSearchByFamis = bottomSheet.findViewById(R.id.swtSearchByFamis);
            swtSearchByFamis.setVisibility(View.GONE);
            swtSearchByFamis.setChecked(false);
            // check whether or not the "*.txt" file exists with "*.dgn" file
            if (o instanceof DgnItem) {
                // The companion .txt file is looked up only when the dialog is first built. If the
                // file appears or disappears later, the cached dialog keeps the switch state it
                // got here.
                File file = new File(utils.txtFilePath(((DgnItem) o).getPath()));
                if (file.exists()) {
                    dividerFamis.setVisibility(View.VISIBLE);
                    swtSearchByFamis.setVisibility(View.VISIBLE);
                    swtSearchByFamis.setChecked(true);
                }
            }
            AppCompatEditText txtSearchBox = bottomSheet.findViewById(R.id.txtSearchBox);
            txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
                // The search runs only on the keyboard's search action. A blank keyword is still
                // sent, trimmed to an empty string.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && txtSearchBox.getText() != null) {
                    SearchTask task = new SearchTask(getApplication(), mapView, geometries -> {
                        // init search layer adapter
                        SearchLayerAdapter adapter = new SearchLayerAdapter(this, geometries);
                        // setup on: Location Event
                        adapter.setSearchLayerAdapterListener(geometry -> {
                            dialog.dismiss();

                            // check
                            if(geometry != null) {
                                // Points are centred at zoom 20; other geometries are fitted to
                                // their bounds. The flash is posted 1800 ms later, after the
                                // camera move has been requested.
                                if(geometry instanceof PointGeometry) {
                                    // move to center position (zoom level 20)
                                    mapView.getMapManager().moveToPosition(((PointGeometry) geometry).getPos(), 20.0f);
                                } else {
                                    // center/zoom to geometry bounds
                                    mapView.getMapManager().zoomToBounds(geometry.getBounds());
                                }

                                // create a flash light effect
                                mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800L);
                            }
                        });
                        // set adapter
                        listView.setAdapter(adapter);

                        // check
                        if(geometries.size() > 0) {
                            // set text search result
                            badge.setText(String.valueOf(geometries.size()));
                            // show badge
                            badge.show(true);
                        } else {
                            // hide badge
                            badge.hide(true);

                            // show message alert
                            Toasty.warning(this, getString(R.string.search_import_layer_result_zero_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    // check instance of layer import
                    if (o instanceof GeojsonItem) {
                        // o already matched one of these types in the chain above, so at least one
                        // setter applies.
                        task.setGeojsonItem((GeojsonItem) o);
                    }
                    if (o instanceof KmlItem) {
                        task.setKmlItem((KmlItem) o);
                    }
                    if (o instanceof GpxItem) {
                        task.setGpxItem((GpxItem) o);
                    }
                    if (o instanceof DxfItem) {
                        task.setDxfItem((DxfItem) o);
                    }
                    if (o instanceof ShpItem) {
                        task.setShpItem((ShpItem) o);
                    }
                    if (o instanceof TabItem) {
                        task.setTabItem((TabItem) o);
                    }
                    if (o instanceof DgnItem) {
                        // The switch state is read at each search, not when the dialog was built,
                        // so toggling it changes the next search.
                        task.setDgnItem((DgnItem) o, swtSearchByFamis.isChecked());
                    }
                    if (o instanceof GtpItem) {
                        task.setGtpItem((GtpItem) o);
                    }
                    if (o instanceof MbtilesItem) {
                        task.setMbtilesItem((MbtilesItem) o);
                    }

                    // set keyword
                    task.setKeyword(txtSearchBox.getText().toString().trim());
                    // show progress
                    task.showProgress(this);
                    // execute task
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // true consumes the search action; any other action returns false and gets
                    // default handling.
                    return true;
                }
                return false;
            });

            AppCompatImageView imgClose = bottomSheet.findViewById(R.id.imgClose);
            imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_check));
            // Closing only dismisses; the dialog stays in dialogMap for reuse.
            imgClose.setOnClickListener(view -> dialog.dismiss());

            AppCompatImageView imgSearchClear = bottomSheet.findViewById(R.id.imgSearchClear);
            imgSearchClear.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
            imgSearchClear.setOnClickListener(view -> {
                // check condition
                if (txtSearchBox.getText() == null || txtSearchBox.getText().length() == 0) {
                    return;
                }
                // clear text
                txtSearchBox.setText("");
                // requests focus
                txtSearchBox.requestFocus();
                // request show keyboard
                utils.getKeyboardUtil().show(this, txtSearchBox);
            });

            // The content must be set before expandBottomSheet below, because
            // bottomSheet.getParent() is only the dialog's container once setContentView has
            // attached the view. Before that the inflated view has no parent.
            dialog.setContentView(bottomSheet);
            dialog.setOnShowListener(_di -> {
                // Focus and keyboard are requested only when the box is empty, after a 600 ms
                // delay. Reopening a cached dialog that still has a keyword does not bring up the
                // keyboard.
                if (txtSearchBox.getText() != null && txtSearchBox.getText().length() == 0) {
                    txtSearchBox.postDelayed(() -> {
                        // requests focus
                        txtSearchBox.requestFocus();
                        // request show keyboard
                        utils.getKeyboardUtil().show(this, txtSearchBox);
                    }, 600);
                }
            });

            // expand bs
            utils.expandBottomSheet(bottomSheet.getParent());
            // remember the dialog for this file
            dialogMap.put(path, dialog);
            // show dialog
            dialog.show();
        }
    }

    // show buffer dialog
    private void showBufferDialog(String filePath) {
        // check value
        if(filePath != null) {
            /// inflate custom view
            View viewInflater = View.inflate(this, R.layout.item_input_buffer, null);
            // Asks for a buffer distance and unit, then buffers the geometry read from filePath. A
            // null path shows the error toast without a dialog. Empty input keeps the dialog open
            // and marks the field red for 3 seconds.
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewInflater);

            MaterialEditText txtBufferInput = viewInflater.findViewById(R.id.txtBufferInput);

            txtBufferInput.setHint(R.string.buffer_input_distance_hint);
            txtBufferInput.setFloatingLabelText(getString(R.string.buffer_input_distance_hint));
            txtBufferInput.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));

            // The last saved distance text is prefilled; with none stored the box starts empty.
            String lastValue = com.shawnlin.preferencesmanager.PreferencesManager.getString("KEY_BUFFER_LAST_DISTANCE", "");
            txtBufferInput.setText(lastValue);

            RadioGroup radGroupBufferUnits = viewInflater.findViewById(R.id.radGroupBufferUnits);
            // The saved buffer unit wins. Without one, the general length unit preference is used,
            // and without that, 1. Codes 2 to 6 match the values the accept handler writes back; 1
            // and any other code select metre.
            int lastUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_BUFFER_LAST_UNIT", com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_LENGTH", 1));
            switch (lastUnit) {
                case 2: // metre
                    radGroupBufferUnits.check(R.id.radUnitMetre);
                    break;
                case 3: // kilometre
                    radGroupBufferUnits.check(R.id.radUnitKilometre);
                    break;
                case 4: // mile
                    radGroupBufferUnits.check(R.id.radUnitMile);
                    break;
                case 5: // yard
                    radGroupBufferUnits.check(R.id.radUnitYard);
                    break;
                case 6: // feet
                    radGroupBufferUnits.check(R.id.radUnitFeet);
                    break;
                default:
                    radGroupBufferUnits.check(R.id.radUnitMetre);
                    break;
            }

            MsDialogCustom msDialogCustom = new MsDialogCustom();
            msDialogCustom.MsBuilder(this, R.color.alert_primary, false, false, viewInflater).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                // dismiss
                dialog.dismiss();
                // The callbacks return null. The dialog closes only where dismiss() is called.
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                // check condition
                if (txtBufferInput.getText() != null) {
                    // get text
                    String distanceString = txtBufferInput.getText().toString().trim();
                    // callback for set default primary color on widget
                    Runnable onRestore = () -> txtBufferInput.setPrimaryColor(getColor(R.color.accent));
                    // distance is valid format
                    if(distanceString.length() > 0) {
                        // Once the text is non-empty, the dialog is dismissed after this try/catch
                        // whether parsing succeeded or threw. Only the zero-distance branch
                        // returns early and leaves it open for correction.
                        try {
                            // save last value
                            com.shawnlin.preferencesmanager.PreferencesManager.putString("KEY_BUFFER_LAST_DISTANCE", distanceString);

                            // parse to double, converted to metres
                            double distance = Double.parseDouble(distanceString);
                            // Every branch converts to metres before rounding. For example, 100 ft
                            // becomes 30.48 m, 2 km becomes 2000 m, 1 mile becomes 1609.344 m and
                            // 10 yd becomes 9.144 m. The chosen unit is stored as its code for the
                            // next dialog.
                            switch (radGroupBufferUnits.getCheckedRadioButtonId()) {
                                case R.id.radUnitFeet: // feet
                                    distance = (distance * 0.3048d);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 6);
                                    break;
                                case R.id.radUnitKilometre: // kilometre
                                    distance = (distance * 1000);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 3);
                                    break;
                                case R.id.radUnitMile: // mile
                                    distance = (distance * 1609.344);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 4);
                                    break;
                                case R.id.radUnitYard: // yard
                                    distance = (distance * 0.9144d);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 5);
                                    break;
                                default: // metre
                                    // nothing to do ..., save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 2);
                                    break;
                            }

                            // Rounding comes after the unit conversion, so the zero check below
                            // sees the value in metres.
                            distance = utils.getNumberUtil().rounding(distance, 3);

                            // a zero distance is rejected
                            if((distance - 0.0d) == 0.0d) {
                                // request focus widget
                                txtBufferInput.requestFocus();
                                // show the rounded value
                                txtBufferInput.setText(String.valueOf(distance));
                                // mark error
                                txtBufferInput.setPrimaryColor(getColor(R.color.material_red_500));
                                // auto restore default color
                                txtBufferInput.postDelayed(onRestore, 3000);
                                // Returning here skips the dismiss below, so the dialog stays open
                                // with the rounded value shown and the field red for 3 seconds.
                                // Only an exact zero is refused; negative distances go on to the
                                // buffer task.
                                return null;
                            }

                            // init buffer task master
                            GeometryBufferTask task = new GeometryBufferTask(mapView.getProjectionBase(), filePath, distance);
                            task.createProgressView(this);
                            // Only a PolygonGeometry result starts a buffer. A null result or any
                            // other geometry type shows the same error toast.
                            task.setListener(geometry -> {
                                // check geometry
                                if(geometry != null) {
                                    if(geometry instanceof PolygonGeometry) {
                                        // start create buffer
                                        startBufferCreate(new Polygon((PolygonGeometry) geometry, new PolygonStyleBuilder().buildStyle()));
                                    } else {
                                        Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
                                }
                            });
                            // run task
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            // An exception with a message is shown to the user. One without a
                            // message is only printed, so the dialog then closes with no feedback.
                            if(e.getMessage() != null) {
                                Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                e.printStackTrace();
                            }
                        }

                        // dismiss
                        dialog.dismiss();
                    } else {
                        // request focus widget
                        txtBufferInput.requestFocus();
                        // mark error
                        txtBufferInput.setPrimaryColor(getColor(R.color.material_red_500));
                        // auto restore default color
                        txtBufferInput.postDelayed(onRestore, 3000);
                    }
                }
                return null;
            }).show();
        } else {
            Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
        }
    }
}
