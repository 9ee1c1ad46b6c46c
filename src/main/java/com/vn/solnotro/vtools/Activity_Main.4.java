package com.vn.solnotro.vtools;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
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

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener,
										ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
										GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener,
										CompassAssistant.CompassAssistantListener,
										MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback,
										WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
										GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
										MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
										SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

	//region mObjects
	int activeMode;
	private GeoLocationManager locationManager;
	//endregion

	//region Scanner Sheet
	private BottomSheetDialog scannerSheet;
	private ZXingScannerView scannerView;
	//endregion

	//region Sheets
	private BottomSheetDialog exportSheet;
	private BottomSheetDialog drawLineSheet;
	private BottomSheetDialog drawAreaSheet;
	private BottomSheetDialog measureSheet;
	private BottomSheetDialog navigationSheet;
	private BottomSheetDialog searchSheet;
	private AppCompatTextView titleText;
	private View rootView;
	private BottomSheetDialog mapOptionsSheet;
	//endregion

	//region Menu View of Bottom Sheet
	private RecyclerView recyclerView;
	//endregion

	//region mCode
	private GeoUtility utils;
	MapViewCustom mapView;
	//endregion

	//region Font Awesome Icons
	private IcDrawableCustom iconDrawables;
	private IconicsDrawable closeIcon;
	//endregion

	//region Floating Action Button
	private FloatingActionButton fabLocate;
	private FloatingActionButton fabLayers;
	//endregion

	//region Status, Title
	private AppCompatTextView statusText;
	//endregion

	private CoordinateConvert coordinateConvertPolygon;

	private void showCoordinateConvert() {
		if (!checkLicense()) return;

		Location currentLocation = locationManager.getLastLocation();

		LatLng latLngInit;
		if (currentLocation != null) {
			latLngInit = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude());
		} else {
			latLngInit = new LatLng(
					mapView.getProjectionBase(), mapView.getFocusPos()
			);
		}

		if (coordinateConvertPolygon == null) {
			coordinateConvertPolygon = new CoordinateConvert();
			coordinateConvertPolygon.setLatLngInit(latLngInit);
			coordinateConvertPolygon.setCoordinateConvertListener((latLngConvert, title) -> {
				if (activeMode == -1) {
					GeoUtility.showFreeLimitDialog(Activity_Main.this);
					return;
				}
				createPointFromLatLng(latLngConvert);
			});
		}
		coordinateConvertPolygon.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
	}

	private void showGeoObjectMenu(VectorElement vectorElement) {
		MapPos pointCenter = vectorElement.getBounds().getCenter();
		mapView.getMapManager().moveToPosition(pointCenter);

		if (rootView == null) {
			rootView = View.inflate(this, R.layout.bs_geosurvey_object, null);
			utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
			utils.getFontsUtil().applyTypefaceRobotoCondensedBold(rootView.findViewById(R.id.txtGeoMenuTitle));
		}

		if (mapOptionsSheet == null) {
			mapOptionsSheet = new BottomSheetDialog(this);
			mapOptionsSheet.setContentView(rootView);
			((AppCompatImageView)rootView.findViewById(R.id.imgGeoMenuTitle)).setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_apps));
			((AppCompatImageView)rootView.findViewById(R.id.imgGeoMenuClose)).setImageDrawable(closeIcon);
			((AppCompatImageView)rootView.findViewById(R.id.imgViewAttribute)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_format_list_bulleted_type));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_legend));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewShape)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_shape));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewPhoto)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_multiple));
			((AppCompatImageView)rootView.findViewById(R.id.imgEditGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_multiple));
			((AppCompatImageView)rootView.findViewById(R.id.imgMakeWaypoint)).setImageResource(R.drawable.waypoint_plus);
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePoint)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_plus));
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePolyline)).setImageResource(R.drawable.polyline_plus);
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePolygon)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_shape_polygon_plus));
			((AppCompatImageView)rootView.findViewById(R.id.imgBufferGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_vector_difference_ba));
			((AppCompatImageView)rootView.findViewById(R.id.imgNavigationMode)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_navigation));
			((AppCompatImageView)rootView.findViewById(R.id.imgGetLocationDetail)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_credit_card_marker));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToGoogleMaps)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_google_earth));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToGeoJSON)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_code_json));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToKML)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_xml));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToQRCode)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode_scan));
			((AppCompatImageView)rootView.findViewById(R.id.imgRenameObject)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_form_textbox));
			((AppCompatImageView)rootView.findViewById(R.id.imgHideObject)).setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_eye_off, R.color.secondary_text));
			((AppCompatImageView)rootView.findViewById(R.id.imgDeleteObject)).setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_delete_forever, R.color.material_red_500));
			utils.expandBottomSheet(rootView.getParent());
		}

		Variant metaData = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
		long elementType = metaData.getObjectElement("KEY_PROPERTIES_OBJECT_TYPE").getLong();
		long elementGid = metaData.getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong();

		View.OnClickListener onClickListener = v -> {
			mapOptionsSheet.dismiss();

			switch (v.getId()) {
				case R.id.imgGeoMenuClose:
					break;
				case R.id.geoViewAttribute:
					Intent attributeIntent = new Intent(Activity_Main.this, Activity_Attribute.class);
					attributeIntent.putExtra("KEY_META_DATA", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY").toString());
					attributeIntent.putExtra("KEY_LAYER_NAME", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_DESC").toString());
					attributeIntent.putExtra("KEY_OBJECT_GID", elementGid);
					attributeIntent.putExtra("KEY_OBJECT_TYPE", elementType);
					startActivity(attributeIntent);
					break;
				case R.id.geoViewGeometry:
					Intent geometryIntent = new Intent(Activity_Main.this, Activity_Geometry.class);
					geometryIntent.putExtra("KEY_LAYER_NAME", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_DESC").toString());
					geometryIntent.putExtra("KEY_OBJECT_GID", elementGid);
					geometryIntent.putExtra("KEY_OBJECT_TYPE", elementType);
					startActivity(geometryIntent);
					break;
				case R.id.geoViewPhoto:
					showElementPhotos(elementType, elementGid);
					break;
				case R.id.geoViewShape:
					showElementShape(elementType, elementGid);
					break;
				case R.id.geoEditGeometry:
					confirmEditGeometry(elementType, elementGid);
					break;
				case R.id.geoMakeWaypoint:
					if (elementType == 3)
						goToPoint(elementGid);
					break;
				case R.id.geoMakePoint:
					if (elementType == 2)
						createPointFromWaypoint(elementGid);
					break;
				case R.id.geoMakePolyline:
					addDatabaseGeometry(elementType, elementGid);
					break;
				case R.id.geoMakePolygon:
					showSavedGeometry(elementType, elementGid);
					break;
				case R.id.geoBufferGeometry:
					openDatabaseItem(elementType, elementGid);
					break;
				case R.id.geoNavigationMode:
					showElementNavigation(vectorElement);
					break;
				case R.id.geoGetLocationDetail:
					showElementCoordinates(vectorElement);
					break;
				case R.id.geoShareToQRCode:
					showPointQrCode(vectorElement);
					break;
				case R.id.geoShareToGeoJSON:
					if (elementType == 1 || elementType == 2) {
						shareFeature(elementType, elementGid, false);
					} else {
						new AsDialogCustom(this)
								.setCancelText(R.string.btn_cancel, R.color.secondary_text)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true)
								.addSheetItem("1", R.string.geo_share_option_only_geometry, R.color.green_500)
								.addSheetItem("2", R.string.geo_share_option_attach_photo, R.color.accent)
								.setListener((itemShare, position) -> {
									switch (itemShare.getId()) {
										case "1":
											shareFeature(elementType, elementGid, false);
											break;
										case "2":
											shareFeature(elementType, elementGid, true);
											break;
									}
								})
								.show();
					}
					break;
				case R.id.geoShareToGoogleMaps:
					showElementOptions(vectorElement);
					break;
				case R.id.geoShareToKML:
					if (elementType == 1 || elementType == 2) {
						shareExport(elementType, elementGid, false);
					} else {
						new AsDialogCustom(this)
								.setCancelText(R.string.btn_cancel, R.color.secondary_text)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true)
								.addSheetItem("1", R.string.geo_share_option_only_geometry, R.color.green_500)
								.addSheetItem("2", R.string.geo_share_option_attach_photo, R.color.accent)
								.setListener((item, position) -> {
									switch (item.getId()) {
										case "1":
											shareExport(elementType, elementGid, false);
											break;
										case "2":
											shareExport(elementType, elementGid, true);
											break;
									}
								})
								.show();
					}
					break;

				case R.id.geoRenameObject:
					editElement(elementType, elementGid);
					break;
				case R.id.geoHideObject:
					hideGeoObject(elementType, elementGid);
					break;
				case R.id.geoDeleteObject:
					confirmDeleteElement(elementType, elementGid);
					break;
			}
		};

		rootView.findViewById(R.id.imgGeoMenuClose).setOnClickListener(onClickListener);

		// Elements define
		rootView.findViewById(R.id.geoViewAttribute).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoViewGeometry).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakeWaypoint).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePoint).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePolyline).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePolygon).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoBufferGeometry).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoNavigationMode).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoGetLocationDetail).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToGoogleMaps).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToQRCode).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToGeoJSON).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToKML).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoRenameObject).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoHideObject).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoDeleteObject).setOnClickListener(onClickListener);

		rootView.findViewById(R.id.geoMakeWaypoint).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakeWaypointDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePoint).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePointDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.GONE);


		if (elementType == 3 || elementType == 4 || elementType == 5) {
			rootView.findViewById(R.id.geoViewPhoto).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoEditGeometry).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.geoPhotoDivider).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoEditDivider).setVisibility(View.VISIBLE);


			if (elementType == 3) {
				rootView.findViewById(R.id.geoMakeWaypoint).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakeWaypointDivider).setVisibility(View.VISIBLE);

			} else if (elementType == 4) {
				rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.VISIBLE);
			}

			rootView.findViewById(R.id.geoViewPhoto).setOnClickListener(onClickListener);
			rootView.findViewById(R.id.geoEditGeometry).setOnClickListener(onClickListener);
		} else {
			rootView.findViewById(R.id.geoViewPhoto).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoEditGeometry).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoPhotoDivider).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoEditDivider).setVisibility(View.GONE);

			if (elementType == 2) {
				rootView.findViewById(R.id.geoMakePoint).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePointDivider).setVisibility(View.VISIBLE);
			} else if (elementType == 1) {
				rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.VISIBLE);
			}
		}

		if (elementType == 4 || elementType == 5 || elementType == 1) {
			rootView.findViewById(R.id.geoShapeDivider).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoViewShape).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoViewShape).setOnClickListener(onClickListener);
		} else {
			rootView.findViewById(R.id.geoShapeDivider).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoViewShape).setVisibility(View.GONE);
		}

		mapOptionsSheet.show();
	}

	private void showScannerSheet() {
		scannerView.setResultHandler(scanPointHandler);
		scannerSheet.show();
	}
}
